/*
 * Exercises the settings menu, its sections and the screens they open, mostly by tapping
 * preference rows and reading the intent each tap started. Where a setting affects the running
 * service, the test starts it through Host and checks the broadcast counts and the redrawn panel.
 * The app chooser tests register sample packages with Robolectric's package manager and run its
 * background load inline.
 */
package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The settings menu and sections, and the screens they open (J21-J26). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opens one section, with the menu extra picking which preferences SettingsActivity shows;
     * setup takes the activity to resumed.
     */
    static SettingsActivity section(int menu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("menu", menu);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps a preference's row, as the user does, and returns what that started. */
    static Intent click(PreferenceActivity activity, String key) {
        // Rows are found by key in the root adapter. Header views shift list positions, so their
        // count is added before clicking. The result is null when the tap started nothing, and the
        // test fails if no row has the key.
        ListAdapter rows = activity.getPreferenceScreen().getRootAdapter();
        for (int position = 0; position < rows.getCount(); position++) {
            if (key.equals(((Preference) rows.getItem(position)).getKey())) {
                ListView list = activity.getListView();
                list.performItemClick(null, position + list.getHeaderViewsCount(), position);
                Host.idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    static String title(Activity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    @Test
    public void mainMenuOpensEachSection() {
        SettingsMainActivity main = Robolectric.setupActivity(SettingsMainActivity.class);
        // Keys and menu numbers pair by index: pref_behavior opens section 4, pref_cursor opens
        // section 0, and so on. Each opened section must list at least one preference.
        String[] keys = {"pref_behavior", "pref_cursor", "pref_panel", "pref_quick_actions", "pref_how_to_use", "pref_lock"};
        int[] menus = {4, 0, 5, 6, 7, 8};
        for (int i = 0; i < keys.length; i++) {
            Intent opened = click(main, keys[i]);
            assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(menus[i], opened.getIntExtra("menu", -1));
            SettingsActivity section = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
            assertTrue(section.getPreferenceScreen().getPreferenceCount() > 0);
        }
        assertEquals(InstructionsActivity.class.getName(), click(main, "pref_instructions").getComponent().getClassName());
        assertEquals(InfoActivity.class.getName(), click(main, "pref_about").getComponent().getClassName());
    }

    @Test
    public void behaviorShowsTheChosenEntriesAndRedrawsTheRunningPanel() {
        new Host().showPanel();
        SettingsActivity behavior = section(4);
        // Each summary shows the list's chosen entry, not its stored value.
        assertEquals("Medium", behavior.findPreference("pref_size").getSummary());
        assertEquals("Grey", behavior.findPreference("pref_cursor_color").getSummary());
        assertEquals("Opaque", behavior.findPreference("pref_cursor_alpha").getSummary());
        assertEquals("Normal", behavior.findPreference("pref_cursor_dot").getSummary());

        ((ListPreference) behavior.findPreference("pref_size")).setValue("8");
        ((ListPreference) behavior.findPreference("pref_cursor_color")).setValue("6");
        ((ListPreference) behavior.findPreference("pref_cursor_alpha")).setValue("4");
        // Each of the three changes sends one refresh_graphics broadcast, and the idle lets the
        // running service handle them, so its panel image is already redrawn at the new size.
        Host.idle();
        assertEquals("Largest", behavior.findPreference("pref_size").getSummary());
        assertEquals("Blue", behavior.findPreference("pref_cursor_color").getSummary());
        assertEquals("Half transparent", behavior.findPreference("pref_cursor_alpha").getSummary());
        assertEquals(3, Host.sent("refresh_graphics"));
        assertEquals(54, TapModeTest.bitmap(TapModeTest.panel()).getWidth());
    }

    @Test
    public void unpaidDotSizeGoesBackWithTheUpgradeDialog() {
        SettingsActivity behavior = section(4);
        ((ListPreference) behavior.findPreference("pref_cursor_dot")).setValue("3");
        // Choosing dot size 3 without the paid flag is undone: the stored value returns to 0, the
        // upgrade dialog shows, and no redraw is requested.
        Host.idle();
        assertEquals("0", Host.prefs().getString("pref_cursor_dot", ""));
        assertEquals(behavior.getString(R.string.upgrade_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, Host.sent("refresh_graphics"));
        assertFalse(Host.prefs().contains("paid"));
    }

    @Test
    public void speedMiniAndRecordChangesReachTheRunningService() {
        Host host = new Host().showPanel();
        ((ListPreference) section(0).findPreference("pref_swipe_speed")).setValue("2"); // every 20 ms
        Host.idle();
        // At swipe speed 2 the second tap follows 20 ms after the first completes. The finger down
        // below then stops tapping before the panel settings change.
        Host.tap(TapModeTest.panel(), 10, 127, 0, 117);
        Host.advance(50);
        host.completeLast();
        Host.advance(20);
        assertEquals(2, host.gestures().size());
        Host.touch(TapModeTest.panel(), MotionEvent.ACTION_DOWN, 10, 127, 0, 117);

        SettingsActivity panel = section(5);
        ((CheckBoxPreference) panel.findPreference("pref_mini")).setChecked(true);
        Host.idle();
        // Mini shrinks the panel to one icon's height; turning record on as well gives the six
        // record rows, 6 * ICON.
        assertEquals(TapModeTest.ICON, TapModeTest.bitmap(TapModeTest.panel()).getHeight());
        ((CheckBoxPreference) panel.findPreference("pref_record")).setChecked(true);
        Host.idle();
        assertEquals(6 * TapModeTest.ICON, TapModeTest.bitmap(TapModeTest.panel()).getHeight());
    }

    @Test
    public void quickActionsPickTheListAndOpenTheAppChooser() {
        SettingsActivity quick = section(6);
        assertNotNull(quick.findPreference("pref_filter"));
        assertEquals(SelectAppsActivity.class.getName(), click(quick, "pref_select_apps").getComponent().getClassName());
    }

    @Test
    public void batteryAndLockEntriesStartTheirIntents() {
        // The service is connected because the recents entry is checked through the global actions
        // the service performed.
        Host host = new Host().connect();
        SettingsActivity lock = section(8);
        assertEquals(lock.getString(R.string.pref_lock), title(lock));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(lock, "pref_battery_1").getAction());
        // This entry starts no activity; it has the running service open the recents screen.
        click(lock, "pref_battery_3");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS),
                ((ShadowAccessibilityService) Shadow.extract(host.service)).getGlobalActionsPerformed());
        Intent help = click(lock, "pref_battery_4");
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.dontkillmyapp.com", help.getDataString());

        SettingsActivity howTo = section(7);
        // The how-to section uses its own theme and a fixed title.
        assertEquals(R.style.AppTheme1, (int) shadowOf(howTo).callGetThemeResId());
        assertEquals("How to use", title(howTo));
    }

    static void install(ShadowPackageManager packages, String packageName, String label) {
        // Registers a package with a label and a Main activity that answers MAIN with LAUNCHER, so
        // it counts as a launchable app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    static void installApps() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(packages, "com.example.zeta", "Zeta");
        install(packages, "com.example.alpha", "alpha");
        install(packages, "com.example.bare", "com.example.bare");
        // The home intent resolves to a launcher package that has no launcher activity; the
        // chooser still lists it, as Home Screen.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.applicationInfo = new ApplicationInfo();
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // AsyncTask work runs inline on the calling thread, so the chooser's app list loads
        // synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void appChooserListsLaunchableAppsSortedAndSavesTicksToTheChosenList() {
        installApps();
        // Filter 1 makes the chooser edit the blacklist, as its title shows.
        Host.prefs().edit().putString("pref_filter", "1").commit();
        ActivityController<SelectAppsActivity> chooser = Robolectric.buildActivity(SelectAppsActivity.class).setup();
        Host.idle();
        ListView list = chooser.get().getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
        }
        // Labels sort without regard to case, so alpha comes before Home Screen and Home Screen
        // before Zeta; the app whose label is its own package name is left out.
        assertEquals(List.of("alpha", "Home Screen", "Zeta"), labels);
        assertEquals(chooser.get().getString(R.string.pref_select_apps_title), title(chooser.get()));

        // Position 2 (Zeta) is ticked, and position 0 (alpha) is ticked and then unticked. The set
        // is written by the time the screen is destroyed, along with one refresh_lists broadcast.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        chooser.pause().stop().destroy();
        assertEquals(Set.of("com.example.zeta"), Host.prefs().getStringSet("blacklist", null));
        assertEquals(1, Host.sent("refresh_lists"));
    }

    @Test
    public void whitelistIsTheListUnlessTheFilterSaysBlacklistAndBackingOutEarlyKeepsIt() {
        installApps();
        Host.prefs().edit().putStringSet("whitelist", Set.of("com.example.alpha")).commit();
        // Swallowing the load leaves the chooser empty, and closing it then keeps the stored
        // whitelist unchanged.
        ShadowPausedAsyncTask.overrideExecutor(load -> { }); // the app list is still loading
        Robolectric.buildActivity(SelectAppsActivity.class).setup().pause().stop().destroy();
        assertEquals(Set.of("com.example.alpha"), Host.prefs().getStringSet("whitelist", null));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SelectAppsActivity> chooser = Robolectric.buildActivity(SelectAppsActivity.class).setup();
        Host.idle();
        assertEquals(chooser.get().getString(R.string.pref_select_apps_title2), title(chooser.get()));
        // With no filter set the chooser edits the whitelist. alpha keeps its earlier tick, and
        // ticking Home Screen at position 1 adds the launcher package.
        chooser.get().getListView().performItemClick(null, 1, 1);
        chooser.pause().stop().destroy();
        assertEquals(Set.of("com.example.alpha", "com.example.launcher"), Host.prefs().getStringSet("whitelist", null));
    }

    @Test
    public void infoAndInstructionsOpenWithTheirTitles() {
        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        assertEquals(info.getString(R.string.pref_about), title(info));
        TextView text = info.findViewById(R.id.text);
        // The about text holds exactly one link, made tappable by LinkMovementMethod.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        InstructionsActivity instructions = Robolectric.setupActivity(InstructionsActivity.class);
        assertEquals(instructions.getString(R.string.pref_instructions), title(instructions));
    }
}
