// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider: binds use cases to a lifecycle
// owner. There is no camera hardware behind it: the frames are the ones a caller hands to
// deliverFrame(image, rotationDegrees), which go to the first bound ImageAnalysis whose owner is
// started (the camera "streams" from ON_START to ON_STOP; ON_DESTROY unbinds the owner's use
// cases, as in the real provider).
package androidx.camera.lifecycle;

import android.content.Context;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Map<LifecycleOwner, Binding> bindings = new LinkedHashMap<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The future is already complete when returned, whereas the library sets up CameraX
        // asynchronously and may complete its future only later.
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Unlike the library, this stub accepts calls from any thread (the library throws
     * IllegalStateException off the main thread). It also never resolves the selector, which is
     * only stored, so no camera lookup can fail with IllegalArgumentException as it does in the
     * library when no camera matches.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        Binding binding;
        synchronized (bindings) {
            for (UseCase useCase : useCases) {
                for (Binding other : bindings.values()) {
                    if (other.owner != owner && other.useCases.contains(useCase)) {
                        throw new IllegalStateException("Use case " + useCase + " already bound to a different lifecycle.");
                    }
                }
            }
            binding = bindings.get(owner);
            if (binding == null) {
                binding = new Binding(owner, selector);
                bindings.put(owner, binding);
                lifecycle.addObserver(binding);
            }
            binding.useCases.addAll(Arrays.asList(useCases));
        }
        binding.setActive(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        return binding;
    }

    public void unbind(UseCase... useCases) {
        synchronized (bindings) {
            for (Binding binding : bindings.values()) {
                for (UseCase useCase : useCases) {
                    if (binding.useCases.remove(useCase)) release(useCase);
                }
            }
        }
    }

    public void unbindAll() {
        List<Binding> all;
        synchronized (bindings) {
            all = new ArrayList<>(bindings.values());
            bindings.clear();
        }
        for (Binding binding : all) {
            binding.owner.getLifecycle().removeObserver(binding);
            for (UseCase useCase : binding.useCases) release(useCase);
            binding.useCases.clear();
        }
    }

    public boolean isBound(UseCase useCase) {
        synchronized (bindings) {
            for (Binding binding : bindings.values()) {
                if (binding.useCases.contains(useCase)) return true;
            }
            return false;
        }
    }

    /**
     * Feeds one camera frame (with the rotation that makes it upright) to the first bound, started
     * ImageAnalysis with an analyzer. Returns false if none took it (the caller keeps the image).
     */
    public boolean deliverFrame(Image image, int rotationDegrees) {
        List<ImageAnalysis> targets = new ArrayList<>();
        synchronized (bindings) {
            for (Binding binding : bindings.values()) {
                if (!binding.active) continue;
                for (UseCase useCase : binding.useCases) {
                    if (useCase instanceof ImageAnalysis) targets.add((ImageAnalysis) useCase);
                }
            }
        }
        for (ImageAnalysis analysis : targets) {
            if (analysis.offerFrame(image, rotationDegrees)) return true;
        }
        return false;
    }

    private static void release(UseCase useCase) {
        if (useCase instanceof Preview) ((Preview) useCase).setActive(false);
    }

    private final class Binding implements Camera, LifecycleEventObserver {
        final LifecycleOwner owner;
        final CameraSelector selector;
        final Set<UseCase> useCases = new LinkedHashSet<>();
        volatile boolean active;

        Binding(LifecycleOwner owner, CameraSelector selector) {
            this.owner = owner;
            this.selector = selector;
        }

        void setActive(boolean on) {
            active = on;
            List<UseCase> current;
            synchronized (bindings) {
                current = new ArrayList<>(useCases);
            }
            for (UseCase useCase : current) {
                if (useCase instanceof Preview) ((Preview) useCase).setActive(on);
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                setActive(true);
            } else if (event == Lifecycle.Event.ON_STOP) {
                setActive(false);
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                setActive(false);
                synchronized (bindings) {
                    bindings.remove(owner);
                    useCases.clear();
                }
                source.getLifecycle().removeObserver(this);
            }
        }
    }
}
