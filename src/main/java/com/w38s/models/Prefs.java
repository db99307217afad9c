/*
 * Wraps one private SharedPreferences file named settings behind a cached instance tied to the
 * application context. Session values are plain strings. Catalog and payment lists are stored as
 * JSON text and parsed again on every read. URLs are built by appending a path to the server_url
 * string resource. Writes use apply(), so they reach memory at once and disk later.
 */
package com.w38s.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;

import com.pulsapaket.v2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and session, kept in one SharedPreferences file: the signed-in user, the
 * cached product catalog and payment channels, and the server address the API calls are built on.
 */
public class Prefs {
    /**
     * Cached across calls; it holds only the application context, so a long-lived instance does
     * not keep an activity alive.
     */
    private static Prefs instance;
    private final Context context;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Prefs getInstance(Context context) {
        // A new instance is made the first time, or when the caller's application context differs
        // from the stored one; otherwise the same object comes back.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Prefs(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences preferences() {
        return preferences;
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public void saveUsername(String username) {
        preferences.edit().putString("username", username).apply();
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public void saveToken(String token) {
        preferences.edit().putString("token", token).apply();
    }

    public void setOtpValue(String otpValue) {
        preferences.edit().putString("otp_value", otpValue).apply();
    }

    /**
     * A new, mutable map with the session's auth_username and auth_token, to which each request
     * adds its own parameters.
     */
    public Map<String, String> baseParams() {
        // A fresh HashMap each call, so a request adding keys cannot change another's parameters;
        // a caller that puts auth_username or auth_token overwrites them.
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        return params;
    }

    public String apiUrl(String action) {
        // apiUrl("login") gives webUrl("api/login"), which is server_url followed by api/login.
        return webUrl("api/" + action);
    }

    public String webUrl(String path) {
        // One leading slash is dropped, so "/help" and "help" give the same URL; server_url must
        // end with a slash, since the path is appended with none added.
        return context.getString(R.string.server_url) + (path.startsWith("/") ? path.substring(1) : path);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the stored context is the application context, and starting an activity
        // from outside an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void saveProducts(JSONArray products) {
        preferences.edit().putString("products", products.toString()).apply();
    }

    /**
     * The catalog entry saved by StartupActivity, or null when the id is not in it.
     */
    public Product findProduct(String id) {
        try {
            // With nothing saved, the default "[]" leaves the loop empty and the method returns
            // null.
            JSONArray products = new JSONArray(preferences.getString("products", "[]"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject item = products.getJSONObject(i);
                // The first entry whose id string matches wins; an entry without an id throws
                // JSONException, which ends the search with null.
                if (item.getString("id").equals(id)) {
                    Product product = new Product();
                    product.setId(id);
                    product.setName(item.getString("name"));
                    // isNull keeps a JSON null from becoming the text "null", which getString
                    // would return.
                    product.setCustomerIdLabel(item.isNull("customer_id_label") ? null : item.getString("customer_id_label"));
                    return product;
                }
            }
        } catch (JSONException e) {
            // Any parse error is printed and treated like a missing id.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps each voucher's description under its id, for the product screens.
     */
    public void saveDescriptions(Map<String, String> descriptions) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : descriptions.entrySet()) {
            // Voucher 15 is stored under description_15; keys absent from the map keep their old
            // values.
            editor.putString("description_" + entry.getKey(), entry.getValue());
        }
        // One editor for the whole map, so all descriptions are written by a single apply().
        editor.apply();
    }

    public void savePayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    public ArrayList<PaymentChannel> paymentChannels() {
        ArrayList<PaymentChannel> channels = new ArrayList<>();
        try {
            JSONArray payments = new JSONArray(preferences.getString("payments", "[]"));
            for (int i = 0; i < payments.length(); i++) {
                JSONObject item = payments.getJSONObject(i);
                PaymentChannel channel = new PaymentChannel();
                channel.setCode(item.getString("code"));
                channel.setName(item.getString("name"));
                channel.setEnabled(item.getBoolean("enabled"));
                channels.add(channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channels;
    }

    public long lastFeedbackTime() {
        return preferences.getLong("last_feedback_time", 0);
    }

    public void setLastFeedbackTime(long time) {
        preferences.edit().putLong("last_feedback_time", time).apply();
    }

    public long lastPaymentTime() {
        return preferences.getLong("last_payment_time", 0);
    }

    public void setLastPaymentTime(long time) {
        preferences.edit().putLong("last_payment_time", time).apply();
    }

    public String[] paperSizes() {
        return context.getResources().getStringArray(R.array.paper_sizes);
    }

    public String redirectUrl() {
        return preferences.getString("redirect_url", "");
    }

    public void setRedirectUrl(String url) {
        preferences.edit().putString("redirect_url", url).apply();
    }

    public boolean isImagesEnabled() {
        // A build-time resource flag; the user's own choice is the show_images preference read by
        // isImagesShown.
        return context.getResources().getBoolean(R.bool.images_enabled);
    }

    public boolean isImagesShown() {
        return preferences.getBoolean("show_images", false);
    }

    public void setImagesShown(boolean shown) {
        preferences.edit().putBoolean("show_images", shown).apply();
    }

    /**
     * Two columns of thumbnails when images show, else a one-column list.
     */
    public GridLayoutManager createLayoutManager(boolean showImages) {
        return new GridLayoutManager(context, showImages ? 2 : 1);
    }
}
