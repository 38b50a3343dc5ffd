// Stand-in for MediaPipe's inference delegate choice.
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU }
