package org.welvavio.miniserver;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ResourceProvider;

/**
 * Renders JSP templates by plain text substitution; no JSP engine is involved.
 */
abstract class JSPBaseServlet extends HttpServlet {
	private static final long serialVersionUID = 0L;

	private ResourceProvider resourceProvider;
	private ServerInfo serverInfo;
	
	JSPBaseServlet(ComponentMap map) {
		this.resourceProvider = map.get(ResourceProvider.class);
		this.serverInfo = map.get(ServerInfo.class);
	}
	
	/**
	 * Builds the page head: server attributes, plus optional preload and appstate values, go into
	 * an inline script ahead of the bundled script and stylesheet.
	 */
	private String getHead(Map<String, Object> attributes) {
		String script = "<meta charset=\"utf-8\"><script type=\"text/javascript\">";
		script = script + "welvavio=" + serverInfo.getAttrMap().toString() + ";";
		script = script + "if(typeof org == \"undefined\") org = new Object();";
		script = script + "org.welvavio = org.welvavio || {};";
		if (attributes != null && attributes.keySet().contains("preload")) script = script + "org.welvavio.preload = " + scriptValue(attributes.get("preload")) + ";";
		if (attributes != null && attributes.keySet().contains("appstate")) script = script + "org.welvavio.appstate = " + scriptValue(attributes.get("appstate")) + ";";
		script = script + "</script>\n";
		script = script + "<script src=\"/static/all.js?ts=" + RuntimeProperties.getBrowserCacheTS() + "\"></script>";
		script = script + "<link rel=\"stylesheet\" href=\"/static/css/AppBase-Native.css\">";
		return script;
	}

	/**
	 * Escapes "<" so a value containing "</script>" cannot end the inline script early.
	 */
	private static String scriptValue(Object value) {
		return String.valueOf(value).replace("<", "\\u003c");
	}
	
	protected void respond(HttpServletResponse resp, String page, Map<String, Object> attributes) {
		String jsp = resourceProvider.getString(page.substring(1) + ".jsp");

		if (jsp.indexOf("<%@include file=\"head.jsp\" %>") > 0) {
			jsp = jsp.replace("<%@include file=\"head.jsp\" %>", getHead(attributes));
		}
		// Runs after the head substitution, because the include directive is itself a <% %> tag
		// and would be stripped first.
		jsp = jsp.replaceAll("<%.*?%>", "");
		// c:if and c:forEach blocks are dropped together with their bodies; (?s) lets a match span
		// lines.
		jsp = jsp.replaceAll("(?s)<c:if.*?\\/c:if>", "");
		jsp = jsp.replaceAll("(?s)<c:forEach.*?\\/c:forEach>", "");
		
		// attributes must be non-null here, although getHead accepts null.
		for (String attr : attributes.keySet()) {
			Object value = attributes.get(attr);
			// quoteReplacement keeps "$" and "\" in values literal.
			if (value != null) jsp = jsp.replaceAll("\\$\\{" + attr + "\\}", Matcher.quoteReplacement(value.toString()));
		}
		
		// Clears every placeholder left over, including those whose attribute value is null.
		jsp = jsp.replaceAll("\\$\\{.*?\\}", "");

		resp.setContentType("text/html");
		try {
			resp.getOutputStream().write(jsp.getBytes());
		} catch (IOException e) {
			// can't get output stream, not much we can do about it
			e.printStackTrace();
		}
	}
}
