package org.welvavio.mobile.location.tasks;

import io.reactivex.Completable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.location.LocationPoint;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;

/**
 * Shares the user's position with the recipients for GpsService: a fix (accurate to 1 km) at most
 * every INTERVAL_UPDATE ms is posted to the backend as {location: [lon,lat], name, stroke,
 * recipients}, on behalf of the signed-in account, away from the caller's thread. A failed post
 * is logged and the next fix tries again.
 */
public class SharingTask {
    public static final int INTERVAL_UPDATE = 10000;

    private static final double ACCURACY_LIMIT = 1000.0;
    private static final int INTERVAL_SLACK = 250;

    private final String name;
    private final String color;
    private final String[] recipients;
    private final PublishSubject<GpsEvent> subject;
    private final ILogger log;
    private final APIClientProvider apiProvider;
    private final UserAccount actingAccount;
    /** The latest post; earlier ones are left to finish. */
    private final SerialDisposable posts = new SerialDisposable();
    private final long startTime = System.currentTimeMillis();

    private long lastPostTime = 0;
    private boolean lastWasGood = false;

    /**
     * @param json {name, color, recipients: [..]}; the recipients are copied
     */
    public SharingTask(IJSONObject json, PublishSubject<GpsEvent> subject, ILogger log, APIClientProvider apiProvider, SQLiteDAO dao) {
        this.name = json.getString("name");
        this.color = json.getString("color");
        IJSONArray list = json.getJSONArray("recipients");
        this.recipients = new String[list == null ? 0 : list.size()];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = list.getString(i);
        }
        this.subject = subject;
        this.log = log;
        this.apiProvider = apiProvider;
        dao.open();
        this.actingAccount = dao.getOfflineAccount();
        dao.close();
    }

    public String[] getRecipients() {
        return recipients.clone();
    }

    public IJSONArray getRecipientsJson() {
        IJSONArray array = RuntimeProperties.getJSONProvider().getJSONArray();
        for (String recipient : recipients) {
            array.add(recipient);
        }
        return array;
    }

    /** Tells the page what is shared: appInterface.sharingStarted(name, color, recipients). */
    public void sendState() {
        subject.onNext(new WebViewGpsEvent("sharingStarted", "'" + NavigationTask.escapeJsString(name) + "', '" + NavigationTask.escapeJsString(color) + "', "
                + getRecipientsJson().toString()));
    }

    /** A fix, or null while searching. */
    public void handleUpdate(LocationPoint location) {
        if (location == null) {
            lastWasGood = false;
            return;
        }
        if (location.time < startTime - INTERVAL_UPDATE) return;
        if (location.accuracy > ACCURACY_LIMIT) {
            lastWasGood = false;
            return;
        }
        if (lastWasGood && location.time - lastPostTime + INTERVAL_SLACK < INTERVAL_UPDATE) return;
        lastWasGood = true;
        lastPostTime = location.time;

        IJSONObject body = RuntimeProperties.getJSONProvider().getJSONObject();
        body.put("location", RuntimeProperties.getJSONProvider().getJSONArray(location.toJsonString()));
        body.put("name", name);
        body.put("stroke", color);
        body.put("recipients", getRecipientsJson());
        posts.replace(Completable.fromAction(() -> {
            try {
                log.d("Push update " + location.toJsonString() + " " + name);
                RequestProperties.setActingAccount(actingAccount);
                apiProvider.request("POST", "/api/v1/position/app", body);
            } catch (Exception e) {
                log.d("Failed to send location sharing update: " + e.toString());
            }
        }).subscribeOn(Schedulers.io()).subscribe());
    }

    /** Stops sharing; a post not yet sent is dropped. */
    public void shutdown() {
        posts.dispose();
    }
}
