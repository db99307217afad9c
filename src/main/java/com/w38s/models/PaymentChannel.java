/*
 * One payment method, built by Prefs.paymentChannels from each object of the cached payments JSON.
 */
package com.w38s.models;

public class PaymentChannel {
    private String code;
    private String name;
    /**
     * false until setEnabled is called, so a channel built by hand starts disabled.
     */
    private boolean enabled;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
