package com.mitevik.lui.model.v06;

/**
 * Delivery repeat types.
 */
public enum DeliveryRepeatType 
{
    NORMAL,
    EXTENDED,
    /**
     * Still a valid constant. Deprecation only warns at compile time, and valueOf("REPEATED")
     * still resolves.
     */
    @Deprecated REPEATED;
}
