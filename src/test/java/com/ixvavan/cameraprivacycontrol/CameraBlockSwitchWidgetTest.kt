/*
 * Feeds broadcasts straight to CameraBlockSwitchWidget and reads the button label from the views
 * the widget manager shadow holds for a placed widget. A tap broadcast toggles the camera policy
 * and relabels the button. A broadcast with a name extra shows that text. Without an active admin,
 * a tap opens MainActivity instead. One case runs before the app's services start, so peekService
 * in HostShadows gives no binder there.
 */
package com.ixvavan.cameraprivacycontrol

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import com.ixvavan.cameraprivacycontrol.widget.CameraBlockSwitchWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraBlockSwitchWidgetTest {

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(AppHost.app))

    /**
     * name defaults to null, so tap broadcasts carry a null name extra and only the label
     * broadcast passes text.
     */
    private fun receive(action: String, name: String? = null) = CameraBlockSwitchWidget().onReceive(AppHost.app,
            Intent(AppHost.app, CameraBlockSwitchWidget::class.java).setAction(action).putExtra("name", name))

    private fun button(widgetId: Int) = widgets.getViewFor(widgetId).findViewById<Button>(R.id.widget_button)

    private fun label(widgetId: Int) = button(widgetId).text.toString()

    @Test
    fun buttonShowsThePolicyAndATapTogglesIt() {
        AppHost.start()
        val widgetId = widgets.createWidget(CameraBlockSwitchWidget::class.java, R.layout.camera_block_switch_widget)
        assertEquals("Lock camera", label(widgetId))

        receive("ACTION_BROADCAST_CAMERA_BLOCK_SWITCH_WIDGET")
        assertTrue(DeviceAdminService.getCameraDisabled(AppHost.app))
        assertEquals("Unlock camera", label(widgetId))
        // A further update queued on the main looper changes the label once the looper runs.
        AppHost.idle()
        assertEquals("Enable camera", label(widgetId))

        receive("ACTION_BROADCAST_CAMERA_BLOCK_SWITCH_WIDGET")
        assertFalse(DeviceAdminService.getCameraDisabled(AppHost.app))
        assertEquals("Lock camera", label(widgetId))

        receive("ACTIVITY_ACTION", "Camera locked elsewhere")
        assertEquals("Camera locked elsewhere", label(widgetId))
    }

    @Test
    fun aTapBeforeTheServicesRunTogglesTheLockAndTheButtonStaysLive() {
        // AppHost.start isn't called here: only the admin is made active, so no DeviceAdminService
        // runs and the widget has to toggle the policy without it.
        shadowOf(AppHost.dpm).setActiveAdmin(AppHost.admin)
        // Android's host replaces a widget's views on each full update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val widgetId = widgets.createWidget(CameraBlockSwitchWidget::class.java, R.layout.camera_block_switch_widget)

        receive("ACTION_BROADCAST_CAMERA_BLOCK_SWITCH_WIDGET")
        assertTrue(DeviceAdminService.getCameraDisabled(AppHost.app))
        assertEquals("Unlock camera", label(widgetId))
        // Views are recreated on every full update, so the button keeps a click listener only if
        // each update sets it again.
        assertTrue(button(widgetId).hasOnClickListeners())
    }

    @Test
    fun aTapWithoutTheAdminOpensTheApp() {
        AppHost.start()
        widgets.createWidget(CameraBlockSwitchWidget::class.java, R.layout.camera_block_switch_widget)
        AppHost.dpm.removeActiveAdmin(AppHost.admin)
        // Clears the activities started so far, so the next started activity read below comes from
        // the tap.
        shadowOf(AppHost.app).clearNextStartedActivities()

        receive("ACTION_BROADCAST_CAMERA_BLOCK_SWITCH_WIDGET")
        assertEquals(MainActivity::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component!!.className)
    }
}
