/*
 * Application subclass that publishes itself through the top-level app property and acts as the
 * Kodein container, binding its own Context and importing the AppModule bindings; the container is
 * built lazily, on first access.
 */
package com.zensatra.compatibility_test

import android.app.Application
import android.content.Context
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.LazyKodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance

/**
 * Assigned in onCreate; reading app before then throws UninitializedPropertyAccessException.
 */
private lateinit var _app: App

val app: App
    get() = _app

class App : Application(), KodeinAware {

    /**
     * With silent overrides off, a binding that repeats an existing one is rejected unless it is
     * explicitly marked as an override.
     */
    override val kodein: LazyKodein = Kodein.lazy(allowSilentOverride = false) {
        bind<Context>() with instance(this@App)
        import(AppModule.create())
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before anything resolves app, such as the CameraManager singleton in AppModule.
        _app = this

        // Crash reporting is set up on a background coroutine, so onCreate does not wait for it.
        GlobalScope.launch {
            Fabric.with(this@App, Crashlytics())
        }

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            defaultHandler.uncaughtException(t, e)
        }
    }
}
