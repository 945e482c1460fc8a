/*
 * Enum with three constants for kinds of subscriber value validation; it holds no data or
 * behaviour.
 */
package com.mitevik.lui.actions2;

public enum SubscriberValueValidationType {

    DATA_ADMIN
    , ADD_BY_SUBSCRIBER
    , EDIT_BY_SUBSCRIBER;

    private SubscriberValueValidationType() {
    }
}
