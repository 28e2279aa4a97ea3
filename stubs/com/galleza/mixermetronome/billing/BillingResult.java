// Stand-in for the billing service's result (see BillingHelper).
package com.galleza.mixermetronome.billing;

public class BillingResult {

    private final boolean success;

    public BillingResult(boolean success) {
        this.success = success;
    }

    public boolean isFailure() {
        return !success;
    }
}
