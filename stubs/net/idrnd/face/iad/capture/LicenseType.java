// Stand-in for the ID R&D liveness SDK's licence kinds.
package net.idrnd.face.iad.capture;

public enum LicenseType { FaceDetector }
