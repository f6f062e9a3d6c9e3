/*
 * Methods exposed to a WebView's JavaScript. webDispatch passes actions to the callback and
 * copyToClipboard copies plain text. appWebData hands a JSON request to the presenter on a
 * background thread and replies by running a handleWebData(...) call through the callback.
 */
package org.welvavio.mobile.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.core.util.Supplier;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.presenter.WebViewPresenter;

public class WebViewJsInterface<T extends WebViewJsInterface.Callback> {

	/**
	 * An unbounded queue keeps the pool at its one core thread, so requests run one at a time in
	 * order; the timeout lets that thread end after 5 idle seconds.
	 */
	private final ExecutorService executorService = new ThreadPoolExecutor(1, 8, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	/**
	 * Read for each request; a null presenter drops the request without a reply.
	 */
	private final Supplier<WebViewPresenter> presenterProvider;
	private final Context context;
	protected final T callback;

	interface Callback {
		void sendWebDispatch(String action, String payload);
		void runJavascript(String statement);
	}

	public WebViewJsInterface(Supplier<WebViewPresenter> presenterProvider, T callback, Context context) {
		this.presenterProvider = presenterProvider;
		this.callback = callback;
		this.context = context;
		((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
	}

	@JavascriptInterface
	public void webDispatch(String action, String payload) {
		callback.sendWebDispatch(action, payload);
	}

	@JavascriptInterface
	public void appWebData(String json) {
		executorService.execute(() -> {
			WebViewPresenter presenter = presenterProvider.get();
			if (presenter == null) return;
			IJSONObject jsonObject = RuntimeProperties.getJSONProvider().getJSONObject(json);
			CTResponse response = presenter.handleUrl(jsonObject);
			if (response == null) return;

			String contentString = new String(response.getContents(), StandardCharsets.UTF_8);
			// Non-JSON content is passed as a quoted JavaScript string literal
			if (!contentString.startsWith("{") && !contentString.startsWith("[")) contentString = toJsStringLiteral(contentString);
			// A requestId of "r1", status 200, type "application/json" and contents {"a":1}
			// produce handleWebData('r1', 200, 'application/json', {"a":1}).
			String jsCall = String.format(Locale.ROOT, "handleWebData(%s, %d, %s, %s)", toJsStringLiteral(jsonObject.getString("requestId")), response.getStatus(), toJsStringLiteral(response.getContentType()), contentString);
			callback.runJavascript(jsCall);
		});
	}

	/**
	 * A null value becomes 'null'. Backslashes, quotes, line breaks and U+2028/U+2029 are escaped.
	 */
	private static String toJsStringLiteral(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
	}

	@JavascriptInterface
	public void copyToClipboard(String content) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Webview-copy", content);
		clipboard.setPrimaryClip(clip);
	}
}
