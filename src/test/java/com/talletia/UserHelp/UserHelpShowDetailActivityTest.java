/*
 * Robolectric tests of UserHelpShowDetailActivity, opened with the intent that a tap in the help
 * list started, using UserHelpActivityTest's start, tap and search helpers. They check the title,
 * the number of gallery pages, the page dots, and the head and intro as pages are selected. They
 * also cover a topic without pictures, a group found by search and CountIndicatorView on its own.
 */
package com.talletia.UserHelp;

import static com.talletia.UserHelp.UserHelpActivityTest.search;
import static com.talletia.UserHelp.UserHelpActivityTest.start;
import static com.talletia.UserHelp.UserHelpActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UserHelpShowDetailActivityTest {
    /**
     * Lit and unlit page dots.
     */
    private static final int ON = R.drawable.dot_on;
    private static final int OFF = R.drawable.dot;

    /** Builds the activity that a tap in the list started. */
    static Activity open(Intent intent) {
        // The activity takes its extras from the intent passed in.
        Activity activity = Robolectric.buildActivity(UserHelpShowDetailActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<Integer> dots(View indicator) {
        List<Integer> dots = new ArrayList<>();
        for (int i = 0; i < ((CountIndicatorView) indicator).getChildCount(); i++) {
            ImageView dot = (ImageView) ((CountIndicatorView) indicator).getChildAt(i);
            // Each child of the indicator is an ImageView dot; the list holds each dot's drawable
            // resource.
            dots.add(shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
        return dots;
    }

    static void assertPage(Activity detail, int head, int intro) {
        assertEquals(detail.getString(head), text(detail, R.id.head));
        assertEquals(detail.getString(intro), text(detail, R.id.intro));
    }

    @Test
    public void commonGesturesOpensOnItsFirstPage() {
        Activity detail = open(tap(start(), "Common gestures"));
        assertEquals("Common gestures", detail.getTitle().toString());
        Gallery gallery = detail.findViewById(R.id.gallery);
        // Common gestures has four pages, and the selected view is a GIFView.
        assertEquals(4, gallery.getAdapter().getCount());
        assertTrue(gallery.getSelectedView() instanceof GIFView);
        assertEquals(Arrays.asList(ON, OFF, OFF, OFF), dots(detail.findViewById(R.id.count_indicator)));
        assertPage(detail, R.string.head0, R.string.intro0);
        Spanned intro = (Spanned) ((TextView) detail.findViewById(R.id.intro)).getText();
        // Two ImageSpans show the intro's markers were replaced with the dot_start_line image.
        assertEquals(2, intro.getSpans(0, intro.length(), ImageSpan.class).length);
    }

    @Test
    public void selectingAPageLightsItsDotAloneAndShowsItsHeadAndIntro() {
        Activity detail = open(tap(start(), "Common gestures"));
        ((Gallery) detail.findViewById(R.id.gallery)).setSelection(2);
        // Idling delivers onItemSelected, which moves the lit dot and changes the texts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(OFF, OFF, ON, OFF), dots(detail.findViewById(R.id.count_indicator)));
        assertPage(detail, R.string.head2, R.string.intro2);
    }

    @Test
    public void aChildOpensItsOwnPages() {
        ExpandableListView list = start();
        tap(list, "Common functions");
        Activity detail = open(tap(list, "Bluetooth"));
        assertEquals("Bluetooth", detail.getTitle().toString());
        assertEquals(3, ((Gallery) detail.findViewById(R.id.gallery)).getAdapter().getCount());
        assertPage(detail, R.string.head17, R.string.intro17);
    }

    @Test
    public void aTopicWithoutPicturesOpensWithItsHeadAndIntroAlone() {
        ExpandableListView list = start();
        tap(list, "Common functions");
        Activity detail = open(tap(list, "GPS"));
        // GPS has no pictures, so the layout without a gallery is used, with page 0's head and
        // intro.
        assertNull(detail.findViewById(R.id.gallery));
        assertPage(detail, R.string.head20, R.string.intro_gps);
    }

    @Test
    public void aGroupFoundBySearchShowsItsTitleAlone() {
        ExpandableListView list = start();
        search(list, "common functions");
        Activity detail = open(tap(list, "Common functions"));
        assertEquals("Common functions", detail.getTitle().toString());
        assertNull(detail.findViewById(R.id.gallery));
        // Both are empty, since a search group has no head or intro arrays.
        assertEquals("", text(detail, R.id.head) + text(detail, R.id.intro));
    }

    @Test
    public void indicatorIgnoresPositionsOutOfRangeAndHidesForOnePage() {
        CountIndicatorView indicator = new CountIndicatorView(RuntimeEnvironment.getApplication());
        indicator.init(3);
        // Positions 3 and -1 are out of range for 3 dots, so dot 0 stays lit.
        indicator.setPos(3);
        indicator.setPos(-1);
        assertEquals(Arrays.asList(ON, OFF, OFF), dots(indicator));

        Activity manual = open(tap(start(), "User manual"));
        // User manual hides the indicator, as a topic with a single page does.
        assertEquals(View.GONE, manual.findViewById(R.id.count_indicator).getVisibility());
    }
}
