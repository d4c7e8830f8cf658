package net.minolin.aziz;

import android.widget.GridView;

import net.minolin.aziz.ui.fragments.PapersFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DemoLibraryTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void skippingSyncOpensTheDemoLibraryOnArticles() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        PapersFragment articles = (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        AppDriver.waitFor("the papers", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        assertTrue(activity.getActionBar().getTitle().toString().contains("(6)"));
    }
}
