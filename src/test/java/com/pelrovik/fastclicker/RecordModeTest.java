/*
 * Checks record mode from end to end. The REC row arms the full-screen capture layer, touches on
 * it are passed on as gestures and marked, stopping saves them per slot, and the play row replays
 * them in rounds. PlaybackSettingsTest shares the helpers here. Several tests record through
 * recordTapAndSwipe first, so their timings build on the intervals it leaves.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Record mode: the panel (at 0, 117, rows of 36 px) holds REC or play, clear, menu, timer, move
 * and chevron rows; window 0 is the full-screen capture layer.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordModeTest {
    /**
     * Height of one panel row in pixels; row taps and the mark's offset are measured in it.
     */
    static final int ROW = 36;

    /**
     * Set before each test, so the service built afterwards starts with the record panel.
     */
    @Before
    public void recordMode() {
        Host.prefs().edit().putBoolean("pref_record", true).commit();
    }

    /**
     * Taps 10 px into the given row of a panel whose window lies at y 117; for example, row 3 is
     * hit at y 117 + 108 + 10 = 235.
     */
    static void tapRow(int row) {
        Host.tap(TapModeTest.panel(), 10, 117 + row * ROW + 10, 0, 117);
    }

    static View capture() {
        return Host.windows().get(0);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Records, in the current slot, a tap at (100, 100) and then a swipe from (50, 300) to (250, 300). */
    static void recordTapAndSwipe(Host host) {
        // These timings set the saved intervals: the tap comes 1000 ms after starting, the swipe
        // 50 + 450 = 500 ms after the tap, and the stop 500 ms after the swipe completes.
        tapRow(0);
        ok();
        Host.advance(1000);
        Host.tap(capture(), 100, 100, 0, 0);
        Host.advance(50);
        host.completeLast();
        Host.advance(450);
        Host.drag(capture(), 50, 300, 250, 300, 0, 0);
        host.completeLast();
        Host.advance(500);
        tapRow(0);
    }

    /**
     * Accepts values from 4 below to just under 5 above the expected one, which leaves room for
     * the jitter that replay adds to each point.
     */
    static void assertNear(float expected, float actual) {
        assertTrue(actual + " not near " + expected, actual >= expected - 4 && actual < expected + 5);
    }

    @Test
    public void recordRecordsTapsAndSwipesPassesThemOnAndSavesThem() {
        Host host = new Host().showPanel();
        tapRow(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_popup_text), message());
        ok();
        assertEquals(View.VISIBLE, capture().getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, capture().getLayoutParams().height);

        Host.advance(1000);
        Host.tap(capture(), 100, 100, 0, 0);
        // A tap on the capture layer is not passed on at once; its gesture is dispatched 50 ms
        // later and starts at the tapped x.
        assertEquals(0, host.gestures().size());
        Host.advance(50);
        assertEquals(1, host.gestures().size());
        assertEquals(100f, Host.bounds(host.gestures().get(0))[0], 0f);
        // Window 3 is the mark: it shows the click's number and is centred on the tap, at 100 - 18
        // = 82.
        TextView count = (TextView) Host.window(3);
        assertEquals("1", count.getText().toString());
        assertEquals(100 - ROW / 2, ((WindowManager.LayoutParams) Host.windows().get(3).getLayoutParams()).x);
        host.completeLast();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, capture().getLayoutParams().height);

        Host.advance(450);
        Host.drag(capture(), 50, 300, 250, 300, 0, 0);
        // Unlike the tap, the swipe is dispatched as soon as the finger lifts, with no wait.
        assertEquals(2, host.gestures().size());
        float[] swipe = Host.bounds(host.gestures().get(1));
        assertEquals(50f, swipe[0], 0f);
        assertEquals(250f, swipe[2], 0f);
        assertEquals(View.VISIBLE, Host.windows().get(2).getVisibility());
        host.completeLast();

        Host.advance(500);
        // Stopping hides the capture layer and leaves two windows.
        tapRow(0);
        assertEquals(View.GONE, capture().getVisibility());
        assertEquals(2, Host.windows().size());
        SharedPreferences prefs = Host.prefs();
        assertTrue(prefs.getBoolean("has_recorded_0", false));
        assertEquals(2, prefs.getInt("clicks_recorded_0", 0));
        // Clicks are stored under keys that carry the click index after the colon: type 0 is the
        // tap and type 1 the swipe. Each interval runs to the next event, so the tap's interval is
        // the 500 ms to the swipe and the swipe's is the 500 ms to the stop.
        assertEquals(0, prefs.getInt("rec_type-0:0_0", -1));
        assertEquals(100, prefs.getInt("rec_point_x-0:0_0", -1));
        assertEquals(1, prefs.getInt("rec_type-0:1_0", -1));
        assertEquals(500, prefs.getInt("rec_interval-0:1_0", -1));
        assertEquals(250, prefs.getInt("rec_point_x2-0:1_0", -1));
        assertEquals(500, prefs.getInt("rec_interval-0:0_0", -1));
    }

    @Test
    public void withoutWarningOrMarksRecordingStartsStraightAway() {
        // With both off, REC starts capturing without a dialog, and no mark window joins the two.
        Host.prefs().edit().putBoolean("pref_show_rec_warning", false).putBoolean("pref_show_rec_click", false).commit();
        Host host = new Host().showPanel();
        tapRow(0);
        assertEquals(View.VISIBLE, capture().getVisibility());
        Host.tap(capture(), 100, 100, 0, 0);
        Host.advance(50);
        assertEquals(1, host.gestures().size());
        assertEquals(2, Host.windows().size());
    }

    @Test
    public void playReplaysJitteredCopiesForEachRoundAtTheRateWithThePause() {
        Host host = new Host().showPanel();
        recordTapAndSwipe(host);
        // Two rounds at 200 % with a 300 ms pause; refresh_app_setting with app_num 0 makes the
        // running service load them.
        Host.prefs().edit().putInt("playback_len_0", 2).putInt("playback_rate_0", 200)
                .putInt("playback_duration_0", 300).commit();
        Intent refresh = new Intent("com.pelrovik.fastclicker.ACC_LISTENER_SERVICE")
                .putExtra("command", "refresh_app_setting").putExtra("app_num", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        Host.idle();
        int recorded = host.gestures().size();

        tapRow(0);
        Host.advance(50);
        assertEquals(recorded + 1, host.gestures().size());
        float[] tap = Host.bounds(host.gestures().get(recorded));
        assertNear(100, tap[0]);
        assertNear(100, tap[1]);
        host.completeLast();
        // The recorded 500 ms from tap to swipe plays in 250 ms at 200 %, so the swipe comes at
        // the 250th ms and not before. The next round then waits its own scaled 250 ms plus the
        // 300 ms pause, which is 550 ms.
        Host.advance(249);
        assertEquals(recorded + 1, host.gestures().size());
        Host.advance(1);
        float[] swipe = Host.bounds(host.gestures().get(recorded + 1));
        assertNear(50, swipe[0]);
        assertNear(250, swipe[2]);
        host.completeLast();
        Host.advance(549); // 500 ms at 200 %, then the 300 ms pause
        assertEquals(recorded + 2, host.gestures().size());
        Host.advance(1);
        assertEquals(recorded + 3, host.gestures().size());
        host.completeLast();
        Host.advance(250);
        assertEquals(recorded + 4, host.gestures().size());
        host.completeLast();
        // The second round's swipe ends the two saved rounds, so 5000 ms more bring nothing.
        Host.advance(5000);
        assertEquals(recorded + 4, host.gestures().size());
    }

    @Test
    public void touchingThePanelStopsPlayback() {
        Host host = new Host().showPanel();
        recordTapAndSwipe(host);
        int recorded = host.gestures().size();
        tapRow(0);
        Host.advance(50);
        host.completeLast();
        // A finger down on the panel, without lifting, ends playback before the recording's swipe.
        Host.touch(TapModeTest.panel(), MotionEvent.ACTION_DOWN, 10, 127, 0, 117);
        Host.advance(5000);
        assertEquals(recorded + 1, host.gestures().size());
    }

    @Test
    public void clearAsksThenResetsTheSlot() {
        Host host = new Host().showPanel();
        recordTapAndSwipe(host);
        // The changed count shows that clear also resets the playback settings to 1, 100 and 0.
        Host.prefs().edit().putInt("playback_len_0", 4).commit();
        tapRow(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.clear_direct_popup_text), message());
        ok();
        SharedPreferences prefs = Host.prefs();
        assertEquals(0, prefs.getInt("clicks_recorded_0", -1));
        assertFalse(prefs.getBoolean("has_recorded_0", true));
        assertEquals(1, prefs.getInt("playback_len_0", -1));
        assertEquals(100, prefs.getInt("playback_rate_0", -1));
        assertEquals(0, prefs.getInt("playback_duration_0", -1));
        tapRow(0);
        // With nothing recorded, REC asks its first question again instead of playing.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_popup_text), message());
    }

    @Test
    public void menuAndTimerRowsOpenTheirScreensMoveExplainsAndChevronHides() {
        Host host = new Host().showPanel();
        SettingsActivity settings = SettingsTest.section(5); // resumed, as when open under the panel
        tapRow(2);
        Host.idle();
        assertTrue(settings.isFinishing());
        Intent menu = shadowOf(host.service).getNextStartedActivity();
        assertEquals(ManageRecordingsActivity.class.getName(), menu.getComponent().getClassName());
        // The intent carries app 0, slot 0 and the playback values of an untouched slot.
        assertEquals(0, menu.getIntExtra("app_num", -1));
        assertEquals(0, menu.getIntExtra("cur_slot", -1));
        assertEquals(1, menu.getIntExtra("playback_len", -1));
        assertEquals(100, menu.getIntExtra("playback_rate", -1));
        assertEquals(0, menu.getIntExtra("playback_duration", -1));
        tapRow(3);
        Intent timer = shadowOf(host.service).getNextStartedActivity();
        assertEquals(ContextMenuActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(100, timer.getIntExtra("playback_rate", -1));
        // The move row only explains itself in a popup; the chevron hides the panel and stores
        // hidden_0.
        tapRow(4);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.popup_move_text), message());
        tapRow(5);
        assertTrue(Host.prefs().getBoolean("hidden_0", false));
    }
}
