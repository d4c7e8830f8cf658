/*
 * Robolectric tests that open a local library through AppDriver and check each premium gate
 * against Store's owned items. They cover locked drawer tabs 1 to 3, the locked sort option, the
 * donate dialog, single purchases, and how the offered pack SKU changes as items are bought.
 * Store's ownership state outlives a single test, so it is reset before the activity opens and
 * again at teardown. Each tap is followed by idling the main looper so the purchase flow's posted
 * callbacks and toasts land before the assertions read them.
 */
package net.minolin.aziz;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;

import net.minolin.aziz.ui.fragments.AuthorFragment;
import net.minolin.aziz.ui.fragments.BuyFragment;
import net.minolin.util.iap.googleplay.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local library is not the demo: the paid features stay locked behind the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaidFeaturesTest {
    /**
     * Prefix for every item and pack SKU, for example SKU + "authors" or SKU + "unlockall".
     */
    private static final String SKU = "net.minolin.mendez.";
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @Before
    public void openLocalLibrary() throws Exception {
        // Resetting before launch means the activity starts with nothing owned; a SKU left owned
        // by an earlier test would unlock tabs here.
        Store.reset();
        activity = app.openLocalLibrary();
    }

    @After
    public void tearDown() {
        Store.reset();
        app.stop();
    }

    private static int resourceOf(Drawable drawable) {
        // Gives the resource id the drawable was created from, so icons and screenshots are
        // compared by resource rather than by Drawable instance.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void tapAndExpectFailedPurchase(View button) {
        button.performClick();
        // The purchase result is delivered through the main looper, so without idling the latest
        // toast would not yet say "Purchase Failure".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase Failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockedTabsShowTheBuyScreenAndPurchasesFail() {
        // Each row pairs a drawer position with the screenshot its buy screen must show: 1 with
        // the authors image, 2 with collections, 3 with tags.
        int[][] tabs = {{1, R.drawable.authors_printscreen}, {2, R.drawable.collection_printscreen}, {3, R.drawable.tags_printscreen}};
        for (int[] tab : tabs) {
            Fragment shown = app.openTab(tab[0]);
            assertTrue(shown instanceof BuyFragment);
            assertEquals(resourceOf(((ImageView) shown.getView().findViewById(R.id.app_logo)).getDrawable()), tab[1]);
            // The expected title word comes from the position: 1 gives "Authors", 2 gives
            // "Folders" and 3 gives "Tags".
            assertTrue(activity.getRealTitle().contains(tab[0] == 1 ? "Authors" : tab[0] == 2 ? "Folders" : "Tags"));
        }
        Fragment buy = app.openTab(1);
        tapAndExpectFailedPurchase(buy.getView().findViewById(R.id.donate_button));
        tapAndExpectFailedPurchase(buy.getView().findViewById(R.id.donate_unlockall_button));
        // Reopening tab 1 after both failed purchases still yields BuyFragment, and full premium
        // stays false, so a failed purchase unlocks nothing.
        assertTrue(app.openTab(1) instanceof BuyFragment);
        assertFalse(activity.checkFullPremium());
    }

    @Test
    public void aLockedSortOptionAsksToBuyAndKeepsTheSort() {
        // Saved so the test can prove that choosing a locked option leaves the article sort
        // unchanged.
        int before = activity.article_sortType;
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort));
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // Row 0 of the sort popup is built directly from its adapter; the assertions below treat
        // that row as a paid option.
        View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
        ((RadioButton) row.findViewById(R.id.sortbutton_title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase prompt is detected as the fragment added under the tag "YOYOTAG".
        assertTrue(activity.getFragmentManager().findFragmentByTag("YOYOTAG").isAdded());
        assertEquals(before, activity.article_sortType);
        // While unpaid the sort icon is sorting_pro; after the sort item is owned it becomes
        // sorting_settings512.
        assertEquals(R.drawable.sorting_pro, resourceOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort).getIcon()));
    }

    @Test
    public void theThreeDonationsGoThroughBillingAndFail() {
        app.openTab(6);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_donate));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog donate = ShadowDialog.getLatestDialog();
        // Each of the donate dialog's three buttons must reach billing and end in a failed
        // purchase.
        for (int id : new int[]{R.id.button_mendeley_option_ok, R.id.button_mendeley_option_cancel, R.id.button_donate3})
            tapAndExpectFailedPurchase(donate.findViewById(id));
    }

    @Test
    public void aPaidItemUnlocksItsTabAndIcons() {
        Fragment buy = app.openTab(1);
        // Ownership is granted before the click, so the purchase flow finds the item owned and
        // puts AuthorFragment in the container.
        Store.own(SKU + "authors");
        buy.getView().findViewById(R.id.donate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof AuthorFragment);
        // One owned item is not full premium.
        assertFalse(activity.checkFullPremium());

        app.openTab(0);
        Store.own(SKU + "articles.sorttype");
        activity.buyConsumable(activity.INAPP_SORTTYPE_ITEM, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.sorting_settings512, resourceOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort).getIcon()));

        // With these three the five items are all owned: full premium holds and no pack SKU
        // remains to offer.
        Store.own(SKU + "collections", SKU + "tags", SKU + "articles.searchfilter");
        assertTrue(activity.checkFullPremium());
        assertNull(activity.getRemainingSKU());
    }

    @Test
    public void theUnlockAllPackCoversWhatIsStillMissingAndAPackMeansFullPremium() {
        String[] items = {"authors", "collections", "tags", "articles.sorttype", "articles.searchfilter"};
        String[] packs = {"unlockall", "fouroptions", "threeoptions", "twooptions", "oneoption"};
        // The pack offered names how many items are still missing: with none owned it is
        // "unlockall", after one "fouroptions", and so on to "oneoption" after four; after the
        // fifth it is null.
        for (int bought = 0; bought < 5; bought++) {
            assertEquals(SKU + packs[bought], activity.getRemainingSKU());
            Store.own(SKU + items[bought]);
        }
        assertNull(activity.getRemainingSKU());
        Store.reset();
        assertFalse(activity.checkFullPremium());
        // After reset, owning the "twooptions" pack with no single items is enough for full
        // premium.
        Store.own(SKU + "twooptions");
        assertTrue(activity.checkFullPremium());
    }
}
