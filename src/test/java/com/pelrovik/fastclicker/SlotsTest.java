/*
 * Tests the recording-slot screen by opening it through Robolectric with an app number and a
 * current slot, then driving its buttons, dialogs and list while checking the shared preferences
 * the screen writes. Slot data lives in preference keys. Slot 0 uses the bare keys such as
 * "rec_name_0", and slot n uses keys such as "rec_name-n_0". The helpers open, close, row, label
 * and answer share one ActivityController, so a test opens a screen, acts on it, and reads the
 * list adapter again after each change.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** ManageRecordingsActivity: the app's recording slots (J18, J19). */
@RunWith(RobolectricTestRunner.class)
public class SlotsTest {

    /**
     * App 0 is always used, so every preference key read in these tests ends in "_0". setup() runs
     * the activity through create, start and resume before Host.idle() is called.
     */
    static ActivityController<ManageRecordingsActivity> open(int curSlot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManageRecordingsActivity.class)
                .putExtra("app_num", 0).putExtra("cur_slot", curSlot);
        ActivityController<ManageRecordingsActivity> screen = Robolectric.buildActivity(ManageRecordingsActivity.class, intent).setup();
        Host.idle();
        return screen;
    }

    /** Leaving the screen ends it (its onPause finishes it). */
    static void close(ActivityController<ManageRecordingsActivity> screen) {
        screen.pause().stop().destroy();
        Host.idle();
    }

    static ListView list(ActivityController<ManageRecordingsActivity> screen) {
        return screen.get().findViewById(R.id.list);
    }

    /**
     * Passing a null convertView makes the adapter build a fresh row, so the row reflects the
     * current data and no recycled view.
     */
    static View row(ActivityController<ManageRecordingsActivity> screen, int position) {
        ListView list = list(screen);
        return list.getAdapter().getView(position, null, list);
    }

    static String label(ActivityController<ManageRecordingsActivity> screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.label)).getText().toString();
    }

    /** Clicks a button, types into the dialog it opens (if it asks for a name) and answers yes. */
    static void answer(ActivityController<ManageRecordingsActivity> screen, int button, String name) {
        screen.get().findViewById(button).performClick();
        // Only the most recent dialog is read, so this relies on the click having opened exactly
        // the dialog to be answered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) shadowOf(dialog).getView()).setText(name);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Reads the message of the latest dialog, which is the refusal popup when an action is
     * rejected.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsNamedSlotsSortedWithTheCurrentOneMarkedWhileThePanelIsAway() {
        // Slots 1 and 2 are stored but slot 0 has no name yet. Only slot 1 has a click count, so
        // it is the only one without the "[empty]" suffix.
        Host.prefs().edit().putString("rec_name-1_0", "beta").putInt("clicks_recorded-1_0", 4)
                .putString("rec_name-2_0", "Alpha").commit();
        new Host().showPanel();
        ActivityController<ManageRecordingsActivity> screen = open(0);
        // Only one window remains while the screen is open, so the panel's windows are hidden.
        // Close brings the count back to 3.
        assertEquals(1, Host.windows().size());
        // Opening the screen gives the unnamed current slot 0 the default name "Script1".
        assertEquals("Script1", Host.prefs().getString("rec_name_0", ""));
        assertEquals(3, list(screen).getAdapter().getCount());
        // The sort order is Alpha, beta, Script1, which ignores case. A plain code-point order
        // would put "beta" last.
        assertEquals("Alpha [empty]", label(screen, 0));
        assertEquals("beta", label(screen, 1));
        assertEquals("Script1 [empty]", label(screen, 2));
        // Position 2 holds slot 0, which was passed to open() as the current slot. It is the one
        // row with its radio button checked and the purple background.
        View current = row(screen, 2);
        assertTrue(((RadioButton) current.findViewById(R.id.radiobutton)).isChecked());
        assertEquals(Color.parseColor("#af46ff"), ((ColorDrawable) current.getBackground()).getColor());
        assertFalse(((RadioButton) row(screen, 1).findViewById(R.id.radiobutton)).isChecked());

        close(screen);
        assertEquals(3, Host.windows().size());
    }

    @Test
    public void addRenameRemoveAndPickChangeTheCurrentSlotAndTellTheService() {
        Host.prefs().edit().putString("rec_name_0", "Script1").putString("rec_name-1_0", "beta")
                .putInt("clicks_recorded-1_0", 4).putString("rec_name-2_0", "Alpha").commit();
        ActivityController<ManageRecordingsActivity> screen = open(0);
        // Slots 0 to 2 are taken, so adding gives the new slot number 3. The new slot becomes
        // current and gets a playback length of 1 and a rate of 100.
        answer(screen, R.id.buttonAdd, "Gamma");
        assertEquals(3, Host.prefs().getInt("cur_slot_0", -1));
        assertEquals("Gamma", Host.prefs().getString("rec_name-3_0", ""));
        assertEquals(1, Host.prefs().getInt("playback_len-3_0", -1));
        assertEquals(100, Host.prefs().getInt("playback_rate-3_0", -1));
        assertEquals("Gamma [empty]", label(screen, 2));

        answer(screen, R.id.buttonRename, "Delta");
        assertEquals("Delta", Host.prefs().getString("rec_name-3_0", ""));

        // Deleting the current slot 3 blanks its name to "" instead of removing the key, and slot
        // 0 becomes current again. This leaves three rows.
        answer(screen, R.id.buttonDelete, null);
        assertEquals("", Host.prefs().getString("rec_name-3_0", "x"));
        assertEquals(0, Host.prefs().getInt("cur_slot_0", -1));
        assertEquals(3, list(screen).getAdapter().getCount());

        // The sorted rows are Alpha (slot 2), beta (slot 1) and Script1 (slot 0). Position 1
        // therefore picks slot 1, whose 4 recorded clicks set has_recorded_0, and picking ends the
        // screen.
        shadowOf(list(screen)).performItemClick(1);
        assertEquals(1, Host.prefs().getInt("cur_slot_0", -1));
        assertTrue(Host.prefs().getBoolean("has_recorded_0", false));
        assertTrue(screen.get().isFinishing());
        // One refresh is sent for each change: add, rename, delete and pick, giving 4.
        assertEquals(4, Host.sent("refresh_app_setting"));
    }

    @Test
    public void refusesEmptyNamesTheLastSlotAndATwentySixth() {
        ActivityController<ManageRecordingsActivity> screen = open(0);
        // An empty name is refused for add and for rename alike, and slot 0 keeps its default
        // name.
        answer(screen, R.id.buttonAdd, "");
        assertEquals(screen.get().getString(R.string.name_empty_popup_text), message());
        answer(screen, R.id.buttonRename, "");
        assertEquals(screen.get().getString(R.string.name_empty_popup_text), message());
        assertEquals("Script1", Host.prefs().getString("rec_name_0", ""));
        // With only slot 0 left, delete is refused and the list keeps its one row. None of the
        // three refusals sends a refresh.
        screen.get().findViewById(R.id.buttonDelete).performClick();
        assertEquals(screen.get().getString(R.string.last_slot_popup_text), message());
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals(0, Host.sent("refresh_app_setting"));

        // Slots 1 to 24 plus slot 0 make 25 named slots, so the next add is refused as full.
        for (int slot = 1; slot < 25; slot++) {
            Host.prefs().edit().putString("rec_name-" + slot + "_0", "Slot " + slot).commit();
        }
        screen = open(0);
        screen.get().findViewById(R.id.buttonAdd).performClick();
        assertEquals(screen.get().getString(R.string.slots_full_popup_text), message());
    }

    @Test
    public void theServiceReplaysThePickedSlot() {
        Host.prefs().edit().putBoolean("pref_record", true).commit();
        Host host = new Host().showPanel();
        // Slot 0 gets the recording from RecordModeTest.recordTapAndSwipe. Then "Second" is added
        // as slot 1 and becomes current, and one tap at (200, 400) is recorded into it.
        RecordModeTest.recordTapAndSwipe(host);
        ActivityController<ManageRecordingsActivity> screen = open(0);
        answer(screen, R.id.buttonAdd, "Second");
        close(screen);
        RecordModeTest.tapRow(0);
        RecordModeTest.ok();
        Host.tap(RecordModeTest.capture(), 200, 400, 0, 0);
        Host.advance(50);
        host.completeLast();
        RecordModeTest.tapRow(0);
        // Only the one tap made after "Second" was added is counted in slot 1.
        assertEquals(1, Host.prefs().getInt("clicks_recorded-1_0", 0));

        // "Script1" sorts before "Second" because 'c' comes before 'e', so row 0 is slot 0.
        screen = open(1);
        assertEquals("Script1", label(screen, 0));
        shadowOf(list(screen)).performItemClick(0);
        close(screen);
        int before = host.gestures().size();
        RecordModeTest.tapRow(0);
        Host.advance(50);
        // The first gesture replayed after picking slot 0 lands near (100, 100), not at slot 1's
        // (200, 400).
        float[] tap = Host.bounds(host.gestures().get(before));
        RecordModeTest.assertNear(100, tap[0]);
        RecordModeTest.assertNear(100, tap[1]);
    }
}
