package com.mitevik.lui.model.sysdropin;

import java.util.Vector;

/**
 * Recipient specific data kept as a vector of values.
 */
public class RecipientSpecificDataVector<E> extends Vector<E> implements RecipientSpecificData
{
}
