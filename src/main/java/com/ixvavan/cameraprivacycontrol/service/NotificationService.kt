/*
 * Builds and posts the app's notifications: a persistent one for the foreground service and a
 * high-importance alert each time the camera is used. Construction binds to DeviceAdminService
 * and, on Android O and later, creates both channels, so they exist before anything is posted to
 * them. Each alert carries two actions. Each action opens MainActivity on a chosen fragment
 * through a pending intent with a parent back stack. CameraService supplies the text for the
 * persistent notification and calls the alert from its availability callback.
 */
package com.ixvavan.cameraprivacycontrol.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.ixvavan.cameraprivacycontrol.MainActivity
import com.ixvavan.cameraprivacycontrol.R
import com.ixvavan.cameraprivacycontrol.manager.DeviceAdminService
import java.util.Date

class NotificationService(private val context: Context) {
    private lateinit var mService: DeviceAdminService
    private var mBound = false

    /**
     * mService is only assigned here, once the bind started in init completes.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as DeviceAdminService.LocalBinder
            mService = binder.service
            mBound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
    }

    /**
     * These ids must match the channels created in createCameraUsedChannel and
     * createForeGroundNotificationChannel.
     */
    private val FOREGROUND_CHANNEL_ID = "com.privacyapps.foreGroundNotificationChannel"
    private val CAMERA_USED_CHANNEL_ID = "com.privacyapps.cameraUsedChannel"

    init {
        // Channels are created for every instance. Creating a channel whose id already exists adds
        // no duplicate.
        context.bindService(Intent(context, DeviceAdminService::class.java), connection, Context.BIND_AUTO_CREATE)
        createCameraUsedChannel()
        createForeGroundNotificationChannel()
    }

    private fun createCameraUsedNotificationBuilder(): NotificationCompat.Builder {
        // This is the base alert; showCameraUsedNotification then replaces the title and adds the
        // time, auto-cancel and actions.
        return NotificationCompat.Builder(context, CAMERA_USED_CHANNEL_ID)
            .setContentTitle("Alert: camera used")
            .setContentText("Was this camera use valid?")
            .setSmallIcon(R.drawable.ic_baseline_photo_camera_24px)
            .setLights(Color.BLUE, 1000000000, 1000)
            .setVibrate(longArrayOf(200, 300, 400, 500, 400))
    }

    private fun createForeGroundNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, FOREGROUND_CHANNEL_ID)
            .setAutoCancel(true)
            .setContentTitle("Camera privacy control")
            .setContentText("Notifications turned on. Camera not locked.")
            .setSmallIcon(R.drawable.ic_baseline_photo_camera_24px)
            .setLights(Color.BLUE, 1000000000, 1000)
            .setVibrate(longArrayOf(200, 300, 400, 500, 400))
    }

    private fun createCameraUsedChannel() {
        // Channels exist only from Android O on. Below that, the builder's lights and vibration
        // settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "CameraUsedNotificationChannel"
            val description = "Notifies if camera was used"
            // IMPORTANCE_HIGH lets the alert make a sound and show as a heads-up notification.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CAMERA_USED_CHANNEL_ID, name, importance)
            channel.description = description
            channel.enableLights(true)
            channel.enableVibration(true)
            // Once a channel exists, only the user can change its importance and vibration, so
            // edits here do not reach existing installs.
            channel.vibrationPattern = longArrayOf(2000)
            channel.lightColor = Color.RED
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createForeGroundNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "ForeGroundServiceNotificationChannel"
            val description = "Shows persistent notification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance)
            channel.description = description
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(2000)
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showCameraUsedNotification() {
        // A random id in 0 until Int.MAX_VALUE gives each camera use its own alert instead of
        // replacing the last one; for example, a random value of 0.5 gives the id 1073741823.
        val notificationId = (Math.random() * Int.MAX_VALUE).toInt()
        val builder = createCameraUsedNotificationBuilder()
        builder.setContentTitle("Alert! Camera used")
        builder.setWhen(Date().time)
        builder.setAutoCancel(true)

        // Each pair is an extra key and a fragment name; getIntentForNotificationAction also uses
        // the fragment name as the intent action.
        val actionBlockCameraData = Pair(MainActivity.OPEN_FRAGMENT, MainActivity.FRAGMENT_BLOCK_CAMERA)
        val actionOpenPermissionsData = Pair(MainActivity.OPEN_FRAGMENT, MainActivity.FRAGMENT_PERMISSION_LIST)

        val actionBlockCameraIntentPending = getIntentForNotificationAction(actionBlockCameraData)
        val actionOpenPermissionsIntentPending = getIntentForNotificationAction(actionOpenPermissionsData)

        // An icon of 0 gives text-only action buttons.
        builder.addAction(0, "Block camera", actionBlockCameraIntentPending)
        builder.addAction(0, "Show usage", actionOpenPermissionsIntentPending)

        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    private fun getIntentForNotificationAction(extra: Pair<String, String>): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(context)
        // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent that already exists.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT

        // A distinct action per fragment makes the two intents differ under Intent.filterEquals,
        // which extras alone do not. Each button therefore keeps its own PendingIntent and its own
        // extras.
        intent.action = extra.second
        intent.putExtra(extra.first, extra.second)

        // This adds MainActivity's manifest-declared parents, so pressing back from the opened
        // screen follows that stack.
        stackBuilder.addNextIntentWithParentStack(intent)

        return stackBuilder.getPendingIntent(Math.random().toInt(), flags)
    }

    fun getForeGroundServiceNotification(content: String): Notification {
        val builder = createForeGroundNotificationBuilder()
        // The content is the lock-state text from CameraService, for example "Camera ENABLED.
        // Notifications on."
        builder.setContentText(content)
        return builder.build()
    }
}
