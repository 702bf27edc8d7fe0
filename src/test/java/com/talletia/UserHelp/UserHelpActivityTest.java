/*
 * Robolectric tests of the help list. They start UserHelpActivity, read back the visible rows of
 * the ExpandableListView, tap rows and type queries into the action-bar SearchView. Then they
 * check row text, group arrows, expansion, search results and the intent each tap starts.
 * UserHelpShowDetailActivityTest also uses these helpers.
 */
package com.talletia.UserHelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The very tall screen lets the list lay out every row at once, so getChildCount sees them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UserHelpActivityTest {
    static final String FOOTER = "These tips are for reference only and carry no warranty.";
    /**
     * The twelve group names in list order; index 8 is Online FAQ.
     */
    static final List<String> GROUPS = Arrays.asList("Common gestures", "Mobile data connection", "Wi-Fi network",
            "Phone as Wi-Fi hotspot", "Install and uninstall apps", "Connect to a computer", "Common functions",
            "Phone system", "Online FAQ", "Save battery", "PC software", "User manual");

    /** Starts the app as the launcher does; the tall screen lays out every row. */
    static ExpandableListView start() {
        // visible() attaches the window so the list is laid out, and idling runs posted work.
        Activity activity = Robolectric.buildActivity(UserHelpActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment tag gives the list its own id.
        return activity.findViewById(R.id.showListFrg);
    }

    /** The text of each shown row: a topic's name, or the header or footer. */
    static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Topic rows hold their name in text1; a row without it is itself the TextView, as the
            // header and footer are.
            TextView text = row.findViewById(R.id.text1);
            // Hidden rows are left out.
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(((TextView) (text != null ? text : row)).getText().toString());
            }
        }
        return rows;
    }

    static View row(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text1);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** Taps the row and returns the activity that the tap started, if any. */
    static Intent tap(ExpandableListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        // Goes through the list's own click handling, as a tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started nothing, as for a group that expands.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    /**
     * setQuery with submit false fires only onQueryTextChange.
     */
    static void search(ExpandableListView list, String query) {
        ((SearchView) ((Activity) list.getContext()).getActionBar().getCustomView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int arrow(ExpandableListView list, String name) {
        ImageView image = row(list, name).findViewById(R.id.image);
        // Gives the resource the arrow was created from, or 0 when the arrow is hidden.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    static void assertDetail(Intent intent, int groupPosition, int childPosition, int title) {
        assertEquals(UserHelpShowDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The default -2 tells an absent extra apart from a childPosition of -1.
        assertEquals(groupPosition, intent.getIntExtra("groupPosition", -2));
        assertEquals(childPosition, intent.getIntExtra("childPosition", -2));
        assertEquals(title, intent.getIntExtra("title", 0));
    }

    @Test
    public void startShowsEveryGroupArrowsOnGroupsWithChildrenAndTheFooter() {
        ExpandableListView list = start();
        List<String> expected = new ArrayList<>(GROUPS);
        expected.add(FOOTER);
        assertEquals(expected, rows(list));
        for (String group : GROUPS) {
            // Only these two groups have children, so only they show the collapsed arrow2.
            boolean hasChildren = group.equals("Common functions") || group.equals("Phone system");
            assertEquals(group, hasChildren ? R.drawable.arrow2 : 0, arrow(list, group));
        }
    }

    @Test
    public void theListFragmentAlsoShowsWhenAddedToAContainer() {
        Activity activity = Robolectric.buildActivity(UserHelpActivity.class).setup().get();
        UserHelpShowListFragment fragment = new UserHelpShowListFragment();
        // The fragment also works when added in code to the content container, not only from the
        // layout.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ExpandableListView list = (ExpandableListView) fragment.getView();
        assertEquals(GROUPS.size(), list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void tappingAGroupWithChildrenExpandsAndCollapsesIt() {
        ExpandableListView list = start();
        // Tapping a group with children starts nothing; its four children then follow it and the
        // arrow becomes arrow.
        assertNull(tap(list, "Common functions"));
        assertEquals(Arrays.asList("Common functions", "One-key backup", "Bluetooth", "GPS", "Save data usage",
                "Phone system"), rows(list).subList(6, 12));
        assertEquals(R.drawable.arrow, arrow(list, "Common functions"));

        tap(list, "Common functions");
        assertEquals(GROUPS, rows(list).subList(0, 12));
        assertEquals(R.drawable.arrow2, arrow(list, "Common functions"));
    }

    @Test
    public void tappingATopicOpensItsDetail() {
        ExpandableListView list = start();
        assertDetail(tap(list, "Common gestures"), 0, -1, R.string.common_guesture);
        tap(list, "Phone system");
        // Factory reset is child 3 of group 7, Phone system.
        assertDetail(tap(list, "Factory reset"), 7, 3, R.string.recover_factory_setting);
    }

    @Test
    public void searchListsMatchesShowsTheMatchedIntroAndClearingRestoresTheList() {
        ExpandableListView list = start();
        search(list, "bluetooth");
        // Results start with a Search header row.
        assertEquals(Arrays.asList("Search", "Bluetooth"), rows(list));

        search(list, "pinch");
        assertEquals(Arrays.asList("Search", "Common gestures"), rows(list));
        TextView intro = row(list, "Common gestures").findViewById(R.id.text2);
        // A match on intro text shows that intro under the name.
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(list.getContext().getString(R.string.intro1), intro.getText().toString());
        assertDetail(tap(list, "Common gestures"), 0, -1, R.string.common_guesture);

        search(list, "");
        // An empty query brings back all twelve groups and the footer.
        assertEquals(GROUPS, rows(list).subList(0, 12));
        assertEquals(FOOTER, rows(list).get(12));

        // The same word again, once the list is whole, searches again.
        search(list, "pinch");
        assertEquals(Arrays.asList("Search", "Common gestures"), rows(list));
    }

    @Test
    public void theGroupAtIndex8OpensTheFaqAppButAResultThereOpensItsDetail() {
        ExpandableListView list = start();
        Intent faq = tap(list, "Online FAQ");
        assertEquals("com.farben.faq", faq.getComponent().getPackageName());
        assertEquals("com.farben.faq.WelcomeActivity", faq.getComponent().getClassName());

        // Save data usage sits at row 9 behind the header, so at position 8, Online FAQ's index in
        // the full list; here it opens its detail instead of the FAQ app.
        search(list, "open");
        assertEquals("Save data usage", rows(list).get(9));
        assertDetail(tap(list, "Save data usage"), 8, -1, R.string.save_data_flow);
    }
}
