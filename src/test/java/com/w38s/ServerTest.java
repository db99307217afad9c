package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.PicassoProvider;
import com.w38s.models.Prefs;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Runs each test against a fresh stub server on the app's server address, and waits for the
 * app's replies on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = new StubServer(8910);
        server.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pulsapaket.v2.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Keeps a session for the user, as a sign-in does. */
    protected Prefs signIn(String username) {
        Prefs prefs = Prefs.getInstance(app);
        prefs.saveUsername(username);
        prefs.saveToken(server.tokenFor(username));
        return prefs;
    }

    /** Runs the main looper until the condition holds, while the server's replies arrive. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected String startedClass(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
    }

    protected String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    protected Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text a view and its children show, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
