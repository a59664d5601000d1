/*
 * A RelativeLayout that only adds a constructor taking just the context.
 */
package com.raltatra.engine;

import android.content.Context;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    public CustomRelativeLayout(Context context) {
        super(context);
    }
}
