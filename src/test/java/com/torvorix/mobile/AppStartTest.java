/*
 * Robolectric tests of app start-up. The first drives MainActivity through its lifecycle and
 * checks the theme, the background colour, the handling of saved state and the deep-link intent.
 * The second checks the names of the modules the package exposes.
 */
package com.torvorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class AppStartTest extends AppTest {

    @Test
    public void mainActivityOpensWithThemeAndSplashDropsSavedStateAndKeepsNewIntent() {
        Bundle saved = new Bundle();
        saved.putString("stale", "state");
        // Running create, start, resume and visible gives the activity a window, so its content
        // view and background can be read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create(saved).start().resume().visible();
        MainActivity activity = controller.get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(R.style.AppTheme, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
        ColorDrawable background = (ColorDrawable) activity.findViewById(android.R.id.content).getBackground();
        assertEquals(0xFF222C36, background.getColor());
        // The test expects create to have emptied the saved bundle rather than restored from it.
        assertTrue(saved.isEmpty());

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("banyan://settings"));
        // The deep link must resolve to MainActivity through the manifest, and newIntent must make
        // that exact object the activity's intent.
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        controller.newIntent(deepLink);
        assertSame(deepLink, activity.getIntent());
    }

    @Test
    public void packageCreatesTheFiveModules() {
        List<String> names = new ArrayList<>();
        for (NativeModule m : JsSide.modules(new BridgeReactContext(RuntimeEnvironment.getApplication()))) {
            names.add(m.getName());
        }
        // The order matters; it follows the list in SecurityPackage.
        assertEquals(List.of("CertificateModule", "KeychainModule", "LogModule", "MtlsModule", "TunnelModule"), names);
    }
}
