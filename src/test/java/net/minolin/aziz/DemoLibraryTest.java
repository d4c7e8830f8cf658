/*
 * Checks the path through the demo library. After skipSync is tapped on the first-start screen,
 * the splash label must show each loading step in order, and the papers tab must list six papers
 * with the count in the action bar title. Each test launches through its own AppDriver, and
 * tearDown stops it so the next test starts fresh.
 */
package net.minolin.aziz;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.GridView;
import android.widget.TextView;

import net.minolin.aziz.ui.fragments.PapersFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    public void theSplashReportsEachLoadingStep() throws Exception {
        MainActivity activity = app.launch();
        // The listener is attached after the tap but before the wait, so only texts set while
        // waitFor lets the app load are recorded.
        activity.findViewById(R.id.skipSync).performClick();
        List<String> messages = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.label_mendeley_login)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Consecutive repeats collapse into one entry, so a label set twice to the same
                // step counts once; a step shown again after a different one would still appear
                // twice.
                if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(s.toString()))
                    messages.add(s.toString());
            }
        });
        // The label texts are collected while this polls; the list is complete once the drawer
        // exists.
        AppDriver.waitFor("the main screen", () -> activity.findViewById(R.id.drawer_layout) != null);
        assertEquals(Arrays.asList("Loading authors...", "Loading Collections...", "Loading Keywords...",
                "Paper Library initialized successfully!"), messages);
    }

    @Test
    public void skippingSyncOpensTheDemoLibraryOnArticles() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        PapersFragment articles = (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        // The adapter is null until the papers are loaded, so both conditions are checked on each
        // poll.
        AppDriver.waitFor("the papers", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        // Six papers are loaded, so the title must carry "(6)".
        assertTrue(activity.getActionBar().getTitle().toString().contains("(6)"));
    }
}
