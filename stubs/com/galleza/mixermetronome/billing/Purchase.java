// Stand-in for one purchase reported by the billing service (see BillingHelper).
package com.galleza.mixermetronome.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
