/*
 * Tests the app's entry points. The launcher intent must resolve to the welcome activity with its
 * first page showing. Connecting the service must mark it running and add one hidden window. When
 * the panel is shown, the service must restore a stored profile's positions.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The launcher activity (J1) and the service's start (J2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensWelcomeOnFirstPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so this checks the manifest's launcher
        // entry, not just a direct start of WelcomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Each button sits inside its page's container, so a parent's visibility tells which page
        // is showing. Page 1 is visible and page 2 is invisible.
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.button).getParent()).getVisibility());
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.button2).getParent()).getVisibility());
    }

    @Test
    public void serviceConnectsAndAddsItsCaptureLayer() {
        new Host().connect();
        assertTrue(Host.prefs().getBoolean("service_running", false));
        List<View> windows = Host.windows();
        assertEquals(1, windows.size());
        // The single window after connect is the capture layer, which stays GONE until something
        // needs it.
        assertEquals(View.GONE, windows.get(0).getVisibility());
    }

    @Test
    public void serviceLoadsTheStoredProfileAndBringsAHiddenPanelBack() {
        // The stored profile is hidden, with its panel x of 40 kept in old_x_0. The target is at
        // (10, 20).
        Host.prefs().edit().putInt("num_apps", 1).putInt("panel_pos_y_0", 50).putBoolean("hidden_0", true)
                .putInt("old_x_0", 40).putInt("click_pos_x_0", 10).putInt("click_pos_y_0", 20).commit();
        new Host().showPanel();
        WindowManager.LayoutParams panel = (WindowManager.LayoutParams) Host.windows().get(1).getLayoutParams();
        WindowManager.LayoutParams target = (WindowManager.LayoutParams) Host.windows().get(2).getLayoutParams();
        // The panel's x comes from old_x_0 (40) because the profile was hidden. The hidden flag is
        // then cleared, and num_apps stays at 1, so no second profile is made.
        assertEquals(40, panel.x);
        assertEquals(50, panel.y);
        assertEquals(10, target.x);
        assertEquals(20, target.y);
        assertEquals(1, Host.prefs().getInt("num_apps", 0));
        assertFalse(Host.prefs().getBoolean("hidden_0", true));
    }
}
