package com.ixmevex.kiker.common;

/**
 * Lists the gender choices MALE and FEMALE, plus ALL as a third value.
 */
public enum GenderType {
    MALE, FEMALE, ALL
}
