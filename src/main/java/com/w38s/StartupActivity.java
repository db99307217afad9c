package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import com.pulsapaket.v2.R;
import com.w38s.dialogs.AlertHelper;
import com.w38s.helpers.ApiClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Without a signed-in user it opens LoginActivity. Otherwise it loads the product
 * catalog and the payment channels into Prefs, where the other screens look them up, and opens
 * the favorites.
 */
public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.startup_activity);

        Map<String, String> params = prefs.baseParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "payments");

        new ApiClient(this).post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        prefs.saveProducts(jsonObject.getJSONObject("products").getJSONArray("results"));
                        prefs.savePayments(jsonObject.getJSONObject("payments").getJSONArray("results"));
                        startActivity(new Intent(context, FavoritesActivity.class));
                        finish();
                    } else {
                        AlertHelper.showAlert(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                AlertHelper.showAlert(context, message, true);
            }
        });
    }
}
