/*
 * Home-screen widget whose button switches the device camera between disabled and enabled through
 * DevicePolicyManager. onUpdate labels each widget instance and attaches a click intent that
 * broadcasts ACTION_SIMPLEAPPWIDGET back to this provider. onReceive catches that broadcast, reads
 * the current camera state, writes the opposite and relabels the button. A separate
 * "ACTIVITY_ACTION" broadcast sets the label from its "name" extra. When the device admin is not
 * active, both the update path and the tap path open MainActivity instead of touching the camera.
 */
package com.ixvavan.cameraprivacycontrol.widget

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.ixvavan.cameraprivacycontrol.MainActivity
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import com.ixvavan.cameraprivacycontrol.receiver.AdminReceiver

class CameraBlockSwitchWidget : AppWidgetProvider() {
    /**
     * The button's PendingIntent carries this action, and onReceive matches it to tell a tap apart
     * from the framework's widget broadcasts.
     */
    private val ACTION_SIMPLEAPPWIDGET = "ACTION_BROADCAST_CAMERA_BLOCK_SWITCH_WIDGET"
    private val WIDGET_TAG = "CAMERA_BLOCK_SWITCH_TAG"
    /**
     * This is set only when onReceive finds an already running service. While it stays null,
     * setCameraDisabled talks to DevicePolicyManager directly.
     */
    private var deviceAdminService: DeviceAdminService? = null
    private var mBound = false

    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            Log.d(WIDGET_TAG, "update")
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // peekService returns the binder of a service that is already bound and never starts one,
        // so a null result just means no service is running. The cast expects that service's
        // binder to be a LocalBinder.
        val peek = peekService(context, Intent(context, DeviceAdminService::class.java))
        // Use the already running service, if there is one
        if (peek != null) {
            val deviceAdminBinder = peek as DeviceAdminService.LocalBinder
            deviceAdminService = deviceAdminBinder.service
        }
        if (intent.action == ACTION_SIMPLEAPPWIDGET) {
            val views = RemoteViews(context.packageName, R.layout.camera_block_switch_widget)

            // Admin status is checked before any write because
            // DevicePolicyManager.setCameraDisabled requires an active admin. In that branch the
            // views go out with no new text.
            if (!isActivatedDevicePolicyManager(context)) {
                goBackToApp(context)
            } else if (DeviceAdminService.getCameraDisabled(context)) {
                setCameraDisabled(context, false)
                views.setTextViewText(R.id.widget_button, "Lock camera")
            } else {
                views.setTextViewText(R.id.widget_button, "Unlock camera")
                setCameraDisabled(context, true)
            }

            val watchWidget = ComponentName(context, CameraBlockSwitchWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // A partial update keeps the button's click intent, which a full update would drop.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), views)
        } else if (intent.action.equals("ACTIVITY_ACTION")) {
            // The label comes from the sender's "name" extra and is applied to every instance of
            // this provider at once.
            val views = RemoteViews(context.packageName, R.layout.camera_block_switch_widget)
            views.setTextViewText(R.id.widget_button, intent.getStringExtra("name"))

            val watchWidget = ComponentName(context, CameraBlockSwitchWidget::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.updateAppWidget(watchWidget, views)
        }
    }

    private fun updateAppWidget(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Construct the RemoteViews object
        val views = RemoteViews(context.packageName, R.layout.camera_block_switch_widget)

        // If the admin is inactive, the user is sent to the app, and the widget keeps the layout's
        // default text.
        if (!DeviceAdminService.isDeviceAdminActive(context)) {
            goBackToApp(context)
        } else {
            if (DeviceAdminService.getCameraDisabled(context)) {
                views.setTextViewText(R.id.widget_button, "Enable camera")
            } else {
                views.setTextViewText(R.id.widget_button, "Lock camera")
            }
        }

        // This is an explicit intent to this class, so a tap comes back into onReceive. Request
        // code 0 with FLAG_UPDATE_CURRENT makes all widget instances share one PendingIntent,
        // since the intent carries no widget id.
        val intent = Intent(context, CameraBlockSwitchWidget::class.java)
        intent.action = ACTION_SIMPLEAPPWIDGET

        val pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent)
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Through the running DeviceAdminService, which tells its listeners and the widget. When none
     * runs yet, for example in a process just started for this tap, there is nobody to tell.
     */
    private fun setCameraDisabled(context: Context, disabled: Boolean) {
        deviceAdminService?.setCameraDisabled(disabled)
            ?: (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .setCameraDisabled(AdminReceiver.getComponentName(context), disabled)
    }

    private fun isActivatedDevicePolicyManager(context: Context): Boolean {
        // Call DevicePolicyManager.isAdminActive() to determine if the particular admin is active.
        val mComponentName = AdminReceiver.getComponentName(context)
        // If no DevicePolicyManager is returned, the !! below throws NullPointerException instead
        // of returning false.
        val dpm: DevicePolicyManager? =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?

        return dpm?.isAdminActive(mComponentName)!!
    }

    private fun goBackToApp(context: Context) {
        val i = Intent(context, MainActivity::class.java)
        // Sending an activity PendingIntent starts MainActivity from inside this receiver, which
        // itself has no activity context.
        val pi = PendingIntent.getActivity(context, 0, i, 0)
        pi.send()
    }
}
