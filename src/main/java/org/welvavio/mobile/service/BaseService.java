package org.welvavio.mobile.service;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Common ground of the app's services: the DAO, metrics, and wrapBody, which turns any failure of
 * a service method into the HandlerStatusException its callers handle.
 */
public abstract class BaseService {
    protected final SQLiteDAO dao;
    protected final MetricReporting metrics;
    private final Map<String, Disposable> subscriptions = new ConcurrentHashMap<>();

    /**
     * A service method's body.
     */
    public interface Body<T> {
        T run() throws Exception;
    }

    protected BaseService(SQLiteDAO dao, MetricReporting metrics) {
        this.dao = dao;
        this.metrics = metrics;
    }

    /**
     * Runs body. A HandlerStatusException passes through; any other exception is reported to
     * metrics and becomes a 500 with the exception's message.
     */
    protected <T> T wrapBody(Body<T> body) throws HandlerStatusException {
        return wrapBody(body, null);
    }

    /**
     * As wrapBody(body), but other exceptions become a 500 with errorMessage when it is not null.
     */
    protected <T> T wrapBody(Body<T> body, String errorMessage) throws HandlerStatusException {
        try {
            return body.run();
        } catch (HandlerStatusException e) {
            throw e;
        } catch (Exception e) {
            metrics.logException(e);
            throw new HandlerStatusException(500, errorMessage != null ? errorMessage : String.valueOf(e.getMessage()));
        }
    }

    /**
     * Passes each event of events to listener until unsubscribe is called with the id this
     * returns as {id}. An exception from the listener is reported to metrics and the subscription
     * goes on.
     */
    protected IJSONObject subscribe(Observable<?> events, Consumer<Object> listener) {
        String id = UUID.randomUUID().toString();
        Disposable subscription = events.subscribe(event -> {
            try {
                listener.accept(event);
            } catch (Exception e) {
                metrics.logException(e);
            }
        }, error -> {
            subscriptions.remove(id);
            metrics.logException(error instanceof Exception ? (Exception) error : new Exception(error));
        });
        subscriptions.put(id, subscription);
        if (subscription.isDisposed()) subscriptions.remove(id);
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("id", id);
        return result;
    }

    /** Ends a subscription; an unknown or null id is ignored. */
    public void unsubscribe(String id) {
        Disposable subscription = id == null ? null : subscriptions.remove(id);
        if (subscription != null) subscription.dispose();
    }
}
