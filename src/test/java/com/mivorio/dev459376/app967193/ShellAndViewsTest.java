/*
 * Checks the app's shell and view classes with Robolectric. It covers the drawer's section list
 * and what opening one starts, the inset painting of the three scrim layouts, a text view that
 * stays focused, a recycler view that drops its adapter when detached, and Glide's decode format.
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which the inset test reads
 * back.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/** J2's section drawer, J17's custom views and J18's Glide module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellAndViewsTest {

    @Test
    public void theDrawerListsTheFiveSectionsAndOpensThePickedOne() {
        Activity activity = Robolectric.buildActivity(Website732032.class).setup().get();
        ListView sections = (ListView) activity.findViewById(R.id.drawer_list);
        // The drawer list has to sit directly inside a ScrimInsetsFrameLayout.
        assertTrue(sections.getParent() instanceof ScrimInsetsFrameLayout);
        String[] titles = {"Podcast", "News", "Events", "Shop", "Contact"};
        assertEquals(titles.length, sections.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], sections.getAdapter().getItem(i));
        }
        // Position 4 is the last entry, "Contact", and the click should start exactly that
        // activity.
        sections.performItemClick(null, 4, 4);
        assertEquals(Website732324.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScrimInsetsLayoutsPaintTheirInsets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each layout's two-argument constructor reads its inset colour from this attribute.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/inset_scrim").build();
        int scrim = context.getResources().getColor(R.color.inset_scrim);
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            // With no insets applied yet, nothing is painted and the top pixel stays fully
            // transparent.
            assertEquals(type.getSimpleName(), 0, pixels(layout)[0]);

            // fitSystemWindows is protected on View, so it is reached through reflection.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            assertTrue((Boolean) fit.invoke(layout, new Rect(10, 20, 0, 30)));
            // The Rect gives left 10, top 20, right 0 and bottom 30. On the 100 × 200 layout,
            // (50,5) lies in rows 0–19, (50,195) in rows 170–199 and (5,100) in columns 0–9.
            // (50,100) is outside all the insets, and (95,100) stays clear because the right inset
            // is 0.
            int[] painted = pixels(layout);
            assertEquals(type.getSimpleName(), scrim, painted[0]);   // top band
            assertEquals(type.getSimpleName(), scrim, painted[1]);   // bottom band
            assertEquals(type.getSimpleName(), scrim, painted[2]);   // left strip
            assertEquals(type.getSimpleName(), 0, painted[3]);       // middle
            assertEquals(type.getSimpleName(), 0, painted[4]);       // right edge: no right inset
        }
    }

    /** Top, bottom, left, middle and right pixels of the layout drawn at 100 × 200. */
    private static int[] pixels(View layout) {
        // Exact specs fix the size at 100 × 200 whatever the layout's own parameters say, so the
        // sample coordinates are predictable.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(50, 195), bitmap.getPixel(5, 100),
                bitmap.getPixel(50, 100), bitmap.getPixel(95, 100)};
    }

    @Test
    public void scrollingTextViewKeepsReportingFocus() {
        ScrollingTextView text = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // The view should keep reporting focus even after clearFocus, presumably so its text keeps
        // scrolling.
        text.clearFocus();
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // The list is created from a real activity so it can be attached to that activity's
        // content view and later detached from it.
        Activity activity = Robolectric.buildActivity(Website732030.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // The adapter has no items; only its identity is checked.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        list.setAdapter(adapter);
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        content.addView(list);
        assertSame(adapter, list.getAdapter());
        // Removing the list from the attached content view detaches it, which should clear its
        // adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        // Glide.get builds the Glide singleton with the app's configuration applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not accessible from here, so it is opened through reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
