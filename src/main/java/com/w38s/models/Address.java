/*
 * A contact name and phone with a postal address, held twice by Transaction. It implements
 * Serializable because Transaction does, and Java serialization needs the type of every
 * non-transient field to be serializable.
 */
package com.w38s.models;

import java.io.Serializable;

public class Address implements Serializable {
    private String name;
    private String phone;
    /**
     * provinceId and cityId can only be set; readers get the names through getProvince and
     * getCity, and nothing ties an id to its name.
     */
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    private String postalCode;
    /**
     * The street part only; postal code, city and province are separate fields.
     */
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
