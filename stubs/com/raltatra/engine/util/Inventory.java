// Stand-in for the store's in-app billing (not rebuilt here): what the user owns, always empty here.
package com.raltatra.engine.util;

public class Inventory {
}
