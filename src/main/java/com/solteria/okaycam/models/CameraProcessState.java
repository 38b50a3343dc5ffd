/*
 * Three flags record which capture steps of an ID scan are done: front, back and front with flash.
 * Each flag has a getter and a setter over its public field.
 */
package com.solteria.okaycam.models;

public class CameraProcessState {
    public boolean frontCaptured = false;
    public boolean backCaptured = false;
    public boolean frontWithFlashCaptured = false;

    /**
     * Clears all three flags so the next capture starts again from the front side.
     */
    public void reset() {
        frontCaptured = false;
        backCaptured = false;
        frontWithFlashCaptured = false;
    }

    public boolean hasCaptureFront() {
        return frontCaptured;
    }

    public void setHasCaptureFront(boolean status) {
        this.frontCaptured = status;
    }

    public boolean hasCaptureBack() {
        return backCaptured;
    }

    public void setHasCaptureBack(boolean status) {
        this.backCaptured = status;
    }

    public boolean hasCaptureFrontWithFlash() {
        return frontWithFlashCaptured;
    }

    public void setHasCaptureFrontWithFlash(boolean status) {
        this.frontWithFlashCaptured = status;
    }

}
