/*
 * Drives the app from system properties (favorites, login, activity, id, steps) and prints each
 * screen's text after every step. run() seeds the favorites table, optionally signs in, opens the
 * first screen, then performs each step and settles. settle() advances the main looper in 50 ms
 * slices. Each slice calls followScreens(), endAnimations(), printToasts() and printPaper().
 * Screens live on a stack of controllers with a parallel stack of request codes, and the two are
 * always pushed and popped together by open() and close().
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.w38s.helpers.ApiClient;
import com.w38s.helpers.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, its host here, against the server the app's server_url names,
 * and prints what each screen shows. It does the host's part: it registers the manifest's
 * Picasso provider, allows the manifest's permissions and Bluetooth, answers the camera with a photo,
 * pairs a printer, opens each screen the app starts (handing results back), resumes the one below
 * when a screen closes, and finishes the web pages it loads. Not a test; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Top of the stack is the current screen; each entry has a matching entry in requestCodes,
     * where -1 means the screen was opened without asking for a result.
     */
    private final Deque<ActivityController<?>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * The last load seen for each WebView, compared by identity, so onPageFinished is sent once
     * per new load and not on every settle slice.
     */
    private final Map<WebView, Object> loadedPages = new HashMap<>();
    /**
     * Animations seen on the current screen at the previous slice, kept so endAnimations() can
     * tell when a view has dropped one.
     */
    private final Map<View, Animation> animations = new HashMap<>();
    /**
     * How many toasts from the application's shown-toast list have been printed already; it only
     * grows, so each toast is printed once.
     */
    private int toastsShown;
    /**
     * The printer socket's output sink; printPaper() drains whatever the app wrote to it since the
     * last slice.
     */
    private InputStream printed;

    @Test
    public void run() throws Exception {
        // Frames run as the clock moves on (settle), so that endless animations don't hold setup().
        ShadowChoreographer.setPaused(true);
        // Registered before any screen opens, so image loading during the first setup() finds its
        // provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pulsapaket.v2.com.squareup.picasso");
        // The user allows what the manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.pulsapaket.v2", PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A paired receipt printer stands in for the device; what it receives is printed.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer 58mm");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", printer);
        // From here on every byte the app sends over this socket can be read back from printed.
        printed = shadowOf(socket).getOutputStreamSink();
        // Comma-separated voucher ids, e.g. "3, 1" inserts rows for "3" and "1" after trimming,
        // each with last_order 0.
        String favorites = System.getProperty("favorites", "");
        SQLiteDatabase database = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The empty check matters because "".split(",") yields one empty string, which would
        // insert a blank id.
        for (String id : favorites.isEmpty() ? new String[0] : favorites.split(",")) {
            database.execSQL("insert into favorites (voucher_id, last_order) values (?, 0)", new Object[]{id.trim()});
        }
        // Closed before any screen opens, so the app's own helper sees the seeded rows.
        database.close();
        // Given as user:password; the password is the text between the first and second colon, so
        // "a:b:c" signs in as "a" with "b", and a value without a colon throws.
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            open(new Intent().setClassName("com.pulsapaket.v2", LoginActivity.class.getName())
                    .putExtra("username", login.split(":")[0]).putExtra("password", login.split(":")[1]), -1);
            // Until the sign-in has ended: its last screen is open and idle, or a dialog shows its error.
            settle(0);
        }
        // A simple class name under com.w38s, e.g. "FavoritesActivity" opens
        // com.w38s.FavoritesActivity; empty uses the launcher intent.
        String name = System.getProperty("activity", "");
        Intent first = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pulsapaket.v2")
                : new Intent().setClassName("com.pulsapaket.v2", "com.w38s." + name);
        // Passed as an int extra named "id"; a non-numeric value throws NumberFormatException.
        if (!System.getProperty("id", "").isEmpty()) {
            first.putExtra("id", Integer.parseInt(System.getProperty("id")));
        }
        // After a sign-in the login flow has already opened its own screens, so the first screen
        // is opened only when there was no login or a screen was named explicitly.
        if (login.isEmpty() || !name.isEmpty()) {
            open(first, -1);
            settle(3000);
        }
        print();
        // Steps are separated by ";" and split at the first space into verb and argument, e.g.
        // "type username=budi" gives "type" and "username=budi"; blank steps are skipped, and once
        // no screen is left the remaining steps do nothing.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty() && !screens.isEmpty()) {
                System.out.println("> " + step.trim());
                perform(step.trim().split(" ", 2));
                settle(1500);
                print();
            }
        }
    }

    /**
     * One user action: tap TEXT|ID, hold TEXT|ID, type ID=TEXT, choose ID=ITEM (of a drop-down),
     * scroll ID, swipe TEXT|ID (that row sideways), pull ID (down from its top), menu TITLE, back,
     * wait SECONDS. A disabled view takes no tap or press; a row of a list is tapped through its list.
     */
    private void perform(String[] step) throws InterruptedException, IOException {
        // Empty for verbs without an argument, such as back.
        String arg = step.length > 1 ? step[1] : "";
        // The showing dialog's window when there is one, so lookups target the dialog before the
        // screen under it.
        View top = topWindow();
        switch (step[0]) {
            case "tap":
                View tapped = clickable(shown(top, arg));
                // A row of an AdapterView that is not clickable itself is tapped through
                // performItemClick with its position and id, so the list's item listener fires as
                // for a real tap.
                if (tapped.isEnabled() && !tapped.isClickable() && tapped.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                    int position = list.getPositionForView(tapped);
                    list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                } else if (tapped.isEnabled()) {
                    tapped.performClick();
                }
                break;
            case "hold":
                View held = clickable(shown(top, arg));
                if (held.isEnabled()) {
                    held.performLongClick();
                }
                break;
            case "swipe":
                // Climbs to the direct child of the RecyclerView, that is the whole row; with no
                // RecyclerView above, it ends at the root view.
                View row = shown(top, arg);
                while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                // Scrolled into view first, as a user does before reaching for it.
                row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
                // From 90% to 10% of the width at mid-height: a leftward swipe.
                drag(row, 0.9f, 0.5f, 0.1f, 0.5f);
                break;
            case "pull":
                View pulled = shown(top, arg);
                // While its content is scrolled down, a pull scrolls it back up first, as a finger does.
                for (int i = 0; i < 20 && scrolledDown(pulled); i++) {
                    drag(pulled, 0.5f, 0.05f, 0.5f, 0.9f);
                    settle(500);
                }
                drag(pulled, 0.5f, 0.05f, 0.5f, 0.9f);
                break;
            case "choose":
                // The argument is ID=ITEM; each adapter item is compared exactly, case included,
                // by String.valueOf, and every match sets the text without filtering and calls the
                // item-click listener with a null parent and i as both position and id.
                AutoCompleteTextView field = (AutoCompleteTextView) shown(top, arg.split("=", 2)[0]);
                for (int i = 0; i < field.getAdapter().getCount(); i++) {
                    if (String.valueOf(field.getAdapter().getItem(i)).equals(arg.split("=", 2)[1])) {
                        field.setText(arg.split("=", 2)[1], false);
                        if (field.getOnItemClickListener() != null) {
                            field.getOnItemClickListener().onItemClick(null, field, i, i);
                        }
                    }
                }
                break;
            case "type":
                ((TextView) shown(top, arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]);
                break;
            case "scroll":
                View scroll = shown(top, arg);
                // Scrolls to the first child's full height; the view must be a ViewGroup with at
                // least one child.
                scroll.scrollTo(0, ((ViewGroup) scroll).getChildAt(0).getHeight());
                break;
            case "menu":
                // Taken from the current screen's toolbar even while a dialog shows; titles match
                // case-insensitively and every matching item is performed.
                Menu menu = optionsMenu(current().getWindow().getDecorView());
                for (int i = 0; i < menu.size(); i++) {
                    if (String.valueOf(menu.getItem(i).getTitle()).equalsIgnoreCase(arg)) {
                        ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                    }
                }
                break;
            case "back":
                // The closing screen, if any, is noticed by followScreens() during the settle that
                // follows.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    current().onBackPressed();
                }
                break;
            case "wait":
                // Seconds to milliseconds; settle still keeps going past them until the screen is
                // idle.
                settle(Integer.parseInt(arg) * 1000);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    /** A finger's drag over the view, between points given as fractions of its width and height. */
    private void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Window coordinates of the view's top-left corner, to which the fractional points are
        // added.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // 22 events: DOWN at the start point, MOVEs at i = 1..20 each covering a twentieth of the
        // way, and UP at i = 21, clamped by min(i, 20) to the end point; e.g. fromX 0.9 to toX 0.1
        // on a 1000-wide view at x 0 puts i = 10 at 500.
        for (int i = 0; i <= 21; i++) {
            float x = at[0] + view.getWidth() * (fromX + (toX - fromX) * Math.min(i, 20) / 20);
            float y = at[1] + view.getHeight() * (fromY + (toY - fromY) * Math.min(i, 20) / 20);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            // About one frame per event, so scrolling and swipe handlers see time pass between
            // events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * True when the view or any view inside it can still scroll up, that is, its content is
     * scrolled down.
     */
    private boolean scrolledDown(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scrolledDown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return view.canScrollVertically(-1);
    }

    /**
     * The host's drawing calls a view's onAnimationEnd() when its animation has run out, which
     * Robolectric's animation runner leaves out (SwipeRefreshLayout's refresh waits for it).
     */
    private void endAnimations() {
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<View, Animation> entry : new HashMap<>(animations).entrySet()) {
            Animation animation = entry.getValue();
            // A view's animation counts as run out only once the view no longer holds it, it has
            // ended, and its start plus duration has passed; a dropped animation that fails the
            // last two checks is forgotten without the call.
            if (entry.getKey().getAnimation() != animation) {
                animations.remove(entry.getKey());
                if (animation.hasEnded() && SystemClock.uptimeMillis() >= animation.getStartTime() + animation.computeDurationHint()) {
                    ReflectionHelpers.callInstanceMethod(entry.getKey(), "onAnimationEnd");
                }
            }
        }
        // Collects animations from the current screen's window only, not from dialogs.
        if (!screens.isEmpty()) {
            findAnimations(current().getWindow().getDecorView());
        }
    }

    private void findAnimations(View view) {
        if (view.getAnimation() != null) {
            animations.put(view, view.getAnimation());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** No request of the app's is on its way and nothing is due on the main thread. */
    private boolean idle() {
        // ApiClient's shared static client, read by reflection; its dispatcher's running-call
        // count is zero when no request is in progress.
        OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        return client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Lets the app run for a while, then until the same screen has been idle twice in a row (a reply
     * posted behind a frame's barrier runs by the second), within a minute more: the main looper's
     * clock follows real time.
     */
    private void settle(long millis) throws InterruptedException, IOException {
        // Wall-clock deadline; the loop runs at least until it and, while the screen keeps being
        // busy, up to a minute past it.
        long end = System.currentTimeMillis() + millis;
        int idleTimes = 0;
        do {
            // Sleeping in real time and advancing the looper by the same 50 ms keeps its clock in
            // step with network replies arriving on other threads.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Captured before followScreens() so that a screen opened or closed in this slice
            // resets the idle count.
            Activity shown = screens.isEmpty() ? null : current();
            followScreens();
            endAnimations();
            printToasts();
            printPaper();
            // A new screen counts from its own first idle look: its first frame may hold back a reply.
            idleTimes = idle() && !screens.isEmpty() && current() == shown ? idleTimes + 1 : 0;
        } while (!screens.isEmpty() && (System.currentTimeMillis() < end || idleTimes < 2 && System.currentTimeMillis() < end + 60000));
    }

    private void followScreens() throws IOException {
        // Without a screen there is no shadow to ask for started activities.
        if (screens.isEmpty()) {
            return;
        }
        // Drains every activity start recorded by the current screen's shadow; after open() the
        // current screen changes, so the next read comes from the new screen.
        ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
        while (next != null) {
            ComponentName component = next.intent.getComponent();
            // The app's own screens are pushed with their request code; the screen being left is
            // printed first so its last state shows.
            if (component != null && component.getClassName().startsWith("com.w38s.")) {
                print();
                open(next.intent, next.requestCode);
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                System.out.println("[the camera app takes a photo]");
                // The photo is written into the cache folder under the last path segment of the
                // output URI, as a blank 640x400 JPEG at quality 90, then RESULT_OK is returned
                // with no data.
                Uri photo = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                // The app's provider shares its cache folder, where the photo goes.
                try (OutputStream out = new FileOutputStream(new File(current().getCacheDir(), photo.getLastPathSegment()))) {
                    Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                shadowOf(current()).receiveResult(next.intent, Activity.RESULT_OK, null);
            } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.intent.getAction())) {
                System.out.println("[the user turns Bluetooth on]");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(current()).receiveResult(next.intent, Activity.RESULT_OK, null);
            } else {
                // Any other intent is only reported; no result goes back to the screen.
                System.out.println("[the app hands on to the system: " + next.intent + "]");
            }
            next = shadowOf(current()).getNextStartedActivityForResult();
        }
        // A finishing screen is printed, closed, and the one below restarted and resumed, since
        // open() had paused and stopped it; this repeats while the newly current screen is
        // finishing too.
        while (!screens.isEmpty() && current().isFinishing()) {
            print();
            close();
            if (screens.isEmpty()) {
                System.out.println("[the app has no screen left]");
                return;
            }
            screens.peek().restart().resume();
        }
        for (WebView page : webViews(topWindow(), new HashSet<>())) {
            // Loaded data is preferred over the URL; put() returns the previous load, and the
            // identity check fires onPageFinished once per new load, only when a WebViewClient is
            // set.
            Object load = shadowOf(page).getLastLoadData() != null ? shadowOf(page).getLastLoadData() : shadowOf(page).getLastLoadedUrl();
            if (load != null && loadedPages.put(page, load) != load && shadowOf(page).getWebViewClient() != null) {
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        // A screen that finished before starting the next one is closed rather than stopped, which
        // also hands its result to the screen below before the new one is pushed.
        if (!screens.isEmpty() && current().isFinishing()) {
            close();
        } else if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        try {
            // The intent needs an explicit component naming an Activity subclass; otherwise this
            // throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent));
            requestCodes.push(requestCode);
            // Runs create, start, resume and makes the window visible before the next settle
            // slice.
            screens.peek().setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the top screen and hands its result to the one below, as the system does. */
    private void close() {
        ActivityController<?> closed = screens.pop();
        int requestCode = requestCodes.pop();
        Activity activity = closed.get();
        closed.pause().stop().destroy();
        // Screens opened with -1 get no result back, as with a plain startActivity; the closed
        // screen's own intent is passed as the request intent.
        if (!screens.isEmpty() && requestCode != -1) {
            shadowOf(current()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    private Activity current() {
        // Callers check that the stack is not empty first.
        return screens.peek().get();
    }

    /**
     * The last still-showing dialog in the shown list is taken as the top one; null when none
     * shows.
     */
    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private View shown(View window, String key) {
        View view = find(window, key);
        if (view == null) {
            throw new IllegalArgumentException("nothing on the screen shows " + key);
        }
        return view;
    }

    /** The shown view whose text (or its first line), or whose id name, is the given one. */
    private View find(View view, String key) {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        // The id name must match exactly, while a TextView's first line matches ignoring case,
        // e.g. "Rp 26.500\nstok" matches "rp 26.500"; the search is depth-first and the first
        // match wins, so an empty key matches the first shown view with no resolvable id.
        if (idName(view).equals(key)
                || view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].equalsIgnoreCase(key)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The menu of the screen's toolbar, which holds the options menu. */
    private Menu optionsMenu(View view) {
        // The first Toolbar in depth-first order; null when the window has none.
        if (view instanceof Toolbar) {
            return ((Toolbar) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    private String idName(View view) {
        // Both NO_ID and 0 mean no id; an id missing from the resources also gives "".
        if (view.getId() == View.NO_ID || view.getId() == 0) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The view a finger's tap on this one goes to: a clickable one around it, or its row in a list. */
    private View clickable(View view) {
        // Stops at a direct child of an AdapterView, so list rows reach the item-click branch in
        // perform().
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Adds every WebView in the tree to the given set and returns that same set.
     */
    private Set<WebView> webViews(View view, Set<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Prints the current screen's shown text, its visible menu titles, then each showing dialog's
     * text, more deeply indented.
     */
    private void print() {
        if (screens.isEmpty()) {
            return;
        }
        Activity activity = current();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        texts(activity.getWindow().getDecorView(), "  ");
        Menu menu = optionsMenu(activity.getWindow().getDecorView());
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  [menu] " + menu.getItem(i).getTitle());
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  -- dialog --");
                texts(dialog.getWindow().getDecorView(), "    ");
            }
        }
    }

    private void printPaper() throws IOException {
        StringBuilder paper = new StringBuilder();
        // Reads only what is already available, so it never blocks; each byte becomes one char,
        // and control bytes other than newline print as spaces.
        while (printed.available() > 0) {
            int c = printed.read();
            paper.append(c == '\n' || c >= ' ' ? (char) c : ' ');
        }
        if (paper.length() > 0) {
            // The multiline "^" prefixes every printed line with "    | ".
            System.out.println("  [printer]\n" + paper.toString().replaceAll("(?m)^", "    | "));
        }
    }

    private void printToasts() {
        java.util.List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Toasts are printed by index from toastsShown onward.
        for (; toastsShown < toasts.size(); toastsShown++) {
            View view = toasts.get(toastsShown).getView();
            System.out.println("  [toast] " + (view instanceof TextView ? ((TextView) view).getText() : view));
        }
    }

    private void texts(View view, String indent) {
        // Only the view's own visibility is checked; a GONE or INVISIBLE view skips its subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                // Password fields print as five asterisks; a field's error is appended in
                // brackets.
                CharSequence shown = text.getTransformationMethod() instanceof PasswordTransformationMethod ? "*****" : text.getText();
                System.out.println(indent + shown + (text.getError() != null ? "  (! " + text.getError() + ")" : ""));
            } else if (text.getHint() != null) {
                System.out.println(indent + "[" + text.getHint() + "]");
            }
        } else if (view instanceof WebView) {
            ShadowWebView.LoadData load = shadowOf((WebView) view).getLastLoadData();
            // Data loaded with the "base64" encoding is decoded as UTF-8, other data is shown as
            // given, and without data the last URL is used; tags become spaces and whitespace runs
            // collapse to one space.
            String page = load == null ? shadowOf((WebView) view).getLastLoadedUrl()
                    : "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8) : load.data;
            System.out.println(indent + "[web] " + String.valueOf(page).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
