/*
 * Tests ContextMenuActivity, which edits one slot's replay count, rate and pause. It is reached
 * either as the service reaches it, from the panel's timer row, or through an intent built here
 * with the three current values. Either way Save writes the values under the slot's keys, and the
 * service replays a recording with them.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.EditText;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ContextMenuActivity: the current slot's playback settings (J20). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSettingsTest {

    /**
     * Builds, starts and resumes the activity, then idles the main looper so any work it posted
     * has run.
     */
    static ActivityController<ContextMenuActivity> open(Intent intent) {
        ActivityController<ContextMenuActivity> screen = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup();
        Host.idle();
        return screen;
    }

    /**
     * The starting values 4, 50 and 100 differ from the 1, 100 and 0 that an untouched slot is
     * opened with, so the saved keys show which values came through the intent.
     */
    static Intent intent(int appNum, int slot) {
        return new Intent(RuntimeEnvironment.getApplication(), ContextMenuActivity.class).putExtra("app_num", appNum)
                .putExtra("cur_slot", slot).putExtra("playback_len", 4).putExtra("playback_rate", 50)
                .putExtra("playback_duration", 100);
    }

    static void type(ActivityController<ContextMenuActivity> screen, int input, String text) {
        ((EditText) screen.get().findViewById(input)).setText(text);
    }

    @Test
    public void saveStoresTheSlotsValuesAndTheServiceReplaysWithThem() {
        Host.prefs().edit().putBoolean("pref_record", true).commit();
        Host host = new Host().showPanel();
        RecordModeTest.tapRow(0);
        RecordModeTest.ok();
        Host.tap(RecordModeTest.capture(), 100, 100, 0, 0);
        Host.advance(50);
        host.completeLast();
        Host.advance(350);
        RecordModeTest.tapRow(0); // one tap, 400 ms before the stop

        RecordModeTest.tapRow(3);
        // The timer row starts ContextMenuActivity from the service. While it is open only one
        // overlay window remains, and the first field shows the slot's count of 1.
        ActivityController<ContextMenuActivity> screen = open(shadowOf(host.service).getNextStartedActivity());
        assertEquals(1, Host.windows().size());
        assertEquals("1", ((EditText) screen.get().findViewById(R.id.editText)).getText().toString());
        type(screen, R.id.editText, "2");
        type(screen, R.id.editText2, "5");
        type(screen, R.id.editText3, "abc");
        // Save finishes the screen and writes the slot's keys: a typed 5 is stored as a rate of
        // 10, and the non-numeric abc duration is stored as 0.
        screen.get().findViewById(R.id.buttonSave).performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals(2, Host.prefs().getInt("playback_len_0", -1));
        assertEquals(10, Host.prefs().getInt("playback_rate_0", -1));
        assertEquals(0, Host.prefs().getInt("playback_duration_0", -1));
        screen.pause().stop().destroy();
        Host.idle();
        // Closing the screen brings the panel's windows back.
        assertEquals(2, Host.windows().size());

        int before = host.gestures().size();
        RecordModeTest.tapRow(0);
        Host.advance(50);
        host.completeLast();
        Host.advance(3999); // 400 ms at 10 %
        assertEquals(before + 1, host.gestures().size());
        // One more millisecond reaches 4000 ms after the first replayed tap, so the second round's
        // tap goes out; with the count saved as 2, no third round follows.
        Host.advance(1);
        assertEquals(before + 2, host.gestures().size());
        host.completeLast();
        Host.advance(10000);
        assertEquals(before + 2, host.gestures().size());
    }

    @Test
    public void otherSlotsUseTheirOwnKeysAndCancelStoresNothing() {
        // Slot 2 of app 3 stores its values under keys with a -2 suffix before the app number,
        // while slot 0 below has no suffix.
        ActivityController<ContextMenuActivity> screen = open(intent(3, 2));
        assertEquals("50", ((EditText) screen.get().findViewById(R.id.editText2)).getText().toString());
        type(screen, R.id.editText, "7");
        screen.get().findViewById(R.id.buttonSave).performClick();
        // Only the count was typed, so rate and duration keep the values the intent passed in, and
        // one refresh_app_setting broadcast tells the service.
        assertEquals(7, Host.prefs().getInt("playback_len-2_3", -1));
        assertEquals(50, Host.prefs().getInt("playback_rate-2_3", -1));
        assertEquals(100, Host.prefs().getInt("playback_duration-2_3", -1));
        assertEquals(1, Host.sent("refresh_app_setting"));

        screen = open(intent(0, 0));
        type(screen, R.id.editText, "9");
        // Cancel finishes without writing, even after the count field was edited.
        screen.get().findViewById(R.id.buttonCancel).performClick();
        assertTrue(screen.get().isFinishing());
        assertFalse(Host.prefs().contains("playback_len_0"));
    }

    @Test
    public void landscapePutsTheHiddenControlsBelowTheButtons() {
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ContextMenuActivity> screen = open(intent(0, 0));
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) screen.get().findViewById(R.id.textView4).getLayoutParams();
        assertEquals(R.id.buttonCancel, params.topToBottom);
        assertEquals(R.id.guideline2a, params.startToStart);

        View hint = screen.get().findViewById(R.id.textView3a);
        View save = screen.get().findViewById(R.id.buttonSave);
        View cancel = screen.get().findViewById(R.id.buttonCancel);
        View root = screen.get().getWindow().getDecorView();
        int[] at = new int[2];
        // Each button lies below the hint, has a size and fits inside the decor view; the asserts
        // after the loop put both on one row with Save to the left of Cancel.
        for (View button : new View[] {save, cancel}) {
            assertTrue(button.getTop() >= hint.getBottom());
            assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
            button.getLocationOnScreen(at);
            assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= root.getWidth());
            assertTrue(at[1] >= 0 && at[1] + button.getHeight() <= root.getHeight());
        }
        assertEquals(save.getTop(), cancel.getTop());
        assertTrue(save.getRight() <= cancel.getLeft());
    }
}
