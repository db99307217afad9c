package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pulsapaket.v2.R;
import com.squareup.picasso.PicassoProvider;
import com.w38s.helpers.DatabaseHelper;
import com.w38s.models.Prefs;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // FileProvider keeps the folders of the first test's app; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
        long end = System.currentTimeMillis() + 20000;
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

    /** Runs the main looper for the given time, as the screen's animations and timeouts take it. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Signs budi in, keeps the vouchers as favorites in this order and opens the favorites once their first page shows. */
    protected FavoritesActivity openFavorites(int... ids) {
        signIn("budi");
        SQLiteDatabase database = new DatabaseHelper(app).getWritableDatabase();
        for (int i = 0; i < ids.length; i++) database.execSQL("insert into favorites (voucher_id, last_order) values (?, ?)", new Object[]{ids[i], i});
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        waitFor(() -> rows(activity).getChildCount() == Math.min(10, ids.length));
        return activity;
    }

    /** The favorites' list, laid out. */
    protected static RecyclerView rows(FavoritesActivity activity) {
        idle(100);
        return activity.findViewById(R.id.recyclerView);
    }

    /** The texts of the dialog on top, or "" when none shows. */
    protected String dialogText() {
        return shownDialog() == null ? "" : texts(shownDialog().getWindow().getDecorView());
    }

    /** Like waitFor, moving the clock a frame on each round, for screens that animate or redraw meanwhile. */
    protected void waitFrames(BooleanSupplier condition) {
        waitFor(() -> {
            idle(16);
            return condition.getAsBoolean();
        });
    }

    /**
     * Opens a transaction's details for budi, with the catalog loaded as StartupActivity loads it,
     * once they show or the screen closes. The confirm arrow bounces for as long as it shows, so
     * frames come only as the clock is moved.
     */
    protected ActivityController<TransactionDetailsActivity> openTransaction(int id) {
        if (Prefs.getInstance(app).findProduct("pulsa") == null) {
            signIn("budi");
            StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            waitFor(startup::isFinishing);
            nextStarted();
        }
        ShadowChoreographer.setPaused(true);
        ActivityController<TransactionDetailsActivity> screen = Robolectric.buildActivity(TransactionDetailsActivity.class, new Intent().putExtra("id", id)).setup();
        waitFrames(() -> screen.get().isFinishing() || screen.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
        idle(100);
        return screen;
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
