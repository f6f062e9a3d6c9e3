// Stand-in for androidx.camera.core.ImageInfo: a frame's timestamp and the rotation that makes it upright.
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();
}
