/*
 * Sets up the app when its process starts: initialises the ThreeTen time-zone backport once, then
 * starts CameraService.
 */
package com.ixvavan.cameraprivacycontrol

import android.app.Application
import android.content.Intent
import com.ixvavan.cameraprivacycontrol.service.CameraService
import com.jakewharton.threetenabp.AndroidThreeTen

class DefaultApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        AndroidThreeTen.init(this)
        this.startService(Intent(this, CameraService::class.java))
    }
}
