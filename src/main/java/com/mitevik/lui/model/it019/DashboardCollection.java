/*
 * Deprecated serializable collection type with no fields besides its serial version.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

@Deprecated
public class DashboardCollection implements Serializable {
    private static final long serialVersionUID = -3945093143856679181L;
}
