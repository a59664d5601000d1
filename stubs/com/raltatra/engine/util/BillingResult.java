// Stand-in for the store's in-app billing (not rebuilt here): the result a billing call answers with.
package com.raltatra.engine.util;

public class BillingResult {
    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (success ? "OK: " : "Failed: ") + message;
    }
}
