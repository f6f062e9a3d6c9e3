/*
 * Android form of BaseTileDownloader that hands each native download to AndroidTileDownloadService
 * through a binding. The first addNativeDownload binds; URLs added before the binder arrives wait
 * in pendingServiceConnect and are queued once connected. Service updates go to the inherited
 * updateHandler, while updates on the inherited subject pass through outgoingUpdateHandler, which
 * refreshes the notification and, when the queue finishes, ends the service and unbinds.
 */
package org.welvavio.compatibility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.welvavio.common.admin.APIClient;
import org.welvavio.offline.BaseTileDownloader;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadUpdate;

public class AndroidTileDownloader extends BaseTileDownloader {
	private final Context context;
	private boolean isBound = false;
	private ServiceConnection serviceConnection;
	private AndroidTileDownloadService.Client serviceClient;
	/**
	 * URLs waiting for the binder; emptied once they are queued, or by cancel.
	 */
	private final List<String> pendingServiceConnect = new ArrayList<String>();
	final CompositeDisposable subscriptionContainer = new CompositeDisposable();

	public AndroidTileDownloader(Context context, LocalTileProvider localTileProvider, APIClient apiClient, SQLiteDAO sqLiteDAO, ILogger logger) {
		super(localTileProvider, apiClient, sqLiteDAO, logger);
		this.context = context;
		subject.subscribe(outgoingUpdateHandler);
	}
	@Override
	protected void addNativeDownload(String url, String oldUrl) {
		setupDownloads();
		synchronized (this) {
			if (this.serviceClient == null) {
				// A replaced URL is dropped first: pending [a, b] with add(c, a) becomes [b, c];
				// an absent oldUrl changes nothing.
				pendingServiceConnect.remove(oldUrl);
				this.pendingServiceConnect.add(url);
			} else {
				serviceClient.queue(url);
			}
		}
	}

	@Override
	public void cancel() {
		// Cleared first so a connection arriving later queues nothing; the service then cancels
		// its downloads and removes its notification before the unbind.
		this.pendingServiceConnect.clear();
		if (this.serviceClient != null) {
			this.serviceClient.cancel();
			this.serviceClient.finished();
		}

		super.cancel();
		unbindService();
	}

	private void setupDownloads() {
		synchronized(this) {
			// Binds once per connection; unbindService resets serviceConnection, so a later
			// download binds again.
			if (this.serviceConnection == null) {
				Intent intent = new Intent(context, AndroidTileDownloadService.class);
				HashMap p = new HashMap();
				p.put("id", this.accountId);
				intent.putExtra("payload", new Gson().toJson(p));

				this.serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName componentName) {
						unbindService();
					}

					@Override
					public void onServiceConnected(ComponentName componentName, IBinder binder) {
						serviceClient = (AndroidTileDownloadService.Client) binder;
						// One subscription per connection, all cleared when the queue finishes.
						subscriptionContainer.add(serviceClient.getUpdates().subscribe(updateHandler));

						for(String url : pendingServiceConnect) {
							serviceClient.queue(url);
						}
						pendingServiceConnect.clear();
					}
				};

				if (context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
					this.isBound = true;
				} else {
					// A failed bind clears the connection so the next addNativeDownload retries;
					// pending URLs stay buffered.
					this.serviceConnection = null;
				}
			}
		}
	}

	private void unbindService() {
		synchronized (this) {
			// Android throws when unbinding a connection that is not bound, hence the flag;
			// serviceClient is cleared either way.
			if (isBound) {
				context.unbindService(serviceConnection);
				this.serviceConnection = null;
				this.isBound = false;
			}
			this.serviceClient = null;
		}
	}

	private Consumer<DownloadUpdate> outgoingUpdateHandler = new Consumer<DownloadUpdate>() {
		@Override
		public void accept(final DownloadUpdate update) {
			if (update.getType() == DownloadUpdate.UPDATE_TYPE_QUEUE_FINISHED) {
				subscriptionContainer.clear();
				if (serviceClient != null) {
					serviceClient.finished();
				}
				unbindService();
			} else if (serviceClient != null) {
				serviceClient.updateProgress(update.getProgressText(Download.TYPE_ANY));
			}
		}
	};
}
