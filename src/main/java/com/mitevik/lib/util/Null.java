package com.mitevik.lib.util;

/**
 * Не null, но типизированный :)
 */
public class Null {

    /**
     * Явно проинициализированный, но не представленный конкретными данными объект
     */
    public static final Null NULL = new Null();

    /**
     * Необработанный, т.к. совсем-совсем ничего не имеет
     */
    public static final Null UNDEF = new Null();

    /**
     * Определён, но в страшной-страшной тайне и не доступен никому из смертных
     */
    public static final Null DEFINED = new Null();


    /**
     * Private, so only the three constants exist; they are distinct instances told apart only by
     * identity.
     */
    private Null(){
    }
}
