// Stand-in for MediaPipe's face landmarker. The model is not here, so it finds no face: every
// frame gets a result with no faces, until it is closed. The mesh data is not here either, so the
// tessellation joins each of the 478 landmarks to the next, which still spans them all.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Connection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class FaceLandmarker {
    public static final Set<Connection> FACE_LANDMARKS_TESSELATION = IntStream.range(0, 477)
            .mapToObj(i -> new Connection(i, i + 1)).collect(Collectors.toUnmodifiableSet());

    private final FaceLandmarkerOptions options;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    /**
     * This stub ignores the context and the model path, so nothing is loaded, whereas MediaPipe
     * loads the model here and throws if it cannot.
     */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("The landmarker is closed");
        Optional<List<float[]>> matrixes =
                options.outputMatrixes ? Optional.of(List.of()) : Optional.empty();
        // The listener runs at once on the caller's thread, with no running-mode or
        // timestamp-order check and no error listener. MediaPipe's live-stream mode instead
        // delivers results asynchronously.
        options.resultListener.accept(
                FaceLandmarkerResult.create(List.of(), matrixes, timestampMs), image);
    }

    public void close() {
        closed = true;
    }

    /** The options; it is its own builder. */
    public static class FaceLandmarkerOptions {
        private BaseOptions baseOptions;
        private RunningMode runningMode;
        private boolean outputMatrixes;
        private BiConsumer<FaceLandmarkerResult, MPImage> resultListener;
        private Consumer<RuntimeException> errorListener;

        public static FaceLandmarkerOptions builder() {
            return new FaceLandmarkerOptions();
        }

        public FaceLandmarkerOptions setBaseOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
            return this;
        }

        public FaceLandmarkerOptions setRunningMode(RunningMode runningMode) {
            this.runningMode = runningMode;
            return this;
        }

        public FaceLandmarkerOptions setOutputFacialTransformationMatrixes(boolean output) {
            outputMatrixes = output;
            return this;
        }

        public FaceLandmarkerOptions setResultListener(
                BiConsumer<FaceLandmarkerResult, MPImage> listener) {
            resultListener = listener;
            return this;
        }

        public FaceLandmarkerOptions setErrorListener(Consumer<RuntimeException> listener) {
            errorListener = listener;
            return this;
        }

        public FaceLandmarkerOptions build() {
            return this;
        }
    }
}
