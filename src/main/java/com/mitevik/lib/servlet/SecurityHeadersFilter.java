package com.mitevik.lib.servlet;

import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Nullable;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class SecurityHeadersFilter implements Filter {

    private String mHstsHeaderValue;

    public void init(FilterConfig pFilterConfig) throws ServletException {
        // cti file property
        String iniFile = System.getProperty(
                pFilterConfig.getInitParameter("iniFileProperty")
        );
        // default hodnoty budou pouzity pro ty property, ktere nejsou definovane
        if (iniFile != null) {
            initFromFile(new MitevikProperties(iniFile), pFilterConfig.getServletContext().getContextPath());
        }
    }

    public void destroy() {
    }

    protected void initFromFile(MitevikProperties pInternalProperties, String pContextPath) {
        if (pInternalProperties.getIniBoolean("HSTSEnabled", false)) {
            StringBuilder builder = new StringBuilder("max-age=");
            builder.append(pInternalProperties.getIniInteger("HSTSMaxAge", 31536000));

            if (pInternalProperties.getIniBoolean("HSTSIncludeSubDomains", false)) {
                builder.append("; includeSubDomains");
            }

            if (pInternalProperties.getIniBoolean("HSTSPreload", false)) {
                builder.append("; preload");
            }

            mHstsHeaderValue = builder.toString();

            TomcatStarter.log(pContextPath + " - HSTS enabled with setting: " + mHstsHeaderValue);
        }
    }

    public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException {
        if (pResponse instanceof HttpServletResponse) {
            HttpServletResponse servletResponse = (HttpServletResponse) pResponse;

            // The HTTP Strict Transport Security header instructs user agents to only interact with the server using HTTPS.
            // It is sent only on secure requests.
            if (mHstsHeaderValue != null && pRequest.isSecure()) {
                servletResponse.setHeader("Strict-Transport-Security", mHstsHeaderValue);
            }

            // nosniff: the browser must not guess the content type of the response
            servletResponse.setHeader("X-Content-Type-Options", "nosniff");

            // 1; mode=block: browsers with XSS filtering block the page instead of sanitizing it
            servletResponse.setHeader("X-XSS-Protection", "1; mode=block");

            // mechanismus osetreni clickjackingu
            if (isBlockClickJacking(pRequest)) {
                servletResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
                // pro prohlizece s podporou Content-Security-Policy vyjmenuj "self" a povolene Origin(s) aplikace
                final String frameAncestors = getFrameAncestors(pRequest);
                if (frameAncestors != null) {
                    servletResponse.setHeader("Content-Security-Policy", "frame-ancestors 'self' " + frameAncestors + ";");
                }
            }
        }

        pChain.doFilter(pRequest, pResponse);
    }

    protected boolean isBlockClickJacking(ServletRequest pRequest) {
        return true;
    }

    /**
     * @param pRequest currently used request
     * @return "host:port" (without protocol) list separated by spaces, <pre>null</pre> if unrestricted
     */
    @Nullable
    protected String getFrameAncestors(ServletRequest pRequest) {
        return null;
    }
}
