/*
 * Starts the activity that matches a bottom navigation item's id; any other id starts nothing.
 */
package com.w38s.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.pulsapaket.v2.R;
import com.w38s.FavoritesActivity;
import com.w38s.TransactionsActivity;

/**
 * Opens the screen of a bottom navigation item.
 */
public class NavigationHelper {
    public static void navigate(Context context, MenuItem item) {
        // Compared by item id, so the menu resource must use navb_transactions and navb_favorite
        // for these two screens.
        if (item.getItemId() == R.id.navb_transactions) {
            context.startActivity(new Intent(context, TransactionsActivity.class));
        } else if (item.getItemId() == R.id.navb_favorite) {
            context.startActivity(new Intent(context, FavoritesActivity.class));
        }
    }
}
