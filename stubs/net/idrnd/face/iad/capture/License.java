// Stand-in for the ID R&D liveness SDK's licence check: there is no licence service in this
// build, so every licence is refused.
package net.idrnd.face.iad.capture;

public final class License {
    public static void setLicense(String license, LicenseType type) throws LicenseException {
        throw new LicenseException("Licence refused: no licence service in this build");
    }
}
