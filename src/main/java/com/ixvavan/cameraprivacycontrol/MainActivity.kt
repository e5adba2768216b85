/*
 * Hosts three fragments in one container and switches between them with a bottom navigation bar,
 * keeping all three added and only changing which one is hidden. It binds to DeviceAdminService in
 * onStart and unbinds in onStop. Each time the binder arrives, it adds any fragment not yet
 * present and then shows the fragment named by the launching intent's OPEN_FRAGMENT extra. The
 * options menu can unregister device admin through the bound service, send feedback, open the
 * store listing and share the app. The field active must always name the visible fragment, because
 * showFragment hides it before showing the next one.
 */
package com.ixvavan.cameraprivacycontrol

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.ixvavan.cameraprivacycontrol.fragment.BlockCameraFragment
import com.ixvavan.cameraprivacycontrol.fragment.NotificationFragment
import com.ixvavan.cameraprivacycontrol.fragment.PermissionListFragment
import com.ixvavan.cameraprivacycontrol.manager.AppManager
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService

class MainActivity : AppCompatActivity() {

    /**
     * Set when the binder arrives and not cleared on disconnect or in onStop, so while unbound it
     * can still hold the last bound service.
     */
    var deviceAdminService: DeviceAdminService? = null
    private var mBound: Boolean = false

    private var permListFragment = PermissionListFragment()
    private var notificationFragment = NotificationFragment()
    private var blockCameraFragment = BlockCameraFragment()

    private val fm = supportFragmentManager
    /**
     * Starts as blockCameraFragment because that fragment is added last and is the only one left
     * visible.
     */
    private var active : Fragment = blockCameraFragment

    /**
     * Fragments are added only once the binder arrives, so deviceAdminService is already set when
     * any of them is first shown. Fragments restored in a recreated activity come before it.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as DeviceAdminService.LocalBinder
            deviceAdminService = binder.service
            mBound = true

            // The tag checks keep a rebind after onStop from adding the same fragment twice. Each
            // add hides the one added before it, so blockCameraFragment ends up as the only
            // visible one, matching the initial value of active. The adds stay off the back
            // stack, so Back leaves the app.
            if (fm.findFragmentByTag("1") == null) {
                fm.beginTransaction().add(R.id.fragment_container, permListFragment, "1").commit()
            }

            if (fm.findFragmentByTag("2") == null) {
                fm.beginTransaction().add(R.id.fragment_container, notificationFragment, "2").hide(permListFragment).commit()
            }

            if (fm.findFragmentByTag("3") == null) {
                fm.beginTransaction().add(R.id.fragment_container, blockCameraFragment, "3").hide(notificationFragment).commit()
            }
            showFragmentFromIntent()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
    }

    /**
     * Returning true marks the tapped item as selected; an id not listed falls through to false
     * and the bar keeps its previous selection.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_lock_camera -> {
                showFragment(blockCameraFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notifications -> {
                showFragment(notificationFragment)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_permission_list -> {
                showFragment(permListFragment)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity gets its fragments back from the saved state; those, and the one
        // that was shown, take the place of the new ones.
        if (fm.findFragmentByTag("3") != null) {
            permListFragment = fm.findFragmentByTag("1") as PermissionListFragment
            notificationFragment = fm.findFragmentByTag("2") as NotificationFragment
            blockCameraFragment = fm.findFragmentByTag("3") as BlockCameraFragment
            // Relies on showFragment having left exactly one fragment visible; first takes that
            // one.
            active = fm.fragments.first { !it.isHidden }
        }

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.options_menu, menu)

        bindService(Intent(this, DeviceAdminService::class.java), connection, Context.BIND_AUTO_CREATE)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.options_menu_uninstall -> {
                uninstallApp()
                true
            }
            R.id.options_menu_feedback -> {
                sendUsFeedBack()
                true
            }
            R.id.options_menu_go_premium -> {
                goPremium()
                true
            }
            R.id.options_menu_share -> {
                shareThisApp()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection callback comes
     * later, so the fragments are not yet added when onStart returns.
     */
    override fun onStart() {
        bindService(Intent(this, DeviceAdminService::class.java), connection, Context.BIND_AUTO_CREATE)
        super.onStart()
    }

    /**
     * BlockCameraFragment asks for device-admin activation through this activity, so the answer
     * arrives here and is handed on to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        blockCameraFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the bind in onStart. The next onStart binds again and onServiceConnected
        // runs a second time, which is why it checks tags and applies the intent's fragment again.
        unbindService(connection)
        mBound = false
    }

    private fun uninstallApp() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // Cancel has an empty handler, so it only dismisses the dialog; Unregister continues in
        // openDeviceAdminDialog.
        alertDialogBuilder
                .setTitle("Uninstall")
                .setMessage("Before uninstalling this app you have to unregister it as a device admin app.")
                .setPositiveButton("Unregister") {
                    _, _ -> openDeviceAdminDialog()
                }
                .setNegativeButton("Cancel") { _, _ ->

                }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun sendUsFeedBack() {

        // An implicit ACTION_SEND with text/plain type. The chooser lets the user pick the sending
        // app, and the null title leaves the chooser's default heading.
        val emailIntent = Intent()
        emailIntent.action = Intent.ACTION_SEND
        //add data to the intent, the receiving app will decide what to do with it.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf( "feedback@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Camera Privacy Control app")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Suggestion: \n\nIssue: \n\nImprovement: ")
        emailIntent.type = "text/plain"
        startActivity(Intent.createChooser(emailIntent, null))
    }

    private fun goPremium() {
        // The market scheme opens this package's listing in a store app; packageName comes from
        // the running app, so the link follows its id.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }

    private fun shareThisApp() {

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Lock your camera with Camera privacy control app. Get it from Google Play Store: www.google.de")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    private fun openDeviceAdminDialog() {
        // The admin is removed first because Android does not let an active device admin be
        // uninstalled; the app settings screen opened afterwards offers uninstall.
        deviceAdminService!!.removeActiveAdmin()
        showAdminDisabledToast()

        AppManager.openAppSettings(this, packageName)
    }

    private fun showAdminDisabledToast() {
        Toast.makeText(applicationContext, "Device admin successfully unregistered", Toast.LENGTH_LONG).show()
    }

    /**
     * Hide and show run in order inside one transaction, so passing the fragment that is already
     * active leaves it shown; active is updated once the commit is queued.
     */
    private fun showFragment(fragment: Fragment) {
        fm.beginTransaction().hide(active).show(fragment).commit()
        active = fragment
    }

    private fun showFragmentFromIntent() {
        if (intent != null) {
            // Example: an intent carrying openFragment=notification shows notificationFragment; a
            // missing extra or any other value keeps the current fragment.
            val intentContent = intent.getStringExtra(OPEN_FRAGMENT)
            if (intentContent != null) {
                when (intentContent) {
                    FRAGMENT_PERMISSION_LIST -> showFragment(permListFragment)
                    FRAGMENT_BLOCK_CAMERA -> showFragment(blockCameraFragment)
                    FRAGMENT_NOTIFICATION -> showFragment(notificationFragment)
                }
            }
        }
    }

    companion object {

        /**
         * Extra key and values that callers put in the intent so that showFragmentFromIntent picks
         * the starting fragment.
         */
        const val OPEN_FRAGMENT = "openFragment"
        const val FRAGMENT_PERMISSION_LIST = "permissionList"
        const val FRAGMENT_BLOCK_CAMERA = "blockCamera"
        const val FRAGMENT_NOTIFICATION = "notification"

        fun launch(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK lets a non-activity context start the activity. The returned intent has
            // already been started and carries no OPEN_FRAGMENT extra, so the default fragment
            // shows.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return intent
        }
    }

}
