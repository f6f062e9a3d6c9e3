// Stand-in for androidx.camera.core.ImageAnalysis: hands each camera frame to its analyzer on the
// analyzer's executor, one at a time: the next frame goes out once the analyzer closes the
// current one. With STRATEGY_KEEP_ONLY_LATEST only the newest waiting frame is kept (older ones are
// closed unseen); with STRATEGY_BLOCK_PRODUCER waiting frames queue up in order.
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final int strategy;
    private final Object lock = new Object();
    private final ArrayDeque<FrameProxy> waiting = new ArrayDeque<>();
    private Executor executor;
    private Analyzer analyzer;
    private boolean inFlight;

    private ImageAnalysis(int strategy) {
        this.strategy = strategy;
    }

    public int getBackpressureStrategy() {
        return strategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (lock) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    public void clearAnalyzer() {
        synchronized (lock) {
            analyzer = null;
            executor = null;
            while (!waiting.isEmpty()) waiting.poll().release();
        }
    }

    /**
     * Called by the camera provider with a frame from the camera; false (frame not taken) when no
     * analyzer is set. A taken frame is closed by whoever ends up holding it.
     */
    public boolean offerFrame(Image image, int rotationDegrees) {
        FrameProxy frame = new FrameProxy(image, rotationDegrees);
        synchronized (lock) {
            if (analyzer == null) return false;
            if (inFlight) {
                if (strategy == STRATEGY_KEEP_ONLY_LATEST) {
                    while (!waiting.isEmpty()) waiting.poll().release();
                }
                // Under STRATEGY_BLOCK_PRODUCER this queue has no limit. The library caps waiting
                // frames at the image queue depth and holds back the camera.
                waiting.add(frame);
                return true;
            }
            inFlight = true;
        }
        dispatch(frame);
        return true;
    }

    private void dispatch(FrameProxy frame) {
        Executor e;
        Analyzer a;
        synchronized (lock) {
            e = executor;
            a = analyzer;
        }
        if (a == null) {
            frame.close();
            return;
        }
        e.execute(() -> a.analyze(frame));
    }

    private void onClosed() {
        FrameProxy next;
        synchronized (lock) {
            next = waiting.poll();
            inFlight = next != null;
        }
        if (next != null) dispatch(next);
    }

    private final class FrameProxy implements ImageProxy {
        private final Image image;
        private final ImageInfo info;
        private Rect cropRect;
        private boolean closed;

        FrameProxy(Image image, int rotationDegrees) {
            this.image = image;
            final long timestamp = image.getTimestamp();
            this.info = new ImageInfo() {
                @Override
                public long getTimestamp() {
                    return timestamp;
                }

                @Override
                public int getRotationDegrees() {
                    return rotationDegrees;
                }
            };
            this.cropRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        }

        /** Closes a frame no analyzer will see. */
        void release() {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            image.close();
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            image.close();
            onClosed();
        }

        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            // The rect is kept as given. The library clips it to the frame's bounds.
            cropRect = rect == null ? new Rect(0, 0, getWidth(), getHeight()) : new Rect(rect);
        }

        @Override
        public int getFormat() {
            return image.getFormat();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            Image.Plane[] planes = image.getPlanes();
            PlaneProxy[] proxies = new PlaneProxy[planes.length];
            for (int i = 0; i < planes.length; i++) {
                final Image.Plane plane = planes[i];
                proxies[i] = new PlaneProxy() {
                    @Override
                    public int getRowStride() {
                        return plane.getRowStride();
                    }

                    @Override
                    public int getPixelStride() {
                        return plane.getPixelStride();
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return plane.getBuffer();
                    }
                };
            }
            return proxies;
        }

        @Override
        public ImageInfo getImageInfo() {
            return info;
        }

        @Override
        public Image getImage() {
            return image;
        }
    }

    public static final class Builder {
        private int strategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setBackpressureStrategy(int strategy) {
            this.strategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(strategy);
        }
    }
}
