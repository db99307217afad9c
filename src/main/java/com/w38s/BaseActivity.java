package com.w38s;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.w38s.models.Prefs;

/**
 * The base of every screen: the context and the settings, the app's typeface, and the web page
 * that a closed screen handed on through Prefs.setRedirectUrl, opened by the screen that resumes.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected Prefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = Prefs.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = prefs.redirectUrl();
        if (!url.isEmpty()) {
            prefs.setRedirectUrl("");
            prefs.openUrl(url);
        }
    }

    public Typeface getAppTypeface() {
        return Typeface.DEFAULT;
    }
}
