package org.welvavio;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import org.welvavio.base.util.EventDispatcher;

/**
 * The app's event bus: events dispatched here reach every observer of their class.
 */
public class DownstreamEventBus implements EventDispatcher {
    private final Subject<Object> events = PublishSubject.create().toSerialized();

    @Override
    public void dispatch(Object event) {
        events.onNext(event);
    }

    public <T> Observable<T> getEventObserver(Class<T> type) {
        return events.ofType(type);
    }
}
