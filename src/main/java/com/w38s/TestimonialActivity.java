/*
 * Shows testimonials page by page in a RecyclerView inside a NestedScrollView. loadTestimonials
 * posts the current page number, appends each result to the adapter and records the total page
 * count. Two scroll listeners call loadNextPage, which shows the progress bar, scrolls to the
 * bottom and moves to the next page before loading it. isLoading keeps scroll events from starting
 * a second request, and a failed later page rolls currentPage back. Pulling to refresh restarts
 * the activity.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pulsapaket.v2.R;
import com.w38s.adapters.TestimonialAdapter;
import com.w38s.dialogs.AlertHelper;
import com.w38s.models.Testimonial;
import com.w38s.helpers.ApiClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseActivity {

    /**
     * 1-based; raised before each further request and lowered again if that request fails.
     */
    int currentPage = 1;
    /**
     * Zero until the first response, so currentPage < totalPages blocks scroll-triggered loads
     * until then.
     */
    int totalPages = 0;
    ProgressBar progressBar;
    /**
     * Set by the scroll listeners before a load and cleared in both callbacks.
     */
    boolean isLoading = false;
    ApiClient apiClient;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TestimonialAdapter adapter;
    /**
     * How close the last visible position may come to the item count before the next page loads.
     */
    int visibleThreshold = 1;
    int totalItemCount, lastVisibleItem;
    NestedScrollView scrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);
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

        apiClient = new ApiClient(TestimonialActivity.this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts with the same intent, so loading begins again from page 1 with fresh
                // state.
                startActivity(getIntent());
                finish();
            }
        });

        totalItemCount = 0;
        lastVisibleItem = 0;

        progressBar = findViewById(R.id.progressBar);
        scrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolled to the bottom of the content
                if (scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())) {

                    // E.g. 10 items with last visible position 9 give 10 <= 9 + 1 and load;
                    // position 8 gives 10 <= 9 and does not.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if (currentPage < totalPages && !isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        isLoading = true;
                        loadNextPage();
                    }
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Keep loading while the list does not fill the scroll view
                if (currentPage < totalPages && !isLoading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    // Set before the call so further scroll events cannot start a second load.
                    isLoading = true;
                    loadNextPage();
                }
            }
        });

        loadTestimonials();
    }

    private void loadTestimonials() {
        Map<String, String> params = prefs.baseParams();
        // The page number sent is whatever currentPage holds now, already raised by loadNextPage.
        params.put("requests[testimonial][page]",String.valueOf(currentPage));

        apiClient.post(prefs.apiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // progressLayout is the full-screen loader for the first page; later pages only
                // use progressBar.
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        // The page count is read from every successful response, so totalPages
                        // follows the server.
                        totalPages = jsonObject.getJSONObject("testimonial").getInt("pages");
                        JSONArray items = jsonObject.getJSONObject("testimonial").getJSONArray("results");

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            // A missing field throws JSONException and stops the loop; items added
                            // before it stay in the list.
                            testimonial.setUser(item.getBoolean("is_user"));
                            testimonial.setName(item.getString("name"));
                            testimonial.setPhone(item.getString("phone"));
                            testimonial.setMessage(item.getString("message"));
                            testimonial.setDate(item.getString("date"));
                            adapter.addItem(testimonial);
                        }
                    } else {
                        // A response with success false shows the server's message and adds
                        // nothing.
                        AlertHelper.showAlert(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.showAlert(context, e.getMessage(), false);
                }

                // Cleared on every outcome so the next scroll to the bottom can load again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // A failed later page is undone so the same page is asked for next time; page
                    // 1 is never lowered below 1.
                    currentPage -= 1;
                }

                AlertHelper.showAlert(context,message,false);
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadNextPage() {
        // The bar is shown before posting so the scroll below can bring it into view.
        progressBar.setVisibility(View.VISIBLE);
        // The runnable waits in the UI thread's queue and runs after this call returns, not at
        // once.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                // Raised before the request; onError lowers it again if the request fails.
                currentPage += 1;
                loadTestimonials();
            }
        });
    }
}
