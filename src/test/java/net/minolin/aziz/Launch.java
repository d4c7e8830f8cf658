/*
 * Starts MainActivity once, as a launcher intent would, with a WebHost serving the folder named by
 * the web.folder property. It then records the screen twice: the visible texts and content
 * descriptions go to target/screen.txt, one per line, and a 480x800 rendering goes to
 * target/screen.png. The WebHost is stopped in finally, even if the launch or a write fails.
 */
package net.minolin.aziz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import standin.WebHost;

/**
 * The start command (see README): launches MainActivity as Android's launcher would, with the
 * stand-ins, and writes what the screen shows to target/screen.txt and target/screen.png.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Falls back to stubs/web when the web.folder property is not set.
        WebHost web = WebHost.start(new File(System.getProperty("web.folder", "stubs/web")));
        try {
            // The MAIN action and LAUNCHER category, with an explicit component, give the activity
            // the intent a home-screen start would deliver.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("net.minolin.mendez", MainActivity.class.getName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            View screen = activity.getWindow().getDecorView();
            // The target folder must already exist; PrintWriter throws FileNotFoundException if
            // the file cannot be created.
            try (PrintWriter out = new PrintWriter(new File("target/screen.txt"), "UTF-8")) {
                writeTexts(screen, out);
            }
            // Measuring and laying out at exactly 480x800 gives the view tree the bitmap's bounds
            // before it is drawn.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode is what makes this Canvas paint real pixels.
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        } finally {
            web.stop();
        }
    }

    /**
     * Walks the tree depth-first, skipping any view that is not VISIBLE together with its
     * children. A TextView with text prints its text; otherwise a content description prints in
     * brackets, so a button labelled OK prints "OK" and an image described as Menu prints
     * "[Menu]". Children are visited in layout order.
     */
    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println(((TextView) view).getText());
        else if (view.getContentDescription() != null)
            out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                writeTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
