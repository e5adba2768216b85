/*
 * Opens MainActivity through AppHost and checks its three tab fragments, the bottom navigation,
 * the openFragment extra, recreation and back handling, and the options menu. All three fragments
 * are added up front and switched by hiding, so visibleFragments names the shown tab. The menu
 * cases read the intents the activity starts. The uninstall case follows the dialog's answer
 * through to the device admin, the persistent notification, a toast and the app's settings screen.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.view.View
import com.ixvavan.cameraprivacycontrol.fragment.BlockCameraFragment
import com.ixvavan.cameraprivacycontrol.fragment.NotificationFragment
import com.ixvavan.cameraprivacycontrol.fragment.PermissionListFragment
import com.ixvavan.cameraprivacycontrol.service.CameraService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Keeps only the fragments that aren't hidden and gives their classes in fragment manager
     * order.
     */
    private fun visibleFragments(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass }

    @Test
    fun appStartsCameraServiceAndOpensOnLockCameraTab() {
        assertTrue(AppHost.app is DefaultApplication)
        // peekNextStartedService leaves the intent queued, so AppHost.start can still take it to
        // create CameraService. The intent is there because DefaultApplication started the service
        // when the test's application was created.
        assertEquals(CameraService::class.java.name, shadowOf(AppHost.app).peekNextStartedService().component!!.className)
        AppHost.start()
        val activity = AppHost.open()

        assertEquals(3, activity.supportFragmentManager.fragments.size)
        assertEquals(listOf(BlockCameraFragment::class.java), visibleFragments(activity))
    }

    @Test
    fun bottomNavigationShowsOneTabAtATime() {
        AppHost.start()
        val activity = AppHost.open()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)

        for ((item, fragment) in listOf(
                R.id.navigation_permission_list to PermissionListFragment::class.java,
                R.id.navigation_notifications to NotificationFragment::class.java,
                R.id.navigation_lock_camera to BlockCameraFragment::class.java)) {
            navigation.findViewById<View>(item).performClick()
            // Idling runs the fragment transaction each click queues before the visible tab is
            // read.
            AppHost.idle()
            assertEquals(listOf(fragment), visibleFragments(activity))
        }
    }

    @Test
    fun aRecreatedActivityKeepsItsTabsAndBackLeavesTheApp() {
        AppHost.start()
        // Built without AppHost.open so that the same controller can recreate the activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.idle()
        controller.get().findViewById<View>(R.id.navigation_permission_list).performClick()
        // Recreation goes through the saved state, and the permission list tab must come back as
        // the shown one.
        controller.recreate()
        AppHost.idle()
        val activity = controller.get()
        assertEquals(listOf(PermissionListFragment::class.java), visibleFragments(activity))

        activity.findViewById<View>(R.id.navigation_notifications).performClick()
        AppHost.idle()
        assertEquals(listOf(NotificationFragment::class.java), visibleFragments(activity))
        activity.onBackPressed()
        // A single back press finishes the activity even after tab changes, so switching tabs adds
        // nothing to the back stack.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openFragmentExtraOpensItsTabAndAnUnknownValueLeavesTheDefault() {
        AppHost.start()

        assertEquals(listOf(PermissionListFragment::class.java), visibleFragments(AppHost.open(MainActivity.FRAGMENT_PERMISSION_LIST)))
        assertEquals(listOf(BlockCameraFragment::class.java), visibleFragments(AppHost.open("unknown")))
    }

    @Test
    fun menuItemsHandOverToOtherApps() {
        AppHost.start()
        val activity = AppHost.open()
        val shadow = shadowOf(activity)

        shadow.clickMenuItem(R.id.options_menu_go_premium)
        val store = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.ixvavan.cameraprivacycontrol", store.dataString)

        shadow.clickMenuItem(R.id.options_menu_feedback)
        // The feedback item starts a chooser that wraps the mail intent, so the mail fields are
        // read from its EXTRA_INTENT.
        val mail = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", mail.type)
        assertArrayEquals(arrayOf("feedback@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Feedback for Camera Privacy Control app", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        shadow.clickMenuItem(R.id.options_menu_share)
        val share = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Lock your camera"))
    }

    @Test
    fun uninstallDialogUnregistersTheAdminOnlyOnUnregister() {
        AppHost.start()
        val activity = AppHost.open()
        val shadow = shadowOf(activity)

        fun answerUninstallDialog(button: Int) {
            shadow.clickMenuItem(R.id.options_menu_uninstall)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            AppHost.idle()
        }

        answerUninstallDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(AppHost.dpm.isAdminActive(AppHost.admin))
        // The negative answer leaves the admin active and starts no activity.
        assertEquals(null, shadow.nextStartedActivity)

        answerUninstallDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(AppHost.dpm.isAdminActive(AppHost.admin))
        // Android drops a removed admin's policies, so the app now tells that the camera is free.
        val persistent = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)
        // Notification id 1 is the persistent one; its text follows the admin's removal without
        // any call from the test.
        assertEquals("Camera ENABLED. Notifications on.", persistent.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("Device admin successfully unregistered", ShadowToast.getTextOfLatestToast())
        val settings = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.ixvavan.cameraprivacycontrol", settings.dataString)
    }
}
