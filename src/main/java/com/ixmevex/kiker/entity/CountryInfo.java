/*
 * Holds one country row as a mutable bean: every field has a getter and setter with no checks or
 * conversion, so any value, null included, is stored as given. Fields a loader never sets stay
 * null, and id stays 0.
 */
package com.ixmevex.kiker.entity;

/**
 * A country of the local country list: dialling code ("+44"), names and the index letter.
 */
public class CountryInfo {
    private long id;
    private String countryCode;
    private String fullName;
    private String shortName;
    private String sortLetter;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
