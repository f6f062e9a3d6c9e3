package org.welvavio.common.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.NetworkFailureException;
import org.welvavio.offline.NetworkInformation;

/**
 * Talks to the backend (the upstream server setting). A request on behalf of an account is
 * signed with its credential: parameters "id" (the credential), "expires" (epoch ms), "json" (the
 * body) and "signature" (Hash.apiSign over method, path, expires and body). GET and DELETE send
 * them in the query, POST as a form. Answers come in the JSON envelope; the pair holds the HTTP
 * status and the envelope's result (the whole answer where it has no object result).
 */
public class APIClient {
	/** How long a signature stays good. */
	static final long SIGNATURE_LIFETIME_MS = 5 * 60 * 1000;
	static final int DEFAULT_TIMEOUT_MS = 30000;

	private final NetworkInformation networkInfo;

	@Inject
	public APIClient(NetworkInformation networkInfo) {
		this.networkInfo = networkInfo;
	}

	public Pair<Integer, IJSONObject> request(UserAccount account, String verb, String path, IJSONObject json) throws NetworkFailureException {
		return request(account, verb, path, json, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * @param account the account to sign for, or null for an unsigned request
	 * @throws NetworkFailureException when the network is off or the backend can't be reached
	 */
	public Pair<Integer, IJSONObject> request(UserAccount account, String verb, String path, IJSONObject json, int timeoutMs) throws NetworkFailureException {
		return request(RuntimeProperties.getUpstreamServer(), account, verb, path, json, timeoutMs);
	}

	/**
	 * @param server the backend to ask, in place of the upstream server setting
	 */
	public Pair<Integer, IJSONObject> request(String server, UserAccount account, String verb, String path, IJSONObject json, int timeoutMs) throws NetworkFailureException {
		if (networkInfo != null && !networkInfo.canMakeGeneralRequest()) {
			throw new NetworkFailureException("No network for " + verb + " " + path, null);
		}
		String query = signedParameters(account, verb, path, json);
		boolean post = "POST".equalsIgnoreCase(verb);
		String url = server + path + (post || query.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + query);
		try {
			HttpURLConnection connection = RequestUtil.open(url);
			connection.setRequestMethod(verb.toUpperCase());
			connection.setConnectTimeout(Math.min(timeoutMs, 10000));
			connection.setReadTimeout(timeoutMs);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			return new Pair<>(status, result(body));
		} catch (IOException e) {
			throw new NetworkFailureException("Unable to reach " + server + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The query that signs a request for the account: id, expires, signature and json.
	 */
	public static String signedParameters(UserAccount account, String verb, String path, IJSONObject json) {
		StringBuilder query = new StringBuilder();
		String body = json == null ? null : json.toString();
		if (account != null && account.getAuthKey() != null) {
			long expires = System.currentTimeMillis() + SIGNATURE_LIFETIME_MS;
			String signature = Hash.apiSign(account.getAuthKey(), verb.toUpperCase(), path, expires,
					body == null ? null : body.getBytes(StandardCharsets.UTF_8));
			query.append("id=").append(RequestUtil.encodeURIComponent(account.getAuthId()))
					.append("&expires=").append(expires)
					.append("&signature=").append(signature);
		}
		if (body != null) query.append(query.length() > 0 ? "&" : "").append("json=").append(RequestUtil.encodeURIComponent(body));
		return query.toString();
	}

	private static IJSONObject result(String body) {
		if (body.isEmpty() || !body.trim().startsWith("{")) return null;
		IJSONObject answer = RuntimeProperties.getJSONProvider().getJSONObject(body);
		IJSONObject result = answer.getJSONObject("result");
		return result != null ? result : answer;
	}
}
