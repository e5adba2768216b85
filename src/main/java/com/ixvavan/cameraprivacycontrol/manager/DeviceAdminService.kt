package com.ixvavan.cameraprivacycontrol.manager

import android.app.Activity
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.ixvavan.cameraprivacycontrol.receiver.AdminReceiver
import com.ixvavan.cameraprivacycontrol.widget.CameraBlockSwitchWidget

/**
 * Bound-only service holding the listener list; callers reach the instance through LocalBinder, so
 * it only works for binds inside this process.
 */
class DeviceAdminService : Service() {

    private val eventListeners = mutableListOf<iDeviceAdminManagerEventListener>()
    private val binder = LocalBinder()

    fun addNotifyEventListener(eventListener: iDeviceAdminManagerEventListener) {
        eventListeners.add(eventListener)
    }

    /**
     * Listeners run synchronously on the caller's thread in registration order; one added twice is
     * called twice.
     */
    fun notifyEventListeners(event: String) {
        eventListeners.forEach { it.onDeviceAdminEvent(event) }
    }

    /**
     * Explicit ACTION_APPWIDGET_UPDATE to the widget provider with all its current ids, so every
     * placed instance redraws; ids is empty when none are placed.
     */
    fun notifyWidget() {
        val intent = Intent(this, CameraBlockSwitchWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(this)
            .getAppWidgetIds(ComponentName(this, CameraBlockSwitchWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        this.sendBroadcast(intent)
    }

    inner class LocalBinder : Binder() {
        val service: DeviceAdminService
            get() = this@DeviceAdminService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Blocks or unblocks the camera via the device policy manager
     */
    fun setCameraDisabled(disabled: Boolean) {
        // On the DevicePolicyManager call, a SecurityException is thrown unless this app's admin
        // is active. Listeners and the widget are told only after the call returns.
        val mDeviceAdmin = AdminReceiver.getComponentName(this)
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        dpm!!.setCameraDisabled(mDeviceAdmin, disabled)
        notifyEventListeners(if (disabled) EVENT_CAMERA_DISABLED else EVENT_CAMERA_ENABLED)
        notifyWidget()
    }

    /**
     * Removes device policy admin
     */
    fun removeActiveAdmin() {
        // The camera policy is set first because it needs the admin to still be active; after
        // removeActiveAdmin it would throw. Android drops a removed admin's policies, so the
        // camera is free afterwards, and listeners and the widget are told so.
        setCameraDisabled(false) // turn on the camera
        val mDeviceAdmin = AdminReceiver.getComponentName(this)
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.removeActiveAdmin(mDeviceAdmin)
    }

    fun removeEventListener(eventListener: iDeviceAdminManagerEventListener) {
        eventListeners.remove(eventListener)
    }

    companion object {
        const val EVENT_CAMERA_DISABLED = "camera.disabled"
        const val EVENT_CAMERA_ENABLED = "camera.enabled"

        /**
         * The !! throws if the policy service is unavailable instead of returning false.
         */
        fun isDeviceAdminActive(context: Context): Boolean {
            val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
            val componentName = AdminReceiver.getComponentName(context)
            return manager?.isAdminActive(componentName)!!
        }

        /**
         * Reads the policy for this app's admin component only.
         */
        fun getCameraDisabled(context: Context): Boolean {
            val mDeviceAdmin = AdminReceiver.getComponentName(context)
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
            return dpm!!.getCameraDisabled(mDeviceAdmin)
        }

        /**
         * @param resultCode Code to receive response when admin has been activated
         */
        fun requestDeviceAdminActivation(activity: Activity, resultCode: Int) {
            // resultCode is the request code handed back to the activity's onActivityResult.
            val mDeviceAdmin = AdminReceiver.getComponentName(activity)
            // Launch the activity to have the user enable our admin.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin)
            activity.startActivityForResult(intent, resultCode)
        }
    }
}
