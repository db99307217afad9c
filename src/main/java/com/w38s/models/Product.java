/*
 * A catalog entry as built by Prefs.findProduct; customerIdLabel is null when the catalog entry
 * gives none.
 */
package com.w38s.models;

public class Product {
    /**
     * A String, matching the id strings in the saved catalog.
     */
    private String id;
    private String name;
    private String customerIdLabel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }
}
