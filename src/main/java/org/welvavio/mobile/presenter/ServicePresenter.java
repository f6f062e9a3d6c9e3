/*
 * Base presenter for services that keeps the app's data store and offers two ways to run work
 * against it. runInDao runs a callable on the calling thread between open and close calls, and
 * runOnBackgroundThread hands the data store to the base presenter's onBackgroundThread.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;

public class ServicePresenter<V extends BaseView> extends BasePresenter<V> {
    protected final SQLiteDAO dao;

    protected ServicePresenter(MobileApp app, V view, Scheduler mainThreadScheduler, ILogger log) {
        super(app, view, mainThreadScheduler, log);
        this.dao = app.injector.dao();
    }

    @Override
    public void dispatchAction(String action, String payload, int code) {
        super.dispatchAction(action, payload, code);
    }

    /**
     * The callable's failures go to defaultErrorHandler and null is returned instead of
     * rethrowing. close runs in every case once open has returned.
     */
    public <T> T runInDao(Callable<T> callable) throws Exception {
        dao.open();
        try {
            return callable.call();
        } catch (Throwable e) {
            defaultErrorHandler.accept(e);
            return null;
        } finally {
            dao.close();
        }
    }

    public <T> void runOnBackgroundThread(Callable<T> fn, Consumer<T> onSuccess) {
        onBackgroundThread(dao, fn, onSuccess);
    }
}
