/*
 * The prefix list is read from the runtime properties on each request, not cached here, and an
 * empty value lets every request through. Matching is a plain startsWith with no trimming, so in
 * "/api, /m" the second prefix is " /m" and matches no URI beginning with "/". For example, with
 * "/api,/m", "/api/v0/x" passes and "/static/x" gets 404 without the chain running.
 */
package org.welvavio.common.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.MetricReporting;
import org.springframework.stereotype.Component;

/**
 * Passes only URIs that start with one of the comma-separated prefixes in
 * welvavio.server.urlPrefixWhitelist. Any other URI gets a bare 404.
 */
@Component
public class RequestURLFilter implements Filter {
	public static MetricReporting metrics;
	public static boolean verboseLog = false;

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		String uri = ((HttpServletRequest) servletRequest).getRequestURI();

		String whitelistString = RuntimeProperties.getProperty("welvavio.server.urlPrefixWhitelist", "");
		// An empty or unset property disables filtering entirely.
		if (whitelistString.length() == 0) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		} 
		
		String[] whitelist = whitelistString.split(",");
		for (String wl : whitelist) {
			// This is a prefix test, so "/m" also passes "/map.html".
			if (uri.startsWith(wl)) {
				chain.doFilter(servletRequest, servletResponse);
				return;
			}
		}
		((HttpServletResponse) servletResponse).setStatus(404);
	}


	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}

}
