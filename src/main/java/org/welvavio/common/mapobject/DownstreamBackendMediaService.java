package org.welvavio.common.mapobject;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.Hash;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.LocalMediaProvider;

/**
 * The app's media: metadata as generic objects in the DAO, files through LocalMediaProvider under
 * mapmedia/ID/FORMAT. Media made on this device starts PENDING; a file missing here is fetched
 * from the backend (the original, from which the other formats are rendered).
 */
@Singleton
public class DownstreamBackendMediaService extends BackendMediaService<DownstreamBackendMediaObject> {
	private final SQLiteDAO dao;
	private final LocalMediaProvider localMediaProvider;
	private volatile APIClientProvider apiClientProvider;

	@Inject
	public DownstreamBackendMediaService(SQLiteDAO dao, IStatsd statsd, ImageProvider imageProvider, LocalMediaProvider localMediaProvider) {
		super(dao, statsd, LogFactory.getLogger(DownstreamBackendMediaService.class), imageProvider);
		this.dao = dao;
		this.localMediaProvider = localMediaProvider;
	}

	/** The backend client that fetches missing files; set by the client itself. */
	public void setAPIClientProvider(APIClientProvider apiClientProvider) {
		this.apiClientProvider = apiClientProvider;
	}

	@Override
	public DownstreamBackendMediaObject newBackendMediaObject() {
		DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
		media.setId(Hash.getUUID());
		media.setState(DownstreamBackendMediaObject.State.PENDING);
		return media;
	}

	/**
	 * A stored object without a state was made on this device (MainPresenter.saveMedia), so it is
	 * PENDING.
	 */
	@Override
	public DownstreamBackendMediaObject getBackendMediaObject(String id) {
		DownstreamBackendMediaObject media = dao.getGenericObject(DownstreamBackendMediaObject.class, id);
		if (media != null && media.getState() == null) media.setState(DownstreamBackendMediaObject.State.PENDING);
		return media;
	}

	@Override
	public boolean maybeSyncMediaData(String backendMediaId, MediaFormat mediaFormat) {
		try {
			if (!mediaDataAvailableInStorage(backendMediaId, ORIGINAL)) {
				byte[] original = apiClientProvider == null ? null : apiClientProvider.fetchMediaData(backendMediaId);
				if (original == null || !persistMediaDataToStorage(backendMediaId, original, ORIGINAL)) return false;
			}
			if (mediaFormat == null || mediaFormat.isOriginal()) return true;
			DownstreamBackendMediaObject media = getBackendMediaObject(backendMediaId);
			return media != null && persistMediaDataToStorage(backendMediaId, renderResizedImageFromOriginal(media, mediaFormat), mediaFormat);
		} catch (Exception e) {
			logger.e("Unable to sync media " + backendMediaId + " " + mediaFormat, e);
			return false;
		}
	}

	public boolean maybeSyncOriginalMediaData(String backendMediaId) {
		return maybeSyncMediaData(backendMediaId, ORIGINAL);
	}

	public boolean mediaExists(String backendMediaId, MediaFormat mediaFormat) {
		return mediaDataAvailableInStorage(backendMediaId, mediaFormat);
	}

	/** The file of the original, which may not be there yet. */
	public String getLocalMediaPath(String backendMediaId) {
		return localMediaProvider.getFile(getBackendMediaPath(backendMediaId, ORIGINAL)).getAbsolutePath();
	}

	@Override
	protected boolean mediaDataAvailableInStorage(String backendMediaId, MediaFormat mediaFormat) {
		return localMediaProvider.exists(getBackendMediaPath(backendMediaId, mediaFormat));
	}

	@Override
	protected byte[] readMediaFromStorage(String path) throws Exception {
		if (!localMediaProvider.exists(path)) throw new UnavailableMediaError("No media at " + path);
		return localMediaProvider.read(path);
	}

	/** The file itself records it. */
	@Override
	protected void documentMediaAvailableInStorage(String backendMediaId, MediaFormat mediaFormat) {
	}

	@Override
	public boolean persistMediaDataToStorage(String backendMediaId, byte[] data, MediaFormat mediaFormat) {
		return data != null && localMediaProvider.write(getBackendMediaPath(backendMediaId, mediaFormat), data);
	}

	/** Removes the media's files and its metadata from this device. */
	@Override
	public boolean deleteMedia(String id) {
		localMediaProvider.delete(BASE_DIR + id);
		dao.deleteGenericObject(DownstreamBackendMediaObject.class, id);
		return true;
	}
}
