package com.pelrovik.fastclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelrovik.autotapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensWelcomeOnFirstPage() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.button).getParent()).getVisibility());
        assertEquals(View.INVISIBLE, ((View) activity.findViewById(R.id.button2).getParent()).getVisibility());
    }

    @Test
    public void everyScreenOpensWithItsViews() {
        assertNotNull(Robolectric.setupActivity(InfoActivity.class).findViewById(R.id.text));
        assertNotNull(Robolectric.setupActivity(InstructionsActivity.class).getActionBar());
        assertNotNull(Robolectric.setupActivity(SettingsMainActivity.class).findPreference("pref_quick_actions"));
        for (int menu : new int[] {4, 7, 8}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("menu", menu);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            assertTrue(settings.getPreferenceScreen().getPreferenceCount() > 0);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = new ResolveInfo();
        homeInfo.activityInfo = new ActivityInfo();
        homeInfo.activityInfo.packageName = "com.example.launcher";
        homeInfo.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(home, homeInfo);
        assertNotNull(Robolectric.setupActivity(SelectAppsActivity.class).findViewById(R.id.progBar));
        ListView list = Robolectric.setupActivity(ManageRecordingsActivity.class).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(Robolectric.setupActivity(ContextMenuActivity.class).findViewById(R.id.buttonSave));
    }

    @Test
    public void serviceConnectsAndAddsItsCaptureLayer() {
        new Host().connect();
        assertTrue(Host.prefs().getBoolean("service_running", false));
        List<View> windows = Host.windows();
        assertEquals(1, windows.size());
        assertEquals(View.GONE, windows.get(0).getVisibility());
    }

    @Test
    public void serviceLoadsTheStoredProfileAndBringsAHiddenPanelBack() {
        Host.prefs().edit().putInt("num_apps", 1).putInt("panel_pos_y_0", 50).putBoolean("hidden_0", true)
                .putInt("old_x_0", 40).putInt("click_pos_x_0", 10).putInt("click_pos_y_0", 20).commit();
        new Host().showPanel();
        WindowManager.LayoutParams panel = (WindowManager.LayoutParams) Host.windows().get(1).getLayoutParams();
        WindowManager.LayoutParams target = (WindowManager.LayoutParams) Host.windows().get(2).getLayoutParams();
        assertEquals(40, panel.x);
        assertEquals(50, panel.y);
        assertEquals(10, target.x);
        assertEquals(20, target.y);
        assertEquals(1, Host.prefs().getInt("num_apps", 0));
        assertFalse(Host.prefs().getBoolean("hidden_0", true));
    }
}
