/*
 * Prepares each request's thread before the rest of the chain runs. It defaults the request
 * encoding to UTF-8 and optionally logs the URL. It then clears RequestProperties values left over
 * from an earlier request on the same pooled thread, fills the session id, server name, port and
 * scheme, and passes the request on. Exceptions from the chain are printed and rethrown.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.MetricReporting;

public class RequestPropertyFilter implements Filter {
	/**
	 * Set from outside and may be null, so it is checked before use.
	 */
	public static MetricReporting metrics;
	public static boolean verboseLog = false;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String encoding = request.getCharacterEncoding();
		if (encoding == null) {
			request.setCharacterEncoding("UTF-8");
		}

		if (verboseLog) {
			if (request instanceof HttpServletRequest) {
				String path = ((HttpServletRequest) request).getRequestURL().toString();
				String query = ((HttpServletRequest) request).getQueryString();
				// Only map-page and "/m/" URLs are sent to metrics; every URL is printed to stdout
				// when verbose.
				if (metrics != null && (path.toLowerCase().contains("/map.html") || path.toLowerCase().contains("/m/"))) {
					metrics.log("Jetty request: " + path + (query == null ? "" : "?"+query));
				}
				System.out.println("HTTP " + path + "?" + query);
			} else {
				System.out.println("doFilter non-HTTP request");
			}
		}
		// Everything from here on assumes an HTTP request.
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		// ThreadLocal values survive on a reused thread, so they are cleared before being filled
		// for this request.
		RequestProperties.setTenant(null);
		RequestProperties.setTenantPermission(0);
		RequestProperties.setActingAccount(null);
		RequestProperties.setSSID(null);
		// In app mode the session id is always "app". Otherwise it comes from the "_ssid" cookie,
		// and if there are several, the last one wins.
		if (RuntimeProperties.isApp()) {
			RequestProperties.setSSID("app");					
		} else {
			Cookie[] cookies = httpServletRequest.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if ("_ssid".equals(cookie.getName())) {
						RequestProperties.setSSID(cookie.getValue());
					}
				}				
			}
		}

		// These supply the fallbacks used by RequestProperties.getServerUrl when no server
		// properties are configured.
		RequestProperties.setServerName(httpServletRequest.getServerName());
		RequestProperties.setServerPort(httpServletRequest.getServerPort());
		RequestProperties.setHttps("https".equals(httpServletRequest.getScheme()));
		
		response.setCharacterEncoding("UTF-8");
		try {
			chain.doFilter(request, response);
		} catch (Exception e) {
			System.out.println("RequestPropertyFilter handling uncaught exception:");
			// The cause's trace is printed when there is one, and the exception is then rethrown
			// so the container still sees the failure.
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			} else {
				e.printStackTrace();
			}
			throw e;
		}
	}


	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}
