// Stand-in for the Xendity scanner settings: ID type and the quality checks to run.
package com.xendity.util.models;

public class XScannerConfig {
    private int idType;
    private boolean checkBlurriness, checkBrightness, checkGlare;

    public void setIdType(int idType) { this.idType = idType; }
    public void setCheckBlurriness(boolean check) { checkBlurriness = check; }
    public void setCheckBrightness(boolean check) { checkBrightness = check; }
    public void setCheckGlare(boolean check) { checkGlare = check; }
}
