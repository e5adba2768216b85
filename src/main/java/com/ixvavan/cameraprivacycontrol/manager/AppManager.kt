/*
 * Opens the Android app details settings screen for any package name, started from the given
 * activity in a new task.
 */
package com.ixvavan.cameraprivacycontrol.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class AppManager {

    companion object {
        fun openAppSettings(activity: Activity, packageName: String) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Uri.fromParts builds a package URI, which tells the settings screen which app to
            // show.
            intent.data = Uri.fromParts("package", packageName, null)
            activity.startActivity(intent)
        }
    }

}
