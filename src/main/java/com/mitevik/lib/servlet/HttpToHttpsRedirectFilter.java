package com.mitevik.lib.servlet;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects plain HTTP requests to the same URL with https scheme, as far
 * as the embedded Tomcat has been configured to know that a
 * particular secure port exists for the local address.<br>
 * <br>
 * The HTTPS port is maintained in a hashmap, keyed by the local
 * address. If no address is given for a secure port, that port is used
 * for all addresses.<br>
 * <br>
 * Requests to the <code>/.well-known</code> context are never redirected.
 */
public class HttpToHttpsRedirectFilter implements Filter {
	
	private boolean mFilterActive;
	private ConcurrentHashMap<String, Integer> mAddressToSecurePortMapping;
	private Integer mSecurePortForAnyAddress;

	/**
	 * Static and keyed by context path, so every filter instance in the JVM shares it.
	 */
	private static HashMap<String, String> sLogMessagesForComponents = new HashMap<String, String>();

	/**
	 * Reads the addresses that must be redirected to HTTPS from {@link TomcatStarter}
	 * and stores a log message for the context path of <code>pConfig</code>.
	 */
	@Override
	public void init(FilterConfig pConfig) throws ServletException {
		Collection<TomcatStarter.ZHttpToHttpsRedirectInfo> addresses = TomcatStarter.getAddressesThatMustBeRedirectedToHttps();
		if (addresses != null && !addresses.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (TomcatStarter.ZHttpToHttpsRedirectInfo info: addresses) {
				if (sb.length() == 0) {
					sb.append("HTTP -> HTTPS redirect enabled: ");
				} else {
					sb.append(", ");
				}
				if (info.mAddress == null) {
					// With several address-less entries the last one wins; once it is set, the
					// per-address map is never consulted in doFilter.
					mSecurePortForAnyAddress = info.mSecurePort;
					sb.append("http://ANY_ADDRESS:").append(info.mHttpPort)
					  .append(" to https://ANY_ADDRESS:").append(info.mSecurePort);
				} else {
					if (mAddressToSecurePortMapping == null) 
						mAddressToSecurePortMapping = new ConcurrentHashMap<String, Integer>();
					mAddressToSecurePortMapping.put(info.mAddress, info.mSecurePort);
					sb.append("http://").append(info.mAddress).append(':').append(info.mHttpPort)
					  .append(" to https://").append(info.mAddress).append(':').append(info.mSecurePort);
				}
			}
			if (pConfig != null)
				sLogMessagesForComponents.put(pConfig.getServletContext().getContextPath(), sb.toString());
		}
		// With no secure port recorded the filter passes every request through unchanged.
		mFilterActive = mSecurePortForAnyAddress != null || mAddressToSecurePortMapping != null;
	}

	@Override
	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException {
		// Compares the whole context path, so only the context named exactly "/.well-known" is
		// exempt.
		if (mFilterActive && ! pRequest.isSecure() && ! "/.well-known".equals(((HttpServletRequest) pRequest).getContextPath())) {
			Integer securePort;
			if (mSecurePortForAnyAddress == null) {
				String localAddr = pRequest.getLocalAddr();
				// The map is non-null here: the filter is active and no any-address port exists,
				// so init created it.
				securePort = mAddressToSecurePortMapping.get(localAddr);
				if (securePort == null) {
					// We haven't seen this local address yet;
					// update the hashmap with the current securePort if possible,
					// or set the secure port to -1 to speed up the filtering
					securePort = -1;
					if (!NetUtil.isValidIPAddress(localAddr)) {
						try {
							// localAddr is a host name
							InetAddress[] addresses = InetAddress.getAllByName(localAddr);
							if (addresses.length > 0) {
								Integer val = mAddressToSecurePortMapping.get(addresses[0].getHostAddress());
								if (val != null) {
									securePort = val;
								}
							}
						} catch (UnknownHostException e) {
							// just ignore any resolve problems
						}
					}
					// Caches the outcome, -1 included, so each local address is looked up, and
					// resolved, at most once.
					mAddressToSecurePortMapping.put(localAddr, securePort);
				}
			} else {
				securePort = mSecurePortForAnyAddress;
			}
			// -1 means no secure port for this address, so the request is passed on.
			if (securePort > -1) {
				/*
				 * Build the https URL from the request URL: insert the 's' of the
				 * scheme and adjust the port, then append the request parameters.
				 */
				StringBuffer url = ((HttpServletRequest) pRequest).getRequestURL();
				// The request is not secure, so the URL starts with "http:"; inserting at index 4
				// gives "https:".
				url.insert(4, 's');
				
				int colon = url.indexOf(":", "https://".length());
				int firstSlash = url.indexOf("/", "https://".length());
				if (colon == -1 || colon > firstSlash) {
					if (securePort != 443) {
						url.insert(firstSlash, ':');// no port in the url, add the secure port
						url.insert(firstSlash + 1, securePort.toString());
					} // else 443 is the https default port and can be omitted
				} else if (securePort == 443) {
					url.delete(colon, firstSlash); // 443 is the https default port, drop the port from the url
				} else {
					// make sure the current port number digits are replaced correctly by another secure port within the url
					url.replace(colon + 1, firstSlash, securePort.toString());
				}
				
				// The original query string is appended as it is, so POST form parameters do not
				// end up in the redirect URL.
				String queryString = ((HttpServletRequest) pRequest).getQueryString();
				if (queryString != null) {
					url.append('?').append(queryString);
				}
	      ((HttpServletResponse) pResponse).sendRedirect(((HttpServletResponse) pResponse).encodeRedirectURL(url.toString()));
				// Return so the chain never runs after a redirect.
				return;
			} // else there is no secure port for this address, the request snakes through unaltered
		}
		pChain.doFilter(pRequest, pResponse);
	}

	@Override
	public void destroy() {
		// Nothing to be done
	}
	
	/**
	 * @param pContextPath the servlet context path
	 * @return null if no http->https redirect was set up; a log message otherwise
	 */
	public static String getLogMessage(String pContextPath) {
		return sLogMessagesForComponents.get(pContextPath);
	}

}
