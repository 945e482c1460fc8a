package com.mitevik.lui.servlet;

/**
 * Mapped to error 404 (Not Found) in {@link LUIServletBase}.
 */
public class NotFoundServletException extends Exception {
}
