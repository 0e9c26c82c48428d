/*
 * Hosts the main screen: a two-tab pager with the theme list and the user's own pages, a create
 * button that opens the page editor, and the action-bar menu. onCreate sets up the full-screen
 * window and analytics, and resets the subscribed flag. It then connects billing, fetches remote
 * config, and opens the editor straight away when the launch intent carries a coloring page URL,
 * all before building the tabs. Billing and remote config results arrive asynchronously and are
 * written into Prefs. Returns from the editor, through request code 17 or the result launcher, end
 * in refreshCustomTab, which reaches into the adapter's user pages fragment; exported PDFs open in
 * an external viewer.
 */
package com.daldario.coloring.club;

import com.daldario.coloring.club.model.Category;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import base.BaseActivity;

import app.adapters.ColoringPagerAdapter;

import util.EditorDialogHelper;
import util.Prefs;
import export.PageExportTask;
import helpers.CommentHelper;
import helpers.ShareHelper;

public class MainActivity extends BaseActivity implements PurchasesUpdatedListener, PageExportTask.ExportListener {

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast rather than closing.
     */
    private long lastBackPressTime;
    /**
     * Its callback refreshes the custom pages list whatever result code comes back, unlike
     * onActivityResult, which needs RESULT_OK.
     */
    public ActivityResultLauncher<Intent> customResultLauncher;
    public ColoringPagerAdapter pagerAdapter;

    private BillingClient billingClient;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Seconds; used both as the minimum fetch interval in the config settings and as the cache
     * expiration passed to fetch.
     */
    public long cacheExpiration = 300L;
    private FirebaseAnalytics analytics;

    EditorDialogHelper settingsHelper;

    /**
     * Builds the pager and tabs, installs the toolbar and wires the create button; onCreate calls
     * it after the content view is set, because every lookup here needs activity_main.
     */
    private void setupTabs() {
        settingsHelper = new EditorDialogHelper(this);
        appBarLayout = findViewById(R.id.appBarLayout);
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Adapter’a tab isimlerini ver
        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.themelist));
        tabTitles.add(getString(R.string.mypages));

        pagerAdapter = new ColoringPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewPager.setAdapter(pagerAdapter);

        // With only two pages, a limit of 1 keeps both fragments alive when the other tab is
        // shown.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // Custom views are applied after setupWithViewPager, since that call rebuilds the tabs
        // from the adapter titles and would drop views set earlier.
        View view = getLayoutInflater().inflate(R.layout.customtab, null);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.themelist);
        // requireNonNull makes setup fail fast if the adapter yields fewer than two tabs.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(view);
        Objects.requireNonNull(tabLayout.getTabAt(0)).setContentDescription(getString(R.string.themelist));

        View myPagesTabView = getLayoutInflater().inflate(R.layout.customtab, null);
        ((TextView) myPagesTabView.findViewById(R.id.text)).setText(R.string.mypages);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(myPagesTabView);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setContentDescription(getString(R.string.mypages));


        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        findViewById(R.id.create).setOnClickListener(this::launchEditor);
    }

    /**
     * Request code 17 marks an editor launch; onActivityResult answers it by refreshing the custom
     * pages tab.
     */
    private void launchEditor(View view) {
        Intent intent = new Intent(MainActivity.this, ColoringPageEditorActivity.class);

        startActivityForResult(intent, 17);
    }

    /**
     * Runs on the activity when the fetch completes; on failure the Prefs flags keep whatever
     * values they already had.
     */
    private void onRemoteConfigFetched(Task task) {

        if (task.isSuccessful()) {
            // Activated first so the three getBoolean reads below use the fetched values, or the
            // XML defaults for missing keys.
            remoteConfig.activate();
            Prefs.setAllowImagesFromInternet(MainActivity.this, remoteConfig.getBoolean("allowImagesFromInternet"));
            Prefs.setAppIsFree(MainActivity.this, remoteConfig.getBoolean("appIsFree"));
            Prefs.setCanDownload(MainActivity.this, remoteConfig.getBoolean("canDownload"));
        }
    }

    /**
     * Logs the event whatever response code the acknowledgement returned.
     */
    private void onPurchaseAcknowledged(BillingResult billingResult) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase_acknowledged");
        analytics.logEvent("purchase_acknowledged", params);
    }

    /**
     * An empty list clears every stored subscription field and marks the user unsubscribed. A
     * non-empty list with none of the three membership products leaves Prefs untouched, so the
     * false flag from onCreate stays.
     */
    private void handlePurchases(BillingResult billingResult, List list) {
        if (!list.isEmpty()) {
            for (Object subPurchase : list) {
                if (((Purchase) subPurchase).getProducts().contains("coloring_club_wk_membership") || ((Purchase) subPurchase).getProducts().contains("coloring_club_membership") || ((Purchase) subPurchase).getProducts().contains("coloring_club_yr_membership")) {

                    Prefs.setPurchaseToken(getApplicationContext(), ((Purchase) list.get(0)).getPurchaseToken());
                    Prefs.setProductId(getApplicationContext(), ((Purchase) list.get(0)).getProducts().get(0));
                    Prefs.setSubscribed(getApplicationContext(), true);

                    // Only purchases not yet acknowledged are sent to the billing client; each
                    // one's own token is used for the request.
                    if (!((Purchase) subPurchase).isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(((Purchase) subPurchase).getPurchaseToken()).build();
                        AcknowledgePurchaseResponseListener acknowledgePurchaseHandler = ackResult -> onPurchaseAcknowledged(ackResult);
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseHandler);
                    }
                }
            }
        } else {
            Prefs.setSubscriptionStatus(getApplicationContext(), "No Subscription");
            Prefs.setProductId(getApplicationContext(), "");
            Prefs.setPurchaseToken(getApplicationContext(), "");
            Prefs.setSubscribed(getApplicationContext(), false);
        }
    }

    /**
     * Asks only for subscription purchases; the result is handled on the billing client's callback
     * through handlePurchases.
     */
    private void queryPurchases() {
        System.out.println("queryPurchases called!");
        // Query for subscription purchases
        billingClient.queryPurchasesAsync("subs", (billingResult, list) -> handlePurchases(billingResult, list));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Opens the exported PDF in an external viewer with temporary read access to the URI.
     * NO_HISTORY keeps the viewer off the back stack; any failure, for example no app able to show
     * a PDF, ends in an error toast.
     */
    @Override
    public void onPdfReady(PageExportTask task, Uri uri) {
        try {
            Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
            webViewIntent.setDataAndType(uri, "application/pdf");
            webViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(webViewIntent);
        } catch (Exception e) {

            Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only on RESULT_OK. Code 18 shows the returned URI as a PDF like onPdfReady, code 17
     * (editor) refreshes the custom tab, and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 18) {
                Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
                webViewIntent.setDataAndType(data.getData(), "application/pdf");
                webViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(webViewIntent);
                } catch (Exception e) {

                    Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 17) {
               refreshCustomTab();

            }
        }
    }


    /**
     * Two-press exit: with lastBackPressTime at 10000, a press at 11500 is within 2000 ms and
     * closes the screen, while a press at 13000 only shows the toast again and resets the timer.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, getString(R.string.pleasepressexit), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // close activity
            Prefs.setSessionActive(MainActivity.this,false);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        // Firebase is initialized before the analytics instance is fetched, since the analytics
        // instance depends on the default app.
        FirebaseApp.initializeApp(this);
        analytics =  FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        // Cleared on every start; only the asynchronous purchase query below can set it back to
        // true.
        Prefs.setSubscribed(MainActivity.this, false);
        billingClient = BillingClient.newBuilder(MainActivity.this).setListener(MainActivity.this).enablePendingPurchases().build();
        // queryPurchases runs once setup finishes, whatever response code setup reports.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The BillingClient is ready. You can query purchases here.
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(MainActivity.this, task -> onRemoteConfigFetched(task));
        // A launch carrying "coloring-page-url" opens the editor with that URL and a notification
        // marker under request code 17, so its result refreshes the custom tab like a normal
        // editor launch.
        if(getIntent().getExtras() != null ) {
            if (getIntent().getExtras().containsKey("coloring-page-url")) {
                Intent intent = new Intent(getApplicationContext(), ColoringPageEditorActivity.class);
                intent.putExtra("selected_image_uri", getIntent().getExtras().getString("coloring-page-url"));
                intent.putExtra("from_notification", true);
                startActivityForResult(intent, 17);
            }
        }
        // Tabs are built after the editor launch is queued; the editor result still arrives later,
        // when the adapter exists.
        setupTabs();

        // Registered inside onCreate because result launchers must be registered before the
        // activity starts.
        customResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        System.out.println("refreshCustomResultLauncher called!");

                        // Posts the refresh to the UI thread because it touches fragment views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshCustomTab();
                            }
                        });
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Drops the helper reference so the destroyed activity no longer holds it.
        if (settingsHelper != null) {
            settingsHelper = null;
        }
    }

    /**
     * Share, extension and subscriptions each log an analytics event before acting, while comment
     * and settings do not. Every branch still falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_share_app");
            analytics.logEvent("clicked_share_app", params);
            ShareHelper.share(MainActivity.this);
        }  else if (id == R.id.action_comment) {
            CommentHelper.open(MainActivity.this);
        } else if (id == R.id.action_setting) {
            settingsHelper.showSettings(MainActivity.this);
        } else if (id == R.id.action_extension) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_extension");
            analytics.logEvent("clicked_extension", params);
            Intent webViewIntent = new Intent(Intent.ACTION_VIEW);
            webViewIntent.setData(Uri.parse("https://paint-site.example/chromeextension.html"));
            // Any failure to start the browser intent ends in an error toast instead of a crash.
            try {
                startActivity(webViewIntent);
            } catch (Exception e) {

                Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.subscriptions) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_subscriptions");
            analytics.logEvent("clicked_subscriptions", params);
            startActivity(new Intent(getApplicationContext(), SubscriptionActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The lifecycle overrides from here to onStop only delegate to the superclass and keep no
     * state of their own.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Switches to the theme list only when the user pages fragment already exists; otherwise it
     * does nothing.
     */
    public void selectFirstTab() {
        if (pagerAdapter != null && pagerAdapter.getUserPagesFragment() != null) {

            ((ViewPager)findViewById(R.id.viewpager)).setCurrentItem(0);
        }
    }

    /**
     * Reloads custom pages only when the user pages fragment exists and its radio group has the
     * custom tab checked; any other selection is left untouched.
     */
    public void refreshCustomTab() {
        // Get the current fragment and check which tab is selected
        if (pagerAdapter != null && pagerAdapter.getUserPagesFragment() != null
                && pagerAdapter.getUserPagesFragment().tabGroup.getCheckedRadioButtonId() == R.id.tab_custom) {

            // Call the refresh method
            pagerAdapter.getUserPagesFragment().refreshCustomPages();
        }
    }

    /**
     * Same guard as refreshCustomTab, but it reloads colored pages when the my pages button is
     * checked.
     */
    public void refreshMyPagesTab() {
        // Get the current fragment and check which tab is selected
        if (pagerAdapter != null && pagerAdapter.getUserPagesFragment() != null
                && pagerAdapter.getUserPagesFragment().tabGroup.getCheckedRadioButtonId() == R.id.tab_my_pages) {

            // Call the refresh method
            pagerAdapter.getUserPagesFragment().refreshColoredPages();
        }
    }

    /**
     * Asks the theme list fragment, if it exists yet, to reload in refresh mode.
     */
    public void requestRefresh() {
        if (pagerAdapter != null && pagerAdapter.getPageListFragment() != null) {
            // Call the refresh method
            pagerAdapter.getPageListFragment().requestLoad(Category.LoadMode.refresh);
        }
    }


}
