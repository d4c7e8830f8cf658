/*
 * Robolectric tests of how MainActivity starts. A fresh launch must show the first-start screen,
 * and with no network the bought items must be read from the list stored in preferences.
 */
package net.minolin.aziz;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * With no stored settings, the launcher intent must lead to the first-start screen, where
     * every cloud, local and skip button shows and button_owncloud stays gone.
     */
    @Test
    public void aFreshInstallStartsOnTheFirstStartScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        for (int id : new int[]{R.id.button_dropbox_connect, R.id.button_onedrive_connect,
                R.id.button_gdrive_connect, R.id.button_local_drive, R.id.skipSync})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_owncloud).getVisibility());
    }

    @Test
    public void offlineTheBoughtItemsComeFromTheStoredList() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored list is written before the activity is built, so it is in place when the
        // activity is created.
        context.getSharedPreferences("PFAPrefs", 0).edit()
                .putString("USER_SETTINGS", "net.minolin.mendez.authors,net.minolin.mendez.tags").apply();
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Connectivity report no connection, so the answers below must
        // come from the stored list.
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Assert.assertTrue(activity.purchased("net.minolin.mendez.authors", true));
        Assert.assertTrue(activity.purchased("net.minolin.mendez.tags", true));
        // An id missing from the stored list must read as not bought.
        Assert.assertFalse(activity.purchased("net.minolin.mendez.collections", true));
    }
}
