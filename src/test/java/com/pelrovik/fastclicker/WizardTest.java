/*
 * Tests the welcome wizard page by page. Each page's visibility is read from its button's parent,
 * and clicking a button reads the intent it starts, if any. Returning from a settings screen is
 * modelled as a pause and a resume. On resume the wizard checks whether the service is running or
 * overlays are allowed, then either moves on or shows a toast.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * JUnit makes a new instance for each test, so each test starts a fresh wizard on its first
     * page.
     */
    private final ActivityController<WelcomeActivity> wizard = Robolectric.buildActivity(WelcomeActivity.class).setup();
    private final WelcomeActivity activity = wizard.get();

    /** A page is shown when the page that holds its button is. */
    private boolean shows(int button) {
        return ((View) activity.findViewById(button).getParent()).getVisibility() == View.VISIBLE;
    }

    private Intent click(int button) {
        activity.findViewById(button).performClick();
        // Returns null when the click starts no activity. Each started intent is returned once, so
        // a later click sees only its own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user comes back from a settings screen. */
    private void comeBack() {
        wizard.pause().resume();
        Host.idle();
    }

    private void reachThirdPage() {
        click(R.id.button);
        click(R.id.button2);
        comeBack();
    }

    @Test
    public void secondPageFindsTheRunningServiceAndMovesOn() {
        // The service is connected before the wizard checks for it, so on return page 3 shows and
        // pref_running is set.
        new Host().connect();
        click(R.id.button);
        assertTrue(shows(R.id.button2));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click(R.id.button2).getAction());
        comeBack();
        assertTrue(shows(R.id.button3));
        assertTrue(Host.prefs().getBoolean("pref_running", false));
        // After 200 ms no toast has appeared, because the service was found.
        Host.advance(200);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void secondPageOpensTheVendorScreenWhenItResolves() {
        // When this vendor action resolves to an activity, page 2 opens it instead of the standard
        // accessibility settings. It passes the service's component name as the fragment argument
        // key.
        Intent vendor = new Intent("com.samsung.accessibility.installed_service");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.settings";
        info.activityInfo.name = "VendorAccessibility";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(vendor, info);
        click(R.id.button);
        Intent opened = click(R.id.button2);
        assertEquals(vendor.getAction(), opened.getAction());
        assertEquals(activity.getPackageName() + "/" + AccService.class.getName(),
                opened.getStringExtra(":settings:fragment_args_key"));
    }

    @Test
    public void secondPageWithoutServiceToastsAfterTimeout() {
        click(R.id.button);
        // With no service, returning shows no toast at once. The toast appears after 100 ms, and
        // the wizard stays on page 2.
        comeBack();
        assertNull(ShadowToast.getLatestToast());
        Host.advance(100);
        assertEquals(activity.getString(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.button2));
    }

    @Test
    public void overlayStepTurnsThePanelOnOnceGrantedAndLastButtonCloses() {
        new Host().connect();
        reachThirdPage();
        click(R.id.button3);
        assertTrue(shows(R.id.button4));
        Intent opened = click(R.id.button4);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());

        // With the overlay still refused, a toast is shown, the wizard stays on page 4, and only
        // the capture layer window exists.
        ShadowSettings.setCanDrawOverlays(false);
        comeBack();
        assertEquals(activity.getString(R.string.toast_overlay_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.button4));
        assertEquals(1, Host.windows().size());

        // Once overlays are allowed, returning adds the panel and target (3 windows) and moves to
        // the last page. Its button finishes the wizard.
        ShadowSettings.setCanDrawOverlays(true);
        comeBack();
        assertTrue(shows(R.id.button5));
        assertEquals(3, Host.windows().size());
        click(R.id.button5);
        assertTrue(activity.isFinishing());
    }
}
