/*
 * Shows a switch that mirrors and controls whether CameraService runs in the foreground with its
 * persistent notification. The fragment binds to the service in onStart and unbinds in onStop.
 * Once onServiceConnected gets the service through its LocalBinder, the switch is set from
 * isStartedInForeGround, and later toggles call startForeGround or stopForeground on it. Before
 * the connection arrives, and after a disconnect, cameraService is null, so toggles reach no
 * service.
 */
package com.ixvavan.cameraprivacycontrol.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.service.CameraService

/**
 * Allows the persistent notification of CameraService to be turned on and off from the UI
 */
class NotificationFragment : Fragment() {

    private var cameraService : CameraService? = null

    private lateinit var notificationSwitch: Switch

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.notification_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        notificationSwitch = view.findViewById(R.id.notificationSwitch)

        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                cameraService?.startForeGround()
            } else {
                cameraService?.stopForeground()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Bind to CameraService
        Intent(activity as Context, CameraService::class.java).also { intent ->
            activity!!.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        activity!!.unbindService(connection)
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as CameraService.LocalBinder
            cameraService = binder.service
            // notificationSwitch is already set here because onViewCreated runs before onStart
            // binds. If this line changes isChecked, it also runs the listener from onViewCreated,
            // which calls the foreground method matching the state just read.
            notificationSwitch.isChecked = cameraService!!.isStartedInForeGround()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            cameraService = null
        }
    }
}
