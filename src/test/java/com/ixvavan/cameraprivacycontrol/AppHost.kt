package com.ixvavan.cameraprivacycontrol

import android.app.Application
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import com.ixvavan.cameraprivacycontrol.receiver.AdminReceiver
import com.ixvavan.cameraprivacycontrol.service.CameraService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Android's part, done as the host would under Robolectric: it creates the app's services and hands
 * their binders to bindService, starts the service that DefaultApplication asked for, and accepts
 * the device-admin prompt. The app's own classes run as they are.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val admin get() = AdminReceiver.getComponentName(app)

    lateinit var deviceAdminService: DeviceAdminService
    lateinit var cameraService: CameraService

    /** Creates a service as Android does for the first bind or start, and serves its binder. */
    private fun <T : Service> serve(serviceClass: Class<T>, intent: Intent): T {
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, serviceClass), ComponentName(app, serviceClass), service.onBind(intent))
        return service
    }

    /** The app's process as Android leaves it after DefaultApplication.onCreate, admin accepted. */
    fun start() {
        shadowOf(dpm).setActiveAdmin(admin)
        deviceAdminService = serve(DeviceAdminService::class.java, Intent(app, DeviceAdminService::class.java))
        val started = shadowOf(app).nextStartedService
        cameraService = serve(CameraService::class.java, started)
        cameraService.onStartCommand(started, 0, 1)
        idle()
    }

    /** Opens MainActivity as the launcher does, or with the openFragment extra naming a tab. */
    fun open(tab: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.OPEN_FRAGMENT, tab)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** The DeviceAdminService that start() made for this test's app; none runs before start(). */
    fun runningDeviceAdminService() =
        if (::deviceAdminService.isInitialized && deviceAdminService.application === app) deviceAdminService else null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
