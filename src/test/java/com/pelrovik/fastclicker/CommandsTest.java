/*
 * Drives the running service through broadcast commands and system screen broadcasts, then checks
 * the overlay windows, preferences and gestures it leaves behind. Every step relies on Host idling
 * the main looper after sending, so each command has been handled before the next assert runs.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Service commands (J15; report is answered in WizardTest, and refresh_values, refresh_graphics
 * and recents are reached through the settings in SettingsTest), screen events (J16) and the
 * service's end (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private static final Application app = RuntimeEnvironment.getApplication();

    private static WindowManager.LayoutParams params(int window) {
        return (WindowManager.LayoutParams) Host.windows().get(window).getLayoutParams();
    }

    @Test
    public void refreshListsStoresTheListsItReads() {
        new Host().connect();
        // Removing both keys first makes the asserts prove that refresh_lists wrote them.
        Host.prefs().edit().remove("blacklist").remove("whitelist").commit();
        Host.send("refresh_lists");
        assertTrue(Host.prefs().contains("blacklist"));
        assertTrue(Host.prefs().contains("whitelist"));
    }

    @Test
    public void deactivateStopsAndRemovesThePanelActivateShowsIt() {
        Host host = new Host().showPanel();
        Host.tap(TapModeTest.panel(), 10, 127, 0, 117);
        Host.advance(50);
        // The panel tap's gesture is already dispatched here; deactivate leaves one window, and
        // completing that gesture then waiting 500 ms brings no second one, so the taps stopped
        // too.
        Host.send("deactivate");
        assertEquals(1, Host.windows().size());
        host.completeLast();
        Host.advance(500);
        assertEquals(1, host.gestures().size());
        Host.send("activate");
        assertEquals(3, Host.windows().size());

        // With pref_live off and reloaded by refresh_live, activate no longer brings the panel
        // back.
        Host.prefs().edit().putBoolean("pref_live", false).commit();
        Host.send("refresh_live");
        Host.send("deactivate");
        Host.send("activate");
        assertEquals(1, Host.windows().size());
    }

    @Test
    public void configurationChangedRebuildsForTheRotation() {
        new Host().showPanel();
        RuntimeEnvironment.setQualifiers("+land");
        Host.send("configuration_changed");
        assertEquals(3, Host.windows().size());
        // The rotated screen is 470 wide and 320 tall: window 1 sits 320 / 6 = 53 down, and window
        // 2 sits at 470 / 2 - 18 = 217 and 320 / 2 - 18 = 142.
        assertEquals(320 / 6, params(1).y);
        assertEquals(470 / 2 - 18, params(2).x);
        assertEquals(320 / 2 - 18, params(2).y);
    }

    @Test
    public void landscapeCommandsSetTheScreenThePanelIsKeptOn() {
        new Host().showPanel();
        Host.send("disable_landscape");
        // Dragging to x 900 runs past the right edge; the stored x is 470 - 36 while landscape is
        // disabled and 320 - 36 once it is enabled.
        Host.drag(TapModeTest.panel(), 10, 127, 900, 127, 0, 117);
        assertEquals(470 - 36, Host.prefs().getInt("panel_pos_x_0", -1));
        Host.send("enable_landscape");
        // Brings the panel back from x 434, where the first drag left it, to the left edge, so the
        // next drag starts as the first did.
        Host.drag(TapModeTest.panel(), 444, 127, 0, 127, 434, 117);
        Host.drag(TapModeTest.panel(), 10, 127, 900, 127, 0, 117);
        assertEquals(320 - 36, Host.prefs().getInt("panel_pos_x_0", -1));
    }

    @Test
    public void screenEventsAreRelayedAsCommands() {
        new Host().showPanel();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        // Screen off acts like deactivate and user present like activate.
        assertEquals(1, Host.windows().size());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idle();
        assertEquals(3, Host.windows().size());
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        assertEquals(470 / 2 - 18, params(2).x);

        int sent = shadowOf(app).getBroadcastIntents().size();
        // Handed straight to the receiver, screen on sends no broadcast.
        new ScreenStateReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void destroyedServiceLetsGoOfEverything() {
        Host host = new Host().showPanel();
        host.controller.destroy();
        assertEquals(0, Host.windows().size());
        // Defaults of true make these checks fail unless destroy wrote false.
        assertFalse(Host.prefs().getBoolean("service_running", true));
        assertFalse(Host.prefs().getBoolean("pref_live", true));
        Host.send("show_overlay");
        assertEquals(0, Host.windows().size());
    }
}
