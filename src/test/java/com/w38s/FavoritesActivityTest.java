/*
 * Checks the favorites screen against the server through ServerTest helpers: rows listed from the
 * favorites table, paging on scroll, swipe-to-delete with undo, delete-all, pull-to-refresh, the
 * image toggle and sign-in handling. Each test seeds favorites, drives the activity through views,
 * menu items, dialogs and synthetic touches, then checks the shown text, started intents,
 * preferences and the favorites row count.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;

import com.pulsapaket.v2.R;
import com.w38s.helpers.DatabaseHelper;
import com.w38s.models.PpobProduct;
import com.w38s.models.Prefs;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritesActivityTest extends ServerTest {

    /**
     * Row count of the favorites table, read through a fresh helper each time.
     */
    private long saved() {
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), "favorites");
    }

    /**
     * Presses 20 px below the view's top at its horizontal center, moves by dx, dy in 10 steps of
     * 20 ms, lifts at 220 ms, then idles a second; a negative dx swipes left.
     */
    private static void touch(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(1000);
    }

    private static FavoritesActivity start() {
        // A new activity with the full lifecycle each call, so it reloads what the table and
        // preferences now hold.
        return Robolectric.buildActivity(FavoritesActivity.class).setup().get();
    }

    /**
     * Each row shows three text lines (name, operator, price), so every third line is a name; the
     * text checked in the first test gives "Telkomsel 25.000|Telkomsel 5.000|".
     */
    private static String names(FavoritesActivity activity) {
        String[] lines = texts(rows(activity)).split("\n");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i += 3) out.append(lines[i]).append('|');
        return out.toString();
    }

    /**
     * Null when no toolbar item's title equals the given string resource.
     */
    private static MenuItem menu(FavoritesActivity activity, int title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) return menu.getItem(i);
        return null;
    }

    private static void click(FavoritesActivity activity, int title) {
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()).performItemAction(menu(activity, title), 0);
    }

    /**
     * The button is a DialogInterface constant such as BUTTON_POSITIVE; idling lets the answer's
     * work run.
     */
    private void answer(int button) {
        ((AlertDialog) shownDialog()).getButton(button).performClick();
        idle(0);
    }

    @Test
    public void showsFavoritesAndOpensTheirScreens() {
        FavoritesActivity activity = openFavorites(3, 1);
        assertEquals("Telkomsel 25.000\nTelkomsel\nRp 26.500\nTelkomsel 5.000\nTelkomsel\nRp 6.500\n", texts(rows(activity)));
        // The product description is also kept in preferences under "description_" plus the
        // product id.
        assertEquals("Telkomsel 25.000 dari Telkomsel. Diproses otomatis 24 jam.", Prefs.getInstance(app).preferences().getString("description_3", ""));

        rows(activity).getChildAt(0).performClick();
        Intent details = nextStarted();
        assertEquals("com.w38s.ProductDetailsActivity", startedClass(details));
        assertEquals(3, ((PpobProduct) details.getSerializableExtra("productModel")).getId());
        activity.findViewById(R.id.navb_favorite).performClick();
        // Tapping the favorites tab on the favorites screen starts nothing.
        assertNull(nextStarted());
        activity.findViewById(R.id.navb_transactions).performClick();
        assertEquals("com.w38s.TransactionsActivity", startedClass(nextStarted()));
    }

    @Test
    public void scrollingToTheBottomLoadsPagesInTableOrderUntilAllShow() {
        int[] ids = new int[25];
        // Ids 25 down to 1, so table order differs from id order.
        for (int i = 0; i < 25; i++) ids[i] = 25 - i;
        FavoritesActivity activity = openFavorites(ids);
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        // Each pass scrolls to the bottom; the count reaches 20, then 25, and a third bottom reach
        // adds nothing once all show.
        for (int shown : new int[]{20, 25, 25}) {
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
            waitFor(() -> rows(activity).getChildCount() == shown);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        String[] shown = names(activity).split("\\|");
        assertEquals("Mobile Legends 344 Diamonds|XL Data 10 GB / 30 hari|Telkomsel 100.000|Telkomsel 5.000", String.join("|", shown[0], shown[10], shown[20], shown[24]));
    }

    @Test
    public void swipeUndoKeepsTheRowElseItLeavesTheTable() {
        FavoritesActivity activity = openFavorites(3, 2, 1);
        // A left swipe on the middle row removes it and shows the snackbar; undo restores the row
        // and the table keeps all three.
        touch(rows(activity).getChildAt(1), -300, 0);
        assertEquals(2, rows(activity).getChildCount());
        assertTrue(screen(activity).contains(activity.getString(R.string.deleted_from_favorites)));
        activity.findViewById(R.id.snackbar_action).performClick();
        idle(1000);
        assertEquals("Telkomsel 25.000|Telkomsel 10.000|Telkomsel 5.000|", names(activity));
        assertEquals(3, saved());

        touch(rows(activity).getChildAt(0), 300, 0);
        // The row leaves the table only after the snackbar's time has passed.
        idle(4000);
        assertEquals(2, saved());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        touch(rows(activity).getChildAt(0), 300, 0);
        touch(rows(activity).getChildAt(0), -300, 0);
        idle(4000);
        assertEquals(0, saved());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void deleteAllAndPullToRefreshStartAgain() throws Exception {
        FavoritesActivity activity = openFavorites(1, 2);
        ViewGroup refresh = activity.findViewById(R.id.swipeRefreshLayout);
        touch(refresh, 0, 600);
        // Called by hand on the layout's second child, since Robolectric does not call
        // onAnimationEnd itself; the refresh then restarts the screen.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(refresh.getChildAt(1));
        assertTrue(activity.isFinishing());
        assertEquals("com.w38s.FavoritesActivity", startedClass(nextStarted()));

        activity = start();
        click(activity, R.string.delete_all);
        assertTrue(dialogText().contains(activity.getString(R.string.clear_favorite_message)));
        // Declining keeps both rows; accepting empties the table, shows a toast and restarts the
        // screen, which then shows its empty view.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, saved());
        click(activity, R.string.delete_all);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, saved());
        assertEquals(activity.getString(R.string.favorites_deleted_all), toastText());
        assertTrue(activity.isFinishing());
        assertEquals("com.w38s.FavoritesActivity", startedClass(nextStarted()));
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void imageMenuSwitchesGridAndKeepsTheChoice() {
        FavoritesActivity activity = openFavorites(1);
        assertFalse(menu(activity, R.string.hide_images).isVisible());
        click(activity, R.string.show_images);
        assertEquals(2, ((GridLayoutManager) rows(activity).getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, rows(activity).getChildAt(0).findViewById(R.id.image).getVisibility());

        // The image choice is kept in preferences, so a new screen starts in the grid and offers
        // only hiding.
        FavoritesActivity again = start();
        waitFor(() -> rows(again).getChildCount() == 1);
        assertFalse(menu(again, R.string.show_images).isVisible());
        click(again, R.string.hide_images);
        assertEquals(1, ((GridLayoutManager) rows(again).getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, rows(again).getChildAt(0).findViewById(R.id.image).getVisibility());
        assertFalse(Prefs.getInstance(app).isImagesShown());
    }

    @Test
    public void signedOutOpensLoginAndRefusalShowsTheMessage() {
        // Without a sign-in the screen finishes at once and opens the login screen.
        assertTrue(start().isFinishing());
        assertEquals("com.w38s.LoginActivity", startedClass(nextStarted()));

        // An expired token with one favorite makes the server refuse, and the refusal message
        // shows in a dialog.
        signIn("budi").saveToken("expired");
        new DatabaseHelper(app).getWritableDatabase().execSQL("insert into favorites (voucher_id, last_order) values (1, 1)");
        start();
        waitFor(() -> dialogText().contains("Sesi berakhir, silakan masuk kembali"));
    }
}
