/*
 * Lets the user block the camera through the device admin service and switch the camera block
 * widget on or off. When the view is created, the fragment takes the service from MainActivity,
 * asks for device admin activation if it is not active, wires both switches and applies the saved
 * widget state. Between onStart and onStop the fragment stays bound to DeviceAdminService, and the
 * connection replaces the service reference with the bound instance. The block switch is synced
 * from the stored camera state on connect and on every resume.
 */
package com.ixvavan.cameraprivacycontrol.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.ixvavan.cameraprivacycontrol.MainActivity
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import com.ixvavan.cameraprivacycontrol.widget.CameraBlockSwitchWidget

/**
 * Allows the device admin based camera blocking to be controlled from the UI
 */
class BlockCameraFragment : Fragment() {

    /**
     * Set twice: first from MainActivity in onViewCreated, then from the binder in
     * onServiceConnected.
     */
    private var deviceAdminService : DeviceAdminService? = null

    private var mBound: Boolean = false

    private lateinit var blockCameraSwitch: Switch

    private lateinit var enableWidgetSwitch : Switch

    /**
     * Key in the activity's private preferences that records whether the widget component is
     * enabled; the widget switch listener writes it and setupWidgetSwitch reads it.
     */
    private val WIDGET_ENABLED_SHARED_PREF_KEY = "widgetEnabled"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.block_camera_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires the host activity to be MainActivity, and this runs before the bind in
        // onStart has connected.
        deviceAdminService = (activity as MainActivity).deviceAdminService
        super.onViewCreated(view, savedInstanceState)

        blockCameraSwitch = view.findViewById(R.id.blockCameraSwitch)

        // The activation result comes back through onActivityResult under ADMIN_IS_ACTIVE.
        if (!DeviceAdminService.isDeviceAdminActive(activity as Context)) {
            DeviceAdminService.requestDeviceAdminActivation(activity as Activity, ADMIN_IS_ACTIVE)
        }

        blockCameraSwitch
            .setOnCheckedChangeListener { _, isChecked ->
                try {
                    // Checking the switch blocks the camera only when admin is active; otherwise
                    // activation is requested again and the switch stays checked unless the
                    // request is cancelled. Unchecking always asks the service to re-enable the
                    // camera.
                    if (isChecked) {
                        if (DeviceAdminService.isDeviceAdminActive(activity as Context)) {
                            // device admin is active so the camera can be disabled
                            deviceAdminService!!.setCameraDisabled(true)
                        } else {
                            DeviceAdminService.requestDeviceAdminActivation(activity as Activity, ADMIN_IS_ACTIVE)
                        }
                    } else {
                      deviceAdminService!!.setCameraDisabled(false)
                    }

                } catch (e: SecurityException) {
                    // The failure is only logged, and the switch keeps its new position.
                    Log.i("Device Administrator", "Error occurred while disabling/enabling camera - " + e.message)
                }
            }

        enableWidgetSwitch = view.findViewById(R.id.enableWidgetSwitch)

        // enable or disable the camera block widget component when the switch is toggled
        enableWidgetSwitch.setOnCheckedChangeListener( { _, isChecked ->
            run {
                try {
                    // When the fragment has no activity, the preferences and editor are null, so
                    // no preference is written.
                    val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)
                    val editor = sharedPref?.edit()
                    if (isChecked) {
                        // DONT_KILL_APP keeps the app process running while the widget component's
                        // enabled state changes.
                        activity!!.packageManager.setComponentEnabledSetting(
                                ComponentName(context, CameraBlockSwitchWidget::class.java),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP)

                        editor?.putBoolean(WIDGET_ENABLED_SHARED_PREF_KEY, true)
                    } else {
                        activity!!.packageManager.setComponentEnabledSetting(
                                ComponentName(context, CameraBlockSwitchWidget::class.java),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP)

                        editor?.putBoolean(WIDGET_ENABLED_SHARED_PREF_KEY, false)
                    }
                    // apply() commits the edit asynchronously.
                    editor?.apply()
                } catch (e: SecurityException) {
                    Log.i("Device Administrator", "Error occurred while disabling/enabling camera - " + e.message)
                }
            }
        })

        // Runs after the listener is registered, so checking enableWidgetSwitch here fires the
        // listener, which enables the component again and stores true again.
        setupWidgetSwitch()
    }

    companion object {

        // activity result key to identify the device admin request activity result
        const val ADMIN_IS_ACTIVE = 112
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a cancelled admin request unchecks the switch; unchecking fires the listener, which
        // calls setCameraDisabled(false).
        if (requestCode == ADMIN_IS_ACTIVE && resultCode == Activity.RESULT_CANCELED) {
            blockCameraSwitch.isChecked = false
        }
    }

    /**
     * Binding here and unbinding in onStop keeps exactly one binding per start/stop cycle.
     */
    override fun onStart() {
        super.onStart()
        // Bind to DeviceAdminService
        Intent(activity as Context, DeviceAdminService::class.java).also { intent ->
            activity!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        activity!!.unbindService(connection)
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to DeviceAdminService, cast the IBinder and get the DeviceAdminService instance
            val binder = service as DeviceAdminService.LocalBinder
            deviceAdminService = binder.service
            mBound = true
            // Setting isChecked fires the block switch listener, which passes the state it just
            // read back to the service.
            blockCameraSwitch.isChecked = DeviceAdminService.getCameraDisabled(activity as Context)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the switch so camera state changed while the fragment was paused is shown.
        blockCameraSwitch.isChecked = DeviceAdminService.getCameraDisabled(activity as Context)
    }

    /**
     * Reapplies the saved widget state. A missing key reads as false, so the widget is disabled
     * until the user turns it on. The switch is only ever checked here, never unchecked.
     */
    private fun setupWidgetSwitch() {

        val sharedPref = activity?.getPreferences(Context.MODE_PRIVATE)

        sharedPref?.let {
            // disable the camera blocking widget by default
            if (!it.getBoolean(WIDGET_ENABLED_SHARED_PREF_KEY, false)) {
                activity!!.packageManager.setComponentEnabledSetting(
                    ComponentName(context, CameraBlockSwitchWidget::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )

            } else {
                activity!!.packageManager.setComponentEnabledSetting(
                    ComponentName(context, CameraBlockSwitchWidget::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                enableWidgetSwitch.isChecked = true
            }
        }
    }
}
