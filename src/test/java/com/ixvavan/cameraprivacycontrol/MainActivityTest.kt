package com.ixvavan.cameraprivacycontrol

import com.ixvavan.cameraprivacycontrol.fragment.BlockCameraFragment
import com.ixvavan.cameraprivacycontrol.service.CameraService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun appStartsCameraServiceAndOpensOnLockCameraTab() {
        assertTrue(AppHost.app is DefaultApplication)
        assertEquals(CameraService::class.java.name, shadowOf(AppHost.app).peekNextStartedService().component!!.className)
        AppHost.start()
        val activity = AppHost.open()

        val fragments = activity.supportFragmentManager.fragments
        assertEquals(3, fragments.size)
        assertEquals(listOf(BlockCameraFragment::class.java), fragments.filter { !it.isHidden }.map { it.javaClass })
    }
}
