/*
 * A mutable pair of public fields, an id and a display name.
 */
package com.m.ms.api.pay;

/**
 * One pay item, as the pay config lists it.
 */
public class PayItem {
    public String id;
    public String name;
}
