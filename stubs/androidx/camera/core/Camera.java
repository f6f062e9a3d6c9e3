// Stand-in for androidx.camera.core.Camera: the handle bindToLifecycle returns for the bound camera.
package androidx.camera.core;

public interface Camera {
}
