/*
 * Deprecated serializable class holding no state beyond its serial version.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

@Deprecated
public class Dashboard implements Serializable {
    private static final long serialVersionUID = 8186258805011113011L;
}
