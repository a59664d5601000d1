// Stand-in for the store's in-app billing (not rebuilt here). It answers unpaid: setup succeeds, the
// inventory is empty, a purchase flow fails and consuming fails. Only a test's own call to markPaid
// makes a sku paid; its purchase flow then succeeds, and consuming it succeeds once.
package com.raltatra.engine.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    private static final Set<String> paidSkus = new HashSet<String>();

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context context, String publicKey) {
    }

    public static void markPaid(String sku) {
        paidSkus.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(true, "stand-in billing ready"));
    }

    public void queryInventoryAsync(InventoryListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(true, "inventory"), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        if (!paidSkus.contains(sku)) {
            listener.onPurchaseFinished(new BillingResult(false, "not paid: " + sku), null);
            return;
        }
        listener.onPurchaseFinished(new BillingResult(true, "paid: " + sku), new Purchase(sku));
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) {
        boolean owned = paidSkus.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new BillingResult(owned, (owned ? "consumed: " : "not owned: ") + purchase.getSku()));
    }

    public void dispose() {
    }
}
