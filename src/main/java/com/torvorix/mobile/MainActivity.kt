/*
 * Hosts the React Native component named Banyan, clears saved instance state on both create and
 * save so nothing is restored, and gives the content view and the React root view the same splash
 * color.
 */
package com.torvorix.mobile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    companion object {
        private val SPLASH_COLOR = Color.parseColor("#222C36")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme.
        setTheme(R.style.AppTheme)
        // Discard any saved state so React Native always starts fresh.
        savedInstanceState?.clear()
        // Passing null instead of the bundle means the superclass restores nothing.
        super.onCreate(null)

        // Draw edge-to-edge behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Paint the content view with the splash color
        findViewById<View>(android.R.id.content)?.setBackgroundColor(SPLASH_COLOR)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save no instance state
        outState.clear()
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent rather than the one that launched the
        // activity.
        setIntent(intent)
    }

    override fun getMainComponentName(): String = "Banyan"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(
            this,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {
            override fun createRootView(): ReactRootView? {
                val v = super.createRootView()
                // Matches the content view color, so no color change shows where the root view
                // covers it.
                v?.setBackgroundColor(SPLASH_COLOR)
                return v
            }
        }
}
