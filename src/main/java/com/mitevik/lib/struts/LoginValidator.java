/*
 * Declares one no-argument boolean check that implementing classes supply.
 */
package com.mitevik.lib.struts;

public interface LoginValidator {
	public boolean isUserValid();
}
