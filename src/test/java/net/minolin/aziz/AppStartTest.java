package net.minolin.aziz;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        context.getSharedPreferences("PFAPrefs", 0).edit()
                .putString("USER_SETTINGS", "net.minolin.mendez.authors,net.minolin.mendez.tags").apply();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        org.junit.Assert.assertTrue(activity.purchased("net.minolin.mendez.authors", true));
        org.junit.Assert.assertTrue(activity.purchased("net.minolin.mendez.tags", true));
        org.junit.Assert.assertFalse(activity.purchased("net.minolin.mendez.collections", true));
    }
}
