/*
 * Opens the notification tab and checks that its switch starts checked while CameraService runs in
 * the foreground. Each click then stops or restarts the foreground state, removing or reposting
 * notification id 1.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.NotificationManager
import android.content.Context
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {

    @Test
    fun switchShowsAndTurnsThePersistentNotificationOffAndOn() {
        AppHost.start()
        val notifications = shadowOf(AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notificationSwitch = AppHost.open(MainActivity.FRAGMENT_NOTIFICATION)
                .findViewById<Switch>(R.id.notificationSwitch)
        // The service binding is delivered while AppHost.open idles, so the switch already shows
        // the service's state.
        assertTrue(notificationSwitch.isChecked)

        notificationSwitch.performClick()
        assertEquals(false, AppHost.cameraService.isStartedInForeGround())
        assertNull(notifications.getNotification(1))

        notificationSwitch.performClick()
        assertTrue(AppHost.cameraService.isStartedInForeGround())
        assertNotNull(notifications.getNotification(1))
    }
}
