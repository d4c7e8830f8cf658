package net.minolin.aziz;

import android.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;

import net.minolin.aziz.ui.fragments.PapersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;
    private PapersFragment articles;

    @Before
    public void openArticles() throws Exception {
        activity = app.openDemoLibrary();
        articles = (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        AppDriver.waitFor("the papers", () -> titles().size() == 6);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<String> titles() {
        ListAdapter adapter = ((GridView) articles.getView().findViewById(R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((net.minolin.aziz.ui.fragments.data.PaperData) adapter.getItem(i)).title);
        return titles;
    }

    private void menu(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
    }

    private void choose(int menuId, int radioId) {
        menu(menuId);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
        ((RadioButton) row.findViewById(radioId)).performClick();
    }

    @Test
    public void sortByTitleThenReverse() {
        choose(R.id.action_sort, R.id.sortbutton_title);
        List<String> sorted = titles();
        assertEquals("Reading notes on the double helix", sorted.get(0));
        menu(R.id.action_sort_direction);
        assertEquals("A mathematical theory of communication", titles().get(0));
    }
}
