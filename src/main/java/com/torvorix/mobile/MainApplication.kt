/*
 * Sets up the application. Its React Native host serves the bundle's index module with developer
 * support off, and it registers the stock package plus SecurityPackage, whose modules JS calls.
 * onCreate initializes SoLoader and plants two Timber trees, so every log line goes both to logcat
 * and to the debug file.
 */
package com.torvorix.mobile

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.torvorix.mobile.logs.FileLoggingTree
import com.torvorix.mobile.modules.SecurityPackage
import timber.log.Timber

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), SecurityPackage())

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false
        }

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, OpenSourceMergedSoMapping)
        Timber.plant(Timber.DebugTree(), FileLoggingTree(this))
    }
}
