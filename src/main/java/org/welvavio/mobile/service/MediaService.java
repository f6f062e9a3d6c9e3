package org.welvavio.mobile.service;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.base.util.Hash;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.CollaborativeMapRequestHandler;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.ExportFile;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.viewmodel.AndroidViewModelFactory;
import org.welvavio.mobile.viewmodel.PhotowaypointsStuckUploadItemViewModel;

/**
 * Photos and files attached to map objects: storing what the camera or a picker delivers, making
 * sure a file is on the device before it is shown or exported, and retrying uploads that did not
 * finish.
 */
@Singleton
public class MediaService extends BaseService {
    private final DownstreamBackendMediaService backendMediaService;
    private final AndroidViewModelFactory viewModelFactory;
    private final APIClientProvider api;
    /** What the page asked the captured media for: {ownerId, owningCollection, mediaCollection}. */
    private volatile IJSONObject captureRequest;

    @Inject
    public MediaService(DownstreamBackendMediaService backendMediaService, SQLiteDAO dao, MetricReporting metrics,
                        AndroidViewModelFactory viewModelFactory, APIClientProvider api) {
        super(dao, metrics);
        this.backendMediaService = backendMediaService;
        this.viewModelFactory = viewModelFactory;
        this.api = api;
    }

    /**
     * Remembers which object the next captured media belongs to; acceptCapturedMedia hands it back
     * with each file.
     */
    public void storeCaptureRequest(String ownerId, String owningCollection, String mediaCollection) {
        IJSONObject request = RuntimeProperties.getJSONProvider().getJSONObject();
        request.put("ownerId", ownerId);
        request.put("owningCollection", owningCollection);
        request.put("mediaCollection", mediaCollection);
        captureRequest = request;
    }

    /**
     * Stores one captured file as new media of the signed-in account (sent upstream by the media
     * sync); {request, media} with the stored capture request and the new media object.
     */
    public IJSONObject acceptCapturedMedia(byte[] data, String filename, String timezoneId) throws HandlerStatusException {
        return wrapBody(() -> {
            UserAccount account = dao.getOfflineAccount();
            if (account == null) throw new HandlerStatusException(401, "Not signed in");
            DownstreamBackendMediaObject media = new DownstreamBackendMediaObject();
            media.setId(Hash.getUUID());
            media.setCreator(account.getId());
            media.setCreated(System.currentTimeMillis());
            media.setFilename(filename);
            media.setEXIFCreatedTZ(timezoneId);
            media.setState(DownstreamBackendMediaObject.State.PENDING);
            dao.saveGenericObject(media);
            if (!backendMediaService.saveNewMedia(media.getId(), data)) {
                throw new HandlerStatusException(500, "Unable to save " + filename);
            }
            IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
            result.put("request", captureRequest);
            result.put("media", backendMediaService.getBackendMediaObject(media.getId()).toGeoJSON());
            return result;
        });
    }

    /** {mediaExists}: whether the original file of media id is on the device. */
    public IJSONObject mediaExists(String id) {
        boolean exists;
        try {
            exists = backendMediaService.mediaExists(id, BackendMediaService.ORIGINAL);
        } catch (Exception e) {
            metrics.logException(e);
            exists = false;
        }
        IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
        result.put("mediaExists", exists);
        return result;
    }

    /** Downloads the original file of media id unless it is on the device already. */
    public void maybeSyncMediaData(String id) throws HandlerStatusException {
        wrapBody(() -> {
            if (!backendMediaService.maybeSyncMediaData(id, BackendMediaService.ORIGINAL)) {
                throw new HandlerStatusException(500, "Unable to download original media -- please try again later.");
            }
            return null;
        });
    }

    private DownstreamBackendMediaObject requireMedia(String id) throws HandlerStatusException {
        DownstreamBackendMediaObject media = backendMediaService.getBackendMediaObject(id);
        if (media == null) throw new HandlerStatusException(404, "Media not found");
        return media;
    }

    private static String filename(DownstreamBackendMediaObject media) {
        return media.getFilename() != null ? media.getFilename() : media.getId() + "." + media.getFormat();
    }

    /**
     * What the viewer needs to show media mediaKey (the index-th of total):
     * {title, format, fileUri, backendMediaId, filename, filetype, allowShare}. A PDF has format
     * "pdf" and is opened from fileUri.
     */
    public IJSONObject getMediaViewerPayload(int index, int total, String mediaKey) throws HandlerStatusException {
        return wrapBody(() -> {
            DownstreamBackendMediaObject media = requireMedia(mediaKey);
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
            payload.put("title", (index + 1) + "/" + total);
            payload.put("format", media.getFormat());
            payload.put("fileUri", backendMediaService.getLocalMediaPath(mediaKey));
            payload.put("backendMediaId", mediaKey);
            payload.put("filename", filename(media));
            payload.put("filetype", media.getMimeType());
            payload.put("allowShare", true);
            return payload;
        });
    }

    /** The original file of media mediaKey, to hand to the user. */
    public ExportFile getMediaExportFile(String ownerId, String mediaKey) throws HandlerStatusException {
        return wrapBody(() -> {
            DownstreamBackendMediaObject media = requireMedia(mediaKey);
            return CollaborativeMapRequestHandler.exportFile(filename(media), media.getMimeType(), backendMediaService.getLocalMediaPath(mediaKey));
        });
    }

    private List<DownstreamBackendMediaObject> stuckMedia() {
        List<DownstreamBackendMediaObject> stuck = new ArrayList<>();
        for (DownstreamBackendMediaObject media : dao.getGenericObjects(DownstreamBackendMediaObject.class)) {
            if (media.getState() == DownstreamBackendMediaObject.State.PENDING || media.getState() == DownstreamBackendMediaObject.State.PENDING_BINARY) {
                stuck.add(media);
            }
        }
        return stuck;
    }

    /** Media whose upload has not finished. */
    public List<PhotowaypointsStuckUploadItemViewModel> getStuckUploadMedia() {
        List<PhotowaypointsStuckUploadItemViewModel> items = new ArrayList<>();
        for (DownstreamBackendMediaObject media : stuckMedia()) items.add(viewModelFactory.createStuckUploadItem(media));
        return items;
    }

    /** Wakes the media sync, which retries every unfinished upload in the background. */
    public void syncAllStuckMedia() {
        api.notifyMediaSyncThread();
    }

    /**
     * Sends media id's details, then its data, now; "" when both went through, else what failed.
     */
    public String pushMedia(String id) {
        try {
            synchronized (api.getBackendMediaLock(id)) {
                DownstreamBackendMediaObject media = dao.getGenericObject(DownstreamBackendMediaObject.class, id);
                if (media == null) return "Media not found";
                if (media.getState() == DownstreamBackendMediaObject.State.PENDING && !api.pushMediaMetadata(media)) {
                    return "Unable to send the media's details";
                }
                if (media.getState() == DownstreamBackendMediaObject.State.PENDING_BINARY && !api.pushMediaBinary(media)) {
                    return "Unable to send the media's data";
                }
                return "";
            }
        } catch (Exception e) {
            metrics.logException(e);
            return String.valueOf(e.getMessage());
        }
    }
}
