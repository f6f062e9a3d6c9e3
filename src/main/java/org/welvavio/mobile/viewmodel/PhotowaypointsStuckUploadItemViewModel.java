package org.welvavio.mobile.viewmodel;

/**
 * A media file whose upload has not finished, as the diagnostics list shows it.
 */
public class PhotowaypointsStuckUploadItemViewModel {
    private final String id;
    private final String filename;
    private final Long created;
    private final String state;

    PhotowaypointsStuckUploadItemViewModel(String id, String filename, Long created, String state) {
        this.id = id;
        this.filename = filename;
        this.created = created;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    /** When the media was taken or added, in ms, or null. */
    public Long getCreated() {
        return created;
    }

    /** How far the upload got: "PENDING" (nothing sent) or "PENDING_BINARY" (data not sent). */
    public String getState() {
        return state;
    }
}
