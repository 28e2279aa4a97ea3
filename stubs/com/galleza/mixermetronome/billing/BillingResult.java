// Stand-in for the billing service's result (see BillingHelper).
package com.galleza.mixermetronome.billing;

public class BillingResult {

    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }
}
