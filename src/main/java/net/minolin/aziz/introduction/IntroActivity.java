/*
 * Shows a PDF as a swipeable set of full-page images, one pager page for each document page. The
 * activity reads the file path from the intent extra "ARG_FILEPATH" and gives it to
 * SectionsPagerAdapter, which opens the file once to count its pages. For each position the
 * adapter creates a PlaceholderFragment that carries the 1-based page number and the path. The
 * fragment reopens the file and renders that page into an ImageView. PdfRenderer needs API 21,
 * which the TargetApi annotations mark.
 */
package net.minolin.aziz.introduction;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import net.minolin.aziz.R;

public class IntroActivity extends Activity {

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry the PDF path under the key "ARG_FILEPATH".
        Bundle b = getIntent().getExtras();

        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getFragmentManager(),
                b.getString("ARG_FILEPATH"));


        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_FILEPATH = "file_path";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, String filePath) {
            // Arguments go through a Bundle so that the framework can recreate the fragment with
            // the same page and path.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_FILEPATH, filePath);
            fragment.setArguments(args);
            return fragment;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_introactivity, container, false);

            ImageView iv = (ImageView) rootView.findViewById(R.id.image_pdf);

            PdfRenderer renderer = null;
            try {
                renderer = new PdfRenderer(ParcelFileDescriptor.open(
                        new File(getArguments().getString(ARG_FILEPATH)), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A file that can't be opened leaves the page empty.
            if (renderer == null) return rootView;
            renderer.getPageCount();
            int num = getArguments().getInt(ARG_SECTION_NUMBER);

            // Section numbers are 1-based, so section 1 renders page index 0.
            PdfRenderer.Page page = renderer.openPage(num-1);

            // The bitmap takes the page's size in points as its pixel size, one pixel per point.
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);



            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            iv.setImageBitmap(bitmap);
            // The page is closed before the renderer, because PdfRenderer keeps only one page open
            // at a time and won't close while a page is open.
            page.close();
            renderer.close();

            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        String filePath = "";
        /**
         * The default of 3 is replaced by the document's real page count, or by 0 when the file
         * can't be opened.
         */
        int pageCount = 3;
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public SectionsPagerAdapter(FragmentManager fm,String filePath) {
            super(fm);
            this.filePath = filePath;

            PdfRenderer renderer = null;
            try {
                renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A file that can't be opened gives 0 pages, so the pager creates no fragments for it.
            pageCount = renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Pager positions start at 0, so position 2 creates the fragment for section 3, which
            // renders page index 2.
            return PlaceholderFragment.newInstance(position + 1, filePath);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the 0-based position, so the first page is titled "SECTION 0".
            return "SECTION " + position;
        }
    }
}
