/*
 * Camera-screen helpers: a camera-permission check that also requests whatever is missing, and a
 * hook that pads the activity's content view by the system-bar insets.
 */
package com.solteria.okaycam.misc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.solteria.okaycam.SystemBarsInsetsListener;

import java.util.ArrayList;

public class Utilities {
    /**
     * Returns true only when every listed permission (here only CAMERA) is already granted.
     * Otherwise it starts the system request for the missing ones and returns false, and the
     * caller must wait for the request result delivered to the activity under request code rc.
     */
    public static boolean checkAndRequestPermission(Activity caller, int rc) {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);

        ArrayList<String> listPermissionRequired = new ArrayList<>();
        for (String permStr: permissions) {
            if(ContextCompat.checkSelfPermission(caller,permStr)!= PackageManager.PERMISSION_GRANTED){
                listPermissionRequired.add(permStr);
            }
        }

        if(!listPermissionRequired.isEmpty()){
            ActivityCompat.requestPermissions(caller,listPermissionRequired.toArray(new String[0]),rc);
            return false;
        }

        return true;
    }

    public static void applyWindowInsets(Activity caller) {
        View contentView = caller.findViewById(android.R.id.content);

        // From then on, each insets dispatch to the content view runs SystemBarsInsetsListener,
        // which keeps the layout clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, new SystemBarsInsetsListener());
    }
}
