// Stand-in for MediaPipe's vision task running mode.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { LIVE_STREAM }
