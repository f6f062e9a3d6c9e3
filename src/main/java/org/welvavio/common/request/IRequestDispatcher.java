/*
 * Single-method contract for handling one HTTP request; the result pairs a String with a map of
 * named objects.
 */
package org.welvavio.common.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.Pair;

public interface IRequestDispatcher {

	public Pair<String, Map<String, Object>> dispatch(HttpServletRequest request, HttpServletResponse response);
	
}
