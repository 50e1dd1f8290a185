/*
 * Checks the settings screen's horizontal cards and the More screen, starting each test from the
 * launched recorder. Settings are chosen with item and tap commands, and the results are read back
 * from the card texts and from ControlRecordManager's static fields and instance. Two tests call
 * the card adapter or dispatch touch events directly instead of using commands.
 */
package com.milelia.roadrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.milelia.core.control.ControlRecordManager;
import com.milelia.roadrecorder.control.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** 设置、更多 */
public class SettingTest extends AppTestBase {

    @Before
    public void setUp() {
        mPhone.launch();
        mPhone.command("wait 1");
    }

    /**
     * getChildAt indexes the children currently laid out, so this works only for cards that are on
     * screen.
     */
    private String cardText(int position, int id) {
        HorizontalListView cards = (HorizontalListView) mPhone.find("horiontal_list_view");
        return ((TextView) cards.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void eachSettingIsShownOnItsCardAndUsedByTheRecorder() {
        mPhone.command("tap back_imageview");
        assertTrue(mPhone.top() instanceof SettingActivity);
        mPhone.command("item horiontal_list_view 0");
        mPhone.command("item list_view 1");
        mPhone.command("tap first_btn");
        assertEquals("5分钟", cardText(0, R.id.item_value));
        mPhone.command("item horiontal_list_view 1");
        mPhone.command("item list_view 2");
        mPhone.command("tap first_btn");
        assertEquals("2G", cardText(1, R.id.item_value));
        mPhone.command("item horiontal_list_view 2");
        // A single tap on card 2 switches it to off, with no list and no confirm button.
        assertEquals("关", cardText(2, R.id.item_status));

        mPhone.command("back");
        assertTrue(mPhone.top() instanceof RoadRecorderActivity);
        // The 5-minute choice is stored as 300, i.e. seconds, and the 2G choice as 2048 × 1024 ×
        // 1024 bytes.
        assertEquals(300, (int) ReflectionHelpers.getStaticField(ControlRecordManager.class, "mDefaultRecordVideoLength"));
        assertEquals(2048L * 1024 * 1024,
                (long) ReflectionHelpers.getStaticField(ControlRecordManager.class, "mDefaultMaxFileFolderSize"));
        assertFalse(ControlRecordManager.getInstance().isRecycleRecordSet());
    }

    @Test
    public void aCardReusedForAnotherSettingShowsItsValue() {
        mPhone.command("tap back_imageview");
        HorizontalListView cards = (HorizontalListView) mPhone.find("horiontal_list_view");
        // Card 2's view is passed as the convertView for card 0, as a scrolling list would reuse
        // it; the value text must be visible again on the reused view.
        View recycleCard = cards.getAdapter().getView(2, null, cards);
        View lengthCard = cards.getAdapter().getView(0, recycleCard, cards);
        assertEquals(View.VISIBLE, lengthCard.findViewById(R.id.item_value).getVisibility());
    }

    @Test
    public void aMaximumSmallerThanTheRecordingsIsRefused() throws IOException {
        // With a 600 MB recording already present, 1G is accepted, but item 0 is refused with a
        // toast and the card keeps showing 1G.
        recording("2020-01-01-00-00-00", 600L * 1024 * 1024);
        mPhone.command("tap back_imageview");
        mPhone.command("item horiontal_list_view 1");
        mPhone.command("item list_view 1");
        mPhone.command("tap first_btn");
        assertEquals("1G", cardText(1, R.id.item_value));
        mPhone.command("item horiontal_list_view 1");
        mPhone.command("item list_view 0");
        mPhone.command("tap first_btn");
        assertEquals(mApp.getString(R.string.record_set_storage_recycle_set_less_set),
                ShadowToast.getTextOfLatestToast());
        assertEquals("1G", cardText(1, R.id.item_value));
    }

    @Test
    public void cardsScrollSidewaysWithADrag() {
        mPhone.command("tap back_imageview");
        HorizontalListView cards = (HorizontalListView) mPhone.find("horiontal_list_view");
        long downTime = SystemClock.uptimeMillis();
        // A drag from x 250 to 50 over 150 ms; after the main looper idles, the first child must
        // sit partly off the left edge, and no dialog may appear, so the drag was not taken as a
        // tap on a card.
        cards.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 250, 100, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_MOVE, 50, 100, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 150, MotionEvent.ACTION_UP, 50, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cards.getChildAt(0).getLeft() < 0);
        assertNull(mPhone.topDialog());
    }

    @Test
    public void moreShowsItsSectionsAndOpensFeedback() {
        mPhone.command("tap back_imageview");
        mPhone.command("item horiontal_list_view 3");
        assertTrue(mPhone.top() instanceof MoreActivity);
        ExpandableListView sections = (ExpandableListView) mPhone.find("expandableListView");
        // More has three groups; expanding the third shows the version text in its child view.
        assertEquals(3, sections.getExpandableListAdapter().getGroupCount());
        mPhone.command("item expandableListView 2");
        assertTrue(sections.isGroupExpanded(2));
        assertEquals(mApp.getString(R.string.more_version_1), textOf("textChild"));
        mPhone.command("tap tv_more_feedback");
        assertTrue(mPhone.top() instanceof FeedbackActivity);
    }
}
