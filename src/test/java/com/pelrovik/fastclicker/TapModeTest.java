/*
 * Tests the floating panel and the tap target on Robolectric's default 320 x 470 screen. Window 0
 * is the capture layer, window 1 is the panel and window 2 is the target. Tests drive them with
 * Host.tap, touch and drag at screen points, passing each window's origin as well. Timed taps are
 * checked by advancing the clock and counting the gestures handed to Host. Each new tap waits for
 * completeLast() on the previous one.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The default screen is 320 x 470 px, so the panel's icons are 36 px (pref_size "5": a ninth of
 * the short side, made even); a new profile puts the panel at (0, 117) and the target at
 * (142, 217), and taps land within 9 px (25 % of the icon) around the target's centre.
 */
@RunWith(RobolectricTestRunner.class)
public class TapModeTest {
    static final int ICON = 36;

    static View panel() {
        return Host.window(1);
    }

    static View target() {
        return Host.window(2);
    }

    static Bitmap bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /**
     * The bounds -4 inclusive and +5 exclusive give 9 whole pixel positions around the centre,
     * matching the 9 px spread in the class comment.
     */
    static void assertTapAround(float[] tap, int centreX, int centreY) {
        assertTrue(tap[0] >= centreX - 4 && tap[0] < centreX + 5);
        assertTrue(tap[1] >= centreY - 4 && tap[1] < centreY + 5);
    }

    /** Taps the panel's first row, waits for the first tap, then stops it. */
    static void startAndStop(int panelX, int panelY) {
        // Tapping 10 px inside the panel's origin hits the first row, the start button. A later
        // down and up on it stops tapping.
        Host.tap(panel(), panelX + 10, panelY + 10, panelX, panelY);
        Host.advance(50);
        Host.touch(panel(), MotionEvent.ACTION_DOWN, panelX + 10, panelY + 10, panelX, panelY);
        Host.touch(panel(), MotionEvent.ACTION_UP, panelX + 10, panelY + 10, panelX, panelY);
        Host.advance(200);
    }

    @Test
    public void showOverlayShowsPanelAndTargetInANewProfile() {
        new Host().connect();
        assertEquals(1, Host.windows().size());
        Host.send("show_overlay");
        assertEquals(3, Host.windows().size());
        assertTrue(Host.prefs().getBoolean("pref_live", false));
        assertEquals(1, Host.prefs().getInt("num_apps", 0));
        assertEquals(3 * ICON, bitmap(panel()).getHeight());
        assertEquals(ICON, bitmap(target()).getWidth());
    }

    @Test
    public void panelTapStartsTapsAroundTargetAtTheSetIntervalUntilTouchedAgain() {
        // Speed "2" sets a 20 ms interval between taps.
        Host.prefs().edit().putString("pref_swipe_speed", "2").commit(); // every 20 ms
        Host host = new Host().showPanel();
        Host.tap(panel(), 10, 127, 0, 117);
        Host.advance(50);
        assertEquals(1, host.gestures().size());
        // The target sits at (142, 217) and is 36 px wide, so its centre is (160, 235).
        assertTapAround(Host.bounds(host.gestures().get(0)), 142 + ICON / 2, 217 + ICON / 2);
        // No second tap comes during 200 ms while the first gesture is still pending. The next one
        // comes 20 ms after completeLast().
        Host.advance(200);
        assertEquals(1, host.gestures().size());
        host.completeLast();
        Host.advance(20);
        assertEquals(2, host.gestures().size());
        assertTapAround(Host.bounds(host.gestures().get(1)), 142 + ICON / 2, 217 + ICON / 2);

        // A touch down on the panel stops tapping, so no more gestures come even after the pending
        // one completes.
        Host.touch(panel(), MotionEvent.ACTION_DOWN, 10, 127, 0, 117);
        host.completeLast();
        Host.advance(500);
        assertEquals(2, host.gestures().size());
    }

    @Test
    public void draggingTheTargetKeepsItOnScreenSavesItAndMovesTheTaps() {
        Host host = new Host().showPanel();
        startAndStop(0, 117);
        // The drag moves the target to (-50, -60), and the target is clamped to (0, 0).
        Host.drag(target(), 150, 225, -50, -60, 142, 217);
        assertEquals(0, Host.prefs().getInt("click_pos_x_0", -1));
        assertEquals(0, Host.prefs().getInt("click_pos_y_0", -1));
        // Dragging far past the corner clamps the target to 320 - 36 = 284 and 470 - 36 = 434.
        Host.drag(target(), 8, 8, 900, 900, 0, 0);
        assertEquals(320 - ICON, Host.prefs().getInt("click_pos_x_0", -1));
        assertEquals(470 - ICON, Host.prefs().getInt("click_pos_y_0", -1));

        int before = host.gestures().size();
        Host.tap(panel(), 10, 127, 0, 117);
        Host.advance(50);
        assertEquals(before + 1, host.gestures().size());
        // Taps follow the saved target, centred near (302, 452).
        assertTapAround(Host.bounds(host.gestures().get(before)), 320 - ICON / 2, 470 - ICON / 2);
    }

    @Test
    public void draggingThePanelKeepsItOnScreenAndItsMoveRowExplains() {
        new Host().showPanel();
        // The panel is 3 icons tall, so its lowest y is 470 - 108 = 362. Its rightmost x is 284.
        Host.drag(panel(), 10, 127, 600, 900, 0, 117);
        assertEquals(320 - ICON, Host.prefs().getInt("panel_pos_x_0", -1));
        assertEquals(470 - 3 * ICON, Host.prefs().getInt("panel_pos_y_0", -1));
        Host.drag(panel(), 294, 372, -1000, -1000, 284, 362);
        assertEquals(0, Host.prefs().getInt("panel_pos_x_0", -1));
        assertEquals(0, Host.prefs().getInt("panel_pos_y_0", -1));

        // The second row, at y 36 to 72 from the top of the panel, is the move row. Tapping it
        // opens an explanation instead of moving anything.
        Host.tap(panel(), 10, ICON + 10, 0, 0);
        assertEquals(panel().getContext().getString(R.string.popup_move_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void chevronHidesThePanelAtTheEdgeAndASidewaysSwipeBringsItBack() {
        new Host().showPanel();
        Host.drag(panel(), 10, 127, 600, 127, 0, 117);
        // With the panel at the right edge (x 284), y = 117 + 72 + 10 hits the third row, the
        // chevron.
        Host.tap(panel(), 294, 117 + 2 * ICON + 10, 284, 117);
        assertTrue(Host.prefs().getBoolean("hidden_0", false));
        assertTrue(Host.prefs().getBoolean("in_right_0", false));
        // A hidden panel is 2 * (36 / 5) = 14 px wide and sits at 320 - 14 = 306. The target
        // window is hidden with it.
        assertEquals(320 - 2 * (ICON / 5), Host.prefs().getInt("panel_pos_x_0", -1));
        assertEquals(2 * (ICON / 5), bitmap(panel()).getWidth());
        assertEquals(View.GONE, Host.windows().get(2).getVisibility());

        Host.advance(20);
        // A short swipe toward the edge leaves the panel hidden. A swipe left from 315 to 200
        // brings it back at x 284 with the target visible.
        Host.drag(panel(), 308, 130, 319, 130, 306, 117);
        assertTrue(Host.prefs().getBoolean("hidden_0", false));
        Host.drag(panel(), 315, 130, 200, 130, 306, 117);
        assertFalse(Host.prefs().getBoolean("hidden_0", true));
        assertEquals(320 - ICON, Host.prefs().getInt("panel_pos_x_0", -1));
        assertEquals(View.VISIBLE, Host.windows().get(2).getVisibility());
    }

    @Test
    public void miniModeShowsOneButtonScaledByTheDotSize() {
        // Dot size "4" makes the single mini button 2 icons square, 72 px. A tap 5 px above its
        // bottom edge still starts tapping.
        Host.prefs().edit().putBoolean("pref_mini", true).putString("pref_cursor_dot", "4").commit();
        Host host = new Host().showPanel();
        assertEquals(2 * ICON, bitmap(panel()).getWidth());
        assertEquals(2 * ICON, bitmap(panel()).getHeight());
        Host.tap(panel(), 10, 117 + 2 * ICON - 5, 0, 117);
        Host.advance(50);
        assertEquals(1, host.gestures().size());
    }
}
