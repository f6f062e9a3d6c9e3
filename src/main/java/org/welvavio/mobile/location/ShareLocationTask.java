/*
 * Shares the device position with a list of recipients by posting it to the API. mapToState adds
 * the name, color and a copy of the recipients to each state. After a successful start, a
 * subscriber on a new thread turns each Running state that has a location into a JSON body and
 * POSTs it under the acting account. A failed request is logged and not retried; the next update
 * sends a fresh position.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.NetworkFailureException;

@ShowLocationDependentTask
public class ShareLocationTask extends LocationTaskImpl<ShareLocationTaskState> {

    private static final int NORMAL_INTERVAL = 10000;

    private String name;
    private String color;
    /**
     * Read for each request body; states only receive a copy.
     */
    private String[] recipients;

    private final IAPIClientProvider apiProvider;
    private final UserAccount actingAccount;

    private Disposable subscription;


    ShareLocationTask(String name, String color, String[] recipients, UserAccount actingAccount,
                      IAPIClientProvider apiProvider, LocationTaskService service, ILogger log) {
        super(ShareLocationTaskState.class, service, log);

        this.name = name;
        this.color = color;
        this.recipients = recipients;

        this.apiProvider = apiProvider;
        this.actingAccount = actingAccount;
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        subscription = getUpdates()
                .observeOn(Schedulers.newThread())
                .subscribe(
                        new Consumer<ShareLocationTaskState>() {
                            @Override
                            public void accept(ShareLocationTaskState locationTaskState) {
                                // Nothing is posted until a Running state with a location arrives.
                                if (locationTaskState.status != Status.Running || locationTaskState.location == null) {
                                    log.d("Task is updating, but has no position to report.");
                                    return;
                                }
                                IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
                                // The location's JSON string is parsed into an array for the body.
                                obj.put("location", RuntimeProperties.getJSONProvider().getJSONArray(locationTaskState.location.toJsonString()));
                                obj.put("name", locationTaskState.name);
                                obj.put("stroke", locationTaskState.color);
                                IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
                                // Recipients come from the task's field, while name and stroke
                                // come from the emitted state.
                                for (String recipient : recipients) {
                                    array.add(recipient);
                                }
                                obj.put("recipients", array);
                                try {
                                    log.d("Push update " + locationTaskState.location.toJsonString() + " " + name + " " + array.toString());
                                    // Set before every request so each call is made for
                                    // actingAccount.
                                    RequestProperties.setActingAccount(actingAccount);
                                    apiProvider.request("POST", "/api/v1/position/app", obj);
                                } catch (NetworkFailureException e) {
                                    log.d("Failed to send location sharing update: " + e.toString());
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable t) {
                                log.e("Recording task got error", t);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                subscription.dispose();
                                subscription = null;
                            }
                        }
                );

        return true;
    }

    @Override
    protected ShareLocationTaskState mapToState(LocationTaskService.State fullState) {
        ShareLocationTaskState superState = super.mapToState(fullState);
        superState.name = name;
        superState.color = color;
        // Each state gets its own array, so a change to one state's recipients does not reach the
        // task or other states.
        superState.recipients = Arrays.copyOf(recipients, recipients.length);

        return superState;
    }

    @Override
    public Observable<ShareLocationTaskState> getUpdates() {
        return super.getUpdates().doOnNext(
                new Consumer<ShareLocationTaskState>() {
                    @Override
                    public void accept(ShareLocationTaskState locationTaskState) {
                    }
                }
        );
    }

    @Override
    int getInterval() {
        // Polls every second until a Running state exists, then every 10 seconds.
        return getState() != null && getState().status == Status.Running ? NORMAL_INTERVAL : 1000;
    }

    @Override
    boolean isPersistent() {
        return true;
    }


}
