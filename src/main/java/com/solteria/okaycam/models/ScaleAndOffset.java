/*
 * Scale factor and x/y offsets mapping image pixels into view coordinates.
 */
package com.solteria.okaycam.models;

public class ScaleAndOffset {
    public float scaleFactor = 0;
    public float xOffset = 0;
    public float yOffset = 0;
}
