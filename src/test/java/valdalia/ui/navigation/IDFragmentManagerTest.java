/*
 * Drives IDFragmentManager inside a Robolectric FragmentActivity, Host, whose two panes are plain
 * LinearLayouts with fixed ids. Host gets the manager for its support FragmentManager and restores
 * it in onCreate from the saved state. It saves the manager in onSaveInstanceState, so stacks
 * survive recreation. shown idles the main looper for two seconds so pending transactions finish,
 * then joins the texts of a pane's children. Page fragments display their "n" argument, so a
 * pane's text names the fragments it holds.
 */
package valdalia.ui.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.*;
import android.support.v4.app.*;
import android.view.*;
import android.widget.*;

import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import valdalia.ui.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IDFragmentManagerTest {
    /**
     * These ids lie outside the framework's 0x01 and the app's 0x7f resource ranges.
     */
    static final int LEFT = 0x7e000001, RIGHT = 0x7e000002;

    public static class Host extends FragmentActivity {
        IDFragmentManager nav;

        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            for (int id : new int[]{LEFT, RIGHT}) {
                root.addView(new LinearLayout(this));
                root.getChildAt(root.getChildCount() - 1).setId(id);
            }
            setContentView(root);
            nav = IDFragmentManager.getInstance(getSupportFragmentManager());
            // The state is null on first creation and carries the saved stacks after recreate.
            nav.instantiateFragments(state);
        }

        protected void onSaveInstanceState(Bundle out) {
            super.onSaveInstanceState(out);
            nav.onSaveInstanceState(out);
        }

        String shown(int pane) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ViewGroup group = findViewById(pane);
            String s = "";
            // Joins the children in order, so a pane holding both "list" and "detail" would read
            // "listdetail".
            for (int i = 0; i < group.getChildCount(); i++) s += ((TextView) group.getChildAt(i)).getText();
            return s;
        }
    }

    public static class Page extends Fragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView text = new TextView(getContext());
            text.setText(getArguments().getString("n"));
            return text;
        }
    }

    static Page page(String name) {
        Page page = new Page();
        page.setArguments(new Bundle());
        page.getArguments().putString("n", name);
        return page;
    }

    @Test
    public void pushPopSwitchAndCommitShowTheRightFragments() {
        ActivityController<Host> ctl = Robolectric.buildActivity(Host.class).setup();
        IDFragmentManager nav = ctl.get().nav;
        UUID a = nav.push(LEFT, page("A")).commit();
        nav.push(LEFT, page("B")).commit();
        assertEquals("B", ctl.get().shown(LEFT));
        // Nothing is pending after the previous commit, so commit returns null.
        assertNull(nav.commit());
        nav.pop().commit();
        assertEquals("A", ctl.get().shown(LEFT));
        assertFalse(nav.hasBackstack());

        // init starts another stack rooted at T and returns its id. The later switch back to a
        // shows D, which means C and D were pushed onto a's stack.
        UUID tab = nav.init(LEFT, page("T"));
        nav.push(LEFT, page("C")).push(LEFT, page("D")).commit();
        nav.switchTo(tab, true).commit();
        assertEquals("T", ctl.get().shown(LEFT));
        FragmentManager first = ctl.get().getSupportFragmentManager();
        // Recreation drops the old FragmentManager's singleton, and the new Host restores the
        // stacks from the saved bundle.
        ctl.recreate();
        assertFalse(IDFragmentManager.singletons.containsKey(first));
        nav = ctl.get().nav;
        nav.switchTo(a, true).commit();
        assertEquals("D", ctl.get().shown(LEFT));
        nav.pop().commit();
        assertEquals("C", ctl.get().shown(LEFT));
        nav.popTo(a).commit();
        assertEquals("A", ctl.get().shown(LEFT));
        // Popping the root A returns null, the following commit returns null, and the pane ends
        // empty.
        assertNull(nav.pop());
        assertNull(nav.commit());
        assertEquals("", ctl.get().shown(LEFT));
    }

    @Test
    public void poppingTheSecondPaneKeepsTheFirst() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.nav.push(LEFT, page("list")).commit();
        host.nav.push(RIGHT, page("detail")).commit();
        assertEquals("listdetail", host.shown(LEFT) + host.shown(RIGHT));
        // Only the latest entry, detail in the right pane, is removed; the left pane keeps list.
        host.nav.pop().commit();
        assertEquals("list", host.shown(LEFT) + host.shown(RIGHT));
    }

    @Test
    public void popToMatchesAnEqualIdAndPopsAfterARestoreThroughAParcel() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        IDFragmentManager nav = host.nav;
        UUID a = nav.push(LEFT, page("A")).commit();
        nav.push(LEFT, page("B")).push(LEFT, page("C")).commit();
        // A copy of the id parsed from its string still matches, so popTo compares ids by value.
        nav.popTo(UUID.fromString(a.toString())).commit();
        assertEquals("A", host.shown(LEFT));

        nav.push(LEFT, page("B")).commit();
        Bundle out = new Bundle();
        nav.onSaveInstanceState(out);
        // Round-tripping the bundle through a Parcel makes the restore work on unmarshalled data
        // rather than on the same objects.
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        nav.instantiateFragments(Bundle.CREATOR.createFromParcel(parcel));
        nav.pop().commit();
        assertEquals("A", host.shown(LEFT));
        // popTo(null) returns the manager, so the push chains onto it.
        nav.popTo(null).push(LEFT, page("D")).commit();
        assertEquals("D", host.shown(LEFT));
    }

    /**
     * Values are injected by annotation: "n" from the fragment arguments, "i" from the activity
     * intent, and text1 found in the layout and also passed to the Init method. The class name
     * leads to a lookup of layout/frg_no_such_page.xml, which is logged under the tag IDFragment.
     * getLayoutResource calls super for that lookup and log, then returns simple_list_item_1.
     */
    public static class TstPageNoSuchPage extends IDFragment {
        @BundleObject("n") String name;
        @IntentObject("i") Integer fromIntent;
        @Layout.InitView(android.R.id.text1) TextView text;
        View initView;

        protected int getLayoutResource() {
            super.getLayoutResource();
            return android.R.layout.simple_list_item_1;
        }

        @Init(android.R.id.text1)
        void init(View v) {
            initView = v;
            text.setText(name + fromIntent);
        }
    }

    @Test
    public void idFragmentLooksUpItsLayoutAndInjectsValues() {
        // The intent carries i = 7, so with the argument "x" the text reads "x7".
        Host host = Robolectric.buildActivity(Host.class, new Intent().putExtra("i", 7)).setup().get();
        TstPageNoSuchPage page = new TstPageNoSuchPage();
        host.nav.push(LEFT, page.addArg("n", "x")).commit();
        assertEquals("x7", host.shown(LEFT));
        // The view injected into text and the view passed to init are the same object.
        assertSame(page.text, page.initView);
        assertTrue(ShadowLog.getLogsForTag("IDFragment").get(0).msg.contains("'layout/frg_no_such_page.xml'"));
    }
}
