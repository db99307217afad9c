package com.w38s;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The base of the screens with a toolbar: the action bar with a back arrow, menu titles in the
 * app's typeface, and a phone number picked from the phone's contacts into a given input.
 */
public class ContactPickerActivity extends BaseActivity {
    private TextInputEditText searchInput;

    private final ActivityResultLauncher<Intent> contactPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                    writeNumber(result.getData().getData());
                }
            });

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    protected void styleMenuItem(MenuItem item) {
        if (item.getTitle() == null) return;
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new AppTypefaceSpan(getAppTypeface()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    /**
     * The input that the next picked number is written into.
     */
    protected void setSearchInput(TextInputEditText input) {
        searchInput = input;
    }

    /**
     * Opens the contact picker, limited to contacts with a phone number.
     */
    protected void onPicked() {
        contactPicker.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
    }

    private void writeNumber(Uri uri) {
        if (searchInput == null) return;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Spaces, dashes and brackets of the stored format are dropped.
                searchInput.setText(cursor.getString(0).replaceAll("[^+0-9]", ""));
            }
        }
    }

    /**
     * Sets a typeface on the text it spans; TypefaceSpan(Typeface) needs API 28.
     */
    private static class AppTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        AppTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
