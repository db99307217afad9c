/*
 * Drives TestimonialActivity against the stub server. Pages of testimonials load as the nested
 * scroll view reaches its bottom, and a swipe refresh restarts the screen from page one. A failed
 * page can be asked for again, and a refused session shows the server's message in a dialog.
 * Helpers read the adapter count, fetch laid-out rows and scroll to the end. Each test signs in
 * first except the refusal test, which relies on having no token.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pulsapaket.v2.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StubServer;

public class TestimonialActivityTest extends ServerTest {

    private TestimonialActivity start() {
        return Robolectric.buildActivity(TestimonialActivity.class).setup().get();
    }

    private int count(TestimonialActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /**
     * Waits for layout so a view holder exists at that position, since
     * findViewHolderForAdapterPosition returns null for rows not yet bound.
     */
    private View row(TestimonialActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> !list.isLayoutRequested());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void scrollDown(TestimonialActivity activity) {
        NestedScrollView view = activity.findViewById(R.id.nestedScrollView);
        waitFor(() -> !view.isLayoutRequested());
        // The bottom is the content height minus the viewport, e.g. 3000 - 1800 = 1200. Scrolling
        // to one pixel short and then to the end, twice, makes each scroll a real change of
        // position that ends at the bottom.
        int bottom = view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight();
        for (int i = 0; i < 2; i++) {
            view.scrollTo(0, bottom - 1);
            view.scrollTo(0, bottom);
        }
    }

    @Test
    public void pagesLoadOnScrollOneAtATimeAndRefreshStartsAgain() throws Exception {
        signIn("budi");
        TestimonialActivity activity = start();
        // The first page holds 10 rows. Row 0 is budi's own testimonial in the own colour, and the
        // others are white.
        waitFor(() -> count(activity) == 10);
        assertTrue(screen(activity).contains("081234561234\nToken langsung masuk, mantap!"));
        assertEquals(activity.getColor(R.color.testimonial_own), ((ColorDrawable) row(activity, 0).getBackground()).getColor());
        assertEquals(activity.getColor(R.color.white), ((ColorDrawable) row(activity, 1).getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());

        scrollDown(activity);
        // Counts grow 10, 20, then 26, so the third page holds only 6 and is the last. One more
        // scroll must show neither the progress bar nor an error dialog.
        waitFor(() -> count(activity) == 20);
        assertEquals(2, activity.currentPage);
        scrollDown(activity);
        waitFor(() -> count(activity) == 26);
        scrollDown(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(null, shownDialog());

        // SwipeRefreshLayout keeps its listener in a private field, read by reflection so a
        // refresh runs without a gesture. The activity then finishes and starts itself again with
        // the intent picked up below.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        assertTrue(activity.isFinishing());
        TestimonialActivity again = Robolectric.buildActivity(TestimonialActivity.class, nextStarted()).setup().get();
        waitFor(() -> count(again) == 10);
        // After the restart the list begins again at page one, and the fourth text of row 0 is its
        // message.
        assertEquals("Token langsung masuk, mantap!", texts(row(again, 0)).split("\n")[3]);
    }

    /**
     * A 4000dp-tall screen fits the whole first page, so no scroll is possible and the callbacks
     * are fired by reflection instead.
     */
    @Test
    @Config(qualifiers = "h4000dp")
    public void shortListAsksForEachNextPageOnce() {
        signIn("budi");
        TestimonialActivity activity = start();
        waitFor(() -> count(activity) == 10);
        // The list is shorter than the screen, and scroll callbacks come before the next page is asked for.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 3; i++) {
            ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrolled", ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        }
        waitFor(() -> count(activity) == 26 && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Three callbacks must ask for pages 2 and 3 once each, giving 26 rows and currentPage 3
        // with no page repeated.
        assertEquals(3, activity.currentPage);
        // Row 10 is the first row of page two, so the pages were added in order.
        assertTrue(texts(row(activity, 10)).startsWith("Putri J."));
    }

    @Test
    public void failedLaterPageIsAskedForAgain() {
        signIn("budi");
        TestimonialActivity activity = start();
        waitFor(() -> count(activity) == 10);
        // With the server stopped, the next page's request fails: an error dialog shows and the
        // progress bar hides.
        server.stop();
        scrollDown(activity);
        waitFor(() -> shownDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        shownDialog().dismiss();

        // A new stub server on the same port starts with its own state, so budi's token is saved
        // again before the same page is asked for.
        server = new StubServer(8910);
        server.start();
        signIn("budi");
        scrollDown(activity);
        waitFor(() -> count(activity) == 20);
        assertTrue(texts(row(activity, 10)).startsWith("Putri J."));
    }

    @Test
    public void refusalShowsTheServerMessage() {
        // No signIn here, so the server refuses. The dialog carries its "Sesi berakhir" message
        // and no rows load.
        TestimonialActivity activity = start();
        waitFor(() -> shownDialog() != null);
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("Sesi berakhir"));
        assertEquals(0, count(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }
}
