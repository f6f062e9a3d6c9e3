/*
 * Renders a view by loading the resource named by its path without the leading slash plus ".jsp",
 * swapping the head include for a generated script head, stripping JSP tags and c:if and c:forEach
 * blocks, then filling ${name} placeholders from the model and blanking any left over. The head
 * carries the server's attributes and, when the model has them, the preload and appstate values.
 */
package org.welvavio.compatibility;

import java.util.Map;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dispatch.ViewAndModel;

/**
 * Renders JSP templates (view "/map" is the resource map.jsp) by plain text substitution; no JSP
 * engine is involved.
 */
@Singleton
public class SimpleJSPRenderer {
	private final ResourceProvider resourceProvider;
	private final ServerInfo serverInfo;

	@Inject
	public SimpleJSPRenderer(ResourceProvider resourceProvider, ServerInfo serverInfo) {
		this.resourceProvider = resourceProvider;
		this.serverInfo = serverInfo;
	}

	public String render(ViewAndModel viewAndModel) {
		return render(viewAndModel.getView(), viewAndModel.getModel());
	}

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

	private static String scriptValue(Object value) {
		return String.valueOf(value).replace("<", "\\u003c");
	}
	
	public String render(String page, Map<String, Object> attributes) {
		String jsp = resourceProvider.getString(page.substring(1) + ".jsp");

		if (jsp.indexOf("<%@include file=\"head.jsp\" %>") >= 0) {
			jsp = jsp.replace("<%@include file=\"head.jsp\" %>", getHead(attributes));
		}
		// The head include must be replaced first, because this pattern would otherwise erase it
		// along with the other directives.
		jsp = jsp.replaceAll("<%.*?%>", "");
		jsp = jsp.replaceAll("(?s)<c:if.*?\\/c:if>", "");
		jsp = jsp.replaceAll("(?s)<c:forEach.*?\\/c:forEach>", "");
		
		for (String attr : attributes.keySet()) {
			Object value = attributes.get(attr);
			// An object that has a GeoJSON form (a map given as the page's tenant) is written as it.
			if (value instanceof IGeoJSONSource) value = ((IGeoJSONSource) value).toGeoJSON();
			// quoteReplacement keeps any "$" or "\" in the value literal; a null value is skipped
			// here and its placeholder is blanked below.
			if (value != null) jsp = jsp.replaceAll("\\$\\{" + attr + "\\}", Matcher.quoteReplacement(value.toString()));
		}
		
		jsp = jsp.replaceAll("\\$\\{.*?\\}", "");

		return jsp;
	}
}
