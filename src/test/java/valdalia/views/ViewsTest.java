/*
 * Exercises the library's custom views, adapters, animations and helpers under Robolectric native
 * graphics, so drawing writes real pixels into a shared 300 by 300 bitmap. attrs builds an
 * AttributeSet from attribute and value pairs. draw measures and lays out a view twice at an exact
 * size, clears the bitmap and draws into it. Tests check positions, pixels, recorded text labels
 * and callbacks after those steps.
 */
package valdalia.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.graphics.*;
import android.os.Looper;
import android.support.v7.widget.*;
import android.util.AttributeSet;
import android.view.*;
import android.view.animation.*;
import android.widget.*;

import com.valdalia.R;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.*;

import valdalia.helpers.*;
import valdalia.ui.IDHolder;
import valdalia.ui.RecyclerAdapter;
import valdalia.ui.RecyclerSpacing;
import valdalia.volley.LruBitmapCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    Context c = RuntimeEnvironment.getApplication();
    Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    List<String> seen = new ArrayList<>();
    static final int TEXT = android.R.layout.simple_list_item_1;

    /**
     * Arguments alternate: an Integer attribute id at each even index, then its String value; an
     * odd count throws on the missing value.
     */
    static AttributeSet attrs(Object... kv) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        for (int i = 0; i < kv.length; i += 2) b.addAttribute((Integer) kv[i], (String) kv[i + 1]);
        return b.build();
    }

    <V extends View> V draw(V v, int w, int h) {
        // The pass runs twice, so a view that requests layout again during its first pass ends
        // measured in its settled state.
        for (int i = 0; i < 2; i++) {
            v.requestLayout();
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, w, h);
        }
        // Clearing to 0 makes every pixel transparent, so pixel checks see only the view just
        // drawn.
        bitmap.eraseColor(0);
        v.draw(new Canvas(bitmap));
        return v;
    }

    static View text(View v, String item) {
        ((TextView) v).setText(item);
        return v;
    }

    @Test
    public void viewsBuiltWithTheirAttributesDoTheirJob() throws Exception {
        IDSwitchView sw = draw(new IDSwitchView(c, attrs(R.attr.onSwitch, "@drawable/dot_selected",
                R.attr.offSwitch, "@drawable/dot_unselected", R.attr.animationDuration, "1")), 200, 60);
        // Unchecked, the drawable starts at left 0. After the click, a sleep longer than the 1 ms
        // animation and a redraw, it sits at 152: the width 200 less 48.
        assertEquals(0, sw.switchDrawable.getBounds().left);
        sw.performClick();
        Thread.sleep(5);
        draw(sw, 200, 60);
        assertTrue(sw.isChecked());
        assertEquals(200 - 48, sw.switchDrawable.getBounds().left);

        Activity act = Robolectric.setupActivity(Activity.class);
        IDSwipeView pager = new IDSwipeView(c, attrs(R.attr.continuous, "true"));
        act.setContentView(pager);
        pager.setAdapter(new IDSwipeViewAdapter<String>(TEXT, new ArrayList<>(Arrays.asList("a", "b", "c"))) {
            public View getView(View v, int position, String item) { return text(v, item); }
            public void onEnterView(int position, String item) { seen.add(position + item); }
        });
        // The continuous pager takes 4 as list index 4 mod 3 = 1, "b". Position 302 comes back as
        // 5, which maps to index 2, "c", so onEnterView sees "1b" then "2c".
        draw(pager, 300, 100).setCurrentItem(4, false);
        pager.setCurrentItem(302, false);
        assertEquals(5, pager.getCurrentItem());
        assertEquals(Arrays.asList("1b", "2c"), seen);

        valdalia.views.graph.IDGraphView graph = draw(new valdalia.views.graph.IDGraphView(c,
                attrs(R.attr.maxX, "2", R.attr.paintStyle, "fill")), 200, 100);
        assertEquals(Paint.Style.FILL, graph.getPaintStyle());
        // With maxX 2 over 200 px, x = 1 maps to 100, and y = 1 maps to the top row 0.
        // getRealPoint inverts this, so (200, 100) gives (2, 0).
        assertEquals(new PointF(100, 0), graph.getGraphPoint(new PointF(1, 1)));
        assertEquals(new PointF(2, 0), graph.getRealPoint(new PointF(200, 100)));
        valdalia.views.graph.IDGraphBars bars = new valdalia.views.graph.IDGraphBars(c);
        graph.addDelegate(bars);
        draw(bars, 200, 20);
        graph.setMaxX(4);
        draw(graph, 200, 100);
        List<String> labels = new ArrayList<>();
        // Overriding drawText records each label as "text@x" instead of painting it.
        Canvas recorder = new Canvas(bitmap) {
            public void drawText(String text, float x, float y, Paint paint) { labels.add(text + "@" + x); }
        };
        bars.setModeCount(2);
        bars.setFormat("%.0f");
        bars.draw(recorder);
        bars.setModeDifference(-3, 1.5f);
        bars.setFormatter(value -> value + "h");
        bars.draw(recorder);
        // With maxX 4 across 200 px, each unit is 50 px. Mode count 2 labels 0, 2 and 4 at x 0,
        // 100 and 200. Mode difference 1.5 labels 0, 1.5 and 3.0 at 0, 75 and 150, each passed
        // through the formatter that appends "h".
        assertEquals(Arrays.asList("0@0.0", "2@100.0", "4@200.0", "0.0h@0.0", "1.5h@75.0", "3.0h@150.0"), labels);
        IDGraphView old = new IDGraphView(c, attrs(R.attr.minX, "-1", R.attr.maxY, "2", R.attr.paintColor, "#ff0000"));
        Path path = new Path();
        path.moveTo(-1, 0);
        path.lineTo(1, 2);
        old.setPath(path);
        draw(old, 200, 100);
        // The path runs from (-1, 0) to (1, 2) on a graph with minX -1 and maxY 2, and the centre
        // pixel (100, 50) must be painted red.
        assertEquals(Color.RED, bitmap.getPixel(100, 50));

        AttributeSet a = attrs(R.attr.leftLayout, "@android:layout/simple_list_item_1", R.attr.leftInset, "40px", R.attr.paddingInset, "10px");
        // The same attributes must produce the same layout in both IDGraphFrameLayout classes, the
        // one in this package and the one in the graph package.
        for (FrameLayout f : new FrameLayout[]{new IDGraphFrameLayout(c, a), new valdalia.views.graph.IDGraphFrameLayout(c, a)}) {
            f.addView(new View(c));
            draw(f, 500, 300);
            // The inflated left layout is child 0 and is 50 px wide; the added view, child 1,
            // starts at 40.
            assertEquals(50, f.getChildAt(0).getWidth());
            assertEquals(40, f.getChildAt(1).getLeft());
            for (int i = 0; i < 2; i++)
                f.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Measuring with an unspecified height still gives 300, the height from the earlier
            // exact layout.
            assertEquals(300, f.getMeasuredHeight());
        }

        IDDotLineView dots = new IDDotLineView(c, attrs(R.attr.betweenSpace, "10px"));
        dots.setDotCount(3);
        dots.setSelectedDot(1);
        // With dot 1 selected and betweenSpace 10px, the selected drawable's left edge is expected
        // at 18 + 48 + 10 = 76.
        assertEquals(18 + 48 + 10, draw(dots, 200, 60).selectedDrawable.getBounds().left);

        // In a 100 by 100 bar graph, the bar for 1000 reaches near the top at x 25. The bar for
        // 500 leaves y 10 transparent at x 75 and fills y 90.
        draw(new GraphView(c, attrs()).setGraphType(GraphView.BAR).setGraphValues(new int[]{1000, 500}, null, null), 100, 100);
        assertEquals(Color.BLACK, bitmap.getPixel(25, 10));
        assertEquals(0, bitmap.getPixel(75, 10));
        assertEquals(Color.BLACK, bitmap.getPixel(75, 90));
        // A missing font makes setDefaultFonts return false. The following views, including one
        // named with that missing font, must still lay out and draw.
        assertFalse(IDTextView.setDefaultFonts(c, "none.ttf"));
        for (View v : new View[]{new IDTextView(c, attrs(R.attr.font_name, "none.ttf")), new DotLine(c, attrs()), new IDSwitchView(c), new IDDotLineView(c)})
            draw(v, 100, 40);

        View v = new View(c);
        v.setLayoutParams(new ViewGroup.LayoutParams(10, 100));
        Transformation t = new Transformation();
        // The resize runs from 100 to 300 over 100 ms. The first call at 1000 sets the start time,
        // so 1050 is halfway and gives height 200. The fade has finished by 1200 and leaves the
        // view INVISIBLE.
        Animation resize = new ResizeAnimation(v, 100, 300), fade = IDAnimation.fadeView(v, 100, false);
        resize.setDuration(100);
        resize.getTransformation(1000, t);
        resize.getTransformation(1050, t);
        assertEquals(200, v.getLayoutParams().height);
        fade.getTransformation(1000, t);
        fade.getTransformation(1200, t);
        assertEquals(View.INVISIBLE, v.getVisibility());
    }

    @Test
    public void adapterShowsItsItemsSortedWithoutChangingTheList() {
        List<String> list = new ArrayList<>(Arrays.asList("b", "c", "a"));
        IDAdapter<String> adapter = new IDAdapter<String>(c, TEXT, list, true) {
            public View getView(View v, String item) { return text(v, item); }
            public int compare(String l, String r) { return l.compareTo(r); }
        };
        list.add("0");
        adapter.notifyDataSetChanged();
        for (int i = 0; i < 4; i++)
            assertEquals("0abc".substring(i, i + 1), ((TextView) adapter.getView(i, null, new ListView(c))).getText());
        assertEquals(Arrays.asList("b", "c", "a", "0"), list);
    }

    @Test
    public void recyclerSpacingPadsTheOuterSideOfTheEndItems() {
        for (int orientation : new int[]{RecyclerView.HORIZONTAL, RecyclerView.VERTICAL}) {
            RecyclerView rv = new RecyclerView(c);
            LinearLayoutManager lm = new LinearLayoutManager(c, orientation, false);
            rv.setLayoutManager(lm);
            rv.addItemDecoration(new RecyclerSpacing(10, 40));
            rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) { return new RecyclerView.ViewHolder(new View(c)) {}; }
                public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {}
                public int getItemCount() { return 3; }
            });
            draw(rv, 300, 300);
            View first = rv.getChildAt(0), last = rv.getChildAt(2);
            boolean h = orientation == RecyclerView.HORIZONTAL;
            assertEquals(40, h ? lm.getLeftDecorationWidth(first) : lm.getTopDecorationHeight(first));
            assertEquals(5, h ? lm.getRightDecorationWidth(first) : lm.getBottomDecorationHeight(first));
            assertEquals(40, h ? lm.getRightDecorationWidth(last) : lm.getBottomDecorationHeight(last));
        }
    }

    @Test
    public void pagerAndTouchRepeatFollowTheirInput() throws Exception {
        Activity act = Robolectric.setupActivity(Activity.class);
        for (boolean continuous : new boolean[]{false, true}) {
            IDSwipeView pager = new IDSwipeView(c, attrs(R.attr.continuous, String.valueOf(continuous)));
            act.setContentView(pager);
            IDSwipeViewAdapter<String> adapter = new IDSwipeViewAdapter<String>(TEXT, new ArrayList<>(Arrays.asList("a", "b", "c"))) {
                public View getView(View v, int position, String item) { return text(v, item); }
                public void onEnterView(int position, String item) {}
            };
            pager.setAdapter(adapter);
            // The non-continuous pager at item 1 holds three child views. Shrinking its items to
            // one leaves a single child and no view at position 2, and null items leave none. The
            // continuous pager must only take the same changes without throwing.
            draw(pager, 300, 100).setCurrentItem(continuous ? 4 : 1, false);
            assertEquals(3, pager.getChildCount());
            adapter.setItems(new ArrayList<>(continuous ? Collections.<String>emptyList() : Arrays.asList("a")));
            if (!continuous) {
                assertEquals(1, pager.getChildCount());
                assertNull(adapter.getViewAtPosition(2));
            }
            adapter.setItems(null);
            if (!continuous)
                assertEquals(0, pager.getChildCount());
        }

        View button = new View(c);
        act.setContentView(button);
        List<String> events = new ArrayList<>();
        // The recorded order is down, up and action. Holding the press for 500 ms and idling the
        // main looper after release lets the queued action run after "up".
        ContinuousTouchEvent touch = new ContinuousTouchEvent(50, 3000) {
            public void onDown(View v) { events.add("down"); }
            public void onUp(View v) { events.add("up"); }
            public void onAction(View v) { events.add("action"); }
        };
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0), up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        touch.onTouch(button, down);
        Thread worker = touch.bgThread;
        Thread.sleep(500);
        touch.onTouch(button, up);
        shadowOf(Looper.getMainLooper()).idle();
        touch.onTouch(button, down);
        // A second press reuses the same background thread. After CancelAction the release records
        // no further "up", and the view is no longer pressed.
        assertSame(worker, touch.bgThread);
        touch.CancelAction();
        touch.onTouch(button, up);
        assertFalse(touch.isPressed());
        assertEquals(Arrays.asList("down", "up", "action", "down"), events);
    }

    @Test
    public void recyclerIdsAndImageCacheKeepTheirData() throws Exception {
        // A local subclass exposes the protected longFromHex. The results show that only the first
        // 16 hex digits are read, and "ffffffffffffffff" becomes -1 in two's complement.
        class Ids extends RecyclerAdapter<IDHolder<String>, String> {
            protected List<String> getList() { return null; }
            public IDHolder<String> onCreateViewHolder(ViewGroup parent, int type) { return null; }
            long hex(String s) { return longFromHex(s); }
        }
        Ids ids = new Ids();
        assertEquals(0xabcL, ids.hex("abc"));
        assertEquals(0x0123456789abcdefL, ids.hex("0123456789abcdef0123"));
        assertEquals(0x0123456789abcdefL, ids.hex("0123456789abcdef0123456789abcdef0123"));
        assertEquals(-1L, ids.hex("ffffffffffffffff"));

        // Twenty small bitmaps are put in the cache. The test waits up to five seconds for 20
        // non-empty files under files/volley, pauses a little longer, then counts this process's
        // open descriptors under that directory in /proc/self/fd; none may remain.
        LruBitmapCache cache = new LruBitmapCache(c, 1 << 20);
        for (int i = 0; i < 20; i++)
            cache.putBitmap("u" + i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File dir = new File(c.getFilesDir(), "volley");
        for (int tries = 0; tries < 100 && Arrays.stream(dir.listFiles()).filter(f -> f.length() > 0).count() < 20; tries++)
            Thread.sleep(50);
        Thread.sleep(300);
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().startsWith(dir.getCanonicalPath())) open++;
        assertEquals(0, open);
    }
}
