/*
 * Adds compass heading to a location task's update stream, pairing each location state with the
 * latest smoothed heading from the service.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;

import org.welvavio.compatibility.ILogger;

public class LocationHeadingTask<TState extends LocationHeadingTaskState> extends LocationTaskImpl<TState> {
    LocationHeadingTask(Class<TState> stateClass, LocationTaskService service, ILogger log) {
        super(stateClass, service, log);
    }

    @Override
    protected Observable<TState> buildUpdateStream() {
        // combineLatest waits for both sources, so the heading stream is seeded with -1 to let
        // location states through before any heading arrives; each later heading re-emits the last
        // location state.
        return Observable.combineLatest(
                super.buildUpdateStream(),
                Observable.just(new HeadingState(-1, 0L)).concatWith(service.getHeadingUpdates()),
                new BiFunction<TState, HeadingState, TState>() {
            @Override
            public TState apply(TState state, HeadingState headingState) {
                // A -1 or missing heading becomes null; the incoming state object is changed in
                // place and returned.
                state.heading = headingState == null || headingState.value == -1 ? null : Integer.valueOf(headingState.value);
                return state;
            }
        });
    }
}
