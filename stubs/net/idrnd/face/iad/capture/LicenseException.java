// Stand-in for the ID R&D liveness SDK's licence refusal.
package net.idrnd.face.iad.capture;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
