/*
 * A delivery option with name, cost and etd as text, set one by one; Serializable, so a
 * Transaction holding it can be serialized.
 */
package com.w38s.models;

import java.io.Serializable;

public class Courier implements Serializable {
    /**
     * Set only; no getter reads it back.
     */
    private String id;
    private String name;
    private String cost;
    private String etd;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }
}
