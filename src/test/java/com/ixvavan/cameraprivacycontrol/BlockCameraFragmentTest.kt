/*
 * Drives the lock camera tab's two switches against the device policy manager and the package
 * manager. The lock switch sets and clears camera blocking while the admin is active. Without the
 * admin, it starts the add-device-admin request and unchecks itself when that request is
 * cancelled. The widget switch enables or disables the widget's component and keeps its state in
 * the activity's preferences, so a newly opened activity shows it again.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Switch
import com.ixvavan.cameraprivacycontrol.widget.CameraBlockSwitchWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockCameraFragmentTest {

    @Test
    fun lockSwitchSetsAndClearsTheCameraPolicyWithTheAdminActive() {
        AppHost.start()
        val lockSwitch = AppHost.open().findViewById<Switch>(R.id.blockCameraSwitch)

        lockSwitch.performClick()
        assertTrue(AppHost.dpm.getCameraDisabled(AppHost.admin))
        lockSwitch.performClick()
        assertFalse(AppHost.dpm.getCameraDisabled(AppHost.admin))
    }

    @Test
    fun withoutTheAdminTheLockSwitchAsksForItAndACancelTurnsItOff() {
        AppHost.start()
        val activity = AppHost.open()
        val lockSwitch = activity.findViewById<Switch>(R.id.blockCameraSwitch)
        // The admin is removed only after the tab is open, so the click meets a missing admin
        // rather than the screen starting without one.
        AppHost.dpm.removeActiveAdmin(AppHost.admin)

        lockSwitch.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        assertEquals(AppHost.admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // The switch stays checked while the request is open; only the cancelled result in the
        // next step turns it off.
        assertTrue(lockSwitch.isChecked)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(lockSwitch.isChecked)
    }

    @Test
    fun widgetSwitchEnablesTheWidgetAndIsRemembered() {
        AppHost.start()
        val widget = ComponentName(AppHost.app, CameraBlockSwitchWidget::class.java)
        fun widgetState() = AppHost.app.packageManager.getComponentEnabledSetting(widget)
        val activity = AppHost.open()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, widgetState())

        activity.findViewById<Switch>(R.id.enableWidgetSwitch).performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, widgetState())
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("widgetEnabled", false))

        // This second MainActivity reads the same preferences, since getPreferences keys them by
        // activity class.
        val widgetSwitch = AppHost.open().findViewById<Switch>(R.id.enableWidgetSwitch)
        assertTrue(widgetSwitch.isChecked)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, widgetState())
        widgetSwitch.performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, widgetState())
    }
}
