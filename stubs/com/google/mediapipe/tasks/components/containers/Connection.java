// Stand-in for MediaPipe's connection between two landmark indices.
package com.google.mediapipe.tasks.components.containers;

public record Connection(int start, int end) {
}
