// Stand-in for the billing service's inventory of owned purchases (see BillingHelper).
package com.galleza.mixermetronome.billing;

import java.util.HashMap;

public class Inventory {

    private final HashMap<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
