/*
 * Runs the sign-up and sign-in screens against a real backend process that is started once for the
 * class and whose URL Backend publishes in the ds01.server system property. submit removes any
 * earlier snackbar and drains pending activity starts, clicks, and then waits until either a
 * snackbar appears or an activity is started; it returns the snackbar text, or null when the
 * screen moved on. tearDown finishes the activities and restores the property, because one test
 * points it at a port where nothing listens.
 */
package com.drariro.ds01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drariro.ds01.main.HomeMainActivity;
import com.drariro.ds01.user.LoginActivity;
import com.drariro.ds01.user.SignUpActivity;
import com.drariro.ds01.utils.AppSettings;
import com.drariro.ds01.utils.GreenUtils;
import com.drariro.ds01.utils.dao.Temperature;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

/**
 * Signing up and in against the backend of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
    /**
     * Shared by all tests in the class; accounts created by one test stay on the server for the
     * tests that run after it.
     */
    private static Backend backend;
    private final AppRun app = new AppRun();

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void tearDown() {
        app.finish();
        // Puts the server URL back after anUnreachableServerShowsTheErrorMessage overrides it.
        System.setProperty("ds01.server", backend.url);
    }

    static String snackbar(Activity activity) {
        // Runs pending main-looper work first so that the snackbar's text is in place before it is
        // read.
        AppRun.idle();
        return AppRun.text(activity, android.support.design.R.id.snackbar_text);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks and waits for the reply's snackbar.
     */
    static String submit(final Activity activity, int button) throws Exception {
        // An earlier snackbar is removed so that the wait below only succeeds on one that this
        // click produces.
        View old = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (old != null) {
            // The text view's grandparent is the snackbar layout, which is detached from the
            // container that holds it.
            View layout = (View) old.getParent().getParent();
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        // getNextStartedActivity removes each intent it returns, so this empty loop drains starts
        // recorded before the click.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only an activity that this click starts counts
        }
        activity.findViewById(button).performClick();
        // peekNextStartedActivity leaves the intent queued, so app.next can still start that
        // activity afterwards.
        AppRun.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null
                || shadowOf(activity).peekNextStartedActivity() != null);
        // Null means no snackbar appeared and an activity was started instead.
        return activity.findViewById(android.support.design.R.id.snackbar_text) == null ? null : snackbar(activity);
    }

    @Test
    public void signUpOpensHomeThenTheSameNumberSignsInAndTakesTheTrialRows() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        login.findViewById(R.id.signUp).performClick();
        SignUpActivity signUp = app.next(login);
        type(signUp, R.id.phone, "13911112222");
        type(signUp, R.id.password, "secret");
        type(signUp, R.id.passwordTwice, "secret");
        // A null reply here means sign-up raised no message and went on to the home screen.
        assertNull(submit(signUp, R.id.signUp));
        HomeMainActivity home = app.next(signUp);
        // The backend assigned the new account a positive uid, which the app stored in its
        // settings.
        int uid = AppSettings.getInstance(AppRun.session()).getUid();
        assertTrue(uid > 0);
        assertEquals("13911112222", AppRun.text(home, R.id.name));
        app.finish();

        // Signed out, a trial reading is taken, then the account signs in again.
        GreenUtils.cleanUser(AppRun.session());
        // Reloads the settings after the stored user is removed, so the next launch opens the
        // login screen.
        AppSettings.getInstance(AppRun.session()).refreshPrefrence();
        // A reading saved while no account is signed in; its uid is checked after the sign-in
        // below.
        GreenUtils.saveTempetature(AppRun.session(), new Temperature(1, 1000, "2026-12-01", "AA:BB", 3650, 0, 90, false));
        login = (LoginActivity) app.launch();
        type(login, R.id.account, "13911112222");
        type(login, R.id.password, "secret");
        assertNull(submit(login, R.id.submit));
        assertTrue(app.next(login) instanceof HomeMainActivity);
        // Signing in with the same number brings back the uid given at sign-up.
        assertEquals(uid, AppSettings.getInstance(AppRun.session()).getUid());
        List<Temperature> rows = AppRun.session().getTemperatureDao().loadAll();
        // The reading saved while signed out now carries the account's uid.
        assertEquals(uid, rows.get(0).getUid());
    }

    @Test
    public void signInChecksShowTheirMessages() throws Exception {
        LoginActivity login = (LoginActivity) app.launch();
        // A number the app does not accept as a mobile gets the wrongMobile message before the
        // password is checked.
        type(login, R.id.account, "2391111");
        assertEquals(login.getString(R.string.wrongMobile), submit(login, R.id.submit));
        type(login, R.id.account, "13900000000");
        type(login, R.id.password, "");
        // With a valid number, an empty password gets pwd_not_null.
        assertEquals(login.getString(R.string.pwd_not_null), submit(login, R.id.submit));
        type(login, R.id.password, "any");
        // The backend has no account for this number, so it gets acc_error.
        assertEquals(login.getString(R.string.acc_error), submit(login, R.id.submit));

        login.findViewById(R.id.signUp).performClick();
        SignUpActivity signUp = app.next(login);
        type(signUp, R.id.phone, "13900000001");
        type(signUp, R.id.password, "right");
        type(signUp, R.id.passwordTwice, "other");
        // Differing passwords are rejected with pwd_different.
        assertEquals(login.getString(R.string.pwd_different), submit(signUp, R.id.signUp));
        type(signUp, R.id.passwordTwice, "right");
        assertNull(submit(signUp, R.id.signUp));
        // Submitting the same number again, after the previous submit created it, gets
        // accountExits.
        assertEquals(login.getString(R.string.accountExits), submit(signUp, R.id.signUp));

        // Removes the user that the successful sign-up stored, then tries a wrong password on the
        // login screen that is still open.
        GreenUtils.cleanUser(AppRun.session());
        type(login, R.id.account, "13900000001");
        type(login, R.id.password, "wrong");
        assertEquals(login.getString(R.string.pwd_or_acc_error), submit(login, R.id.submit));
        // A failed sign-in leaves the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheErrorMessage() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket closes when the try block ends, so
        // nothing listens there and the request fails with commonError.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("ds01.server", "http://localhost:" + port);
        LoginActivity login = (LoginActivity) app.launch();
        type(login, R.id.account, "13900000002");
        type(login, R.id.password, "pw");
        assertEquals(login.getString(R.string.commonError), submit(login, R.id.submit));
    }
}
