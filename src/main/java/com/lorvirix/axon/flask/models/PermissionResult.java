/*
 * Pairs each requested permission with its grant code so callers can ask whether a single
 * permission was granted.
 */
package com.lorvirix.axon.flask.models;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class PermissionResult {

    public final Map<String, Integer> permissionResults = new HashMap<String, Integer>();

    /**
     * Arrays are matched by index; a repeated permission keeps its last code, and a grantResults
     * array shorter than permissions throws ArrayIndexOutOfBoundsException.
     */
    public PermissionResult(@NonNull String[] permissions,  @NonNull int[] grantResults) {
        for(int i=0;i<permissions.length;i++){
            this.permissionResults.put(permissions[i], grantResults[i]);
        }
    }

    public boolean containsResult(String permission){
        return this.permissionResults.containsKey(permission);
    }

    public boolean isGranted(String permission){

        // A permission absent from the map counts as not granted, so one never requested returns
        // false.
        Integer result = this.permissionResults.get(permission);

        if (result == null){
            return false;
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }
}
