/*
 * Contract for presenters that serve a web view. The static helper turns request JSON into a
 * MobileWebRequest bound to the given session and dispatches it with the dao open.
 */
package org.welvavio.mobile.presenter;

import org.welvavio.common.dispatch.CTResponse;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MobileWebRequest;
import org.welvavio.compatibility.MobileWebSession;
import org.welvavio.compatibility.SQLiteDAO;

public interface WebViewPresenter {

    // hands a request from the web view to the RequestDispatcher as a mobile request
    CTResponse handleUrl(IJSONObject json);

    /**
     * Same signature as BasePresenter.dispatchAction, so a BasePresenter subclass satisfies it
     * without extra code.
     */
    void dispatchAction(String action, String payload, int requestCode);

    /**
     * The dao stays open for the whole dispatch and is closed in finally on every path. A
     * RuntimeException becomes a 500 response with "Unexpected error" instead of propagating.
     */
    static CTResponse handleUrl(IJSONObject json, MobileWebSession webSession, SQLiteDAO dao, RequestDispatcher dispatcher, ILogger log) {
        dao.open();
        try {
            return dispatcher.dispatch(MobileWebRequest.fromJSON(json, webSession));
        } catch (RuntimeException rtex) {
            rtex.printStackTrace();
            log.e("Unexpected exception dispatching mobile request", rtex);
            return new CTResponse(500,"Unexpected error");
        } finally {
            dao.close();
        }
    }


}
