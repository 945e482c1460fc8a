package com.mitevik.lib.servlet;

import com.mitevik.lib.util.MitevikProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter which checks whether request source address is coming from allowed source address subnet(s). If matching source address subnet is
 * found, the request is passing (allowed) and SourceIP filter passes filter chain execution to a next chained filter, otherwise 403 is
 * sent.
 *
 * <p>Rules are read from the .ini file named by the system property given in the init param "iniFileProperty", from the entries whose
 * keys start with "Restrict.[context].", where context is the init param "context".
 *
 * <p>web.xml:
 * <br>	&lt;filter&gt;
 * <br>		&lt;filter-name&gt;SourceIPFilterFilter&lt;/filter-name&gt;
 * <br>		&lt;filter-class&gt;com.mitevik.lib.servlet.SourceIPFilter&lt;/filter-class&gt;
 * <br>		&lt;init-param&gt;
 * <br>			&lt;param-name&gt;context&lt;/param-name&gt;
 * <br>			&lt;param-value&gt;user&lt;/param-value&gt;
 * <br>		&lt;/init-param&gt;
 * <br>		&lt;init-param&gt;
 * <br>			&lt;param-name&gt;iniFileProperty&lt;/param-name&gt;
 * <br>			&lt;param-value&gt;secure_filtering_ini_filepath&lt;/param-value&gt;
 * <br>		&lt;/init-param&gt;
 * <br>	&lt;/filter&gt;
 * <br>	&lt;filter-mapping&gt;
 * <br>		&lt;filter-name&gt;SourceIPFilterFilter&lt;/filter-name&gt;
 * <br>		&lt;url-pattern&gt;/action/userAction&lt;/url-pattern&gt;
 * <br>	&lt;/filter-mapping&gt;
 *
 */
public class SourceIPFilter extends SourceIPAddressMatcher implements Filter {
    public static final String RESTRICT_PREFIX = "Restrict";
    public static final char KEY_SEPARATOR_CHAR = '.';

    /**
     * New matcher for source IP addresses which allows requests.
     */
    public SourceIPFilter() {
        super("allowed:", null);
    }

    /**
     * Configure the filter
     *
     * @param aConfig FilterConfig
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig aConfig) throws ServletException {
        // The init param names a system property, and that property holds the ini path. If the
        // property is unset, no rules load and every request passes.
        String filterPropFile = System.getProperty(aConfig.getInitParameter("iniFileProperty"));
        if (filterPropFile == null) {
            return;     // no file, no rules
        }
        String filterPath = aConfig.getInitParameter("context");
        // For example, context "user" reads the keys starting with "Restrict.user.".
        parseSettings(filterPath, RESTRICT_PREFIX + KEY_SEPARATOR_CHAR + filterPath + KEY_SEPARATOR_CHAR, new MitevikProperties(filterPropFile));
    }

    /**
     * Filters the request by a configured IP address rules. If no rules apply to the request, it is passed.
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
        // Passing true admits this host's own addresses whenever a rule with at least one subnet
        // applies. UnknownHostException propagates as an IOException.
        if (isRequestFromMatchedAddress(request, true)) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
        }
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
