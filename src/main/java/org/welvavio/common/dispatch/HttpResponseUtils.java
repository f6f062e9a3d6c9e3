/*
 * Wraps API results and errors in a JSON envelope and turns it into an uncached application/json
 * response. The envelope's timestamp is taken in milliseconds at the moment it is built.
 */
package org.welvavio.common.dispatch;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * The JSON envelope of API answers: {status: "ok", timestamp, result} or
 * {status: "error", code, timestamp, message}.
 */
public class HttpResponseUtils {

	public static IJSONObject okEnvelope(Object result) {
		IJSONObject outer = RuntimeProperties.getJSONProvider().getJSONObject();
		outer.put("status", "ok");
		outer.put("timestamp", System.currentTimeMillis());
		outer.put("result", result);
		return outer;
	}

	public static IJSONObject errorEnvelope(int code, String message) {
		IJSONObject outer = RuntimeProperties.getJSONProvider().getJSONObject();
		outer.put("status", "error");
		outer.put("code", code);
		outer.put("timestamp", System.currentTimeMillis());
		outer.put("message", message);
		return outer;
	}

	public static CTResponse apiOk(IJSONObject result) {
		// Success always answers with status 200.
		return json(200, okEnvelope(result));
	}

	public static CTResponse apiError(int code, String message) {
		// The same code serves as both the HTTP status and the envelope code, so 403 gives status
		// 403 and "code":403.
		return json(code, errorEnvelope(code, message));
	}

	private static CTResponse json(int status, IJSONObject envelope) {
		CTResponse response = new CTResponse(status);
		response.setContentType("application/json");
		response.setHeader("Cache-Control", "no-cache");
		// The toString() text is stored as UTF-8 bytes through CTResponse.setBody.
		response.setBody(envelope.toString());
		return response;
	}
}
