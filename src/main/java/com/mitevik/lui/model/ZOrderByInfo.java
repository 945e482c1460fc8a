/*
 * Immutable pair of an order-by info key and an icon class name, both fixed at construction.
 */
package com.mitevik.lui.model;

public class ZOrderByInfo
{
    public final String mOrderByInfoKey;
    public final String mOrderByIconClass;

    public ZOrderByInfo(String orderByInfoKey, String orderByIconClass)
    {
        mOrderByInfoKey = orderByInfoKey;
        mOrderByIconClass = orderByIconClass;
    }
}
