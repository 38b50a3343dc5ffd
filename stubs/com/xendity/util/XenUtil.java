// Stand-in for the Xendity scanner settings holder.
package com.xendity.util;

import com.xendity.util.models.XScannerConfig;

public final class XenUtil {
    private static XScannerConfig scannerConfig;

    public static void setScannerConfig(XScannerConfig config) {
        scannerConfig = config;
    }
}
