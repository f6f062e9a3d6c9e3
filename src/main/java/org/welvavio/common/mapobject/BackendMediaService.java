/*
 * Manages stored media for map objects: it accepts an uploaded original, reads its EXIF and
 * file-type metadata into the media object, and renders resized, rotated and cropped versions that
 * go to storage under a per-object directory. Subclasses supply the media object lookup and the
 * storage primitives (existence check, read, persist, sync), which every path here goes through.
 * Uploads flow saveNewMedia → persist original → processMedia → parseAndPersistMetadata →
 * runAsyncProcessing → processImage, which then marks the object ready. Later reads use
 * getOrComputeResizedMedia, which serves a stored rendition or renders, syncs or derives it and
 * then stores it. The shared mutable state is the lazily filled format set and lookup map, which
 * setupMediaFormats builds under the instance lock.
 */
package org.welvavio.common.mapobject;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.file.FileTypeDirectory;

import io.reactivex.Completable;
import io.reactivex.observers.DisposableCompletableObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.BackendMediaObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserAccountGroupRel;
import org.welvavio.common.util.Declination;
import org.welvavio.common.util.DocumentFormatDetector;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;

// TODO passing around MediaFormat objects is poorly encapsulated; should instead
// create the resized media outside of BackendMediaService, and then pass process the
// raw image data.
//
// TODO: there may be no downside to cropping an image to a square, just to avoid the extra
// step of making a circle
public abstract class BackendMediaService<T extends BackendMediaObject> {
    // TODO: configure this in a properties file
    protected final static String BASE_DIR = "mapmedia/";

    /**
     * Used to save media objects once processing has marked them ready.
     */
    private final ICommonDAO dao;
    /**
     * Receives timings and counters for resizing, processing, upload formats and upload-status
     * outcomes.
     */
    private final IStatsd statsd;
    protected final ILogger logger;
    protected final ImageProvider imageProvider;

    /**
     * A null size marks the original upload, so toString gives "original" and the stored path ends
     * in that word rather than a size.
     */
    public static final MediaFormat ORIGINAL = new MediaFormat(null, null);
    public static final MediaFormat MEDIUM_MOBILE = new MediaFormat(800, "jpeg", CropType.NONE, true, false);
    public static final MediaFormat MEDIUM_WEB = new MediaFormat(1200, "jpeg", CropType.NONE, true, false);
    /**
     * The square thumbnail also feeds THUMBNAIL_CIRCLE, both at upload time and when the circle
     * has to be derived on request.
     */
    public static final MediaFormat THUMBNAIL = new MediaFormat(256, "jpeg", CropType.SQUARE, true, true);
    /**
     * It cannot be synced from elsewhere, so when no original is stored it can only be derived
     * from THUMBNAIL.
     */
    public static final MediaFormat THUMBNAIL_CIRCLE = new MediaFormat(96, "png", CropType.CIRCLE, false, true);

    // Lazy-load this map of media formats
    private final Set<MediaFormat> mediaFormats = new HashSet<MediaFormat>();
    /**
     * Keyed by (size, format) so a request such as (256, "jpeg") resolves to the THUMBNAIL
     * constant and gets its crop and sync flags, not a plain format.
     */
    private final Map<Pair<Integer, String>, MediaFormat> mediaFormatMap = new HashMap<Pair<Integer, String>, MediaFormat>();

    /**
     * Maps an EXIF orientation code to the clockwise rotation in degrees that renderResizedImage
     * applies; codes not present here render unrotated.
     */
    private final Map<Integer, Double> orientationMap = createExifRotationMap();

    public enum UploadStatus { ALREADY_UPLOADED, CAN_UPLOAD, ERROR_CHECKING_STATUS, OVERWRITE_ERROR }

    public BackendMediaService(ICommonDAO dao, IStatsd statsd, ILogger logger, ImageProvider imageProvider) {
        this.dao = dao;
        this.statsd = statsd;
        this.logger = logger;
        this.imageProvider = imageProvider;
    }

    /**
     * Fills the format set and map once per instance; a non-empty map means setup has already run.
     * Exactly one medium size is registered, chosen by whether the runtime is the app.
     */
    protected synchronized void setupMediaFormats() {
        if (!mediaFormatMap.isEmpty()) {
            return;
        }
        synchronized (this) {
            if (!mediaFormatMap.isEmpty()) {
                return;
            }
            mediaFormats.add(ORIGINAL);
            mediaFormats.add(THUMBNAIL);
            mediaFormats.add(THUMBNAIL_CIRCLE);
            mediaFormats.add(RuntimeProperties.isApp() ? MEDIUM_MOBILE : MEDIUM_WEB);

            for (MediaFormat mf : mediaFormats) {
                mediaFormatMap.put(new Pair<Integer, String>(mf.size, mf.format), mf);
            }
        }
    }

    /**
     * Triggers lazy setup first, so callers always get the populated set.
     */
    public Set<MediaFormat> getMediaFormats() {
        setupMediaFormats();
        return mediaFormats;
    }

    // TODO: by having backendMediaId here, we are violating abstraion layers by
    //       specifying a directory structure that is specific to backendMedia

    public String getBackendMediaPath(String backendMediaId, MediaFormat mediaFormat) {
        // Builds the storage key from the id and the format's toString, e.g.
        // "mapmedia/abc/256.jpeg" for THUMBNAIL or "mapmedia/abc/original" for ORIGINAL.
        return BASE_DIR + backendMediaId + "/" + mediaFormat;
    }

    /**
     * Needs an existing media object; if the original is not in storage it tries one sync and
     * fails with UnavailableMediaError if that sync does not succeed.
     */
    public byte[] getOriginalMediaData(String backendMediaId) throws Exception {
        T backendMediaObject = getBackendMediaObject(backendMediaId);

        if (backendMediaObject == null) {
            throw new UnavailableMediaError("BackendMediaObject " + backendMediaId + " does not exist");
        }

        if (!mediaDataAvailableInStorage(backendMediaId, ORIGINAL)) {
            if (!maybeSyncMediaData(backendMediaId, ORIGINAL)) {
                throw new UnavailableMediaError("Original media is not available: " + backendMediaId);
            }
        }

        return readMediaFromStorage(getBackendMediaPath(backendMediaId, ORIGINAL));
    }

    /**
     * The format string ends up in the storage path through toString, so separators and ".." are
     * rejected before any lookup.
     */
    public byte[] getOrComputeResizedMedia(String backendMediaId, Integer size, String format) throws Exception {
        if (format != null && (format.contains("/") || format.contains("\\") || format.contains(".."))) {
            throw new IllegalArgumentException("Invalid media format: " + format);
        }
        Pair<Integer, String> needle = new Pair(size, format);
        setupMediaFormats();
        // A pair not in the map gets a new public-constructor format with crop NONE, no sync and
        // no upsampling, so unknown sizes only ever shrink images.
        MediaFormat mediaFormat = mediaFormatMap.containsKey(needle) ? 
                mediaFormatMap.get(needle) : new MediaFormat(size, format);
        return getOrComputeResizedMedia(backendMediaId, mediaFormat);
    }

    /**
     * Tries, in order: a stored rendition, a render from the stored original, a sync of this
     * rendition when the format allows it, and for THUMBNAIL_CIRCLE a derivation from THUMBNAIL;
     * anything else is UnavailableMediaError. Whatever is computed is then persisted so the next
     * call takes the first branch.
     */
    public byte[] getOrComputeResizedMedia(String backendMediaId, MediaFormat mediaFormat) throws Exception {
        // Checks size and format only, so any null-size, null-format request is refused here
        // rather than treated as a resize.
        if (mediaFormat == null || mediaFormat.equals(ORIGINAL)) {
            throw new RuntimeException("Cannot resize to original format");
        }
        T backendMediaObject = getBackendMediaObject(backendMediaId);

        if (backendMediaObject == null) {
            throw new UnavailableMediaError("BackendMediaObject " + backendMediaId + " does not exist");
        }

        if (mediaDataAvailableInStorage(backendMediaId, mediaFormat)) {
            return readMediaFromStorage(getBackendMediaPath(backendMediaId, mediaFormat));
        }

        // The stored-rendition check runs before this one, so renditions already persisted are
        // served even while processing is still going on.
        if (!backendMediaObject.mediaIsReady()) {
            // Media is still being processed
            throw new UnavailableMediaError("BackendMediaObject " + backendMediaId + " does not exist");
        }

        byte[] resizedMedia;

        if (mediaDataAvailableInStorage(backendMediaId, ORIGINAL)) {
            resizedMedia = renderResizedImageFromOriginal(backendMediaObject, mediaFormat);
        } else if (mediaFormat.canSync && maybeSyncMediaData(backendMediaId, mediaFormat)) {
            resizedMedia = readMediaFromStorage(getBackendMediaPath(backendMediaId, mediaFormat));
        } else if (mediaFormat.equals(THUMBNAIL_CIRCLE)) {
            // Special case: circle thumbnail is generated from the non-circle thumbnail.
            byte[] thumbnail = getOrComputeResizedMedia(backendMediaId, THUMBNAIL);
            // The thumbnail was already rotated when it was made, so orientation 1 (no rotation)
            // is passed here.
            resizedMedia = renderResizedImage(thumbnail, 1, THUMBNAIL_CIRCLE);
        } else {
            throw new UnavailableMediaError("Cannot compute " + mediaFormat + " image for BackendMedia " + backendMediaId);
        }

        // Issue a blind put on the file with the new media rendering
        persistMediaDataToStorage(backendMediaId, resizedMedia, mediaFormat);

        return resizedMedia;
    }

    /**
     * Rotation comes from the original's own EXIF orientation, because the media object does not
     * keep it.
     */
    protected byte[] renderResizedImageFromOriginal(BackendMediaObject backendMediaObject, MediaFormat mediaFormat) throws Exception {
        String backendMediaId = backendMediaObject.getId();
        byte[] original = readMediaFromStorage(getBackendMediaPath(backendMediaId, ORIGINAL));

        int orientation = getOrientation(original);
        return renderResizedImage(original, orientation, mediaFormat);
    }

    /**
     * Chooses a scale and offset for the format, then sizes a canvas large enough for the rotated
     * result and draws onto it, except for CIRCLE formats, which are drawn as an ellipse. Resizing
     * takes place when either side exceeds the target size or upsampling is allowed; otherwise the
     * image is copied at scale 1.
     */
    public byte[] renderResizedImage(byte[] mediaData, int orientation, MediaFormat mediaFormat) {
        long started = System.currentTimeMillis();

        DrawableImage image = imageProvider.getDrawable(mediaData);

        int width = image.getWidth();
        int height = image.getHeight();

        float theta = (float) 0.0;
        if (orientationMap.containsKey(orientation)) {
            theta = (float) Math.toRadians(orientationMap.get(orientation));
        }

        int x;
        int y;
        float scale;

        // Example for a 4000x3000 image with MEDIUM_MOBILE (800, crop NONE): scale = 800/4000 =
        // 0.2 and the output is 800x600.
        if (height > mediaFormat.size || width > mediaFormat.size || mediaFormat.allowUpsampling) {
            if (width > height) {
                if (mediaFormat.crop == CropType.NONE) {
                    scale = (float) mediaFormat.size / (float) image.getWidth();
                    x = 0;
                    y = 0;
                    width = mediaFormat.size;
                    height = (int) (scale * (float) image.getHeight());
                } else {
                    scale = (float) mediaFormat.size / (float) image.getHeight();
                    x = (int) (scale * (float) (image.getHeight() - image.getWidth()) / 2);
                    y = 0;
                    width = mediaFormat.size;
                    height = mediaFormat.size;
                }
            } else {
                if (mediaFormat.crop == CropType.NONE) {
                    scale = (float) mediaFormat.size / (float) image.getHeight();
                    x = 0;
                    y = 0;
                    width = (int) (scale * (float) image.getWidth());
                    height = mediaFormat.size;
                } else {
                    // Portrait counterpart of the square crop: the width is scaled to the target
                    // and y shifts the image up by half the scaled overhang.
                    scale = (float) mediaFormat.size / (float) image.getWidth();
                    x = 0;
                    y = (int) (scale * (float) (image.getWidth() - image.getHeight()) / 2);
                    width = mediaFormat.size;
                    height = mediaFormat.size;
                }
            }
        } else {
            // Do not do any resizing, just copy the image
            scale = (float) 1.0;
            x = 0;
            y = 0;
        }

        // Rotation swaps the roles of x and y and of width and height. At 90° (orientation 6),
        // |cos| ≈ 0 and |sin| = 1, so an 800x600 render gets a 600x800 canvas with the offsets
        // swapped; at 0° or 180° nothing is swapped.
        int x_rotated = (int) (x * Math.abs(Math.cos(theta)) + y * Math.abs(Math.sin(theta)));
        int y_rotated = (int) (y * Math.abs(Math.cos(theta)) + x * Math.abs(Math.sin(theta)));
        int canvas_width = (int) (width * Math.abs(Math.cos(theta)) + height * Math.abs(Math.sin(theta)));
        int canvas_height = (int) (height * Math.abs(Math.cos(theta)) + width * Math.abs(Math.sin(theta)));

        DrawableImage newImage = imageProvider.getDrawable(canvas_width, canvas_height);

        if (mediaFormat.crop == CropType.CIRCLE) {
            newImage.drawEllipse(image, 7, new int[]{0xFF, 0x00, 0x00, 0x00});
        } else {
            newImage.draw(image, false, (float) 1.0, scale, theta, x_rotated, y_rotated);
        }

        // The timing metric name includes the target size, so each rendition is timed under its
        // own key.
        statsd.time("photowaypoints.upload.resize." + mediaFormat.size + ".time", System.currentTimeMillis() - started);

        // TODO: Determine optimal render parameters
        return newImage.write(mediaFormat.format);
    }

    /**
     * Runs all processing synchronously on the calling thread.
     */
    public boolean saveNewMedia(String backendMediaId, byte[] data) {
        return saveNewMedia(backendMediaId, data, null);
    }

  /**
   * Refuses null or empty data, unknown ids and objects already marked ready, so the same media is
   * never processed twice. Returns true only if the original was persisted and processing did not
   * throw; with an observer, failures from the Completable go to the observer's onError instead of
   * affecting this result.
   */
  public boolean saveNewMedia(String backendMediaId, byte[] data, DisposableCompletableObserver observer) {
	    T backendMediaObject = getBackendMediaObject(backendMediaId);

	    boolean valid = backendMediaObject != null;
	    valid = valid && data != null && data.length != 0; // Cannot process empty image files
	    // Short-circuiting above ensures the object is non-null before mediaIsReady is called.
	    valid = valid && !backendMediaObject.mediaIsReady(); // Cannot process media twice

	    if (!valid) {
	        return false;
	    }

	    boolean uploadOK = persistMediaDataToStorage(backendMediaObject.getId(), data, ORIGINAL);
	    boolean processOK = true;
	    if (uploadOK) {
	        try {
	            processMedia(backendMediaObject, data, observer);
	        } catch (Exception e) {
	            processOK = false;
	            logger.e("Save new media: " + e.getMessage());
	            statsd.increment("photowaypoints.process.error");
	        }
	    } else {
	        statsd.increment("photowaypoints.upload.error");
	    }
	    return uploadOK && processOK;
  }

  /**
   * Metadata is parsed and saved first, on the calling thread, so an unrecognized format throws
   * before any resizing. The rest runs as a Completable: with an observer it is subscribed and
   * reports through that observer; without one, blockingAwait waits and rethrows any failure.
   */
  public void processMedia(T backendMediaObject, byte[] data, DisposableCompletableObserver observer) throws Exception {
	    // Called immediately after the original image blob is persisted to external storage,
	    // so that it can be reasonably assumed that the original image will be available.
	    long started = System.currentTimeMillis();
	    int orientation = parseAndPersistMetadata(backendMediaObject, data);
	    Completable operation = Completable.fromRunnable(() -> runAsyncProcessing(backendMediaObject, data, orientation));
      if (observer != null) {
        operation.subscribe(observer);
      } else {
        operation.blockingAwait();
      }
      // With an observer, this time may cover only the metadata step and subscription, not the
      // whole processing run.
      statsd.time("photowaypoints.processing.time", System.currentTimeMillis() - started);
    }
    
  /**
   * Only formats listed in BackendMediaObject.imageFormats are rendered, but every object is still
   * marked ready and saved, so non-image uploads also become available.
   */
  protected void runAsyncProcessing(T backendMediaObject, byte[] data, int orientation) {
	    if (BackendMediaObject.imageFormats.contains(backendMediaObject.getFormat())) {
	        processImage(backendMediaObject, data, orientation);
	    }
	    // Readiness is set only after all renditions are persisted, which is the state
	    // getOrComputeResizedMedia checks before computing new ones.
	    backendMediaObject.setMediaIsReady(true);
	    dao.saveBackendMediaObject(backendMediaObject);
    }

    /**
     * MEDIUM_MOBILE is pre-rendered here whichever medium format setupMediaFormats registered;
     * other sizes are computed on first request.
     */
    protected void processImage(T backendMediaObject, byte[] data, int orientation) {
        // TODO: statsd timers around each step
        byte[] resized = renderResizedImage(data, orientation, MEDIUM_MOBILE);
        persistMediaDataToStorage(backendMediaObject.getId(), resized, MEDIUM_MOBILE);
        resized = renderResizedImage(data, orientation, THUMBNAIL);
        persistMediaDataToStorage(backendMediaObject.getId(), resized, THUMBNAIL);
        // when generating the thumbnail circle, use the resized image
        resized = renderResizedImage(resized, 1, THUMBNAIL_CIRCLE);
        persistMediaDataToStorage(backendMediaObject.getId(), resized, THUMBNAIL_CIRCLE);
    }

    /**
     * Returns the EXIF IFD0 orientation code, or 1 (no rotation) when the data has no readable
     * metadata or no orientation tag.
     */
    protected int getOrientation(byte[] data) {
        // TODO: Grab features out of the metadata if they exist
        int orientation = 1;
        Metadata metadata;
        try {
            metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(data));
            // obtain the Exif directory
            ExifIFD0Directory exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

            if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                orientation = exifDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Exception e1) {
            logger.w("Media has no orientation data: " + e1.getMessage());
        }
        return orientation;
    }

    /**
     * Extracts location, heading, EXIF creation time, pixel dimensions and file type from the
     * upload, writes what it found onto the media object, saves it and returns the EXIF
     * orientation (default 1). Throws when no format can be determined, in which case nothing is
     * saved.
     */
    private int parseAndPersistMetadata(T backendMediaObject, byte[] data) throws Exception {
	    int orientation = 1;
	    GeoLocation geoLocation = null;
	    Integer gps_dir = null;
	    Long exif_created = null;
      Metadata metadata;
	    Integer width = 0;
	    Integer height = 0;
	    String format = null;
	    try {
	        metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(data));
	        // obtain the GPS directory
	        GpsDirectory gpsDir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
	        if (gpsDir != null) {
            if (gpsDir.getGeoLocation() != null) {
              geoLocation = gpsDir.getGeoLocation();
              // A heading is read only when both the direction and its reference tag are present.
              if (gpsDir.containsTag(GpsDirectory.TAG_IMG_DIRECTION) && gpsDir.containsTag(GpsDirectory.TAG_IMG_DIRECTION_REF)) {
                gps_dir = gpsDir.getInteger(GpsDirectory.TAG_IMG_DIRECTION);
                // convert a magnetic heading to true north; without a date it is dropped
                if (gpsDir.getString(GpsDirectory.TAG_IMG_DIRECTION_REF).equals("M")) {
                  if (gpsDir.containsTag(GpsDirectory.TAG_DATE_STAMP)) {
                    Integer altitude = 0;
                    if (gpsDir.containsTag(GpsDirectory.TAG_ALTITUDE)) {
                      altitude = gpsDir.getInteger(GpsDirectory.TAG_ALTITUDE);
                    }
                    // The GPS date stamp is parsed in the JVM's default time zone; the declination
                    // model receives latitude, longitude, altitude and that time.
                    Long observedAt = new SimpleDateFormat("yyyy:MM:dd").parse(gpsDir.getString(GpsDirectory.TAG_DATE_STAMP)).getTime();
                    Declination declination = new Declination((float)geoLocation.getLatitude(), (float)geoLocation.getLongitude(), altitude, observedAt);
                    Integer declinationDeg = Math.round(declination.getDeclination());
                    // Adding 360 before the modulo keeps the result in 0..359 for negative
                    // declinations, e.g. 10 + (-20) + 360 = 350, while 350 + 15 + 360 gives 5.
                    gps_dir = (gps_dir + declinationDeg + 360) % 360;
                  } else {
                    gps_dir = null;
                  }
                }
              }
            }
          }
	        // obtain the Exif directory
	        ExifDirectoryBase exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
	        ExifDirectoryBase exifSubDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
	        if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
	            orientation = exifDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
	        }
	        // Dimensions come from IFD0 when both tags are present, otherwise from the Exif
	        // sub-IFD; if neither has both, width and height stay 0.
	        if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_IMAGE_WIDTH)
	                && exifDirectory.containsTag(ExifIFD0Directory.TAG_IMAGE_HEIGHT)) {
	            width = exifDirectory.getInt(ExifIFD0Directory.TAG_IMAGE_WIDTH);
	            height = exifDirectory.getInt(ExifIFD0Directory.TAG_IMAGE_HEIGHT);
	        } else if (exifSubDirectory != null
	                && exifSubDirectory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)
	                && exifSubDirectory.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
	            width = exifSubDirectory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
	            height = exifSubDirectory.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
	        }
	        if (exifDirectory != null && exifDirectory.containsTag(ExifIFD0Directory.TAG_DATETIME)) {
	            // EXIF date-times carry no zone, so the object's stored creation zone is used when
	            // it is set and the JVM default otherwise.
	            TimeZone timeZone = backendMediaObject.getEXIFCreatedTZ() != null ?
	                    TimeZone.getTimeZone(backendMediaObject.getEXIFCreatedTZ()) : TimeZone.getDefault();
	            Date exifDate = exifDirectory.getDate(ExifIFD0Directory.TAG_DATETIME, timeZone);
	            if (exifDate != null) {
	                exif_created = exifDate.getTime();
	            }
	        }

          FileTypeDirectory fileTypeDirectory = metadata.getFirstDirectoryOfType(FileTypeDirectory.class);
          if (fileTypeDirectory != null && fileTypeDirectory.containsTag(FileTypeDirectory.TAG_EXPECTED_FILE_NAME_EXTENSION)) {
              format = fileTypeDirectory.getString(FileTypeDirectory.TAG_EXPECTED_FILE_NAME_EXTENSION);
          }
      } catch (ImageProcessingException e1) {
          logger.i(e1.getMessage());
          format = DocumentFormatDetector.getFileFormat(data);
      } catch (MetadataException | IOException e1) {
          logger.e("Process Metadata: " + e1.getMessage());
      }

	    // TODO: Should this be more specific? Only throw if the file is not a jpeg (since this step should be re-tried)?
	    if (format == null) {
	        throw new Exception("Unrecognized format for backendMediaObject: " + backendMediaObject.getId());
	    }

	    statsd.increment("photowaypoints.upload.format." + format);
	    statsd.time("photowaypoints.upload.format." + format + ".size", data.length);

	    // A location of exactly 0.0, 0.0 is treated as absent and not stored.
	    if (geoLocation != null && (geoLocation.getLatitude() != 0.0 || geoLocation.getLongitude() != 0.0)) {
	        backendMediaObject.setLat(geoLocation.getLatitude());
          backendMediaObject.setLng(geoLocation.getLongitude());
      }
	    if (gps_dir != null) {
	        backendMediaObject.setHeading(gps_dir);
	    }
	    if (exif_created != null) {
	        backendMediaObject.setEXIFCreated(exif_created);
      }
	    // Marks exact 2:1 images such as 6000x3000 as photo-sphere shaped; the height check skips
	    // the case where no dimensions were found.
	    if (height > 0 && ((double)width / (double)height) == 2) {
	        backendMediaObject.setIsPhotoSphereShaped(true);
      }
      backendMediaObject.setFormat(format);
      backendMediaObject.setFilesize(data.length);
	    saveBackendMediaObject(backendMediaObject);
	    return orientation;
    }

    /**
     * Unready objects with no stored original can take an upload. Otherwise the stored original is
     * fetched, which may sync it, and compared byte for byte with the data: equal bytes mean a
     * repeat upload, different bytes an overwrite attempt.
     */
    public UploadStatus getUploadStatus(String backendMediaId, byte[] data) {
        T backendMediaObject = getBackendMediaObject(backendMediaId);
        if (backendMediaObject == null) {
            logger.w("Attempting to upload to backendMediaId that does not exist: " + backendMediaId);
            return UploadStatus.ERROR_CHECKING_STATUS;
        }

        if (!backendMediaObject.mediaIsReady() && !mediaDataAvailableInStorage(backendMediaId, ORIGINAL)) {
            return UploadStatus.CAN_UPLOAD;
        }

        byte[] original;
        try {
            original = getOriginalMediaData(backendMediaId);
        } catch (Exception e) {
            logger.e("Unable to fetch binary data for: " + backendMediaId + ", " + e.getMessage());
            statsd.increment("photowaypoints.event.uploadStatusError");
            return UploadStatus.ERROR_CHECKING_STATUS;
        }

        if (Arrays.equals(original, data)) {
            statsd.increment("photowaypoints.event.alreadyUploaded");
            return UploadStatus.ALREADY_UPLOADED;
        } else {
            logger.w("Attempting to overwrite: " + backendMediaId);
            statsd.increment("photowaypoints.event.overwriteAttempt");
            return UploadStatus.OVERWRITE_ERROR;
        }
    }

    /**
     * Allows the creator, or a user with a group relation to the creator's account at WRITE level
     * or higher.
     */
    public boolean canUpload(UserAccount userAccount, String backendMediaId) {
        T backendMediaObject = getBackendMediaObject(backendMediaId);
        if (backendMediaObject == null) {
            logger.w("Attempting to upload to backendMediaId that does not exist: " + backendMediaId);
            return false;
        }

        String creator = backendMediaObject.getCreator();
        if (creator != null && creator.equals(userAccount.getId())) {
            return true;
        }

        for (UserAccountGroupRel groupRel : userAccount.getGroupRels()) {
            if (groupRel.getReferenceAccountId().equals(creator) && groupRel.getType() >= Permission.WRITE.getLevel()) {
                return true;
            }
        }
        logger.w("User " + userAccount.getId() + " cannot upload to backendMediaId: " + backendMediaId);
        return false;
    }

    /**
     * Only the four pure-rotation EXIF codes are listed; the other codes fall through to no
     * rotation in renderResizedImage.
     */
    private static Map<Integer, Double> createExifRotationMap() {
        Map<Integer, Double> map = new HashMap<Integer, Double>();
        map.put(1, 0.0);
        map.put(3, 180.0);
        map.put(6, 90.0);
        map.put(8, 270.0);
        return map;
    }

    /**
     * Storage goes through this method in parseAndPersistMetadata, while runAsyncProcessing calls
     * the DAO directly.
     */
    public void saveBackendMediaObject(T backendMediaObject) {
        // Convenience method to save the object back to long term storage
        dao.saveBackendMediaObject(backendMediaObject);
    }

    /**
     * Describes one rendition: target longest side, output encoding, crop shape, whether it may be
     * synced from elsewhere and whether smaller images are enlarged.
     */
    public static class MediaFormat {
        public final Integer size; // maximum image dimension
        public final String format; // media format
        public final CropType crop; // crop the image to this shape
        public final Boolean canSync; // safe to issue replication task
        public final Boolean allowUpsampling; // make the image larger if the media is smaller

        /**
         * Formats built through this constructor never crop, sync or upsample.
         */
        public MediaFormat(Integer size, String format) {
            this.size = size;
            this.format = format;
            this.crop = CropType.NONE;
            this.canSync = false;
            this.allowUpsampling = canSync;
        }

        private MediaFormat(Integer size, String format, CropType crop, boolean canSync, boolean allowUpsampling) {
            this.size = size;
            this.format = format;
            this.crop = crop;
            this.canSync = canSync;
            this.allowUpsampling = allowUpsampling;
        }

        /**
         * Compares only size and format, treating two nulls as equal, so formats that differ just
         * in crop or flags count as equal. This is an overload taking MediaFormat, not an override
         * of Object.equals.
         */
        public boolean equals(MediaFormat that) {
            if (that == null) {
                return false;
            }
            // On poor design choices:
            // 1) Probably should store original as a special type different than ints
            // 2) MediaFormat might want to be persisted as a Java Enum
            // Instead, store the original as null instead of -1
            return ((this.size == null && that.size == null) || (this.size != null && this.size.equals(that.size))) &&
                   ((this.format == null && that.format == null) || (this.format != null && this.format.equals(that.format)));
        }

        @Override
        public String toString() {
            // originals have no extension
            if (isOriginal()) {
                return "original";
            }
            // Gives the storage file name, e.g. "800.jpeg".
            return size + "." + format;
        }

        /**
         * Identified by a null size alone.
         */
        public boolean isOriginal() {
            return size == null;
        }
    }

    private enum CropType {
        NONE,    // Maintain the original media shape
        SQUARE,  // Crop to a square
        CIRCLE,  // Crop to a circle (transparent outside the circle)
    }

    /**
     * Creates an empty media object of the subclass's type.
     */
    public abstract T newBackendMediaObject();

    /**
     * Returns null for unknown ids; every public entry point here checks for that.
     */
    public abstract T getBackendMediaObject(String id);

    /**
     * Returns whether the rendition was brought into storage; callers read it from storage right
     * after a true result.
     */
    public abstract boolean maybeSyncMediaData(String backendMediaId, MediaFormat mediaFormat);

    protected abstract boolean mediaDataAvailableInStorage(String backendMediaId, MediaFormat mediaFormat);

    protected abstract byte[] readMediaFromStorage(String path) throws Exception;

    protected abstract void documentMediaAvailableInStorage(String backendMediaId, MediaFormat mediaFormat);

    /**
     * Returns whether the bytes were stored; saveNewMedia counts an upload error on false.
     */
    public abstract boolean persistMediaDataToStorage(String backendMediaId, byte[] data, MediaFormat mediaFormat);

    public abstract boolean deleteMedia(String id);
}
