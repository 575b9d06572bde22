/*
 * Sets up Firebase and AppMetrica analytics with activity auto-tracking once per process, before
 * any activity or messaging service starts.
 */
package ru.melsatix.melsatix24

import android.app.Application

import com.google.firebase.FirebaseApp

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Инициализация Firebase
        FirebaseApp.initializeApp(this)

        // Метрика
        val config = AppMetricaConfig
            .newConfigBuilder("YOUR_APPMETRICA_API_KEY")
            .build()
        AppMetrica.activate(this, config)
        AppMetrica.enableActivityAutoTracking(this)
    }
}
