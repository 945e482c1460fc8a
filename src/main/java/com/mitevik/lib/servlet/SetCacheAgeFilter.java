package com.mitevik.lib.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the Expires and Cache-Control headers for the HttpServletResponse that this filter applies to. The cache age in days is read
 * from the init param "cacheDays".
 *
 */
@SuppressWarnings({"RefusedBequest"})
public class SetCacheAgeFilter implements Filter {
    private int mCacheAgeInDays;

    public SetCacheAgeFilter() {
        // Default of one day applies when the init param is missing or not an integer.
        mCacheAgeInDays = 1;
    }

    /**
     * Configure the filter
     *
     * @throws ServletException
     */
    @SuppressWarnings("EmptyCatchBlock")
    @Override
    public void init(FilterConfig aConfig) throws ServletException {
        String age = aConfig.getInitParameter("cacheDays");
        if (age != null) {
            try {
                // A parse failure keeps the previous value. Zero and negative values are accepted
                // as given.
                mCacheAgeInDays = Integer.parseInt(age);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Insert Expires and Cache-Control headers for the HttpServletResponse that this filter applies to.
     *
     * @param request  ServletRequest
     * @param response ServletResponse
     * @param chain    FilterChain
     * @throws IOException
     * @throws ServletException
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException {
        // 24L forces long arithmetic for the Expires time. For example, 7 days adds 604800000 ms.
        final Date expires = new Date(new Date().getTime() + 24L * 3600 * 1000 * mCacheAgeInDays);
        // The cast assumes the filter is only mapped to HTTP requests.
        final HttpServletResponse httpResp = (HttpServletResponse) response;
        httpResp.setDateHeader("Expires", expires.getTime());
        // Computed as int seconds: 7 days gives max-age=604800. Only day counts up to 24855 stay
        // within int range.
        httpResp.setHeader("Cache-Control", "max-age=" + (mCacheAgeInDays * 24 * 3600));

        // Headers are set before the chain runs, so they are in place before downstream output
        // commits the response.
        chain.doFilter(request, response);
    }

    /**
     * Cleanup the filter.
     *
     * @see Filter#destroy()
     */
    @Override
    public void destroy() {
        // NO-OP
    }
}
