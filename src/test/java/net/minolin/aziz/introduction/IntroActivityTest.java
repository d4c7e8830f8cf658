/*
 * Robolectric tests of IntroActivity, which shows the PDF named by the ARG_FILEPATH extra as
 * ViewPager pages. Two shadows, registered through @Config, replace PdfRenderer and its Page
 * because no native renderer is present here. DevicePdf finds the page count by scanning the
 * file's raw bytes, and every page reports one fixed size and renders as plain white. The tests
 * check the page count, a page title, a swipe that shows an image, and a missing file giving no
 * pages.
 */
package net.minolin.aziz.introduction;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import net.minolin.aziz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {IntroActivityTest.DevicePdf.class, IntroActivityTest.DevicePdfPage.class})
public class IntroActivityTest {

    /** Android's PDF renderer, which has no native library here: it counts the document's pages. */
    @Implements(PdfRenderer.class)
    public static class DevicePdf {
        /**
         * The PdfRenderer this shadow backs; openPage needs it as the enclosing instance when it
         * builds a Page.
         */
        @RealObject
        private PdfRenderer real;
        /**
         * Set once by the constructor and returned by getPageCount.
         */
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            byte[] bytes = new byte[(int) input.getStatSize()];
            try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
                in.read(bytes);
            }
            // ISO-8859-1 maps each byte to one char, so binary content cannot fail decoding. The
            // regex matches "/Type /Page" at a word end but not "/Type /Pages", the page-tree
            // node; with limit -1 trailing empty pieces are kept, so pieces minus one equals
            // matches: two page objects give 3 pieces and a count of 2.
            pages = new String(bytes, StandardCharsets.ISO_8859_1).split("/Type /Page\\b(?!s)", -1).length - 1;
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Page is built reflectively from the renderer and the index; Robolectric sends that
            // construction to DevicePdfPage's constructor.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real), ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class DevicePdfPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Every page reports the same width and height, so page views get a fixed layout size.
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Fills the bitmap with opaque white, which is enough for the ImageView to receive a
            // drawable.
            destination.eraseColor(0xFFFFFFFF);
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void aPdfShowsOnePagePerSectionAndSwipes() {
        File pdf = new File("stubs/web/www.minolin.example/demo/Library.papers2/Files/watson1953.pdf");
        Intent intent = new Intent().putExtra("ARG_FILEPATH", pdf.getAbsolutePath());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // The fixture PDF holds two page objects, so the adapter reports two pages; page index 1
        // is titled "SECTION 1".
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("SECTION 1", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // After the swipe, the most recently added page view must show the rendered bitmap.
        assertNotNull(((ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.image_pdf)).getDrawable());
    }

    @Test
    public void aPdfThatCannotBeOpenedShowsNoPages() {
        Intent intent = new Intent().putExtra("ARG_FILEPATH", new File("target/no-such-folder/missing.pdf").getAbsolutePath());
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // A file that cannot be opened gives an empty adapter rather than an error.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
    }
}
