// Stand-in for MediaPipe's base task options (model file and delegate); it is its own builder.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private Delegate delegate;
    private String modelAssetPath;

    public static BaseOptions builder() {
        return new BaseOptions();
    }

    public BaseOptions setDelegate(Delegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public BaseOptions setModelAssetPath(String path) {
        modelAssetPath = path;
        return this;
    }

    public BaseOptions build() {
        return this;
    }
}
