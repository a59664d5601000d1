// Stand-in for the store's in-app billing (not rebuilt here): a paid product.
package com.raltatra.engine.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
