/*
 * Shows the signed-in user's favorite vouchers as a paged list backed by a local "favorites"
 * table, with product details fetched from the API. Ordered voucher ids are read from SQLite once,
 * then sent to the server in chunks of pageSize, and each response is turned into PpobProduct rows
 * in the adapter. Scrolling to the bottom requests the next chunk; loading, page and loadedIds
 * carry the paging state between requests. Swipe deletes a row with an undo Snackbar, and the
 * options menu toggles images and clears all favorites.
 */
package com.w38s;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.pulsapaket.v2.R;
import com.w38s.adapters.VoucherAdapter;
import com.w38s.dialogs.AlertHelper;
import com.w38s.dialogs.PaymentDialog;
import com.w38s.models.PpobProduct;
import com.w38s.helpers.ApiClient;
import com.w38s.helpers.DatabaseHelper;
import com.w38s.helpers.MessageHelper;
import com.w38s.helpers.NavigationHelper;
import com.w38s.helpers.SwipeDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContactPickerActivity so the payment dialog's phone and customer-id fields can be filled
 * through setSearchInput and onPicked.
 */
public class FavoritesActivity extends ContactPickerActivity {
    GridLayoutManager layoutManager;
    VoucherAdapter adapter;
    ApiClient apiClient;
    SQLiteDatabase database;
    ProgressBar progressBar;
    BottomNavigationView bottomNav;
    RecyclerView recyclerView;
    /**
     * Voucher id waiting to be removed from the table once the undo Snackbar closes; 0 means the
     * deletion was cancelled.
     */
    int pendingDeleteId;
    /**
     * Every favorite voucher id in display order, filled once by loadVoucherIds.
     */
    ArrayList<Integer> voucherIds = new ArrayList<>();
    /**
     * Ids requested by the latest loadNextPage call; its last element marks where the next page
     * starts.
     */
    ArrayList<Integer> loadedIds = new ArrayList<>();
    /**
     * pageCount is the number of pages the favorites fill, so paging stops once page reaches it;
     * prefetchThreshold lets a page load when the last visible row is within one item of the end.
     */
    int pageSize = 10, page = 1, pageCount = 0, totalItemCount = 0, lastVisiblePosition = 0, prefetchThreshold = 1;
    /**
     * Set while a page request is in flight so scroll events cannot start a second request.
     */
    boolean loading = false;

    /**
     * Attaches an ItemTouchHelper that allows swipes in both horizontal directions and no
     * dragging. A swipe removes the row from the adapter at once, but the table row is only
     * deleted after the undo Snackbar goes away.
     */
    private void setupSwipeToDelete() {
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws the danger-coloured background and delete icon under the row being swiped,
                // then lets the default drawing move the row itself.
                SwipeDecorator.Builder swipeDecorator = new SwipeDecorator.Builder(context, c, recyclerView, viewHolder,
                        dX, dY, actionState, isCurrentlyActive);
                swipeDecorator.setBackground(ContextCompat.getColor(context, R.color.danger));
                swipeDecorator.setIcon(R.drawable.ic_delete_forever_white_24dp);
                swipeDecorator.build().draw();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The product is kept before removal so the undo action can put the same object
                // back at its old position.
                PpobProduct product = adapter.getItem(position);
                adapter.removeItem(position);
                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, v -> {
                    // Clearing the pending id makes onDismissed skip the table delete.
                    pendingDeleteId = 0;
                    adapter.insertItem(position, product);
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // onShown stored the product id, so any dismissal other than a tap on
                        // cancel deletes the row from "favorites".
                        if (pendingDeleteId != 0) {
                            database.delete("favorites", "voucher_id=" + pendingDeleteId, null);
                            // Once the table is empty, the empty-state view is shown.
                            if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                        // Brings the bottom navigation back, because onShown slid it down out of
                        // view to make room for the Snackbar.
                        bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);
                        // The id is stored only once the Snackbar is on screen, so a cancel tap
                        // always comes after this assignment.
                        pendingDeleteId = product.getId();
                        bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * After a yes answer it deletes every favorite and restarts this activity, so the list, page
     * counters and empty state are rebuilt from the now empty table.
     */
    private void confirmDeleteAll() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
        dialog.setTitle(R.string.delete_all);
        dialog.setMessage(getString(R.string.clear_favorite_message));
        dialog.setNegativeButton(R.string.no, (dlg, which) -> {});
        dialog.setPositiveButton(R.string.yes, (dlg, which) -> {
            database.delete("favorites", null, null);
            MessageHelper.makeMessage(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, MessageHelper.SUCCESS).show();
            // Relaunches this screen with an "animation" extra and finishes the current instance.
            startActivity(getIntent().putExtra("animation", ""));
            finish();
        });
        dialog.show();
    }

    /**
     * Reads every favorite's voucher_id into voucherIds, sorted by last_order ascending with id
     * descending as the tie-break. It must run before loadNextPage, which pages over this list.
     */
    private void loadVoucherIds() {
        Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            // The column index is looked up again on every row; only voucher_id is used from the
            // selected columns.
            int id = cursor.getInt(cursor.getColumnIndex("voucher_id"));
            voucherIds.add(id);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Builds the next chunk of up to pageSize ids and posts them to the API. Example with 23
     * favorites and pageSize 10: the first call takes indexes 0 to 9; the next finds the last
     * loaded id at index 9 and takes 10 to 19; the third takes 20 to 22 because the loop skips
     * indexes past the list's length.
     */
    private void loadNextPage() {
        // With no favorites there is nothing to request, and the empty view was already set in
        // onCreate.
        if (voucherIds.size() == 0) return;
        int start = 0;
        if (loadedIds.size() != 0) {
            // The next page starts right after the position of the last id already loaded, found
            // by searching voucherIds for it.
            start = voucherIds.indexOf(loadedIds.get(loadedIds.size() - 1)) + 1;
            loadedIds.clear();
        }
        int length = voucherIds.size();
        StringBuilder idList = new StringBuilder();
        int end = pageSize + start;
        for (int i = start; i < end; i++) {
            if (i < length) {
                if (loadedIds.size() >= pageSize) break;
                loadedIds.add(voucherIds.get(i));
                // Each id is appended with a leading comma, so three ids give ",5,8,12".
                idList.append(",").append(voucherIds.get(i));
            }
        }
        // The shared base parameters are extended with the vouchers_by_id request, and the reply
        // is read under the same key.
        Map<String, String> postParams = prefs.baseParams();
        postParams.put("requests[vouchers_by_id][id]", idList.toString());
        apiClient.post(prefs.apiUrl("get"), postParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // Only the first page uses the shimmer placeholder; later pages show progressBar
                // instead.
                if (page == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                AlertHelper.showAlert(context, message, false);
                // Clears the in-flight flag and undoes the scroll listener's changes, so a later
                // scroll can retry.
                loading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if (page == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Two success flags are checked, the outer one for the whole call and the
                    // inner one for the vouchers_by_id request, and each failure shows its own
                    // message.
                    if (jsonResponse.getBoolean("success")) {
                        if (jsonResponse.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = jsonResponse.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for(int i = 0; i < results.length(); i++){
                                JSONObject result = results.getJSONObject(i);
                                // A returned voucher whose id is not among the ids just requested
                                // has its row removed from the favorites table; the product is
                                // still added to the list.
                                if (!loadedIds.contains(result.getInt("id"))) database.delete("favorites", "voucher_id=" + result.getInt("id"), null);
                                // Descriptions are collected by id as a string key and saved in
                                // one call after the loop, and only when at least one exists.
                                if (result.has("description")) descriptions.put(String.valueOf(result.getInt("id")), result.getString("description"));
                                PpobProduct product = new PpobProduct();
                                product.setId(result.getInt("id"));
                                product.setCode(result.getString("code"));
                                product.setName(result.getString("name"));
                                product.setImageThumbnail(result.getString("image_thumbnail"));
                                product.setPrice(result.getInt("price"));
                                product.setPriceStr(result.getString("price_str"));
                                product.setShipping(result.getInt("shipping"));
                                product.setWeight(result.getInt("weight"));
                                product.setMinQty(result.getInt("min_qty"));
                                product.setMaxQty(result.getInt("max_qty"));
                                product.setProductId(result.getString("product_id"));
                                // Provider id and name come from a nested "provider" object, so a
                                // result without it throws JSONException and stops adding the
                                // remaining results.
                                product.setProviderId(result.getJSONObject("provider").getInt("id"));
                                product.setProviderName(result.getJSONObject("provider").getString("name"));
                                adapter.addItem(product);
                            }
                            if (descriptions.size() > 0) prefs.saveDescriptions(descriptions);
                        }
                        else AlertHelper.showAlert(context, jsonResponse.getJSONObject("vouchers_by_id").getString("message"), false);
                    }
                    else AlertHelper.showAlert(context, jsonResponse.getString("message"), false);
                }
                catch (JSONException e) {
                    // A malformed reply shows the parser's message; the flags and views are still
                    // reset below.
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }
                // Reached on every path, after success or a parse failure, so paging can continue.
                loading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Tapping the favorites tab does nothing because this screen is already open; other tabs go
     * through NavigationHelper.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() == R.id.navb_favorite) return;
        NavigationHelper.navigate(context, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the exit transition, matching the transition turned off in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        //If user id or token not saved, skip the rest of the codes
        if (prefs.getUsername().isEmpty() || prefs.getToken().isEmpty()) {
            // The activity finishes before the login screen starts, so back from login does not
            // return here.
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        apiClient = new ApiClient(this);
        overridePendingTransition(0, 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        database = new DatabaseHelper(context).getReadableDatabase();
        long totalFavorites = DatabaseUtils.queryNumEntries(database, "favorites");
        // pageCount comes from the row count, e.g. 23 favorites with pageSize 10 gives ceil(2.3) =
        // 3 pages.
        pageCount = (int) Math.ceil((double) totalFavorites / pageSize);
        if (totalFavorites == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
        }
        bottomNav = findViewById(R.id.navigation_bottom);
        Menu menu = bottomNav.getMenu();
        menu.findItem(R.id.navb_favorite).setChecked(true);
        // Styles each bottom navigation item and every item in any submenu it has.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++)
                    styleMenuItem(subMenu.getItem(j));
            }
            styleMenuItem(menuItem);
        }
        progressBar = findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh relaunches the activity with an "animation" extra instead of
                // reloading in place, so all paging state starts again.
                startActivity(getIntent().putExtra("animation", ""));
                finish();
            }
        });
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        // The layout manager depends on whether images are shown; the options menu replaces it
        // when that setting changes.
        layoutManager = prefs.createLayoutManager(prefs.isImagesShown());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new VoucherAdapter(context);
        adapter.setOnItemListener(new VoucherAdapter.OnItemListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(context, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getItem(position));
                startActivity(i);
            }

            @Override
            public void onItemLongClick(int position) {
                // A long press opens the payment dialog for that product, without captcha or
                // dismiss listeners.
                PaymentDialog dialog = new PaymentDialog(FavoritesActivity.this);
                dialog.setProduct(adapter.getItem(position));
                dialog.setCaptchaListener(null);
                dialog.setDismissListener(null);
                dialog.setListener(new PaymentDialog.PaymentListener() {
                    @Override
                    public void fillPhone(TextInputEditText searchInput) {
                        // The phone and customer-id fields are both filled through the contact
                        // picker from ContactPickerActivity.
                        setSearchInput(searchInput);
                        onPicked();
                    }

                    @Override
                    public void fillCustomerId(TextInputEditText searchInput) {
                        setSearchInput(searchInput);
                        onPicked();
                    }

                    @Override
                    public void showError(String message) {
                        AlertHelper.showAlert(context, message, false);
                    }

                    @Override
                    public void onPaid(int orderId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", orderId);
                        startActivity(intent);
                        // After payment the transaction details open and this screen closes.
                        finish();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // Must run after recyclerView is assigned, since the touch helper attaches to it.
        setupSwipeToDelete();
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The RecyclerView sits inside a NestedScrollView, so the bottom is detected when
                // scrollY equals the content height minus the viewport height.
                if (scrollY == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Example: 10 items loaded and the last visible position is 9, so 10 <= 9 + 1
                    // holds, and with page 1 below pageCount 3 the second page is requested.
                    if (page < pageCount && !loading && totalItemCount <= lastVisiblePosition + prefetchThreshold) {
                        loading = true;
                        // page is increased before the request, so the page == 1 checks in the
                        // callbacks hold only for the first load from onCreate.
                        page += 1;
                        loadNextPage();
                        progressBar.setVisibility(View.VISIBLE);
                        bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
                    }
                }
            }
        });
        // The ids must be loaded before the first page is requested, because loadNextPage reads
        // voucherIds.
        loadVoucherIds();
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The image toggle is added only when images are enabled; show and hide are two separate
        // items and only one is visible at a time.
        if (prefs.isImagesEnabled()) {
            MenuItem showImage = menu.add(getString(R.string.show_images));
            showImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem hideImage = menu.add(getString(R.string.hide_images));
            hideImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            showImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    showImage.setVisible(false);
                    hideImage.setVisible(true);
                    prefs.setImagesShown(true);
                    MessageHelper.makeMessage(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, MessageHelper.INFO).show();
                    // A new layout manager replaces the old one, and the field is updated because
                    // the scroll listener reads its item counts.
                    layoutManager = prefs.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    return true;
                }
            });
            hideImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    hideImage.setVisible(false);
                    showImage.setVisible(true);
                    prefs.setImagesShown(false);
                    MessageHelper.makeMessage(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, MessageHelper.INFO).show();
                    layoutManager = prefs.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    return true;
                }
            });
            // The starting visibility follows the saved setting, so only the item that would
            // change the current state is visible.
            if (prefs.isImagesShown())
                showImage.setVisible(false);
            else
                hideImage.setVisible(false);
        }
        // The delete-all entry is always added, whether or not images are enabled.
        MenuItem deleteAll = menu.add(getString(R.string.delete_all));
        deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                confirmDeleteAll();
                return true;
            }
        });
        return true;
    }
}
