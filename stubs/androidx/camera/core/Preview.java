// Stand-in for androidx.camera.core.Preview: the preview use case. When bound while its owner is
// started it asks its surface provider for a surface (PreviewView's provider accepts it).
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;
    private boolean active;

    private Preview() {
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
        if (active) requestSurface();
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Called by the camera provider when the bound camera starts or stops streaming. */
    public void setActive(boolean active) {
        boolean starting = active && !this.active;
        this.active = active;
        if (starting) requestSurface();
    }

    private void requestSurface() {
        if (surfaceProvider != null) surfaceProvider.onSurfaceRequested(new SurfaceRequest(new Size(640, 480)));
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
