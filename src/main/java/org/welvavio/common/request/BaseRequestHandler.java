/*
 * Shared response helpers for request handlers. JSON API replies are wrapped in an envelope with a
 * status and timestamp, plus either result or code and message, and are sent with no-cache.
 * sendJSON writes the raw object instead, optionally inside an HTML page that hands it to a
 * callback in the parent window. Image, byte-array and CSV senders set type and cache headers. All
 * output goes through writeByteArray as UTF-8 bytes, which sets Content-Length and catches write
 * failures; null images or byte arrays become a bare 404.
 */
package org.welvavio.common.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.IJSONSerializable;

public class BaseRequestHandler {

	protected Logger logger  = Logger.getLogger(BaseRequestHandler.class);
	
	/**
	 * Sets the 404 status only, with no body, unlike send404ErrorPage, which uses the container's
	 * error response.
	 */
	protected void send404(HttpServletResponse resp) {
		try {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			logger.debug("Unable to send SC_NOT_FOUND to client", e);			
		}
	}
	
	protected void send404ErrorPage(HttpServletResponse resp) {
		try {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			logger.debug("Unable to send SC_NOT_FOUND to client", e);			
		}		
	}
	
	protected void sendError(HttpServletResponse resp, int error) {
		try {
			resp.sendError(error);
		} catch (Exception e) {
			logger.debug("Unable to send error code " + error + " to client", e);						
		}
	}
	
	protected void writeString(HttpServletResponse response, String str) {
		try {
			// The Java platform always supports UTF-8, so this catch is not expected to run.
			byte[] bytes = str.getBytes("UTF-8");
			writeByteArray(response, bytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	protected void writeByteArray(HttpServletResponse response, byte[] content) {
		try {
			// Content-Length counts bytes, not characters: "é" is one char but two UTF-8 bytes.
			response.setHeader("Content-Length", Integer.toString(content.length));
			response.getOutputStream().write(content);
		} catch (Exception e) {
			if(e.getClass() != null) {
				// Exceptions whose class name contains "SocketException" or "ClientAbortException"
				// are dropped without a log entry; all others are logged at debug level.
				if (e.getClass().getName().indexOf("SocketException") == -1 && e.getClass().getName().indexOf("ClientAbortException") == -1) {
					logger.debug("Unable to write byte array", e);
				}
			}
		} 
	}
	
	/**
	 * Sends a 500 error with the message; an IOException from sending is ignored.
	 */
	protected void sendError(HttpServletResponse response, String message) {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);			
		} catch (IOException e) {}
	}
	
	protected void sendRedirect(HttpServletResponse response, String location) {
		try {
			response.sendRedirect(location);
		} catch (IOException e) {} 
	}
	
	/**
	 * Envelope example: {"status":"ok","timestamp":<ms>,"result":content}.
	 */
	protected void respondJSON(HttpServletResponse response, IJSONObject content) {
		IJSONObject outer = RuntimeProperties.getJSONProvider().getJSONObject();
		outer.put("status", "ok");
		outer.put("timestamp", System.currentTimeMillis());
		outer.put("result", content);
		response.setHeader("Cache-Control", "no-cache");
		writeString(response, outer.toString());		
	}
	
	protected void respondJSON(HttpServletResponse response, IJSONArray content) {
		IJSONObject outer = RuntimeProperties.getJSONProvider().getJSONObject();
		outer.put("status", "ok");
		outer.put("timestamp", System.currentTimeMillis());
		outer.put("result", content);
		response.setHeader("Cache-Control", "no-cache");
		writeString(response, outer.toString());		
	}


	/**
	 * The status code is set before the body is written, and the body repeats the code next to
	 * status "error" and the message.
	 */
	protected void respondJSONError(HttpServletResponse response, int code, String message) {
		response.setStatus(code);
		IJSONObject outer = RuntimeProperties.getJSONProvider().getJSONObject();
		outer.put("status", "error");
		outer.put("code", code);
		outer.put("timestamp", System.currentTimeMillis());
		outer.put("message", message);
		response.setHeader("Cache-Control", "no-cache");
		writeString(response, outer.toString());
	}

	protected void sendJSON(HttpServletResponse response, IJSONSerializable content) {
		sendJSON(response, content, false);
	}
	
	protected void sendJSONError(HttpServletResponse response, String error) {
		sendJSONError(response, error, false);
	}
	
	protected void sendJSON(HttpServletResponse response, IJSONSerializable content, boolean iframe) {
		// Null or empty content is sent as "{}".
		String jsonStr = (content != null) ? content.toString() : null;
		if(jsonStr == null || jsonStr.length() == 0) jsonStr = "{}";
		
		// "</" can only occur inside JSON strings, where "<\/" means the same and cannot close the script element
		if(iframe) jsonStr = "<html><head></head><body onload=\"f12()\"><script>function f12() { window.parent.jsonFrameCallback(" + jsonStr.replace("</", "<\\/") + "); window.parent.jsonFrameCallback = null;}</script></body></html>";

		// The iframe form is sent as HTML so the browser runs its script; plain JSON goes as
		// text/plain.
		response.setContentType((iframe?"text/html":"text/plain") + "; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		writeString(response, jsonStr);		
	}

	protected void sendJSONError(HttpServletResponse response, String error, boolean iframe) {
		IJSONObject status = RuntimeProperties.getJSONProvider().getJSONObject();
		status.put("error", error);
		sendJSON(response, status, iframe);
	}
	
	public void sendImage(HttpServletResponse resp, TileImage image) {
		// Upstream servers let caches keep images for 432000 seconds (5 days), and other servers
		// for 30 seconds.
		sendImage(resp, image, RuntimeProperties.isUpstream()?432000:30);
	}
	
	public void sendImage(HttpServletResponse resp, TileImage image, long lifetime) {
		if(image == null) {
			send404(resp);
			return;
		}
		resp.setContentType("image/png");
		resp.setHeader("Cache-Control", "max-age=" + lifetime + ", public");
		writeByteArray(resp, image.write());
		// A TileImage is disposed, after its bytes are written, only when it is also a
		// DrawableImage.
		if (image instanceof DrawableImage) ((DrawableImage) image).dispose();
	}

	public void sendImage(HttpServletResponse resp, DrawableImage image) {
		sendImage(resp, image, RuntimeProperties.isUpstream()?432000:30);
	}

	public void sendImage(HttpServletResponse resp, DrawableImage image, long lifetime) {
		sendImage(resp, image, lifetime, "png");
	}

	public void sendImage(HttpServletResponse resp, DrawableImage image, long lifetime, String type) {
		if (image == null) {
			send404(resp);
			return;
		}
		// "jpg" maps to the image/jpeg MIME type, and other type strings are used as given. The
		// image is disposed after its bytes are written.
		resp.setContentType("image/" + ("jpg".equals(type) ? "jpeg" : type));
		resp.setHeader("Cache-Control", "max-age=" + lifetime + ", public");
		writeByteArray(resp, image.write(type));
		image.dispose();
	}
	
	public void sendByteArray(HttpServletResponse resp, byte[] data, long lifetime, String contentType) {
		if(data == null) {
			send404(resp);
			return;
		}
		resp.setContentType(contentType);
		resp.setHeader("Cache-Control", "max-age=" + lifetime + ", public");
		writeByteArray(resp, data);
	}

	/**
	 * Rows are joined with newlines and cells with commas, each cell written as given. The
	 * filename goes through RequestUtil before it is placed in the Content-Disposition header.
	 */
	protected void sendCSV(HttpServletResponse resp, List<String[]> table, String filename) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < table.size(); i++) {
			if(i > 0) sb.append("\n");
			String[] row = table.get(i);
			for(int j = 0; j < row.length; j++) {
				if( j > 0) sb.append(",");
				sb.append(row[j]);
			}
		}
		resp.setHeader("Content-Disposition", "attachment; filename=" + RequestUtil.encodeAttachmentFilename(filename));
		writeString(resp, sb.toString());
	}
	

}
