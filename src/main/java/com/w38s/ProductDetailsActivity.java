package com.w38s;

import android.os.Bundle;

import com.pulsapaket.v2.R;

/**
 * Stand-in for the larger program's product details screen,
 * whose code is not in this part: a toolbar with its title and back.
 */
public class ProductDetailsActivity extends ContactPickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.placeholder_activity);
        setupToolbar(findViewById(R.id.toolbar));
    }
}
