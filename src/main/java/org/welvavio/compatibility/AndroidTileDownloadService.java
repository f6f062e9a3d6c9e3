/*
 * Runs tile downloads in an Android service that can show a foreground notification. Each bound
 * client gets a Client binder; the first queue or cancel lazily builds one
 * BasicNativeTileDownloader, whose updates move to the main thread and are republished through one
 * PublishSubject shared by every client. The account id read from the start intent's JSON payload
 * goes back into the notification's tap intent. updateProgress posts the notification and puts the
 * service in the foreground; finished removes it and stops the service.
 */
package org.welvavio.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.mobile.CTNotificationChannel;
import org.welvavio.mobile.CancelDownloadsButtonReceiver;
import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.TileViewerActivity;
import org.welvavio.offline.BasicNativeTileDownloader;
import org.welvavio.offline.DownloaderClient;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadUpdate;
import org.welvavio.offline.model.NativeDownloadUpdate;

public class AndroidTileDownloadService extends Service {
	/**
	 * One id for every progress notification, so each updateProgress call replaces the posted
	 * notification instead of adding another.
	 */
	public static final int NOTIFICATION_DOWNLOADS=110;

	/**
	 * Created with the service, so clients can subscribe before the downloader exists; a
	 * PublishSubject replays nothing, so a subscriber sees only updates sent after it subscribed.
	 */
	private PublishSubject<NativeDownloadUpdate> subject = PublishSubject.create();
	private BasicNativeTileDownloader downloads;
	private Disposable subscription;
	/**
	 * Set only in onStartCommand; a service that is bound but never started keeps it null.
	 */
	private String accountId;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("caltopo.downloads", "creating service " + Thread.currentThread().getId());
		CTNotificationChannel.setup(this);
	}

	@Override
	public void onDestroy() {
		if (this.subscription != null) {
			this.subscription.dispose();
			this.subscription = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("caltopo.downloads", "starting service");

		String payload = intent.getStringExtra("payload");
		// The payload must be a JSON object with a string id, the same shape this service writes
		// into its own notification intent.
		this.accountId = RuntimeProperties.getJSONProvider().getJSONObject(payload).getString("id");

		return super.onStartCommand(intent, flags, startId);
	}

	private void updateAndStartForeground(String message) {
		Intent intent = new Intent(this, TileViewerActivity.class);
		HashMap p = new HashMap();
		p.put("id", this.accountId);
		intent.putExtra("payload", new Gson().toJson(p));

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntentWithParentStack(intent);

		// Request code 0 is reused on every update, so FLAG_UPDATE_CURRENT makes the existing
		// PendingIntent take the current extras.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent cancelIntent = new Intent(this, CancelDownloadsButtonReceiver.class);
		PendingIntent cancelBroadcast = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationCompat.Builder(this, CTNotificationChannel.NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_notify_download)
			.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
			.setContentTitle(message)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setContentIntent(pendingIntent)
			.addAction(R.drawable.ic_notify_cancel, "Cancel", cancelBroadcast)
			.build();

		startForeground(NOTIFICATION_DOWNLOADS, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("caltopo.downloads", "binding to service");
		return new Client();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("caltopo.downloads", "unbinding from service");
		return super.onUnbind(intent);
	}

	// Use of lazy instantiation and synchronization protects against double-init when services are bound concurrently
	private void ensureDownloads() {
		synchronized (this) {
			if (this.downloads == null) {
				this.downloads = new BasicNativeTileDownloader(new AndroidLogger("TileDownloadThread"));
				// Clients observe subject rather than the downloader, because the downloader does
				// not exist until the first queue or cancel.
				subscription = downloads.getUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<NativeDownloadUpdate>() {
					@Override
					public void accept(final NativeDownloadUpdate update) {
						Log.i("downloadService", "Service got update: " + update.type + " " + update.bytesRemaining + " " + update.url);
						subject.onNext(update);
					}
				});

			}
		}
	}

	public class Client extends Binder {
		public void queue(String url) {
			ensureDownloads();
			downloads.addURL(url, "");
			downloads.startLoopAsync();
		}

		public Observable<NativeDownloadUpdate> getUpdates() {
			return subject;
		}

		public void cancel() {
			// Builds the downloader even when nothing was queued.
			ensureDownloads();
			synchronized (this) {
				downloads.cancelAll();
			}
		}

		public void finished() {
			Log.i("downloadService", "StopForeground");
			// Removes the notification; stopSelf ends a started service, but Android keeps it
			// running while clients remain bound.
			stopForeground(true);
			stopSelf();
		}

		public void updateProgress(String message) {
			updateAndStartForeground(message);
		}
	}

	/**
	 * Shows a downloader's progress in this service's notification: the service is bound from the
	 * time files are queued, and finishes (its notification removed) and is unbound when the queue
	 * ends. Everything but queued() runs on the main thread.
	 */
	public static class Progress implements Consumer<DownloadUpdate> {
		private final Context context;
		private final DownloaderClient downloader;
		/**
		 * Non-null from bind() until the queue finishes or bindService fails; client stays null
		 * until the service connects.
		 */
		private ServiceConnection connection;
		private Client client;
		/**
		 * Latest progress text, kept so a connection that arrives later can show it at once.
		 */
		private String message = "Starting downloads";

		public Progress(Context context, DownloaderClient downloader) {
			this.context = context;
			this.downloader = downloader;
			downloader.getUpdates().observeOn(AndroidSchedulers.mainThread()).subscribe(this);
		}

		/** Files were queued: binds the service while any of them is still to be fetched. */
		public void queued() {
			// Posted to the main thread so bind() and the fields are used on the same thread as
			// accept(); one in-progress download is enough to bind.
			AndroidSchedulers.mainThread().scheduleDirect(() -> {
				for (Download download : downloader.getQueueDetails().getQueue()) {
					if (download.inProgress) {
						bind();
						return;
					}
				}
			});
		}

		@Override
		public void accept(DownloadUpdate update) {
			if (update.getType() == DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED) {
				// A finish while unbound is ignored; if the binding is still pending, client is
				// null but the unbind still happens, and clearing connection makes the late
				// onServiceConnected ignore it.
				if (connection == null) return;
				if (client != null) client.finished();
				context.unbindService(connection);
				connection = null;
				client = null;
			} else if (update.getFilesRemaining(Download.TYPE_ANY) > 0) {
				message = update.getProgressText(Download.TYPE_ANY);
				if (client != null) client.updateProgress(message);
				else bind();
			}
		}

		private void bind() {
			if (connection != null) return;
			connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					// a connection ended before it was made is not used
					if (connection != this) return;
					client = (Client) binder;
					if (client != null) client.updateProgress(message);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// connection is kept, so bind() does nothing meanwhile; when Android
					// reconnects the same connection, onServiceConnected posts the latest message.
					client = null;
				}
			};
			// A failed bind clears connection so a later update or queued() can try again.
			if (!context.bindService(new Intent(context, AndroidTileDownloadService.class), connection, Context.BIND_AUTO_CREATE)) connection = null;
		}
	}
}
