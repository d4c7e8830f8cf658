/*
 * Runs the reference-library app from first start to browsing. On a first start, or after a
 * skipped intro, it shows an intro screen where the user picks a cloud storage and reference
 * manager and signs in. It then chooses the database file and PDF folder, either in a browser
 * dialog or automatically, and starts a DatabaseRetriever. On later starts, splashScreen builds
 * the CloudManager and RefManager from SharedPreferences "PFAPrefs", and loadDB fills shared lists
 * that the drawer fragments receive through the on*FragmentCreated callbacks. setUp then builds
 * the navigation drawer and shows the saved tab, while in-app purchases decide which tabs and sort
 * or search options are unlocked.
 */
package net.minolin.aziz;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.dropbox.DropboxManagerV2;
import net.minolin.aziz.cloud.googledrive.GoogleDriveManager;
import net.minolin.aziz.cloud.local.LocalManager;
import net.minolin.aziz.cloud.local.LocalPdfDownloader;
import net.minolin.aziz.cloud.onedrive.OneDriveManager;
import net.minolin.aziz.cloud.owncloud.OwnCloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.refmanagers.mendeley.MendeleyRefManager;
import net.minolin.aziz.refmanagers.papers.PapersRefManager;
import net.minolin.aziz.refmanagers.zotero.ZoteroRefManager;
import net.minolin.aziz.ui.dialogs.CloudBrowserDialog;
import net.minolin.aziz.ui.dialogs.LocalCloudDialog;
import net.minolin.aziz.ui.dialogs.MendeleyLoginDialog;
import net.minolin.aziz.ui.dialogs.MendeleyWarningDialog;
import net.minolin.aziz.ui.dialogs.OwnCloudDialog;
import net.minolin.aziz.ui.dialogs.PapersVersionDialog;
import net.minolin.aziz.ui.dialogs.UpdateDialog;
import net.minolin.aziz.ui.dialogs.WaitDialog;
import net.minolin.aziz.ui.fragments.AboutFragment;
import net.minolin.aziz.ui.fragments.AuthorFragment;
import net.minolin.aziz.ui.fragments.BookmarksFragment;
import net.minolin.aziz.ui.fragments.BuyFragment;
import net.minolin.aziz.ui.fragments.CollectionFragment;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.LabFragment;
import net.minolin.aziz.ui.fragments.NavigationDrawerFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.SettingsFragment;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.aziz.ui.fragments.TagFragment;
import net.minolin.aziz.ui.fragments.data.DrawerData;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.util.Util;
import net.minolin.util.YInAppActivity;
import net.minolin.util.iap.YInAppItem;
import net.minolin.util.iap.YInAppPurchase;
import net.minolin.util.iap.YInAppReceipt;
import net.minolin.util.net.Connectivity;
import net.minolin.util.net.filetransfer.FileChooserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the listener for every drawer fragment's interaction interface and for
 * clicks and long clicks on the intro screen. Fragments therefore reach the loaded lists, the sort
 * and search choices and the cloud and reference managers through this object, not through each
 * other.
 */
public class MainActivity extends YInAppActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, PapersFragment.OnPapersFragmentInteractionListener,
        AuthorFragment.OnAuthorFragmentInteractionListener, CollectionFragment.OnCollectionFragmentInteractionListener,
        SyncFragment.OnSyncFragmentInteractionListener, BookmarksFragment.OnFragmentInteractionListener,
        TagFragment.OnTagFragmentInteractionListener, SettingsFragment.onSettingsFragmentInteractionListener,
        LabFragment.OnLabFragmentInteractionListener, View.OnClickListener, View.OnLongClickListener {


    private static final String TAG = "Yoyo:MainActivity";
    /**
     * Read from the "CLOUD_TYPE" preference and decides which CloudManager splashScreen builds.
     * While it is LOCAL, onActivityResult does not pass unknown request codes on to cloudManager.
     */
    private CloudManager.Type CLOUD_TYPE;
    /**
     * Kept in preferences as the int "PAPERS_VERSION". onSuccessfulCloudSignIn reads its .value,
     * so it must not be null by the time a first-start sign-in succeeds.
     */
    public RefManager.Version PAPERS_VERSION;
    /**
     * Position in this list is the tab index used by currentFragment, the drawer and
     * "current_fragment": 0 ARTICLES, 1 AUTHORS, 2 COLLECTIONS, 3 TAGS, 4 SYNC, 5 SETTINGS, 6
     * ABOUT, 7 LABS. setFinished and onStop rely on this order.
     */
    ArrayList<DrawerData> drawerDataList;
    public ExtendedFragment articleFragment;
    public ExtendedFragment authorFragment;
    public ExtendedFragment bookmarkFragment;
    public ExtendedFragment collectionFragment;
    public ExtendedFragment tagFragment;
    public ExtendedFragment syncFragment;
    public ExtendedFragment settingFragment;
    public ExtendedFragment aboutFragment;
    public ExtendedFragment labFragment;
    public DrawerData articleDrawer;
    public DrawerData authorDrawer;
    public DrawerData bookmarkDrawer;
    public DrawerData collectionDrawer;
    public DrawerData tagDrawer;
    public DrawerData syncDrawer;
    public DrawerData settingDrawer;
    public DrawerData aboutDrawer;
    public DrawerData labDrawer;
    /**
     * Filled by refManager.loadDB in triggerSplash and handed to the ARTICLES fragment both when
     * it is created and when setFinished runs.
     */
    public ArrayList<PaperData> allData;
    /**
     * Shared latch between a permission request and the work waiting on it. checkPermission and
     * checkAccountPermission store it here so onRequestPermissionsResult can count it down.
     */
    CountDownLatch cdl;
    FragmentManager fragmentManager;
    private RefManager refManager;
    private CharSequence mTitle;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    SearchView searchView;
    SearchManager searchManager;
    MenuItem currentMenuItem;
    YInAppPurchase inapp_sorttype;
    YInAppPurchase inapp_searchtype;
    YInAppPurchase inapp_allfeatures;
    YInAppPurchase inapp_four;
    YInAppPurchase inapp_three;
    YInAppPurchase inapp_two;
    YInAppPurchase inapp_one;
    YInAppPurchase inapp_authortab;
    YInAppPurchase inapp_collectiontab;
    YInAppPurchase inapp_tagtab;
    YInAppPurchase inapp_coffee;
    YInAppPurchase inapp_sandwich;
    YInAppPurchase inapp_meal;
    /**
     * The five separately sold SKUs: three tabs plus the sort and search options.
     * updateBoughtSKUNumber counts how many of them are bought, so this list must be filled before
     * checkFullPremium runs.
     */
    private ArrayList<String> allSKU;
    /**
     * Equals the size of allSKU. Owning all five separate items counts as full premium in
     * checkFullPremium.
     */
    private static final int TOTAL_SKU_NUMBER = 5;
    /**
     * Recomputed from scratch by updateBoughtSKUNumber. getRemainingSKU uses it to pick which
     * bundle to offer.
     */
    private int BOUGHT_SKU_NUMBER = 0;
    /**
     * Cached result of checkFullPremium, read by the tab and icon gates without a new store query.
     */
    private boolean fullPremium = false;

    private BuyFragment purchaseManager;
    /**
     * Each item pairs a store SKU with a running number from 0 to 12. The SKU string is what
     * purchased(), allSKU and DrawerData.itemSKU are compared against.
     */
    public YInAppItem INAPP_SORTTYPE_ITEM = new YInAppItem( "net.minolin.mendez.articles.sorttype", 0, -1, 2.00f );
    public YInAppItem INAPP_SEARCHTYPE_ITEM = new YInAppItem( "net.minolin.mendez.articles.searchfilter", 1, -1, 2.00f );
    public YInAppItem INAPP_ALL_FEATURES_ITEM = new YInAppItem( "net.minolin.mendez.unlockall", 2, -1, 2.00f );
    public YInAppItem INAPP_FOUR_FEATURES_PACK_ITEM = new YInAppItem( "net.minolin.mendez.fouroptions", 3, -1, 2.00f );
    public YInAppItem INAPP_THREE_FEATURES_PACK_ITEM = new YInAppItem( "net.minolin.mendez.threeoptions", 4, -1, 2.00f );
    public YInAppItem INAPP_TWO_FEATURES_PACK_ITEM = new YInAppItem( "net.minolin.mendez.twooptions", 5, -1, 2.00f );
    public YInAppItem INAPP_ONE_FEATURE_PACK_ITEM = new YInAppItem( "net.minolin.mendez.oneoption", 6, -1, 2.00f );
    public YInAppItem INAPP_AUTHOR_TAB_ITEM = new YInAppItem( "net.minolin.mendez.authors", 7, -1, 2.00f );
    public YInAppItem INAPP_COLLECTION_TAB_ITEM = new YInAppItem( "net.minolin.mendez.collections", 8, -1, 2.00f );
    public YInAppItem INAPP_TAG_TAB_ITEM = new YInAppItem( "net.minolin.mendez.tags", 9, -1, 2.00f );
    public YInAppItem INAPP_COFFEE_ITEM = new YInAppItem( "net.minolin.mendez.donate.coffee", 10, -1, 1.00f );
    public YInAppItem INAPP_SANDWICH_ITEM = new YInAppItem( "net.minolin.mendez.donate.sandwich", 11, -1, 4.00f );
    public YInAppItem INAPP_MEAL_ITEM = new YInAppItem( "net.minolin.mendez.donate.meal", 12, -1, 10.00f );


    /**
     * True while the intro flow runs. onSuccessfulCloudSignIn clears it and stores "isFirstTime"
     * false; either cancel listener sets it back to true.
     */
    public boolean firstTimer = true;
    /**
     * Index into drawerDataList of the tab on screen. It stays on a locked tab's index while the
     * purchase screen shows in its place.
     */
    public int currentFragment = 0;
    private int mIcon = R.drawable.actionbar_logo;
    Menu menu;
    MenuItem searchFilterMenu;
    MenuItem sortTypeMenu;

    /**
     * Starts as the locked "pro" icon. The purchase callbacks, updateIcons and the in-app helper
     * start swap it for the unlocked one.
     */
    int sortTypeIcon = R.drawable.sorting_pro;
    int searchFilterIcon = R.drawable.search_config_pro;

    /**
     * True while BuyFragment stands in for a locked tab. onCreateOptionsMenu then inflates no tab
     * menu, and every feature purchase callback clears it.
     */
    boolean inPurchase = false;

    /**
     * Tag colours set through setTagColors and read back by fragments through getTagColors; null
     * until something sets them.
     */
    JSONArray tagColorArray = null;

    /**
     * Holds the R.id of the chosen sort button, not an index. onStop persists it, together with
     * the direction and search type below, under "sortType", "sortDir" and "searchType".
     */
    int article_sortType;
    int article_sortDir;
    int article_searchType;

    /**
     * Author, tag and collection headers and children, created empty in triggerSplash and filled
     * by loadDB. The tab fragments receive these same instances when they are created.
     */
    HashMap<String, ArrayList<PaperData>> authorListDataChild;
    List<String> authorListDataHeader;
    List<String> authorListDataHeaderFullName;
    boolean authorsCollapsed = true;

    HashMap<String, ArrayList<PaperData>> tagListDataChild;
    List<String> tagListDataHeader;
    List<String> tagListDataHeaderFullName;
    boolean tagCollapsed = true;

    private List<String> collectionListDataHeader;
    private ArrayList<String> collectionHeaderUuid;
    private HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild;
    private boolean collectionCollapsed = true;

    /**
     * Two separate wait indicators. waitProgress is a PopupWindow built by setUpWait and shown at
     * a view; wd is a WaitDialog created on first use.
     */
    PopupWindow waitProgress;
    WaitDialog wd;

    private boolean writePermission;
    private boolean accountPermission;
    private boolean showLabel = true;
    private boolean citation = true;

    public RefManager.Type REF_MANAGER_TYPE = RefManager.Type.PAPERS;
    public RadioGroup radioGroup_manager;

    public CloudManager cloudManager;
    public CloudFile chosenCloudFile;
    private CloudFile chosenDownloadDir;

    public boolean refWarned = false;
    private boolean showAltmetric = false;

    /**
     * How many times timeToRate has been called since the last reset, persisted as
     * "displayRateUs".
     */
    public int displayRateUs = 0;
    private int maxDisplayRate = 10;
    /**
     * Date of the last update already seen. generateUpdatePopup shows a dialog only for a strictly
     * later "date" in the update JSON.
     */
    public long lastUpdateDate = 0;


    public boolean askForRating = true;
    public boolean showUpdate = true;
    private boolean fastLoadEnabled = false;

    /**
     * Plain counter moved by the increase and decrease methods, with no lower or upper bound
     * applied here.
     */
    public int downloadingCount = 0;
    boolean authorSearchState = false;
    boolean tagSearchState = false;
    boolean collectionSearchState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // mFirebaseAnalytics is declared in the parent activity; sendAnalytics calls below report
        // through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance( this );

        print( "onCreate() called" );
        try {
            // Only logs every app-specific external files directory. Any exception is printed and
            // startup continues.
            File[] ff = ContextCompat.getExternalFilesDirs( MainActivity.this, null );
            print( "Taille du résultat: " + ff.length );
            for (File f : ff) {
                print( f.getAbsolutePath() );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

//// Full screen ///////////////////////////////////////////////////////////////////////////////////////////////

        View decorView = getWindow().getDecorView();

        // SYSTEM_UI_FLAG_FULLSCREEN exists from API 16. Below that the flags stay 0, the default
        // visibility. setFinished later clears the flag and shows the action bar that is hidden
        // here.
        int uiOptions = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decorView.setSystemUiVisibility( uiOptions );
        ActionBar actionBar = getActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (actionBar != null) {
                actionBar.setElevation( 15 );
            }
        }
        if (actionBar != null) {
            actionBar.hide();
        }
////// Shared Preferences //////////////////////////////////////////////////////////////////////////////////////////////////

        settings = getSharedPreferences( "PFAPrefs", 0 );

        // Retrieve sort type from last use
        article_sortType = settings.getInt( "sortType", R.id.sortbutton_lastimported );
        // Retrieve sort direction from last use
        article_sortDir = settings.getInt( "sortDir", 1 );
        // Retrieve search type from last use
        article_searchType = settings.getInt( "searchType", R.id.button_searchtitle );

        // Every saved setting is restored before the purchase helper starts. Its callback may
        // overwrite article_sortType and article_searchType with defaults when those options are
        // not bought.
        lastUpdateDate = settings.getLong( "lastUpdateDate", 0L );

        displayRateUs = settings.getInt( "displayRateUs", 0 );
        maxDisplayRate = settings.getInt( "maxDisplayRate", 10 );
        askForRating = settings.getBoolean( "askForRating", true );
        writePermission = settings.getBoolean( "Write Permission", false );
        accountPermission = settings.getBoolean( "Account Permission", false );
        // A missing key passes the string "Unset" to CloudManager.Type.getType. If the resulting
        // type is not one splashScreen knows, no cloud manager is built.
        CLOUD_TYPE = CloudManager.Type.getType( settings.getString( "CLOUD_TYPE", "Unset" ) );
        REF_MANAGER_TYPE = RefManager.Type.getType( settings.getString( "REF_MANAGER_TYPE", "Papers" ) );
        // A missing "PAPERS_VERSION" passes 0 to getVersion.
        PAPERS_VERSION = RefManager.Version.getVersion( settings.getInt( "PAPERS_VERSION", 0 ) ); //0 chaine d'erreur, pas de de signification sémantique
        showLabel = settings.getBoolean( "Show Label", true );
        citation = settings.getBoolean( "Show Citation", false );
        showAltmetric = settings.getBoolean( "Show Altmetric", false );
        fastLoadEnabled = settings.getBoolean( "Enable Fast Load", false );

        firstTimer = settings.getBoolean( "isFirstTime", true );
        // "IntroSkipped" is kept as the string "true" or "false". Here a missing key counts as not
        // skipped, while syncSkipped() treats a missing key as skipped.
        boolean skippedSync = settings.getString( "IntroSkipped", "false" ).equals( "true" );

        ////// InApp Billing ////////////////////////////////////////////////////////////////////////////////////////////////


        setBase64Key( "YOUR_BASE64_ENCODED_PUBLIC_KEY" );
        // Each feature purchase callback clears inPurchase, swaps in the unlocked icon and
        // rebuilds the options menu by clearing it and calling onCreateOptionsMenu again. It then
        // re-selects the current tab, so the purchase screen is replaced by the real fragment.
        // menu must already be set, which happens on the first onCreateOptionsMenu.
        inapp_sorttype = new YInAppPurchase( INAPP_SORTTYPE_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {

                inPurchase = false;
                sortTypeIcon = R.drawable.sorting_settings512;
                menu.clear();
                onCreateOptionsMenu( menu );

                onNavigationDrawerItemSelected( currentFragment );
            }
        };
        inapp_searchtype = new YInAppPurchase( INAPP_SEARCHTYPE_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inPurchase = false;
                searchFilterIcon = R.drawable.search_config;
                menu.clear();
                onCreateOptionsMenu( menu );

                onNavigationDrawerItemSelected( currentFragment );
            }
        };
        // The unlocked icons are set only when checkFullPremium now holds, since a single tab or
        // bundle purchase may not unlock sorting and search filters.
        inapp_allfeatures = new YInAppPurchase( INAPP_ALL_FEATURES_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inPurchase = false;
                if (checkFullPremium()) {
                    sortTypeIcon = R.drawable.sorting_settings512;
                    searchFilterIcon = R.drawable.search_config;
                }
                menu.clear();
                onCreateOptionsMenu( menu );

                onNavigationDrawerItemSelected( currentFragment );
            }
        };
        // The four bundles and three tab items all delegate to the all-features callback, so every
        // feature purchase refreshes icons, menu and tab in the same way.
        inapp_four = new YInAppPurchase( INAPP_FOUR_FEATURES_PACK_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        inapp_three = new YInAppPurchase( INAPP_THREE_FEATURES_PACK_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        inapp_two = new YInAppPurchase( INAPP_TWO_FEATURES_PACK_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        inapp_one = new YInAppPurchase( INAPP_ONE_FEATURE_PACK_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        inapp_authortab = new YInAppPurchase( INAPP_AUTHOR_TAB_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };

        inapp_tagtab = new YInAppPurchase( INAPP_TAG_TAB_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        inapp_collectiontab = new YInAppPurchase( INAPP_COLLECTION_TAB_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                inapp_allfeatures.action( receipt, params );
            }
        };
        // Donation items unlock nothing. Their callbacks only hand the receipt and item to
        // consumeItem and log.
        inapp_coffee = new YInAppPurchase( INAPP_COFFEE_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                Log.v( "Buying coffee", "About to purchase " + item.sku );
                consumeItem( receipt, item );
                Log.v( "Buy", "coffee" );
            }
        };
        inapp_sandwich = new YInAppPurchase( INAPP_SANDWICH_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                Log.v( "Buy", "sandwich" );
                consumeItem( receipt, item );
            }
        };
        inapp_meal = new YInAppPurchase( INAPP_MEAL_ITEM ) {
            @Override
            public void action(YInAppReceipt receipt, Object... params) {
                Log.v( "Buy", "meal" );
                consumeItem( receipt, item );
            }
        };
        // Registers all thirteen purchase handlers in the inherited purchases list, which the
        // in-app machinery uses to route receipts to their action.
        purchases.addAll( Arrays.asList( new YInAppPurchase[]{inapp_sorttype, inapp_searchtype, inapp_allfeatures, inapp_four, inapp_three, inapp_two, inapp_one} ) );
        purchases.addAll( Arrays.asList( new YInAppPurchase[]{inapp_authortab, inapp_collectiontab, inapp_tagtab} ) );
        purchases.addAll( Arrays.asList( new YInAppPurchase[]{inapp_coffee, inapp_sandwich, inapp_meal} ) );

        // The lambda fills allSKU and calls checkFullPremium, then sets the sort and search
        // defaults and icons to match what is owned. If the sort option is neither bought nor
        // covered by full premium, article_sortType falls back to "last imported", discarding a
        // saved premium choice.
        startInAppHelper( () -> {
            allSKU = new ArrayList<>();
            allSKU.add( INAPP_AUTHOR_TAB_ITEM.sku );
            allSKU.add( INAPP_COLLECTION_TAB_ITEM.sku );
            allSKU.add( INAPP_TAG_TAB_ITEM.sku );
            allSKU.add( INAPP_SORTTYPE_ITEM.sku );
            allSKU.add( INAPP_SEARCHTYPE_ITEM.sku );
            checkFullPremium();

            if (!purchased( INAPP_SORTTYPE_ITEM.sku, true ) && !fullPremium) {
                article_sortType = R.id.sortbutton_lastimported;
                sortTypeIcon = R.drawable.sorting_pro;

            } else {
                sortTypeIcon = R.drawable.sorting_settings512;
            }

            if (!purchased( INAPP_SEARCHTYPE_ITEM.sku, true ) && !fullPremium) {
              article_searchType = R.id.button_searchtitle;
              searchFilterIcon = R.drawable.search_config_pro;

            } else {
                searchFilterIcon = R.drawable.search_config;
            }

        } );


        // A user who skipped the intro before gets the intro screen again even though
        // "isFirstTime" is false.
        if (!firstTimer && skippedSync)
            firstTimer = true;

        // Must run on every start before any tab is selected, because
        // onNavigationDrawerItemSelected calls dismissWaitPopup on waitProgress.
        setUpWait( R.layout.popup_waitgif_white );

        // An empty string means no download folder has been stored yet.
        String download_folder = settings.getString( "Download Folder", "" );

        if (firstTimer) {
            // A first start turns fast load on and persists it, then stores the first app-specific
            // external files directory as the download folder if none is set.
            setFastLoad( true );
            if (download_folder.equals( "" )) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString( "Download Folder", ContextCompat.getExternalFilesDirs( this, null )[0].getAbsolutePath() );
                editor.apply();
            }
            firstTimerSplashScreen();

        } else {

            // A specific package name triggers a one-time migration. An old "DROPBOX_TOKEN" entry
            // becomes the generic cloud keys, with reference type PAPERS, the external storage
            // root as download folder and "Patches" as the patches folder. The three fields are
            // read again afterwards because they were loaded before the migration changed the
            // keys.
            if (getPackageName().equals( "net.minolin.ezpaperz" )) {
                SharedPreferences.Editor editor = settings.edit();
                if (settings.contains( "DROPBOX_TOKEN" )) {
                    editor.putString( "REF_MANAGER_TYPE", "Papers" );
                    editor.putString( "CLOUD_AUTH_TOKEN", settings.getString( "DROPBOX_TOKEN", "" ) );
                    editor.putString( "CLOUD_TYPE", "Dropbox" );
                    editor.putString( "Download Folder", Environment.getExternalStorageDirectory().getAbsolutePath() );
                    editor.putString( "PatchesFolder", "Patches" );
                    editor.remove( "DROPBOX_TOKEN" );

                    editor.apply();
                    CLOUD_TYPE = CloudManager.Type.getType( settings.getString( "CLOUD_TYPE", "Unset" ) );
                    REF_MANAGER_TYPE = RefManager.Type.getType( settings.getString( "REF_MANAGER_TYPE", "Papers" ) );
                    PAPERS_VERSION = RefManager.Version.getVersion( settings.getInt( "PAPERS_VERSION", 0 ) ); //0 chaine d'erreur, pas de de signification sémantique
                }
            } else if (download_folder.equals( "" )) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString( "Download Folder", Environment.getExternalStorageDirectory().getAbsolutePath() );
                editor.apply();
            }

            // Later starts skip the intro and go straight to building the managers and loading the
            // database.
            splashScreen();
        }
    }

    //// Splash Screen //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isFirstTimer() {
        return firstTimer;
    }

    public void splashScreen() {
        article_sortDir = settings.getInt( "sortDir", 1 );
        // Reads the tab that onStop saved, so the app reopens on it once setFinished runs.
        currentFragment = settings.getInt( "current_fragment", 0 );

        // Set up the cloudManager
        if (cloudManager == null) {
            // Built only once per activity instance. The switch has no default, so a type outside
            // these five leaves cloudManager null and the sign-in below is skipped.
            switch (CLOUD_TYPE) {
                case DROPBOX:
                    cloudManager = new DropboxManagerV2( this );
                    break;
                case GOOGLEDRIVE:
                    cloudManager = new GoogleDriveManager( this );
                    break;
                case ONEDRIVE:
                    cloudManager = new OneDriveManager( this );
                    break;
                case OWNCLOUD:
                    cloudManager = new OwnCloudManager( this );
                    break;
                case LOCAL:
                    cloudManager = new LocalManager( this );
                    break;
            }

        }

        // Sign in to the cloud when a fast connection is available
        if (cloudManager != null) {
            // Signs in only on a fast connection. Otherwise the manager exists but is not signed
            // in, and loading still goes ahead.
            if (Connectivity.isConnectedFast( this ))
                cloudManager.signIn();
        }

        // The MENDELEY case also hands over the saved "Mendeley Email", which is null if none was
        // stored.
        if (refManager == null) {
            switch (REF_MANAGER_TYPE) {
                case PAPERS:
                    refManager = new PapersRefManager( this );
                    break;
                case ZOTERO:
                    refManager = new ZoteroRefManager( this );
                    break;
                case MENDELEY:
                    refManager = new MendeleyRefManager( this );
                    String email = settings.getString( "Mendeley Email", null );

                    ((MendeleyRefManager) refManager).setLogin( email );
                    break;

            }
        }
        // Opens the database connection before triggerSplash asks the same manager to load from
        // it.
        refManager.dbConnect();

        triggerSplash();

    }

    /**
     * Shows the splash layout and gives loadDB fresh empty collections to fill, along with the
     * progress bar and status label to report into. Fragments created earlier keep the older
     * instances, because onPaperFragmentCreated and the other creation callbacks hand over
     * whatever these fields hold at that moment.
     */
    public void triggerSplash() {
        setContentView( R.layout.fragment_splash_screen );
        ProgressBar pb = (ProgressBar) findViewById( R.id.splash_progress );
        TextView load_status = (TextView) findViewById( R.id.label_mendeley_login );

        // init database loader
        allData = new ArrayList<>();
        authorListDataHeader = new ArrayList<>();
        authorListDataHeaderFullName = new ArrayList<>();
        authorListDataChild = new HashMap<>();
        tagListDataHeader = new ArrayList<>();
        tagListDataHeaderFullName = new ArrayList<>();
        tagListDataChild = new HashMap<>();
        collectionListDataHeader = new ArrayList<>();
        collectionHeaderUuid = new ArrayList<>();
        collectionListDataChild = new HashMap<>();

        print( "starting the Database Loader" );

        refManager.loadDB( this, pb, load_status, allData, authorListDataHeader, authorListDataHeaderFullName, authorListDataChild, tagListDataHeader, tagListDataHeaderFullName, tagListDataChild, collectionListDataHeader, collectionHeaderUuid, collectionListDataChild );
    }

    /**
     * Builds the intro screen and routes every cloud button, reference-manager radio button, the
     * third-step button and the skip label to this activity's onClick and onLongClick.
     */
    public void firstTimerSplashScreen() {
        setContentView( R.layout.fragment_intro );

        if (getActionBar() != null)
            getActionBar().hide();

        ImageView app_logo = findViewById( R.id.app_logo );
        app_logo.setOnClickListener( this );

        //////////////////////////////////////////////////////////////////////////////////////////////////
        // Buttons
        ImageView button_dropbox = findViewById( R.id.button_dropbox_connect );
        button_dropbox.setOnClickListener( this );
        button_dropbox.setOnLongClickListener( this );

        ImageView button_onedrive = findViewById( R.id.button_onedrive_connect );
        button_onedrive.setOnClickListener( this );
        button_onedrive.setOnLongClickListener( this );

        ImageView button_gdrive = findViewById( R.id.button_gdrive_connect );
        button_gdrive.setOnClickListener( this );
        button_gdrive.setOnLongClickListener( this );

        ImageView button_local = findViewById( R.id.button_local_drive );
        button_local.setOnClickListener( this );
        button_local.setOnLongClickListener( this );

        ImageView button_owncloud = findViewById( R.id.button_owncloud );
        button_owncloud.setOnClickListener( this );
        button_owncloud.setOnLongClickListener( this );

        TextView label_intro_first_step = findViewById( R.id.label_intro_first_step );
        TextView label_intro_second_step = findViewById( R.id.label_intro_second_step );
        Button button_intro_third_step = findViewById( R.id.button_intro_third_step );
        radioGroup_manager = findViewById( R.id.radioGroup_ref );
        RadioButton radioButton_papers = findViewById( R.id.radioButton_papers );
        RadioButton radioButton_mendeley = findViewById( R.id.radioButton_mendeley );
        RadioButton radioButton_zotero = findViewById( R.id.radioButton_zotero );

        button_intro_third_step.setOnClickListener( this );
        button_intro_third_step.setOnLongClickListener( this );

        radioButton_papers.setOnClickListener( this );
        radioButton_mendeley.setOnClickListener( this );
        radioButton_zotero.setOnClickListener( this );

        // 0 simple, 1 ezpaperz, 2 mendeley, 3 zotero
        int version = 2;


        // With version fixed at 2, the case 2 branch runs. It hides the manager choice and step
        // labels, fixes REF_MANAGER_TYPE to MENDELEY, shows the single-step login text and hides
        // the ownCloud button.
        switch (version) {
            case 1:
                radioButton_mendeley.setVisibility( View.GONE );
                radioButton_zotero.setVisibility( View.GONE );
                button_owncloud.setVisibility( View.GONE );
                break;
            case 2:
                radioGroup_manager.setVisibility( View.GONE );
                REF_MANAGER_TYPE = RefManager.Type.MENDELEY;
                label_intro_first_step.setVisibility( View.GONE );
                label_intro_second_step.setVisibility( View.GONE );
                TextView single_step = findViewById( R.id.label_intro_welcome );
                single_step.setText( getString( R.string.intro_single_step_login ) );
                button_owncloud.setVisibility( View.GONE );
                break;
            case 3:
                radioGroup_manager.setVisibility( View.GONE );
                label_intro_first_step.setVisibility( View.GONE );
                label_intro_second_step.setVisibility( View.GONE );
                TextView single_step2 = findViewById( R.id.label_intro_welcome );
                single_step2.setText( getString( R.string.intro_single_step_login ) );
                button_owncloud.setVisibility( View.GONE );
                REF_MANAGER_TYPE = RefManager.Type.ZOTERO;
                break;
            default:
                button_owncloud.setVisibility( View.GONE );

        }

        TextView tv = findViewById( R.id.skipSync );
        tv.setOnClickListener( this );

    }


    /**
     * Handles the CHOOSE_DB_FILE result. On RESULT_OK with a file, it stores the file's name, path
     * and parent under "Manual" config and asks for a PDF folder; the chosen folder returns
     * through CHOOSE_DOWNLOAD_FOLDER to setChosenDownloadDir. A missing file reverts to "Auto",
     * and a non-OK result changes nothing.
     */
    public void setChosenCloudFile(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            CloudFile file = (CloudFile) data.getExtras().getSerializable( "file" );
            if (file != null) {
                chosenCloudFile = file;

                print( "Chosen File: " + file.filename + "," + file.path + "," + file.parentPath );
                settings.edit().putString( "CLOUD_DB_CONFIG_TYPE", "Manual" ).putString( "CLOUD_DB_FILE_NAME", file.filename ).putString( "CLOUD_DB_FILE_PATH", file.path ).putString( "CLOUD_DB_FILE_PARENT", file.parentPath ).apply();


                new AlertDialog.Builder( this )
                        .setTitle( R.string.pdf_folder_chooser_dialog_title )
                        .setMessage( R.string.pdf_folder_chooser_dialog_message )
                        .setNeutralButton( R.string.pdf_folder_chooser_dialog_ok, (dialog, which) -> {
                            print( "dialog pos: " + which );
                            // The browser dialog is rooted at the window's root view and browses
                            // through the current cloudManager.
                            new CloudBrowserDialog( this, getWindow().getDecorView().getRootView(), cloudManager );
                            dialog.dismiss();
                        } )
                        // Back or a touch outside abandons the retrieval and the chosen file, as
                        // on the database question.
                        .setOnCancelListener( dialog -> {
                            firstTimer = true;
                            chosenCloudFile = null;
                            settings.edit().putBoolean( "isFirstTime", true ).putString( "CLOUD_DB_CONFIG_TYPE", "Auto" ).apply();
                        } )
                        .show();
            } else {
                settings.edit().putString( "CLOUD_DB_CONFIG_TYPE", "Auto" ).apply();
            }

        }
    }


    /**
     * Handles the PDF folder result and then starts retrieving the database. The automatic path
     * calls it with resultCode 0 and null data. Because RESULT_OK is -1, that takes the else
     * branch and never reads data.
     */
    public void setChosenDownloadDir(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            CloudFile folder = (CloudFile) data.getExtras().getSerializable( "file" );
            chosenDownloadDir = folder;

            print( "Chosen Dir: " + folder.filename + "," + folder.path + "," + folder.parentPath );
            settings.edit().putString( "CLOUD_PDF_CONFIG_TYPE", "Manual" ).putString( "CLOUD_PDF_FOLDER_NAME", folder.filename ).putString( "CLOUD_PDF_FOLDER_PATH", folder.path ).putString( "CLOUD_PDF_FOLDER_PARENT", folder.parentPath ).apply();
        } else {
            settings.edit().putString( "CLOUD_PDF_CONFIG_TYPE", "Auto" ).apply();
        }
        //SET UP PaperDb
        switch (REF_MANAGER_TYPE) {
            case PAPERS:
                refManager = new PapersRefManager( this );
                new DatabaseRetriever( this ).execute();
                break;
            case ZOTERO:
                refManager = new ZoteroRefManager( this );
                new DatabaseRetriever( this ).execute();
                break;
            case MENDELEY:
                refManager = new MendeleyRefManager( this );
                // No chosen database file, as in the automatic path, means the Mendeley e-mail
                // must come from the login dialog. Otherwise it is taken from the chosen file.
                if (chosenCloudFile == null) {
                    generateMendeleyLoginPopup();
                } else {
                    print( "Filename: " + chosenCloudFile.filename );
                    String email;
                    switch (CLOUD_TYPE) {
                        case GOOGLEDRIVE:
                            email = chosenCloudFile.path.split( "@" )[0] + "@" + chosenCloudFile.path.split( "@" )[1];
                            break;
                        default:
                            email = chosenCloudFile.filename.split( "@" )[0] + "@" + chosenCloudFile.filename.split( "@" )[1];
                            break;
                    }

                    print( "Entered an email " + email );
                    settings.edit().putString( "Mendeley Email", email ).apply();

                    ((MendeleyRefManager) getRefManager()).setLogin( email );
                    new DatabaseRetriever( this ).execute();
                }

                break;
        }


    }

    public void generateVersionPopup() {

        PapersVersionDialog pvd = new PapersVersionDialog( this );
        pvd.show();
    }

    public void generateMendeleyWarningPopup(RefManager.Type manager_type, int parentButtonId) {
        MendeleyWarningDialog mwd = new MendeleyWarningDialog( this, manager_type, parentButtonId );
        mwd.show();
    }

    public void generateMendeleyLoginPopup() {
        MendeleyLoginDialog mld = new MendeleyLoginDialog( this );
        mld.show();
    }

    /**
     * Acts only during the first start, so a later sign-in on each launch does nothing here. It
     * persists the auth token (except for OWNCLOUD), the cloud and reference types and the
     * version, and clears "isFirstTime". It then asks whether to pick the database file by hand or
     * automatically.
     */
    public void onSuccessfulCloudSignIn() {
        if (firstTimer) {
            invalidateOptionsMenu();
            String authToken = cloudManager.getAuthToken();
            // Reads the same "PFAPrefs" file as the settings field, through a local variable that
            // the cancel listener below also writes to.
            SharedPreferences settings = getSharedPreferences( "PFAPrefs", 0 );
            SharedPreferences.Editor editor = settings.edit();
            if(getCloudType() != CloudManager.Type.OWNCLOUD)
                editor.putString( "CLOUD_AUTH_TOKEN", authToken );
            editor.putBoolean( "isFirstTime", false );
            editor.putString( "CLOUD_TYPE", CLOUD_TYPE.value );
            editor.putString( "REF_MANAGER_TYPE", REF_MANAGER_TYPE.value );
            editor.putInt( "PAPERS_VERSION", PAPERS_VERSION.value );


            sendAnalytics( "Successful SignIn", "Cloud", CLOUD_TYPE.value );
            sendAnalytics( "Successful SignIn", "Ref Manager", REF_MANAGER_TYPE.value );

            if (REF_MANAGER_TYPE == RefManager.Type.PAPERS) {
                sendAnalytics( "Successful SignIn", "Papers Version", Integer.toString( PAPERS_VERSION.value ) );
            }

            firstTimer = false;
            editor.apply();
            // Cleared so that onResume does not run the Dropbox authentication callback again once
            // the sign-in is done.
            cloudManager.linkingStarted = false;

            // Database file selector
            new AlertDialog.Builder( this )
                    .setTitle( R.string.db_chooser_dialog_title )
                    .setMessage( R.string.db_chooser_dialog_message )
                    .setPositiveButton( R.string.db_chooser_dialog_manual, (dialog, which) -> {
                        print( "dialog pos: " + which );
                        new CloudBrowserDialog( this, getWindow().getDecorView().getRootView(), cloudManager );
                        dialog.dismiss();
                    } )
                    .setNegativeButton( R.string.db_chooser_dialog_auto, (dialog, which) -> {
                        print( "dialog neg: " + which );
                        setChosenDownloadDir( 0, null );
                        dialog.dismiss();
                    } )
                    // Back or a touch outside abandons the retrieval: the first-start screen stays
                    // usable, now and at the next start.
                    .setOnCancelListener( dialog -> {
                        firstTimer = true;
                        settings.edit().putBoolean( "isFirstTime", true ).apply();
                    } )
                    .show();
        }
    }

    /**
     * Sets up the demo library. It copies the bundled free database asset into the app database
     * path under the local database name, then runs the normal startup through splashScreen. A
     * failed mkdirs only raises an alert, and the copy is still attempted.
     */
    public void skipSync() {
        //Skip Sync
        alert( getString( R.string.alert_syncskipped_message ) );

        print( "Il est pasé par ici" );
        // loading of the free Database
        String dest_name = getString( R.string.free_database_name );
        String appPath = Util.getDatabasePath( this );


        //End loading

        PAPERS_VERSION = RefManager.Version.PAPERS2;
        File path = new File( appPath );
        if (!(path.exists())) {
            if (!path.mkdirs()) {
                alert( getString( R.string.alert_error ) );
            }
        }


        // The result of the copy does not change the flow; splashScreen runs either way.
        boolean copied = Util.copyAsset( this, dest_name, appPath, Util.getString( this, R.string.database_localname, R.string.folder_name ) );
        if (copied) {
        }

        splashScreen();
    }

    /**
     * createFragments must run before setContentView. Once the layout is set,
     * mNavigationDrawerFragment is used at once, so it must already have reported through
     * onNavigationDrawerCreateView, which hands it drawerDataList.
     */
    public void setUp() {

        createFragments();
        setContentView( R.layout.activity_main );

        // The title keeps two leading spaces, matching the single leading space on each drawer
        // label.
        mTitle = "  " + getTitle();

        mIcon = (R.drawable.actionbar_logo);


        fragmentManager = getFragmentManager();

        mNavigationDrawerFragment.setUp( R.id.navigation_drawer, (DrawerLayout) findViewById( R.id.drawer_layout ) );

        purchaseManager = new BuyFragment();

        // Passing true hands the loaded papers to the ARTICLES fragment and opens the saved tab.
        setFinished( true );

    }

    /**
     * Builds the tabs only once per activity instance, guarded by drawerDataList being null. Every
     * tab except bookmarks is added to the list, in the order that fixes each tab's index.
     */
    public void createFragments() {

        if (drawerDataList == null) {
            drawerDataList = new ArrayList<>();
            articleFragment = new PapersFragment();
            authorFragment = new AuthorFragment();
            bookmarkFragment = new BookmarksFragment();
            collectionFragment = new CollectionFragment();
            tagFragment = new TagFragment();
            syncFragment = new SyncFragment();
            settingFragment = new SettingsFragment();
            aboutFragment = new AboutFragment();
            labFragment = new LabFragment();

            // Only these fragments receive the reference manager, and only ARTICLES gets the
            // in-app helper mHelper.
            articleFragment.setRefManager( refManager );
            articleFragment.setIabHelper( mHelper );

            authorFragment.setRefManager( refManager );
            tagFragment.setRefManager( refManager );
            collectionFragment.setRefManager( refManager );
            syncFragment.setRefManager( refManager );

            // Whether the sync tab is shown
            boolean showSync = true;

            // Tag and collection labels are built from the reference manager's own word,
            // capitalized with an "s" appended. If getTagStringID resolves to "tag", the label
            // becomes " Tags".
            articleDrawer = new DrawerData( "ARTICLES", articleFragment, R.drawable.img_literature, " " + getString( R.string.drawer_tab_articles ), true, true, true, false, R.menu.papers, R.drawable.literature_white, null, -1 );
            authorDrawer = new DrawerData( "AUTHORS", authorFragment, R.drawable.img_group, " " + getString( R.string.drawer_tab_authors ), false, true, true, true, R.menu.authors, R.drawable.student_white, INAPP_AUTHOR_TAB_ITEM.sku, R.drawable.authors_printscreen);
            tagDrawer = new DrawerData( "TAGS", tagFragment, R.drawable.img_starfish,
                    " " + Util.
                            capitalizeFirst( getString( refManager.getTagStringID() ) + "s" ), false, true, true, true, R.menu.tags, R.drawable.rating_white, INAPP_TAG_TAB_ITEM.sku, R.drawable.tags_printscreen);
            collectionDrawer = new DrawerData( "COLLECTIONS", collectionFragment, R.drawable.img_university,
                    " " + Util.
                            capitalizeFirst( getString( refManager.getCollectionStringID() ) + "s" ), false, true, true, true, R.menu.collections, R.drawable.courses_white, INAPP_COLLECTION_TAB_ITEM.sku, R.drawable.collection_printscreen);
            syncDrawer = new DrawerData( "SYNC", syncFragment, R.drawable.img_cloud, " " + getString( R.string.drawer_tab_synchronize ), false, showSync, true, false, R.menu.global, R.drawable.cloud_white, null, -1 );
            settingDrawer = new DrawerData( "SETTINGS", settingFragment, R.drawable.img_settings, " " + getString( R.string.drawer_tab_settings ), false, true, false, false, R.menu.global, R.drawable.settings_white,  "net.minolin.mendez.settings", -1 );
            aboutDrawer = new DrawerData( "ABOUT", aboutFragment, R.drawable.img_info, " " + getString( R.string.drawer_tab_about ), false, true, false, false, R.menu.about, R.drawable.info_white,  "net.minolin.mendez.donate", -1 );
            labDrawer = new DrawerData( "LABS", labFragment, R.drawable.img_testtube, " " + getString( R.string.drawer_tab_labs ), false, true, false, false, R.menu.global, R.drawable.testtube_white, null, -1 );


            drawerDataList.add( articleDrawer );
            drawerDataList.add( authorDrawer );
            drawerDataList.add( collectionDrawer );
            drawerDataList.add( tagDrawer );
            drawerDataList.add( syncDrawer );
            drawerDataList.add( settingDrawer );
            drawerDataList.add( aboutDrawer );
            drawerDataList.add( labDrawer );


            // Only entries whose dbconnect flag is set receive the cloud manager, and cloudManager
            // may still be null at this point.
            for (int i = 0; i < drawerDataList.size(); i++) {
                ExtendedFragment dbf = drawerDataList.get( i ).fragment;
                if (drawerDataList.get( i ).dbconnect) {
                    dbf.setCloudManager( cloudManager );
                }
            }
        } else {
            print( "drawerDataList n'est pas null" );
        }

    }


    /**
     * The billing helper gets the first chance at every result. Only results it does not handle
     * are sent on by request code and then to super. Unknown codes go to cloudManager, except for
     * LOCAL storage, which may have no cloud manager.
     */
    @Override
    @TargetApi(16)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult( requestCode, resultCode, data )) {

            switch (requestCode) {
                case CloudBrowserDialog.CHOOSE_DOWNLOAD_FOLDER:
                    setChosenDownloadDir( resultCode, data );
                    break;
                case FileChooserActivity.FOLDER_CHOOSER: // local PDF folder chosen
                    localFolderSetup( resultCode, data );
                    break;
                case CloudBrowserDialog.CHOOSE_DB_FILE:
                    print( "onActivityResult: Choose_DB_FILE" );
                    setChosenCloudFile( resultCode, data );
                    break;
                case FileChooserActivity.FILE_CHOOSER: // local database file chosen
                    localFileSetup( resultCode, data );
                    break;
                default:
                    if (!(CLOUD_TYPE == CloudManager.Type.LOCAL)) {
                        cloudManager.onActivityResult( requestCode, resultCode, data );
                    }
                    break;
            }


            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Linear search by tab name that returns -1 when no tab has that name. showDonatePane indexes
     * with the result directly, so "ABOUT" must exist.
     */
    public int getFragmentIdFromName(String name) {

        for (int i = 0; i < drawerDataList.size(); i++) {
            if (drawerDataList.get( i ).name.equals( name )) {
                return i;
            }
        }

        return -1;
    }

    /**
     * During a first start, returning to the activity after the Dropbox linking flow finishes
     * authentication. linkingStarted keeps this from firing on unrelated resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //verify if dropbox is linked
        if (firstTimer && CLOUD_TYPE == CloudManager.Type.DROPBOX && cloudManager != null) {
            if (cloudManager.linkingStarted) {
                cloudManager.authenticationCallBack();
            }
        }

    }

    /**
     * The new intent replaces the stored one before it is handled. Afterwards the last selected
     * menu item's action view is collapsed, closing the search field.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        setIntent( intent );
        handleIntent( intent );
        if (currentMenuItem != null)
            currentMenuItem.collapseActionView();

    }

    /**
     * Sends a trimmed search query to the reference manager for the tab on screen. The manager
     * refills that fragment's data, and the fragment then re-sorts or updates its view.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            query = query.trim();
            print("Search query: " + query);

            // Search is handled by tab name, so bookmarks, sync, settings, about and labs ignore
            // queries.
            String currentTabName = mNavigationDrawerFragment.data.get(currentFragment).name;
            switch (currentTabName) {
                case "ARTICLES":
                    PapersFragment paperf = (PapersFragment) mNavigationDrawerFragment.data.get(currentFragment).fragment;
                    // With fast load on, a search cancels an unfinished load. If all papers are
                    // already loaded and no search shows, they are copied to allPapers_cached
                    // before the search replaces the list.
                    if (isFastLoadEnabled() && paperf.paperRetriever.isRunning) {
                        paperf.paperRetriever.cancel(true);
                    } else if (isFastLoadEnabled() && paperf.allPapersLoaded && !paperf.searchDisplay) {
                        print("Number of papers: " + paperf.allPapers.size());
                        paperf.allPapers_cached = new ArrayList<>(paperf.allPapers);
                        print("Number of cached papers" + paperf.allPapers_cached.size());
                    }

                    // The manager fills the fragment with the matches. sort() then re-applies the
                    // chosen order to them.
                    refManager.getAllPapers(paperf, query);

                    paperf.sort();

                    break;
                case "AUTHORS":
                    AuthorFragment authorf = (AuthorFragment) mNavigationDrawerFragment.data.get(currentFragment).fragment;

                    refManager.getAllAuthors(authorf, query);

                    authorf.update();

                    break;
                case "COLLECTIONS":
                    CollectionFragment colf = (CollectionFragment) mNavigationDrawerFragment.data.get(currentFragment).fragment;
                    refManager.getAllCollections(colf, query);
                    colf.update();
                    break;
                case "TAGS":
                    TagFragment tf = (TagFragment) mNavigationDrawerFragment.data.get(currentFragment).fragment;
                    refManager.getAllTags(tf, query);
                    tf.update();
                    break;
            }

        }
    }


    /**
     * Persists which tab to reopen and the article sort and search choices. When drawerDataList is
     * null the settings index stays 0, so the tab is always saved as 0.
     */
    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences settings = getSharedPreferences("PFAPrefs", 0);

        SharedPreferences.Editor editor = settings.edit();
        int settingFragIndex = 0;
        if (drawerDataList != null) {
            for (int i = 0; i < drawerDataList.size(); i++) {
                if (drawerDataList.get(i).name.equals("SETTINGS")) {
                    settingFragIndex = i;
                    break;
                }
            }
        }

        // Only tabs before SETTINGS are remembered. With the usual order, TAGS (3) is saved as 3,
        // while SETTINGS, ABOUT and LABS (5 to 7) reopen as ARTICLES.
        if (currentFragment < settingFragIndex)
            editor.putInt("current_fragment", currentFragment);
        else
            editor.putInt("current_fragment", 0);
        editor.putInt("sortType", article_sortType);
        editor.putInt("sortDir", article_sortDir);
        editor.putInt("searchType", article_searchType);
        editor.apply();
    }

    /**
     * The menu is stored for the purchase callbacks, updateIcons and the collapse callbacks, which
     * rebuild or change it later. With the drawer open, no drawer yet, or the purchase screen
     * showing, no tab menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // If the navigation drawer is not open, show the global app actions
        // in the action bar.
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
            if(!inPurchase) {
                restoreActionBar();
                if (currentFragment > -1)
                    getMenuInflater().inflate( drawerDataList.get( currentFragment ).fragment_menu, menu );

                // drawerDataList.get(currentFragment) is read here even when the guard above
                // skipped inflation, so currentFragment must be a valid index.
                String currentTabName = drawerDataList.get( currentFragment ).name;

                switch (currentTabName) {
                    case "ARTICLES": // ARTICLES
                        searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );

                        // Each search tab wires its own search item to the searchable
                        // configuration of this activity. Submitted queries therefore come back
                        // through onNewIntent to handleIntent.
                        searchView = (SearchView) menu.findItem(R.id.paper_search).getActionView();
                        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
                        searchView.setQueryHint(getHintString());

                        PapersFragment f = (PapersFragment) drawerDataList.get( currentFragment ).fragment;
                        // The sort settings are pushed into the fragment on every menu build, so a
                        // purchase or recreate shows the current sort state and icons.
                        f.setupSorting( article_sortType, article_sortDir );
                        f.setSortIcon( menu );

                        searchFilterMenu = menu.findItem( R.id.action_search_config );
                        searchFilterMenu.setIcon(searchFilterIcon);
                        sortTypeMenu = menu.findItem(R.id.action_sort);
                        sortTypeMenu.setIcon(sortTypeIcon);



                        break;
                    case "AUTHORS": // AUTHORS
                        searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
                        searchView = (SearchView) menu.findItem(R.id.author_search).getActionView();
                        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
                        searchView.setQueryHint(getString(R.string.search_hint_author));

                        // These calls set the expand or collapse icon. They need the tab menu to
                        // contain action_expandcollapse.
                        onAuthorCollapsedChanged( authorsCollapsed );
                        break;
                    case "COLLECTIONS":
                        searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
                        searchView = (SearchView) menu.findItem(R.id.collection_search).getActionView();
                        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
                        searchView.setQueryHint(Util.capitalizeFirst(getString(refManager.getCollectionStringID())));
                        onCollectionCollapsedChanged( collectionCollapsed );
                        break;
                    case "TAGS": // TAGS
                        searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
                        searchView = (SearchView) menu.findItem(R.id.tag_search).getActionView();
                        searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
                        searchView.setQueryHint(Util.capitalizeFirst(getString(refManager.getTagStringID())));
                        onTagCollapsedChanged( tagCollapsed );
                        break;
                    case "BOOKMARKS": // BOOKMARKS
                        break;
                    case "SYNC": // SYNC
                        break;
                    case "SETTINGS": // SETTINGS
                        break;
                    case "LABS": // LABS
                        break;
                }
            }

            return true;
        }

        return super.onCreateOptionsMenu( menu );
    }


    /**
     * Every item except the home button is forwarded to the current tab's fragment. The item is
     * remembered so that onNewIntent can collapse its action view after a search.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() != android.R.id.home) {
            DrawerData data = drawerDataList.get( currentFragment );
            data.fragment.onOptionsItemSelected( item );
        }

        currentMenuItem = item;

        return super.onOptionsItemSelected( item );
    }


    /**
     * Applies mTitle and mIcon, which onNavigationDrawerItemSelected sets for the chosen tab.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
        actionBar.setDisplayShowTitleEnabled( true );
        actionBar.setTitle( mTitle );
        actionBar.setIcon( mIcon );
        print( "restoreActionBar() called." );
    }

    /**
     * Elevation 0 and 15 match the values onCreate and setFinished use; both exist only from
     * Lollipop.
     */
    @Override
    public void removeActionBarElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().setElevation( 0 );
            }
        }
    }

    @Override
    public void resetActionBarElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().setElevation( 15 );
            }
        }
    }

    @Override
    public void setTitle(String newTitle) {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle( newTitle );
    }

    @Override
    public String getRealTitle() {
        return ((mTitle != null) ? mTitle.toString() : "");

    }

    /**
     * Repeats the purchase check made when the in-app helper starts, resetting locked sort and
     * search choices to their defaults. The menu is rebuilt only if it already exists.
     */
    @Override
    public void updateIcons() {

        if (!purchased( INAPP_SORTTYPE_ITEM.sku, true ) && !fullPremium) {
            article_sortType = R.id.sortbutton_lastimported;
            sortTypeIcon = R.drawable.sorting_pro;

        } else {
            sortTypeIcon = R.drawable.sorting_settings512;
        }

        if (!purchased( INAPP_SEARCHTYPE_ITEM.sku, true ) && !fullPremium) {
            article_searchType = R.id.button_searchtitle;
            searchFilterIcon = R.drawable.search_config_pro;

        } else {
            searchFilterIcon = R.drawable.search_config;
        }

        if (menu != null) {
            menu.clear();
            onCreateOptionsMenu( menu );
        }
    }

    @Override
    public Menu getMenu(){
        return menu;
    }

    /**
     * Maps the article search button id to a hint; any unknown id gets the title hint.
     */
    public String getHintString(){
        String hint;
        switch (article_searchType) {
            case R.id.button_searchtitle:
                hint = getString(R.string.search_hint_title);
                break;
            case R.id.button_searchauthors:
                hint = getString(R.string.search_hint_author);
                break;
            case R.id.button_searchtag:
                hint = Util.capitalizeFirst(getString(refManager.getTagStringID()));
                break;
            case R.id.button_searchyears:
                hint = getString(R.string.search_hint_year);
                break;
            case R.id.button_searchjournal:
                hint = getString(R.string.search_hint_journal);
                break;
            default:
                hint = getString(R.string.search_hint_title);
        }
        return hint;
    }

///// Navigation Tabs ///////////////////////////////////////////////////////////////////////

    //Navigation Drawer Item Selected
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        dismissWaitPopup();

        if (drawerDataList.size() > 0) {
            String currentTabName = drawerDataList.get( position ).name;

            if (currentTabName.equals( "SYNC" ) && syncSkipped()) {

                currentFragment = 0;
                SharedPreferences.Editor editor = settings.edit();
                editor.remove( "CLOUD_TYPE" );
                editor.remove( "REF_MANAGER_TYPE" );

                editor.apply();

                if (getActionBar() != null)
                    getActionBar().hide();

                recreate();
            } else {
                DrawerData data = drawerDataList.get( position );
                // A disabled tab or one without a fragment leaves the screen as it is.
                if (!data.enabled || data.fragment == null) {
                    // disabled or missing tab: nothing to show
                } else {

                    if (!data.fragment.introFinished && !firstTimer)
                        data.fragment.setIntroFinished( true );

                    // purchased(itemSKU) returns flags. The second flag, or the ARTICLES tab, lets
                    // the real fragment show.
                    boolean[] purch = purchased( data.itemSKU );

                    // A premium tab that is not bought, with no full premium, shows BuyFragment in
                    // its place. It keeps currentFragment on that tab so a completed purchase can
                    // re-select it.
                    if (data.premium && !purchased( data.itemSKU, true ) && !fullPremium) {
                        purchaseManager.setItem( position, data.label, data.itemSKU, data.printscreen_res );
                        purchaseManager.updateImg();
                        mTitle = data.label;
                        mIcon = data.img_res_actionbar;
                        fragmentManager.beginTransaction().replace( R.id.container, purchaseManager ).commit();
                        currentFragment = position;
                        mNavigationDrawerFragment.drawerAdapter.setChecked( position );
                        inPurchase = true;
                    } else if (purch[1] || currentTabName.equals( "ARTICLES" )) {
                        inPurchase = false;
                        if (getActionBar() != null)
                            getActionBar().show();

                        mTitle = data.label;
                        mIcon = data.img_res_actionbar;

                        // With fast load on, leaving ARTICLES stops its paper retriever if not
                        // every paper has loaded yet.
                        if (currentFragment == 0 && position != 0 && fastLoadEnabled) {
                            PapersFragment pf = (PapersFragment) drawerDataList.get(currentFragment).fragment;
                            if (pf.paperRetriever != null && !pf.allPapersLoaded)
                                pf.paperRetriever.cancel(true);
                        }
                        currentFragment = position;
                        restoreActionBar();
                        mNavigationDrawerFragment.drawerAdapter.setChecked( currentFragment );
                        // commitAllowingStateLoss lets the swap go through even after state has
                        // been saved, unlike the plain commit used for the purchase screen.
                        fragmentManager.beginTransaction().replace( R.id.container, data.fragment ).commitAllowingStateLoss();

                    } else {
                        // Any other case falls back to tab 0. Because ARTICLES passes the name
                        // test above, the recursion stops there unless ARTICLES itself is locked.
                        restoreActionBar();
                        onNavigationDrawerItemSelected( 0 );
                    }
                }
            }
        }


    }

    /**
     * Called by the drawer fragment as it is created, so drawerDataList must already be built.
     */
    @Override
    public void onNavigationDrawerCreateView(NavigationDrawerFragment drawerFragment) {

        mNavigationDrawerFragment = drawerFragment;
        mNavigationDrawerFragment.setDataList( drawerDataList );
    }


    /**
     * Counts calls and persists the count. It returns true only on the call that reaches
     * maxDisplayRate while askForRating is set, then resets to 0. With the default 10, calls 1 to
     * 9 return false, call 10 returns true and the count starts over.
     */
    @Override
    public boolean timeToRate() {

        displayRateUs++;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt( "displayRateUs", displayRateUs );
        editor.apply();
        print( displayRateUs + " " + maxDisplayRate );

        boolean response = (displayRateUs == maxDisplayRate && askForRating);

        if (displayRateUs == maxDisplayRate) {
            displayRateUs = 0;
            editor.putInt( "displayRateUs", 0 );
            editor.apply();
        }

        return response;
    }

    /**
     * Runs only on Wi-Fi while showUpdate is set. It fetches the update JSON and compares its
     * "date" with lastUpdateDate. A missing "date" stays 0, which is never later than a stored
     * date of 0 or more. With lastUpdateDate 100, a date of 150 shows the dialog, while 100 sets
     * showUpdate false and stops further checks for this activity.
     */
    @Override
    public void generateUpdatePopup() {
        if (!Connectivity.isConnectedWifi( this ) || !showUpdate) {
            return;
        }
        JSONObject jsobj = Util.getJSONAsync2( getString( R.string.update_json_url ) );

        if (jsobj == null) {
            return;
        }
        long updateDate = 0;
        try {
            updateDate = jsobj.getLong( "date" );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (updateDate <= lastUpdateDate) {
            showUpdate = false;
            return;
        }

        UpdateDialog ud = new UpdateDialog( this, updateDate );
        ud.show();
    }

    /**
     * Flags the about fragment to open on its donation pane, then selects that tab.
     */
    @Override
    public void showDonatePane() {
        ((AboutFragment) drawerDataList.get( getFragmentIdFromName( "ABOUT" ) ).fragment).showDonateOnCreate( true );
        onNavigationDrawerItemSelected( getFragmentIdFromName( "ABOUT" ) );
    }

    /**
     * Hands a newly created papers fragment the shared list with the false flag; setFinished later
     * passes true. A skipped intro shows the unlocked icons, matching checkFullPremium, which
     * counts a skip as full premium.
     */
    @Override
    public void onPaperFragmentCreated(PapersFragment pf) {
        pf.setAllPapers( allData, false );
        if (syncSkipped()) {
            sortTypeIcon = R.drawable.sorting_settings512;
            searchFilterIcon = R.drawable.search_config;
        }
        pf.setupSorting( article_sortType, article_sortDir );
        pf.setupSearchFilter( article_searchType );
    }

    public void setTagColors(JSONArray tagColorArray) {
        this.tagColorArray = tagColorArray;
    }

    @Override
    public JSONArray getTagColors() {
        return tagColorArray;

    }

    /**
     * LOCAL storage uses the patches folder and the cloud services use "Library_fullpath"; either
     * is empty when unset.
     */
    @Override
    public String getDBPath() {
        String dbPath;
        switch (getCloudType()) {
            case LOCAL:
                dbPath = settings.getString( "PatchesFolder", "" );
                break;
            default:
                dbPath = settings.getString( "Library_fullpath", "" );
                break;
        }
        return dbPath;
    }

    /**
     * Picks the remote database file name for the active reference manager, using the PAPERS name
     * for any other type.
     */
    public String getDBRemoteName() {
        String dbRemoteName;
        switch (getRefManagerType()) {
            case PAPERS:
                dbRemoteName = getString( R.string.database_remotename );
                break;
            case ZOTERO:
                dbRemoteName = getString( R.string.database_remotename_zotero);
                break;
            case MENDELEY:
                dbRemoteName = getString(R.string.database_remotename_mendeley);
                break;
            default:
                dbRemoteName = getString( R.string.database_remotename );
        }
        return dbRemoteName;
    }

    /**
     * In "Manual" mode a missing folder path falls back to the database path, as do "Auto" and any
     * other value.
     */
    public String getCloudPDFFolder() {
        String dbPath;
        switch (settings.getString( "CLOUD_PDF_CONFIG_TYPE", "Auto" )) {
            case "Auto":
                dbPath = getDBPath();
                break;
            case "Manual":
                dbPath = settings.getString( "CLOUD_PDF_FOLDER_PATH", getDBPath() );
                break;
            default:
                dbPath = getDBPath();
        }
        return dbPath;
    }

    /**
     * Asks the cloud manager for the database file from a name, path and parent. In "Auto" mode,
     * with Library_fullpath "/Lib" and remote name "db.sqlite", the first two arguments are
     * "/Lib/db.sqlite" and the parent is "/Lib". "Manual" uses the stored values with those same
     * fallbacks.
     */
    public String getDBFilePath() {
        String libraryFullPath = settings.getString("Library_fullpath", "");
        String filepath;
        switch (settings.getString("CLOUD_DB_CONFIG_TYPE", "Auto")) {
            case "Auto":
                filepath = cloudManager.getDBPathForRevisions(libraryFullPath + "/" + getDBRemoteName(), libraryFullPath + "/" + getDBRemoteName(), libraryFullPath);
                break;
            case "Manual":
                filepath = cloudManager.getDBPathForRevisions(settings.getString("CLOUD_DB_FILE_NAME", getDBRemoteName()), settings.getString("CLOUD_DB_FILE_PATH", libraryFullPath + "/" + getDBRemoteName()), settings.getString("CLOUD_DB_FILE_PARENT", libraryFullPath));
                break;
            default:
                // Any other config value builds the path from the ZOTERO remote name.
                filepath = libraryFullPath + "/" + refManager.getString(R.string.database_remotename_zotero);
        }

        print("getDBFilePath(): Library_fullpath: " + libraryFullPath);
        print("getDBFilePath(): dbFilePath: " + filepath);
        return filepath;
    }

    /**
     * Reads the preference fresh on each call and also reassigns the settings field. Here a
     * missing "IntroSkipped" counts as skipped.
     */
    @Override
    public boolean syncSkipped() {
        settings = getSharedPreferences("PFAPrefs", 0);
        return (settings.getString("IntroSkipped", "true").equals("true"));
    }

    /**
     * The Altmetric sort needs Altmetric display to be on. If it is already on, the choice is
     * stored and the activity recreated. Otherwise a confirmation dialog appears: yes turns it on
     * and calls this method again, no calls it again with the previous sort.
     */
    @Override
    public void setSortType(int sortType) {

        // If option is altmetric
        boolean bypass = false;
        // Captured before anything changes, so the "no" answer can restore the old sort type.
        int previoius_sortType = article_sortType;
        if (sortType == R.id.sortbutton_altmetric && isShowAltmetricChecked()) {
            // Go to sortType
            settings.edit().putInt("sortType", R.id.sortbutton_altmetric).apply();
            recreate();
        } else if (sortType == R.id.sortbutton_altmetric) {
            // Ask confirmation an call this function again
            bypass = true;
             new AlertDialog.Builder(this)
             .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_delete_title)
             .setMessage(R.string.confirm_enroll_altmetric)
             .setPositiveButton(R.string.confirm_dialog_yes, (dialog, which) -> {
                 // Enable Altmetric
                 setShowAltmetric(true);
                 // Call this function again
                 setSortType(R.id.sortbutton_altmetric);
             })
             .setNegativeButton(R.string.no, (dialog, which) -> setSortType(previoius_sortType)).show();
        }
        // bypass keeps article_sortType unchanged while the confirmation is open. The answer then
        // sets it through the repeated call.
        if (!bypass)
            article_sortType = sortType;
    }

    @Override
    public int getSortType() {
        return article_sortType;
    }

    /**
     * fragType 0 marks the papers fragment. Only then is the open search field's hint refreshed;
     * other tabs keep their own hints.
     */
    @Override
    public void setSearchType(int searchType, int fragType) {
        // Save searchtype
        article_searchType = searchType;
        // Change the hint of search view to the correct search type

        if (searchView != null && fragType == 0)  // 0: PaperFragment
            searchView.setQueryHint(getHintString());
    }

    @Override
    public void setSortDir(int sortDir) {
        article_sortDir = sortDir;
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    /**
     * No lower bound is applied, so unmatched decrease calls can make it negative.
     */
    @Override
    public int getDownloadingCount() {
        return downloadingCount;
    }

    @Override
    public void increaseDownloadingCount() {
        downloadingCount++;
    }

    @Override
    public void decreaseDownloadingCount() {
        downloadingCount--;

    }

    /**
     * Restores the author tab's data, collapse state, search type, search state and any saved
     * search data. This way a recreated fragment shows what the previous one did.
     */
    @Override
    public void onAuthorFragmentCreated(AuthorFragment fragment) {
        fragment.setAllAuthors(authorListDataHeader, authorListDataHeaderFullName, authorListDataChild, false);
        fragment.setCollapsed(authorsCollapsed);
        fragment.setSearchType(article_searchType);
        fragment.setSearchState(authorSearchState);
        if(authorSearchData != null)
            fragment.setSearchData(authorSearchData);
    }

    /**
     * Stores the state and swaps the expand or collapse icon. It needs menu to be set and to
     * contain action_expandcollapse, as the authors menu must.
     */
    @Override
    public void onAuthorCollapsedChanged(boolean collapsed) {
        authorsCollapsed = collapsed;
        MenuItem expand_button = menu.findItem(R.id.action_expandcollapse);

        if (authorsCollapsed)
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.expand512));
        else
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.collapse512));


    }

    PaperData authorSearchData;
    @Override
    public void setAuthorSearchState(boolean searchState) {
        authorSearchState = searchState;
    }

    @Override
    public void setAuthorSearchData(PaperData searchData) {
        authorSearchData = searchData;
    }

    /**
     * Restores the tag tab the same way the author tab is restored, using the tag lists and tag
     * state.
     */
    @Override
    public void onTagFragmentCreated(TagFragment fragment) {
        Log.v(TAG, "onTagFragmentCreated()");
        fragment.setAllTags(tagListDataHeader, tagListDataHeaderFullName, tagListDataChild, false);
        fragment.setCollapsed(tagCollapsed);
        fragment.setSearchType(article_searchType);
        fragment.setSearchState(tagSearchState);
        if(tagSearchData != null)
            fragment.setSearchData(tagSearchData);
    }

    /**
     * Same icon swap as for authors, with the same need for action_expandcollapse in the current
     * menu.
     */
    @Override
    public void onTagCollapsedChanged(boolean collapsed) {
        tagCollapsed = collapsed;
        MenuItem expand_button = menu.findItem(R.id.action_expandcollapse);

        if (tagCollapsed)
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.expand512));
        else
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.collapse512));

    }

    PaperData tagSearchData;

    @Override
    public void setTagSearchState(boolean searchState) {
        tagSearchState = searchState;
    }

    @Override
    public void setTagSearchData(PaperData searchData) {
        tagSearchData = searchData;
    }

    /**
     * Collections pass their uuid list in place of the full-name list the author and tag tabs
     * receive.
     */
    @Override
    public void onCollectionFragmentCreated(CollectionFragment fragment) {
        fragment.setCollections(collectionListDataHeader, collectionHeaderUuid, collectionListDataChild, false);
        fragment.setCollapsed(collectionCollapsed);
        fragment.setSearchType(article_searchType);
        fragment.setSearchState(collectionSearchState);
        if(collectionSearchData != null)
            fragment.setSearchData(collectionSearchData);
    }

    @Override
    public void setCollectionSearchState(boolean searchState) {
        collectionSearchState = searchState;
    }

    /**
     * Same icon swap as for authors, with the same need for action_expandcollapse in the current
     * menu.
     */
    @Override
    public void onCollectionCollapsedChanged(boolean collapsed) {

        print("collectionCollapsedChanged()");

        collectionCollapsed = collapsed;
        MenuItem expand_button = menu.findItem(R.id.action_expandcollapse);

        if (collectionCollapsed)
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.expand512));
        else
            expand_button.setIcon(ContextCompat.getDrawable(this, R.drawable.collapse512));

    }

    PaperData collectionSearchData;
    @Override
    public void setCollectionSearchData(PaperData searchData) {
        collectionSearchData = searchData;
    }

    /**
     * Each display setter updates the field and persists it at once under the key onCreate reads,
     * so the choice survives restarts.
     */
    @Override
    public void setShowLabel(boolean show) {
        showLabel = show;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Show Label", show);
        editor.apply();
    }

    @Override
    public void setShowCitation(boolean show) {
        citation = show;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Show Citation", show);
        editor.apply();
    }

    @Override
    public void setShowAltmetric(boolean show) {
        showAltmetric = show;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Show Altmetric", show);
        editor.apply();
    }

    @Override
    public void setFastLoad(boolean enable) {
        fastLoadEnabled = enable;
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Enable Fast Load", enable);
        editor.apply();
    }

    @Override
    public boolean isShowLabelChecked(){
        return showLabel;
    }

    @Override
    public boolean isCitationChecked() {
        return citation;
    }

    @Override
    public boolean isShowAltmetricChecked() {
        return showAltmetric;
    }

    @Override
    public boolean isSortTypeAltmetric() {
        return article_sortType == R.id.sortbutton_altmetric;
    }

    @Override
    public boolean isFastLoadEnabled() {
        return fastLoadEnabled;
    }


    /**
     * Nothing happens unless b is true. It gives the loaded papers to tab 0, which is ARTICLES by
     * the list order. It then clears the fullscreen flag set in onCreate, shows the action bar and
     * opens the saved tab.
     */
    public void setFinished(boolean b) {

        // Only acts when b is true
        if (b)
        {
            print( "SplashScreen finished" );

            PapersFragment pf = (PapersFragment) drawerDataList.get(0).fragment;

            pf.setAllPapers(allData, true);

            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility( uiOptions );
            ActionBar actionBar = getActionBar();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (actionBar != null) {
                    actionBar.setElevation( 15 );
                }
            }
            if (actionBar != null) {
                actionBar.show();
            }

            onNavigationDrawerItemSelected( currentFragment );
        }


    }

    /**
     * currentFragment is reset before recreating, so onStop during the recreate saves tab 0 and
     * the reloaded activity opens on ARTICLES.
     */
    @Override
    public void onSyncFinished() {
        currentFragment = 0;
        recreate();
    }

    /**
     * Stores the chosen local folder as the PDF folder path and recreates the activity.
     * getCloudPDFFolder reads that key only when "CLOUD_PDF_CONFIG_TYPE" is "Manual".
     */
    public void localFolderSetup(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            print( "localFolderSetup: " + data.getExtras().getString( "Chosen File" ) );
            settings.edit().putString( "CLOUD_PDF_FOLDER_PATH", data.getExtras().getString( "Chosen File" ) ).apply();

            recreate();
        }
    }

    /**
     * Takes a local database file picked on the intro screen and switches storage to LOCAL, even
     * if the file is then rejected. The PAPERS type needs a path containing "Database.papersdb",
     * while ZOTERO and MENDELEY need a name ending in ".sqlite".
     */
    @Override
    public void localFileSetup(int resultCode, Intent data) {
        print( "Hello1" );
        if (resultCode == RESULT_OK) {
            CLOUD_TYPE = CloudManager.Type.LOCAL;
            print( "Hello2" );
            String uri = data.getExtras().getString( "Chosen File" );
            boolean proceedToCopy = false;
            switch (REF_MANAGER_TYPE) {
                case PAPERS:
                    proceedToCopy = uri.contains( "Database.papersdb" );
                    break;
                case ZOTERO:
                    proceedToCopy = uri.endsWith( ".sqlite" );
                    break;
                case MENDELEY:
                    proceedToCopy = uri.endsWith( ".sqlite" );
                    // The file is named after the Mendeley e-mail, which sync reads as the cloud
                    // setups store it.
                    settings.edit().putString( "Mendeley Email", new File( uri ).getName().replace( getString( R.string.database_remotename_mendeley ), "" ) ).apply();
                    // The e-mail is stored before the file-type check, so it is saved even when
                    // the file is rejected.
                    break;
            }

            // An accepted file is handed, with the app database path and the local database name,
            // to LocalPdfDownloader, which runs as a task.
            if (proceedToCopy) {
                String dest_name = Util.getString( this, R.string.database_localname, R.string.folder_name );
                String appPath = Util.getDatabasePath( this );

                alert( getString( R.string.alert_localsetup_message ) );
                new LocalPdfDownloader( this ).execute( uri, appPath, dest_name );
            } else {
                alert( getString( R.string.alert_wrong_file_type ) );
            }
        }
    }

    /**
     * Returns the existing manager unless clear is set or none exists yet. An unknown type keeps
     * the old manager.
     */
    @Override
    public RefManager newRefManager(boolean clear) {

        if (refManager == null || clear) {
            switch (REF_MANAGER_TYPE) {
                case PAPERS:
                    refManager = new PapersRefManager(this);
                    break;
                case ZOTERO:
                    refManager = new ZoteroRefManager(this);
                    break;
                case MENDELEY:
                    refManager = new MendeleyRefManager(this);
                    break;
            }
        }
        return refManager;
    }

    @Override
    public CloudManager getCloudManager() {
        return cloudManager;
    }

    @Override
    public CloudManager.Type getCloudType() {
        return CLOUD_TYPE;
    }

    @Override
    public RefManager.Type getRefManagerType() {
        return REF_MANAGER_TYPE;
    }

    @Override
    public RefManager.Version getPapersVersion() {
        return PAPERS_VERSION;
    }

    @Override
    public void setRefManager(RefManager.Type refManagerType) {
        REF_MANAGER_TYPE = refManagerType;
    }

    @Override
    public RefManager getRefManager() {
        return refManager;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return settings;
    }

    /**
     * With no saved download folder, the first app-specific external files directory is returned.
     */
    @Override
    public String getAppFilesDir() {
        return settings.getString( "Download Folder", ContextCompat.getExternalFilesDirs( this, null )[0].getAbsolutePath() );
    }

    /**
     * Handles intro screen clicks. For MENDELEY or ZOTERO, a cloud button first shows the warning
     * dialog and passes it the button id, until refWarned is set. After that it creates and signs
     * in the matching cloud manager.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = settings.edit();
        switch (v.getId()) {
            case R.id.button_dropbox_connect:
                if (!refWarned && (REF_MANAGER_TYPE == RefManager.Type.MENDELEY || REF_MANAGER_TYPE == RefManager.Type.ZOTERO)) {
                    sendAnalytics("Intro", "Choose Cloud", "Dropbox");
                    generateMendeleyWarningPopup(REF_MANAGER_TYPE, v.getId());
                } else {
                    CLOUD_TYPE = CloudManager.Type.DROPBOX;
                    cloudManager = new DropboxManagerV2(this);
                    cloudManager.signIn();
                }

                break;
            case R.id.button_onedrive_connect:
                if (!refWarned && (REF_MANAGER_TYPE == RefManager.Type.MENDELEY || REF_MANAGER_TYPE == RefManager.Type.ZOTERO)) {
                    sendAnalytics("Intro", "Choose Cloud", "One Drive");
                    generateMendeleyWarningPopup(REF_MANAGER_TYPE, v.getId());
                } else {
                    CLOUD_TYPE = CloudManager.Type.ONEDRIVE;
                    cloudManager = new OneDriveManager(this);
                    cloudManager.signIn();
                }
                break;
            // Google Drive waits for the account permission first. checkAccountPermission counts
            // the latch down at once when no request is needed, or later in
            // onRequestPermissionsResult. A background task blocks on the latch and then builds
            // and signs in the manager, so the main thread is never blocked.
            case R.id.button_gdrive_connect:
                if (!refWarned && (REF_MANAGER_TYPE == RefManager.Type.MENDELEY || REF_MANAGER_TYPE == RefManager.Type.ZOTERO)){
                    sendAnalytics("Intro", "Choose Cloud", "Google Drive");
                    generateMendeleyWarningPopup(REF_MANAGER_TYPE, v.getId());
                }else {
                    CLOUD_TYPE = CloudManager.Type.GOOGLEDRIVE;
                    cdl = new CountDownLatch(1);
                    checkAccountPermission(cdl); // Checks permission; cdl is counted down once it is settled
                    MainActivity activity = this;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                cdl.await(); //Waits for the permission check
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cloudManager = new GoogleDriveManager(activity);
                            cloudManager.signIn();
                            return null;
                        }
                    }.execute();
                }
                break;
            case R.id.button_local_drive:
                LocalCloudDialog lcd = new LocalCloudDialog(this);
                lcd.show();
                break;
            case R.id.button_owncloud:
                // The ownCloud manager is created before its dialog and passed in, because the
                // dialog collects the server details for that manager.
                CLOUD_TYPE = CloudManager.Type.OWNCLOUD;
                cloudManager = new OwnCloudManager(this);
                OwnCloudDialog ownCloudDialog = new OwnCloudDialog(this,cloudManager);
                ownCloudDialog.show();
                break;
            // Choosing PAPERS only checks the button and opens the version dialog.
            // REF_MANAGER_TYPE is not changed here, unlike the other two choices.
            case R.id.radioButton_papers:
                sendAnalytics("Intro", "Choose Reference Manager", "Papers");
                radioGroup_manager.check(R.id.radioButton_papers);
                generateVersionPopup();
                break;
            case R.id.radioButton_mendeley:
                sendAnalytics("Intro", "Choose Reference Manager", "Mendeley");
                REF_MANAGER_TYPE = RefManager.Type.MENDELEY;
                radioGroup_manager.check(R.id.radioButton_mendeley);
                break;
            case R.id.radioButton_zotero:
                sendAnalytics("Intro", "Choose Reference Manager", "Zotero");
                REF_MANAGER_TYPE = RefManager.Type.ZOTERO;
                radioGroup_manager.check(R.id.radioButton_zotero);
                break;
            // Skipping marks the intro as skipped and resets the saved tab to 0. apply() updates
            // the in-memory preferences at once, so syncSkipped sees "true" during the startup
            // that skipSync runs.
            case R.id.skipSync:
                sendAnalytics("Intro", "Skip Introduction", null);
                editor.putString("IntroSkipped", "true");
                editor.putInt( "current_fragment", 0);

                // With the constant 2, case 2 shows the alert and, having no break, continues into
                // default. This sets PAPERS with version PAPERS2 for the bundled demo database.
                switch (2){
                    case 0:
                        alert( getString( R.string.demo_alert ) );
                        REF_MANAGER_TYPE = RefManager.Type.ZOTERO;
                        break;
                    case 2:
                        alert( getString( R.string.demo_alert_mendez ) );
                    default:
                        REF_MANAGER_TYPE = RefManager.Type.PAPERS;
                        PAPERS_VERSION = RefManager.Version.PAPERS2;
                        break;
                    case 3:
                        REF_MANAGER_TYPE = RefManager.Type.ZOTERO;
                        break;
                }

                editor.apply();
                currentFragment = 0;
                skipSync();
                break;
        }

    }

    /**
     * Long presses on the three cloud buttons name the service in an alert. Returning false leaves
     * the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.button_dropbox_connect:
                alert("Dropbox");
                break;
            case R.id.button_onedrive_connect:
                alert("One Drive");
                break;
            case R.id.button_gdrive_connect:
                alert("Google Drive");
                break;
        }

        return false;
    }


    /**
     * The layout's root must be a RelativeLayout containing a waitpb progress bar. The popup only
     * wraps its content and is shown later by showWaitPopup(View, int).
     */
    @Override
    public void setUpWait(int resource) {
        LayoutInflater inflater = getLayoutInflater();

        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate( resource, null );
        waitProgress = new PopupWindow( relativeLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        waitProgress.setContentView( relativeLayout );

        ProgressBar pb = (ProgressBar) relativeLayout.findViewById( R.id.waitpb );
        pb.setVisibility( View.VISIBLE );

    }

    @Override
    public void showWaitPopup(View v, int gravity) {
        waitProgress.showAtLocation( v, gravity, 0, 0 );
    }

    /**
     * Creates the wait dialog on first use and reuses it afterwards. hideWaitPopup needs this to
     * have run first, since wd starts as null.
     */
    public void showWaitPopup() {
        if (wd == null) {
            wd = new WaitDialog( this );
        }
        wd.show();
    }

    public void hideWaitPopup() {
        wd.hide();
    }


    /**
     * Dismisses only the PopupWindow from setUpWait, not the WaitDialog.
     */
    @Override
    public void dismissWaitPopup() {
        waitProgress.dismiss();
    }


    /**
     * Requests the storage write permission under code 200 when runtime permissions apply and it
     * was not granted before. Otherwise it releases the latch at once. The check uses the stored
     * flag, not the current grant state.
     */
    public void checkPermission(CountDownLatch cdl) {
        if (shouldAskPermission() && !writePermission) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            int permsRequestCode = 200;
            this.cdl = cdl;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(perms, permsRequestCode);
            }
        } else {
            print("Coucou");
            cdl.countDown();
        }
    }
    /**
     * Same pattern as checkPermission, for the accounts permission with request code 300.
     */
    public void checkAccountPermission(CountDownLatch cdl){
        if (shouldAskPermission() && !accountPermission) {
            print("Checking account Permission");
            String[] perms = {"android.permission.GET_ACCOUNTS"};
            int permsRequestCode = 300;
            this.cdl = cdl;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(perms, permsRequestCode);
            }
        } else {
            print("Coucou");
            cdl.countDown();
        }
    }
    //PERMISSION
    public boolean shouldAskPermission() {

        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);

    }

    /**
     * Records the outcome and always counts down the stored latch, so a waiting task continues
     * whether the permission is granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        SharedPreferences.Editor editor = settings.edit();
        switch (permsRequestCode) {

            case 200:

                // Granted only when the first result equals PERMISSION_GRANTED. An empty array, as
                // when the request is cancelled, counts as denied.
                writePermission = grantResults.length > 0 && !(grantResults[0] != PackageManager.PERMISSION_GRANTED);

                editor.putBoolean("Write Permission", writePermission);
                editor.apply();

                cdl.countDown();

                break;
            case 300:
                print("Account Permission response"+PAPERS_VERSION);
                accountPermission = grantResults.length > 0 && !(grantResults[0] != PackageManager.PERMISSION_GRANTED);

                editor.putBoolean("Account Permission", accountPermission);
                editor.apply();

                cdl.countDown();

                break;
        }
    }

    @Override
    public boolean isFullPremium() {
        return fullPremium;
    }

    /**
     * Offers the bundle that covers what is still missing. For example, 0 items bought gives the
     * all-features SKU, 2 bought gives the three-options pack and 4 gives the one-option pack.
     * Full premium, or any other count, gives null.
     */
    @Override
    public String getRemainingSKU() {

        if (!checkFullPremium()) {
            switch (BOUGHT_SKU_NUMBER) {
                case 0: return INAPP_ALL_FEATURES_ITEM.sku;
                case 1: return INAPP_FOUR_FEATURES_PACK_ITEM.sku;
                case 2: return INAPP_THREE_FEATURES_PACK_ITEM.sku;
                case 3: return INAPP_TWO_FEATURES_PACK_ITEM.sku;
                case 4: return INAPP_ONE_FEATURE_PACK_ITEM.sku;
                default: return null;
            }
        }
        return null;
    }

    /**
     * Refreshes the bought count and sets fullPremium. It is true when all five separate items are
     * bought, any bundle is bought, or the intro was skipped.
     */
    @Override
    public boolean checkFullPremium() {
        updateBoughtSKUNumber();
        fullPremium = BOUGHT_SKU_NUMBER == TOTAL_SKU_NUMBER || purchased(INAPP_ALL_FEATURES_ITEM.sku, true) || purchased(INAPP_FOUR_FEATURES_PACK_ITEM.sku, true) || purchased(INAPP_THREE_FEATURES_PACK_ITEM.sku, true) || purchased(INAPP_TWO_FEATURES_PACK_ITEM.sku, true) || purchased(INAPP_ONE_FEATURE_PACK_ITEM.sku, true);
        fullPremium = fullPremium || syncSkipped();
        return fullPremium;
    }

    /**
     * Resets and recounts on each call, so the result always reflects the current purchased()
     * answers for the five SKUs in allSKU.
     */
    public void updateBoughtSKUNumber() {
        BOUGHT_SKU_NUMBER = 0;
        for (String sku : allSKU) {
            if (purchased(sku, true))
                BOUGHT_SKU_NUMBER++;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    @Override
    public void onPause() {

        // Dismisses the wait dialog, if one was ever created, when the activity pauses.
        if (wd != null)
            wd.dismiss();

        super.onPause();
    }

}
