package com.mitevik.lib.servlet;

/**
 * Kept only as an alias of {@link SecurityHeadersFilter}, which takes care of the
 * security headers; the HTTP to HTTPS redirect is set up by {@link TomcatStarter}.
 */
@Deprecated
public class HstsHeaderFilter extends SecurityHeadersFilter {

}
