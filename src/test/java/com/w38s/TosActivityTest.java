/*
 * Checks TosActivity. Terms text from the stub server is loaded into the WebView, and links open
 * outside through a view intent. Empty, null or failed content sends the user to the server's /tos
 * page instead. A refused session shows a dialog that closes the screen.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.pulsapaket.v2.R;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class TosActivityTest extends ServerTest {

    private TosActivity start() {
        return Robolectric.buildActivity(TosActivity.class).setup().get();
    }

    /** The page as a WebView reads loadData's data: base64, or else URL text, percent-encoded and cut at '#'. */
    private static String page(WebView web) {
        ShadowWebView.LoadData load = shadowOf(web).getLastLoadData();
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(load.data.split("#")[0]);
    }

    private void assertOpensTermsPage(TosActivity activity) {
        waitFor(activity::isFinishing);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8910/tos", intent.getDataString());
    }

    @Test
    public void termsShowAndLinksOpenOutside() {
        signIn("budi");
        // The added paragraph holds '%' and '#', which URL-encoded page data would garble or cut,
        // so the full text must appear in the decoded page.
        server.tosContent += "<p>Diskon 10% untuk transaksi #1.</p>";
        TosActivity activity = start();
        WebView web = activity.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        assertTrue(page(web).contains(server.tosContent));

        // onPageFinished is called by hand because a shadow WebView loads nothing. A second later
        // the WebView shows and the progress layout hides.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());

        // Returning true means the activity took the link itself, here by starting a view intent,
        // while staying open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/bantuan"));
        assertEquals("https://example.com/bantuan", nextStarted().getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noContentOrFailureOpensTheTermsPage() {
        signIn("budi");
        // An empty body, a null body and a stopped server each fall back to the terms page, and
        // each round starts a new activity.
        for (String content : new String[]{"", null}) {
            server.tosContent = content;
            assertOpensTermsPage(start());
        }
        server.stop();
        assertOpensTermsPage(start());
    }

    @Test
    public void refusalShowsMessageAndClosesWithIt() {
        TosActivity activity = start();
        waitFor(() -> shownDialog() != null);
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Sesi berakhir"));
        assertFalse(activity.isFinishing());
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }
}
