/*
 * Foreground service that watches camera availability and posts an alert each time a camera
 * becomes busy. In onCreate it binds to DeviceAdminService and registers itself as a listener
 * there, so camera policy changes refresh the persistent notification text. Each start request
 * puts the service in the foreground and registers one availability callback. onDestroy undoes
 * these in turn: it unregisters the callback, removes the listener and unbinds.
 * NotificationService, created in onCreate, builds both notifications.
 */
package com.ixvavan.cameraprivacycontrol.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import com.ixvavan.cameraprivacycontrol.manager.iDeviceAdminManagerEventListener

class CameraService : Service(), iDeviceAdminManagerEventListener {

    /**
     * A fixed id means each startForeground call replaces the same persistent notification instead
     * of adding another.
     */
    private val foreGroundNotificationId = 1

    private var deviceAdminService: DeviceAdminService? = null
    private var mManager: CameraManager? = null
    private var availabilityCallback: CameraManager.AvailabilityCallback? = null
    private var mBound = false
    /**
     * Records whether startForeGround or stopForeground ran last.
     */
    private var startedInForeGround = false

    fun isStartedInForeGround(): Boolean {
        return startedInForeGround
    }

    /**
     * Set in onCreate, so any use before that throws.
     */
    lateinit var notificationService: NotificationService

    private val binder = LocalBinder()
    inner class LocalBinder : Binder() {
        val service: CameraService
            get() = this@CameraService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        mManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        notificationService = NotificationService(this)
        // Binding is asynchronous, so deviceAdminService stays null and policy events go unheard
        // until onServiceConnected runs.
        bindService(Intent(this, DeviceAdminService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Runs for every start request, not just the first; the camera is watched by one callback.
     * A sticky restart by Android delivers a null intent.
     */
    override fun onStart(intent: Intent?, startId: Int) {
        startForeGround()
        registerAvailabilityCallback()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This cast only works for DeviceAdminService's local binder in the same process.
            val binder = service as DeviceAdminService.LocalBinder
            deviceAdminService = binder.service
            mBound = true
            // From here on, setCameraDisabled calls in DeviceAdminService reach
            // onDeviceAdminEvent.
            deviceAdminService!!.addNotifyEventListener(this@CameraService)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
    }


    private fun registerAvailabilityCallback() {
        // The null check stops repeated start requests from adding a second callback. Below API 21
        // nothing is watched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && availabilityCallback == null) {
            availabilityCallback = object : CameraManager.AvailabilityCallback() {

                override fun onCameraAvailable(cameraId: String) {
                    super.onCameraAvailable(cameraId)
                    println("Camera free")
                }

                override fun onCameraUnavailable(cameraId: String) {
                    super.onCameraUnavailable(cameraId)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        notificationService.showCameraUsedNotification()
                    }
                    println("Camera used")
                }
            }
            // Handler() uses the current thread's looper, and onStart runs on the main thread, so
            // callbacks arrive there.
            mManager!!.registerAvailabilityCallback(availabilityCallback!!, Handler())
        }
    }

    override fun onDestroy() {
        // mManager is set in onCreate, so it is non-null whenever a callback exists.
        availabilityCallback?.let { mManager!!.unregisterAvailabilityCallback(it) }
        deviceAdminService?.removeEventListener(this)
        unbindService(connection)
        super.onDestroy()
    }

    fun startForeGround() {
        // The text reads the current camera policy, so calling this again refreshes the shown
        // notification.
        startForeground(foreGroundNotificationId, notificationService.getForeGroundServiceNotification(getForeGroundNotificationText()))
        startedInForeGround = true
    }

    fun stopForeground() {
        // Passing true also removes the notification.
        stopForeground(true)
        startedInForeGround = false
    }

    override fun onDeviceAdminEvent(event: String) {
        when (event) {
            // Both events rerun startForeGround only to rebuild the notification with the new
            // lock-state text.
            DeviceAdminService.EVENT_CAMERA_ENABLED, DeviceAdminService.EVENT_CAMERA_DISABLED -> {
                startForeGround()
            }
            else -> System.out.print( "x is neither 1 nor 2")
        }
    }

    private fun getForeGroundNotificationText(): String {
        // For example, a disabled camera gives "Camera LOCKED. Notifications on."
        return (if (DeviceAdminService.getCameraDisabled(this))
                            "Camera LOCKED."
                        else
                            "Camera ENABLED.") + " Notifications on."
    }

}
