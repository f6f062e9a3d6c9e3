/*
 * Wraps each filtered request in an open and close of the shared SQLiteDAO, which init takes from
 * its singleton.
 */
package org.welvavio.miniserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.welvavio.compatibility.SQLiteDAO;

public class SQLiteDBMiniSessionFilter implements Filter {

	private SQLiteDAO dao;

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		// Opened before the chain and closed in finally, so the DAO is closed even when a servlet
		// throws.
		dao.open();

		try {
			chain.doFilter(req, res);
		} finally {
			dao.close();
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.dao = SQLiteDAO.getInstance();
	}

	@Override
	public void destroy() {
		// do nothing
	}

}
