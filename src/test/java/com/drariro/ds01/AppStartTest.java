/*
 * Checks what the launcher opens and what the home screen shows, using AppRun to start the
 * launcher activity from the manifest and to follow each activity it starts. An empty database
 * leads to the login screen with default settings, a stored user goes straight to home, and the
 * trial button opens home, whose tabs switch which single fragment is visible. shown finds the
 * visible fragment and fails when more than one is visible.
 */
package com.drariro.ds01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.drariro.ds01.main.AccountFragment;
import com.drariro.ds01.main.HistoryFragment;
import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.main.TempFragment;
import com.drariro.ds01.main.TipsFragment;
import com.drariro.ds01.services.LeDataService;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.dao.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AppRun app = new AppRun();

    @After
    public void tearDown() {
        app.finish();
    }

    /**
     * Returns null when no fragment is visible, and the assertion fails as soon as a second
     * visible fragment is found.
     */
    private static Fragment shown(FragmentActivity activity) {
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("another tab is seen too: " + shown, shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void emptyDatabaseStartsOnTheLoginScreenWithDefaults() throws Exception {
        Activity first = app.launch();
        assertTrue(first instanceof LoginActivity);
        AppSettings settings = AppSettings.getInstance(AppRun.session());
        // A uid of 0 means no user is stored; the defaults are 38 and 36 for the alarm's upper and
        // lower limits.
        assertEquals(0, settings.getUid());
        assertEquals(38f, settings.getAlarmMaxValue(), 0);
        assertEquals(36f, settings.getAlarmMinValue(), 0);
        assertEquals(first.getString(R.string.signIn), AppRun.text(first, R.id.submit));
    }

    @Test
    public void aStoredUserGoesStraightHome() throws Exception {
        GreenUtils.saveUser(AppRun.session(), new User(7, "13800000007"));
        AppSettings.getInstance(AppRun.session()).refreshPrefrence();
        Activity first = app.launch();
        // With a stored user the launcher activity finishes itself and starts home, which shows
        // the stored nickname.
        assertTrue(first.isFinishing());
        HomeMainActivity home = app.next(first);
        assertEquals("13800000007", AppRun.text(home, R.id.name));
    }

    @Test
    public void trialOpensHomeWithFourTabs() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        HomeMainActivity home = app.next(login);
        assertEquals(home.getString(R.string.trialUser), AppRun.text(home, R.id.name));
        assertTrue(shown(home) instanceof TempFragment);

        // Paired by index, each tab with the fragment it must show; the home tab comes last, so
        // the loop ends back on the first screen.
        int[] tabs = {R.id.tab_share, R.id.tab_new, R.id.tab_self_item, R.id.tab_home};
        Class<?>[] fragments = {HistoryFragment.class, TipsFragment.class, AccountFragment.class, TempFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            AppRun.idle();
            // AppRun.idle runs the queued fragment transaction before visibility is checked.
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown(home)));
        }

        // The trial header's click stops the service and ends the process.
        home.findViewById(R.id.user).performClick();
        // The trial header's click is expected to stop LeDataService and to kill the app's own
        // process.
        assertEquals(LeDataService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void tipsTabShowsTheTipsPage() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.trial).performClick();
        HomeMainActivity home = app.next(login);
        home.findViewById(R.id.tab_new).performClick();
        AppRun.idle();
        String tips = AppRun.text(shown(home).getView(), R.id.content);
        // The tips tab's content view must begin with this English text.
        assertTrue(tips, tips.startsWith("Using the thermometer patch"));
    }
}
