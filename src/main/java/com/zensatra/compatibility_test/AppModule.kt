/*
 * Declares app-wide Kodein singletons: the system CameraManager and a CameraCapabilitiesHelper
 * built from it.
 */
package com.zensatra.compatibility_test

import android.content.Context
import android.hardware.camera2.CameraManager
import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

object AppModule {

    fun create() = Kodein.Module("app") {

        // Reads the global app, so App.onCreate must have run first.
        bind<CameraManager>() with singleton { app.getSystemService(Context.CAMERA_SERVICE) as CameraManager }

        bind<CameraCapabilitiesHelper>() with singleton { CameraCapabilitiesHelper(instance()) }
    }
}
