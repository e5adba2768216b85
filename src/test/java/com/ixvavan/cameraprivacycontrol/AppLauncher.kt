/*
 * Brings the app up through AppHost as a launcher would. It then prints the shown tabs, every
 * visible non-empty text in the window and the text of each posted notification. Last, it renders
 * the window's decor view into a PNG file under target. Native graphics mode lets the drawing
 * produce real pixels.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a user opens it, with Robolectric as its Android host, prints what it shows and
 * saves the screen to target/screen.png. Not a test: run it with mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        AppHost.start()
        val activity = AppHost.open()

        val visible = activity.supportFragmentManager.fragments.filter { !it.isHidden }
        println("Visible fragment: " + visible.joinToString { it.javaClass.simpleName })
        val screen = activity.window.decorView
        println("Texts on screen: " + texts(screen).joinToString(" | "))
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The key android.text is the one that Notification.EXTRA_TEXT names.
        notifications.forEach { println("Notification: " + it.extras.getCharSequence("android.text")) }

        // The bitmap takes the decor view's size after setup, so the image covers the whole
        // window.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }

    /**
     * Walks the view tree depth first. A view that isn't VISIBLE hides its whole subtree. A
     * TextView, buttons included, gives its text unless that text is empty. A group gives its
     * children's texts in child order.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> if (view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
