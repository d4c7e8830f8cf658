package net.minolin.aziz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import net.minolin.util.net.filetransfer.FileChooserActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.WebHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: launch, taps, and waiting for the background work. */
public class AppDriver {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebHost web;

    public static final File WEB_FOLDER = new File("stubs/web");

    public MainActivity launch() throws Exception {
        web = WebHost.start(WEB_FOLDER);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    public void stop() {
        if (web != null)
            web.stop();
    }

    /** Runs the main looper and lets background tasks work until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view to tap", view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "skip" on the first-start screen and waits for the demo library's main screen. */
    public MainActivity openDemoLibrary() throws Exception {
        launch();
        tap(activity, R.id.skipSync);
        waitFor("the main screen", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getFragmentManager().findFragmentById(R.id.container) != null);
        return activity;
    }

    /** Waits for the app to start an activity with the given action; others started before are passed over. */
    public static Intent waitForStarted(Activity activity, String action) {
        return waitForStarted(activity, action, intent -> action.equals(intent.getAction()));
    }

    public static Intent waitForStarted(Activity activity, Class<? extends Activity> started) {
        return waitForStarted(activity, started.getSimpleName(), intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(started.getName()));
    }

    public static Intent waitForStarted(Activity activity, String what, Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (wanted.test(next))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs a started activity, lets the user act in it, and hands its result back as Android does. */
    public static <T extends Activity> void runForResult(Activity caller, Intent started, Class<T> type,
                                                         Consumer<T> user) {
        T called = Robolectric.buildActivity(type, started).setup().get();
        user.accept(called);
        shadowOf(caller).receiveResult(started, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the named file or folder (".." for row 0) in the file chooser. */
    public static void tapRow(FileChooserActivity chooser, String name) {
        ListView list = (ListView) chooser.findViewById(R.id.listview_filebrowser);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            File f = (File) list.getAdapter().getItem(i);
            if ((i == 0 && name.equals("..")) || (i > 0 && f.getName().equals(name))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** From the first-start screen: the local button, then the given chooser button opens the file chooser. */
    public Intent openChooser(int chooserButton) {
        tap(activity, R.id.button_local_drive);
        ShadowDialog.getLatestDialog().findViewById(chooserButton).performClick();
        grantStorage();
        return waitForStarted(activity, FileChooserActivity.class);
    }

    public Intent openChooser() {
        return openChooser(R.id.button_start_chooser);
    }

    /** Picks a Mendeley library and its PDF folder on the device, and waits for its ARTICLES. */
    public MainActivity openLocalLibrary() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Mendeley");
        Fixtures.file(new File(folder, "Downloaded/darwin1859.pdf"), "%PDF-1.4\n%%EOF\n");
        Fixtures.library("mendeley.sql", new File(folder, "me@www.mendeley.com.sqlite"));
        launch();
        return openLocalLibrary(R.id.button_start_chooser, new File(folder, "me@www.mendeley.com.sqlite"), 2);
    }

    /** From the first-start screen: picks the library file and its folder as PDF folder, and waits for its ARTICLES. */
    public MainActivity openLocalLibrary(int chooserButton, File db, int papers) {
        runForResult(activity, openChooser(chooserButton), FileChooserActivity.class, chooser -> {
            tapRow(chooser, db.getParentFile().getName());
            tapRow(chooser, "..");
            tapRow(chooser, db.getParentFile().getName());
            tapRow(chooser, db.getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        shownAlertDialog("the PDF folder question").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        runForResult(activity, waitForStarted(activity, FileChooserActivity.class), FileChooserActivity.class, chooser -> {
            tapRow(chooser, db.getParentFile().getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        activity = controller.get();
        waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(" + papers + ")"));
        return activity;
    }

    /** The dialog on screen that holds the given view. */
    /** Waits for an alert dialog to show, and returns it. */
    public static AlertDialog shownAlertDialog(String what) {
        waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static Dialog shownDialogWith(int viewId) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog", () -> (found[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(viewId) != null).reduce((a, b) -> b).orElse(null)) != null);
        return found[0];
    }

    /** Taps a drawer row and returns the fragment the container then shows. */
    public Fragment openTab(int position) {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Answers the storage permission request as the user's "allow" would. */
    public void grantStorage() {
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
