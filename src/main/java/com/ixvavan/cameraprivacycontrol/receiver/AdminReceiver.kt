/*
 * Device admin receiver whose component name identifies this app's admin to the device policy
 * manager; enabling the admin opens the main activity.
 */
package com.ixvavan.cameraprivacycontrol.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ixvavan.cameraprivacycontrol.MainActivity

class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context?, intent: Intent?) {
        Log.i(TAG, "Enabled")
        // The context is forced non-null, so a null context throws here before super runs.
        MainActivity.launch(context!!)
        super.onEnabled(context, intent)
    }

    override fun onDisabled(context: Context?, intent: Intent?) {
        Log.i(TAG, "Disabled")
        super.onDisabled(context, intent)
    }

    companion object {
        private const val TAG = "AdminReceiver"

        fun getComponentName(context: Context): ComponentName {
            // The application context is used, so callers get the same component name whatever
            // context they pass.
            return ComponentName(context.applicationContext, AdminReceiver::class.java)
        }
    }
}
