/*
 * Shows the terms of service. It posts a request for the "tos" section, and when content comes
 * back it wraps it in a small HTML page with a stylesheet and loads it into a WebView. Empty
 * content, the text "null" or a failed request instead opens the web terms page through
 * prefs.openUrl and closes the activity. The progress layout slides away once the page has loaded;
 * load errors hide it and show an alert.
 */
package com.w38s;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pulsapaket.v2.R;
import com.w38s.dialogs.AlertHelper;
import com.w38s.helpers.ApiClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refresh restarts the activity with its own intent, so the terms are requested again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        // final so the anonymous callbacks below can capture it.
        final RelativeLayout progressLayout = findViewById(R.id.progressLayout);

        final WebView webView = findViewById(R.id.webView);

        Map<String, String> params = prefs.baseParams();
        // The answer comes back under the key "tos" in the response.
        params.put("requests[0]","tos");

        ApiClient apiClient = new ApiClient(TosActivity.this);

        apiClient.post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        // A missing "tos" object or "content" throws JSONException, handled in the
                        // catch below.
                        final String content = jsonObject.getJSONObject("tos").getString("content");

                        // No content in the app: open the terms page instead
                        if (content.isEmpty() || content.equals("null")) {
                            prefs.openUrl(prefs.webUrl("tos"));
                            // The activity closes once the browser page is opened, so nothing is
                            // left blank on screen.
                            finish();
                        } else {
                            // The client is set before loadData so every event for this page
                            // reaches it.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Slides the layout down by its own height over 600 ms; alpha
                                    // 1.0 keeps it opaque while it moves.
                                    progressLayout.animate()
                                            .translationY(progressLayout.getHeight())
                                            .alpha(1.0f)
                                            .setDuration(600)
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    // The WebView is shown only once the slide has
                                                    // ended.
                                                    webView.setVisibility(View.VISIBLE);
                                                    progressLayout.setVisibility(View.GONE);
                                                }
                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }
                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                            });
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // Also called for failed sub-resources such as the stylesheet,
                                    // so one failed request hides progress and shows the alert.
                                    progressLayout.setVisibility(View.GONE);
                                    AlertHelper.showAlert(context,getString(R.string.error_connecting),false);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                    progressLayout.setVisibility(View.GONE);
                                    AlertHelper.showAlert(context,getString(R.string.error_connecting),false);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true keeps the WebView on the terms; any link the
                                    // user follows is opened through prefs.openUrl.
                                    prefs.openUrl(url);
                                    return true;
                                }
                            });

                            WebSettings webSettings = webView.getSettings();
                            // Every request from this WebView sends the fixed user agent
                            // "WebView".
                            webSettings.setUserAgentString("WebView");

                            // The content goes into the body unescaped, so any HTML markup in it
                            // is rendered.
                            String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + content + "</body></html>";
                            // Base64, so a '#' or '%' in the content is not read as part of a URL.
                            webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
                        }
                    } else {
                        // A response with success false shows the server's message; unlike the
                        // other alerts here, it passes true.
                        progressLayout.setVisibility(View.GONE);
                        AlertHelper.showAlert(context, jsonObject.getString("message"),true);
                    }
                } catch (JSONException e) {
                    progressLayout.setVisibility(View.GONE);
                    AlertHelper.showAlert(context, e.getMessage(),false);
                }
            }

            @Override
            public void onError(String message) {
                // A failed request falls back to the web terms page, while a false success only
                // shows an alert.
                prefs.openUrl(prefs.webUrl("tos"));
                finish();
            }
        });
    }
}
