/*
 * Runs CameraService in the state AppHost.start leaves it and checks the notifications it posts.
 * The persistent notification, id 1, sits on the foreground channel, and its text follows the
 * camera policy. Each camera use is simulated by adding and then removing a camera in the camera
 * manager shadow. Each use posts a separate alert whose two actions open MainActivity on a named
 * tab. No alert follows once the service is destroyed.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.camera2.CameraManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraServiceTest {

    private val notifications get() = shadowOf(AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The camera is taken and let go, as an app using it does; the service sees it in use. */
    private fun useCamera() {
        val cameras = shadowOf(AppHost.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.removeCamera("0")
        // Idling runs the callbacks queued on the main looper before the caller counts
        // notifications.
        AppHost.idle()
    }

    @Test
    fun persistentNotificationTellsTheLockStateOnTheForegroundChannel() {
        AppHost.start()
        fun persistent() = notifications.getNotification(1)

        assertEquals("com.privacyapps.foreGroundNotificationChannel", persistent().channelId)
        assertEquals("Camera ENABLED. Notifications on.", persistent().extras.getCharSequence(Notification.EXTRA_TEXT))
        AppHost.deviceAdminService.setCameraDisabled(true)
        // The new text is read right after the call with no idling, so setting the policy through
        // the service updates the notification before returning.
        assertEquals("Camera LOCKED. Notifications on.", persistent().extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun cameraInUsePostsAnAlertWhoseActionsOpenTheirTabs() {
        AppHost.start()
        useCamera()

        val alert = notifications.allNotifications.single { it.channelId == "com.privacyapps.cameraUsedChannel" }
        assertEquals("Alert! Camera used", alert.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(listOf("Block camera" to "blockCamera", "Show usage" to "permissionList"), alert.actions.map {
            // The last saved intent is the one each action's PendingIntent sends, and its extra
            // names the tab.
            val opened = shadowOf(it.actionIntent).savedIntents.last()
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            it.title.toString() to opened.getStringExtra(MainActivity.OPEN_FRAGMENT)
        })
    }

    @Test
    fun eachCameraUseAfterARestartPostsOneAlertOfItsOwnUntilTheServiceIsDestroyed() {
        AppHost.start()
        fun alerts() = notifications.allNotifications.count { it.channelId == "com.privacyapps.cameraUsedChannel" }
        // A sticky service that Android restarts gets a null intent.
        AppHost.cameraService.onStartCommand(null, 0, 2)

        useCamera()
        useCamera()
        // Two uses give two alerts, so each use posts a notification of its own rather than
        // replacing the last.
        assertEquals(2, alerts())
        AppHost.cameraService.onDestroy()
        useCamera()
        assertEquals(2, alerts())
    }
}
