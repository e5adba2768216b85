/*
 * Installs four packages with different camera-permission setups and opens the permission list
 * tab. It checks which apps are listed and with what label, icon and mark, and that a row click
 * opens that app's settings screen. The list holds apps that request or declare the camera
 * permission, each once. Only an app whose request is granted shows the mark.
 */
package com.ixvavan.cameraprivacycontrol

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionListFragmentTest {

    /**
     * Each package gets its own drawable instance, so assertSame below ties a row's icon to its
     * package.
     */
    private val icons = listOf("granted", "denied", "android", "other").associateWith { ColorDrawable(Color.GRAY) }

    /**
     * requested adds CAMERA to the requested permissions, with the granted flag or no flag.
     * declared lists CAMERA among the package's own permissions. A package with both false has no
     * tie to the camera.
     */
    private fun install(name: String, requested: Boolean, granted: Boolean = false, declared: Boolean = false) {
        val packages = shadowOf(AppHost.app.packageManager)
        packages.setApplicationIcon(name, icons.getValue(name))
        packages.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = "$name app" }
            if (requested) {
                requestedPermissions = arrayOf(Manifest.permission.CAMERA)
                requestedPermissionsFlags = intArrayOf(if (granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0)
            }
            if (declared) permissions = arrayOf(PermissionInfo().apply { this.name = Manifest.permission.CAMERA })
        })
    }

    @Test
    fun listsEachCameraAppOnceWithItsMarkAndOpensItsSettings() {
        // The platform package declares the camera permission; Robolectric allows that on request.
        System.setProperty("robolectric.allowPlatformPermissions", "true")
        install("granted", requested = true, granted = true, declared = true)
        install("denied", requested = true)
        install("android", requested = false, declared = true)
        install("other", requested = false)
        AppHost.start()
        val activity = AppHost.open(MainActivity.FRAGMENT_PERMISSION_LIST)

        val list = activity.findViewById<RecyclerView>(R.id.permission_list_recyclerview)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.associateBy {
            it.findViewById<TextView>(R.id.permission_list_entry_package_textView).text.toString()
        }
        assertEquals(setOf("granted", "denied", "android"), rows.keys)
        // Rows are keyed by package name, which would fold duplicates together. The adapter's
        // count of three rules them out, since granted both requests and declares the permission.
        assertEquals(3, list.adapter!!.itemCount)
        for ((name, row) in rows) {
            assertEquals("$name app", row.findViewById<TextView>(R.id.permission_list_entry_name_textView).text.toString())
            assertSame(icons[name], row.findViewById<ImageView>(R.id.permission_list_entry_icon).drawable)
            assertEquals(if (name == "granted") View.VISIBLE else View.INVISIBLE,
                    row.findViewById<View>(R.id.perm_camera_mic_imageView).visibility)
        }

        // An app removed while the list shows takes its icon along; its row is bound again.
        shadowOf(AppHost.app.packageManager).apply { deletePackage("granted"); setApplicationIcon("granted", null) }
        // The test goes on only if this rebind completes with the package deleted and its icon set
        // to null.
        list.adapter!!.notifyDataSetChanged()
        AppHost.idle()

        // The row view held from before the rebind still opens the settings screen for its own
        // package.
        rows.getValue("denied").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:denied", settings.dataString)
    }
}
