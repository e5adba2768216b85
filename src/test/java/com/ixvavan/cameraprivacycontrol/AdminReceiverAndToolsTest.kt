/*
 * Checks that AdminReceiver opens MainActivity in a new task when the device admin is enabled. It
 * also checks that Tools formats the current local time as day, month, year, hour and minute.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import com.ixvavan.cameraprivacycontrol.receiver.AdminReceiver
import com.ixvavan.cameraprivacycontrol.tools.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AdminReceiverAndToolsTest {

    @Test
    fun enabledAdminOpensMainActivityInANewTask() {
        AdminReceiver().onReceive(AppHost.app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))

        val opened = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // Masking with the flag checks only FLAG_ACTIVITY_NEW_TASK, so other flags on the intent
        // don't fail the assertion.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun currentDateTimeIsLocalTimeAsDayMonthYearHourMinute() {
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm")
        val before = format.format(Date())
        val now = Tools.getCurrentDateTimeAsString()
        // The time is formatted both before and after the call, so a minute boundary crossed in
        // between still matches one of them.
        assertTrue(now, now == before || now == format.format(Date()))
    }
}
