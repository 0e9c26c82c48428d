/*
 * Shows the user's saved pages in a swipe-to-refresh list with two tabs, colored pages and custom
 * pages, and handles the storage permissions and deletes those pages need. Both tabs follow the
 * same path: a load method puts in an empty placeholder adapter, asks PageLoader for the pages,
 * and a callback replaces it with a filled CachedImageAdapter or ColoredPageAdapter, while the
 * shared empty view's text and button are rewired for that tab. A delete first tries the
 * ContentResolver directly. If that fails on Android 10 or above, a RecoverableSecurityException
 * becomes a consent request; below Android 10 the write permission is requested, and granting it
 * deletes the Uri kept in pendingUri. Export results arrive in onActivityResult and rely on
 * outputUri and cardLayout being set beforehand.
 */
package app.userpages;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import loader.PageLoader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.daldario.coloring.club.MainActivity;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
import com.daldario.coloring.club.view.EmptyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.adapters.CachedImageAdapter;
import app.adapters.ColoredPageAdapter;

import export.PageExportTask;

import util.EditorDialogHelper;

/**
 * Fragment holding the user-pages tabs; the tab selected in tabGroup decides which loader, adapter
 * and empty-view wiring is active.
 */
public class UserPagesFragment extends BaseFragment {

    private EmptyRecyclerView pageList;
    private SwipeRefreshLayout refreshLayout;
    private ConstraintLayout emptyLayout;
    public RadioGroup tabGroup;
    private FloatingActionButton addButton;
    /**
     * Holds only adapters built from real results, never the empty placeholders, so onResume
     * refreshes the last loaded list and does nothing before the first load completes.
     */
    private RecyclerView.Adapter adapter;
    private FirebaseAnalytics analytics;
    public FirebaseAuth auth;
    public EditorDialogHelper dialogHelper;
    /**
     * Both delete launchers are assigned in onCreateView and unregistered in onDestroyView; the
     * colored one reloads only the colored tab, while the custom one reloads whichever tab is
     * selected.
     */
    public ActivityResultLauncher<IntentSenderRequest> coloredDeleteLauncher;
    public ActivityResultLauncher<IntentSenderRequest> customDeleteLauncher;
    /**
     * Set by both delete methods before they try the delete, so the write-permission callback can
     * repeat the same delete once the permission is granted.
     */
    public Uri pendingUri;
    /**
     * Target passed to PageExportTask when an export result (request code 2796) arrives; it is
     * null until setOutputUri is called.
     */
    private Uri outputUri = null;
    /**
     * Passed to PageExportTask along with outputUri; it must be set through setCardLayout before
     * the export result comes back.
     */
    private boolean cardLayout = false;


    /**
     * Used only on devices below Android 10, when a delete fails and the write permission has to
     * be requested; its result either finishes the pending delete or explains the denial.
     */
    private final ActivityResultLauncher<String> writePermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        new ActivityResultCallback<Boolean>(){

        // Opens this app's system details page so the user can grant the permission by hand; any
        // result of that screen comes back through onActivityResult with request code 1000.
        private void openAppSettings(DialogInterface dialog, int which){
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivityForResult(intent, 1000);
        }

        // Asks again through the same launcher, so the result comes back into this same callback.
        private void retryWritePermission(DialogInterface dialog, int which) {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Cancels the dialog and closes the host activity; this is the only way out of the retry
        // dialog, which cannot be dismissed.
        private void exitApp(DialogInterface dialog, int which) {
            dialog.cancel();
            getActivity().finish();
        }
        @Override
        public void onActivityResult(Boolean result) {
            // On a grant the pending delete is repeated, and the list of the selected tab is then
            // reloaded through onRefresh.
            if (result) {
                // Permission was granted by the user
                // Continue with the delete operation that requires the WRITE_EXTERNAL_STORAGE permission

                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.ITEM_ID, "perms_accepted");
                // Inside this anonymous callback, getClass() gives the callback's own class name,
                // not the fragment's.
                b.putString("class", getClass().getName());
                b.putString("perm", "write");
                analytics.logEvent("perms_accepted", b);

                // Uses the Uri stored by deleteCustomPage or deleteColoredPage before their first
                // attempt failed.
                getContext().getContentResolver().delete(pendingUri, null,null);
                onRefresh();

            } else {
                // Permission was denied by the user
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // The user has denied the permission and requested not to be asked again
                    // So navigate the user to app info to enable the permission manually
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    // Reached when no rationale should be shown, which covers the "don't ask
                    // again" case; the dialog cannot be dismissed by tapping outside it and offers
                    // the app settings page or "later".
                    alertDialogBuilder.setTitle(getString(R.string.perms_change_settings));
                    alertDialogBuilder.setMessage(getString(R.string.perms_write))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.perms_settings), (dialog, which) -> {
                                openAppSettings(dialog, which);
                            } )
                            .setNegativeButton(R.string.later,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = alertDialogBuilder.create();

                    alert.show();
                }
                else if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_DENIED))
                {
                    // Reached when a rationale may be shown and the permission is still denied;
                    // the user must either retry or exit the app.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getString(R.string.perms_second));
                    alertDialogBuilder.setMessage(getString(R.string.perms_write_retry))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.perms_retry), (dialog, which) -> {
                                retryWritePermission(dialog, which);
                            })
                            .setNegativeButton(getString(R.string.perms_exit), (dialog, which) -> {
                                exitApp(dialog, which);
                            });

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            }
        }
    });


    /**
     * Launched from onCreateView when hasStoragePermission is false, so it only runs on Android 10
     * and below.
     */
    private final ActivityResultLauncher<String> readPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>(){

                private void openAppSettings(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                    startActivityForResult(intent, 1000);
                }

                private void retryReadPermission(DialogInterface dialog, int which) {
                    readPermissionLauncher.launch(READ_EXTERNAL_STORAGE);
                }

                private void exitApp(DialogInterface dialog, int which) {
                    dialog.cancel();
                    requireActivity().finish();
                }
                @Override
                public void onActivityResult(Boolean result) {
                    // A grant is only logged here; the pages are loaded later by a pull to refresh
                    // or a tab change, which recheck hasStoragePermission.
                    if (result) {
                        // Permission was granted by the user

                        Bundle b = new Bundle();
                        b.putString(FirebaseAnalytics.Param.ITEM_ID, "perms_accepted");
                        b.putString("class", getClass().getName());
                        b.putString("perm", "read");
                        analytics.logEvent("perms_accepted", b);
                    } else {
                        // Permission was denied by the user
                        if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            // The user has denied the permission and requested not to be asked again
                            // So navigate the user to app info to enable the permission manually
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

                            // This settings dialog can be cancelled, unlike the matching dialog
                            // for the write permission.
                            alertDialogBuilder.setTitle(getString(R.string.perms_change_settings));
                            alertDialogBuilder.setMessage(getString(R.string.perms_read))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.perms_settings), (dialog, which) -> {
                                        openAppSettings(dialog, which);
                                    } )
                                    .setNegativeButton(R.string.later,new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = alertDialogBuilder.create();

                            alert.show();
                        }
                        else if(ContextCompat.checkSelfPermission(requireContext(), READ_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_DENIED))
                        {
                            // The retry dialog for the read permission can't be cancelled either;
                            // retrying re-launches readPermissionLauncher and so comes back into
                            // this callback.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

                            alertDialogBuilder.setTitle(getString(R.string.perms_second));
                            alertDialogBuilder.setMessage(getString(R.string.perms_read_retry))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.perms_retry), (dialog, which) -> {
                                        retryReadPermission(dialog, which);
                                    })
                                    .setNegativeButton(getString(R.string.perms_exit), (dialog, which) -> {
                                        exitApp(dialog, which);
                                    });

                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        }
                    }
                }
            });

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_user, container, false);

        // Registered here, not as a field like the permission launchers, so it has to be
        // unregistered in onDestroyView before the next onCreateView registers it again.
        coloredDeleteLauncher =
                registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // RESULT_OK means the user approved the delete in the system
                                // consent dialog; any other result skips both the reload and the
                                // analytics event.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    System.out.println("refresh colored paints");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reloads only while the colored tab is selected.
                                            if(tabGroup.getCheckedRadioButtonId() == R.id.tab_my_pages){
                                                refreshColoredPages();
                                            }
                                        }
                                    });
                                    Bundle b = new Bundle();
                                    b.putString(FirebaseAnalytics.Param.ITEM_ID, "deleted_colored_page");
                                    analytics.logEvent("deleted_colored_page", b);
                                }
                            }
                        });

        customDeleteLauncher =
                registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                // Unlike the colored launcher, this one calls onRefresh, which
                                // reloads whichever tab is selected, if storage permission is
                                // there.
                                if (result.getResultCode() == Activity.RESULT_OK) {
                                    System.out.println("refresh custom paints");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRefresh();
                                        }
                                    });
                                    Bundle b = new Bundle();
                                    b.putString(FirebaseAnalytics.Param.ITEM_ID, "deleted_custom_page");
                                    analytics.logEvent("deleted_custom_page", b);
                                }
                            }
                        });

        pageList = root.findViewById(R.id.userpaintlist);
        refreshLayout = root.findViewById(R.id.swiperefresh);
        emptyLayout = root.findViewById(R.id.emptylay_paintlist);
        tabGroup = root.findViewById(R.id.usertabs);
        addButton = root.findViewById(R.id.add_new);

        // analytics must be assigned here before setupListeners runs, because onTabChanged and
        // both permission callbacks log through it.
        analytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_ID, "loaded_user_fragment");
        analytics.logEvent("loaded_user_fragment", b);

        auth = FirebaseAuth.getInstance();
        dialogHelper = new EditorDialogHelper(getContext());

        // On Android 11 and above hasStoragePermission is always true, so the read request can
        // only be launched on Android 10 and below.
        if(!hasStoragePermission())
        {
            readPermissionLauncher.launch(READ_EXTERNAL_STORAGE);
        }

        // The empty view is attached to the list before setupListeners starts the first load.
        setupEmptyView();
        setupListeners();

        return root;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers both launchers again.
        coloredDeleteLauncher.unregister();
        customDeleteLauncher.unregister();
        super.onDestroyView();
    }

    /**
     * Re-binds the last loaded adapter when the fragment returns, so its rows are redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped when no load has finished yet, since adapter is still null then.
        if (isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set up click event listener and default fallback view
     */
    private void setupListeners() {
        // Pull to refresh
        refreshLayout.setOnRefreshListener(this::onRefresh);

        // Tab clicked
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        tabGroup.callOnClick();

        // Add new button clicked
        addButton.setOnClickListener(this::onAddClicked);

        // Storage permission
        if (hasStoragePermission()) {
            // The colored tab is the one loaded at start-up; without permission the spinner is
            // just turned off and the list stays empty.
            loadColoredPages();
        }
        else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * True for every SDK above 29 without checking anything; on SDK 29 or lower it is true only if
     * READ_EXTERNAL_STORAGE is granted, so on SDK 28 with the permission denied it returns false.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT > 29 ||
                (ContextCompat.checkSelfPermission(
                        requireContext(), READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Customize for the display of the empty list view
     */
    private void setupEmptyView() {
        // The list shows emptyLayout whenever its adapter has no rows, which is why each load
        // first installs an empty placeholder adapter.
        pageList.setEmptyView(emptyLayout);
        refreshLayout.setColorSchemeResources(R.color.red, R.color.orange, R.color.green, R.color.maincolor);
    }

    /**
     * Stops the pull-to-refresh spinner at once, then reloads the selected tab through the load
     * method that shows its own spinner; with neither tab checked or no permission nothing is
     * reloaded.
     */
    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        if (tabGroup.getCheckedRadioButtonId() == R.id.tab_my_pages) {
            if (hasStoragePermission()) loadColoredPages();
        }
        else if (tabGroup.getCheckedRadioButtonId() == R.id.tab_custom) {
            if (hasStoragePermission()) loadCustomPages();
        }
    }

    /**
     * Logs which tab was picked and loads it when permission is there; the add button is hidden on
     * the colored tab and shown on the custom tab.
     */
    private void onTabChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.tab_my_pages) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_colored_pages");
            analytics.logEvent("clicked_colored_pages", b);

            if (hasStoragePermission()) loadColoredPages();
            else refreshLayout.setRefreshing(false);
            addButton.hide();
        }
        else if (checkedId == R.id.tab_custom) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_custom_pages");
            analytics.logEvent("clicked_custom_pages", b);

            if (hasStoragePermission()) loadCustomPages();
            else refreshLayout.setRefreshing(false);
            addButton.show();
        }
    }

    /**
     * Uses a fresh FirebaseAnalytics instance instead of the analytics field, and tags the event
     * with where the create action came from.
     */
    private void onAddClicked(View v) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_create_page");
        b.putString("from", "userfragment");
        firebaseAnalytics.logEvent("clicked_create_page", b);

        // Needs the host to be a MainActivity, because the cast fails otherwise; MainActivity's
        // customResultLauncher receives the editor's result.
        Intent paintintent = new Intent(getActivity(), ColoringPageEditorActivity.class);
        ((MainActivity)getActivity()).customResultLauncher.launch(paintintent);
    }

    /**
     * Loads the custom tab with a spinner: the spinner is shown by a posted call and hidden in
     * showCustomPages once PageLoader returns.
     */
    public void loadCustomPages() {
        // Posted, not called directly, so it runs on the UI thread after the current message,
        // which also means it may run after the loader callback has already fired.
        refreshLayout.post(this::showRefreshing);
        RecyclerView.LayoutManager layout;
        layout = new LinearLayoutManager(getActivity());
        pageList.setLayoutManager(layout);

        // Show an empty adapter until the pages are loaded
        pageList.setAdapter(new CachedImageAdapter(new WeakReference<>(this), new ArrayList<>()));

        // Load the pages
        new PageLoader(new WeakReference<>(this)).fetchCustomPages(this::showCustomPages);

        ((TextView)emptyLayout.getViewById(R.id.empty_text))
                .setText(R.string.empty_custom);
        // The empty-state button on the custom tab opens the page editor, the same action as the
        // add button.
        Button btn = (Button) emptyLayout.getViewById(R.id.startDesigning);
        btn.setText(R.string.empty_button);
        btn.setOnClickListener(this::openEditorFromColored);
    }

    /**
     * Same steps as loadCustomPages for the colored tab, with showColoredPages as the callback and
     * a button that switches MainActivity to its first tab.
     */
    public void loadColoredPages(){
        refreshLayout.post(this::showLoading);
        RecyclerView.LayoutManager layout;
        layout = new LinearLayoutManager(getActivity());
        pageList.setLayoutManager(layout);

        // Show an empty adapter until the pages are loaded
        pageList.setAdapter(new ColoredPageAdapter(new WeakReference<>(this), new ArrayList<>()));

        // Load the pages
        new PageLoader(new WeakReference<>(this)).fetchColoredPages(this::showColoredPages);

        ((TextView)emptyLayout.getViewById(R.id.empty_text))
                .setText(R.string.empty_colored);
        // The empty view is shared by both tabs, so its text, button label and click listener are
        // overwritten on every load.
        Button btn = (Button) emptyLayout.getViewById(R.id.startDesigning);
        btn.setText(R.string.empty_coloring_button);
        btn.setOnClickListener(this::openMenuFromColored);
    }

    /**
     * Non-OK results are ignored; any OK result whose request code is not 2796, 16 or 17 throws
     * IllegalStateException.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // An export request. data must carry the chosen Uri, and outputUri and cardLayout must
                // already be set through their setters.
                case 2796:
                    // data and its Uri are read without a null check, so an OK result for 2796
                    // must carry the chosen document Uri.
                    Uri documentUri = data.getData();
                    PageExportTask exportTask = new PageExportTask(getOutputUri(), documentUri,
                            (MainActivity) getActivity(),
                            (MainActivity) getActivity(), isCardLayout());
                    exportTask.execute(getOutputUri());
                    break;
                // Request codes 16 and 17 both reload the custom list without a spinner.
                case 16:
                case 17:
                    refreshCustomPages();
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + requestCode);
            }

        }
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    private void hideRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Hides the spinner twice: the direct call stops it now, and the posted call is queued behind
     * the show that loadCustomPages posted, so the spinner ends hidden even if the pages arrive
     * first.
     */
    private void showCustomPages(List pages){
        refreshLayout.post(this::hideRefreshing);
        refreshLayout.setRefreshing(false);

        // A null result leaves the empty placeholder adapter in place, so the empty view stays up
        // and the adapter field keeps its previous value.
        if(pages != null) {
            adapter = new CachedImageAdapter(new WeakReference<>(this), pages);
            pageList.setAdapter(adapter);
        }
    }

    /**
     * Bound to the empty-state button by loadCustomPages; it opens the editor through MainActivity
     * in the same way as onAddClicked.
     */
    private void openEditorFromColored(View v)
    {
        Intent paintintent = new Intent(getActivity(), ColoringPageEditorActivity.class);
        ((MainActivity)getActivity()).customResultLauncher.launch(paintintent);
    }

    /**
     * Bound to the empty-state button by loadColoredPages; it asks MainActivity to select its
     * first tab.
     */
    private void openMenuFromColored(View v)
    {
        ((MainActivity)getActivity()).selectFirstTab();
    }

    private void showLoading(){
        refreshLayout.setRefreshing(true);
    }

    private void hideLoading() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Unlike showCustomPages, only the posted hide is used here, so the spinner stops after any
     * pending show has run; a null result keeps the placeholder adapter.
     */
    private void showColoredPages(List pages){
        refreshLayout.post(this::hideLoading);

        if(pages != null) {
            adapter = new ColoredPageAdapter(new WeakReference<>(this), pages);
            pageList.setAdapter(adapter);
        }
    }

    /**
     * Callback of refreshCustomPages: the same adapter swap as showCustomPages but without
     * touching the spinner, because that refresh never showed one.
     */
    private void updateCustomPages(List pages) {
        if(pages != null) {
            adapter = new CachedImageAdapter(new WeakReference<>(this), pages);
            pageList.setAdapter(adapter);
        }
    }

    /**
     * Bound by refreshCustomPages; it does the same as openEditorFromColored.
     */
    private void openEditorFromCustom(View v)
    {
        Intent paintintent = new Intent(getActivity(), ColoringPageEditorActivity.class);
        ((MainActivity)getActivity()).customResultLauncher.launch(paintintent);
    }

    /**
     * Callback of refreshColoredPages; a null result again keeps the empty placeholder.
     */
    private void updateColoredPages(List pages) {
        if(pages != null) {
            adapter = new ColoredPageAdapter(new WeakReference<>(this), pages);
            pageList.setAdapter(adapter);
        }
    }

    /**
     * Bound by refreshColoredPages; it does the same as openMenuFromColored.
     */
    private void openMenuFromCustom(View v)
    {
        ((MainActivity)getActivity()).selectFirstTab();
    }

    /**
     * Deletes a custom page, catching any Exception; on Android 10 and above only a
     * RecoverableSecurityException leads to the consent request, and any other failure there is
     * swallowed without a message.
     */
    public void deleteCustomPage(Uri item) {
        // Delete the custom pages

        ContentResolver resolver = getContext().getContentResolver();
        try
        {
            pendingUri = item;
            // On success the row is gone from storage, and the reload below shows this when the
            // custom tab is selected.
            resolver.delete(item, null,null);
            tabGroup.callOnClick();
        }
        catch (Exception ex)
        {
            // Android 10 (Q) or above: ask the user to allow the delete
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The exception's user action carries an IntentSender for the system consent
                // dialog; customDeleteLauncher reloads the list if the user approves.
                if (ex instanceof RecoverableSecurityException) {
                    RecoverableSecurityException recoverable = (RecoverableSecurityException) ex;
                    IntentSenderRequest consentRequest = new IntentSenderRequest.Builder(
                            recoverable.getUserAction().getActionIntent().getIntentSender()).build();
                    customDeleteLauncher.launch(consentRequest);
                }
            }

            else{
                // Below Android 10 the write permission is requested instead; granting it deletes
                // pendingUri and reloads.
                writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // This reload runs whether or not the delete succeeded, so while a consent request is
        // pending the list is reloaded now and then again when the request returns OK.
        int radioButtonID = tabGroup.getCheckedRadioButtonId();
        if (radioButtonID == R.id.tab_custom)
        {
            refreshCustomPages();
        }
        System.out.println("radioButtonID: "+radioButtonID);
    }


    /**
     * Same flow as deleteCustomPage for colored pages, except that only SecurityException is
     * caught, so other failures from the resolver reach the caller.
     */
    public void deleteColoredPage(Uri item) {
        // Delete the colored pages
        ContentResolver resolver = getContext().getContentResolver();
        try
        {
            // Stored before the attempt so the write-permission callback can repeat this exact
            // delete.
            pendingUri = item;
            resolver.delete(item, null,null);
            tabGroup.callOnClick();
        }

        catch (SecurityException ex) {
            // Android 10 (Q) or above: ask the user to allow the delete
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and above a plain SecurityException that isn't recoverable ends
                // here with no further action.
                if (ex instanceof RecoverableSecurityException) {
                    RecoverableSecurityException recoverable = (RecoverableSecurityException) ex;
                    IntentSenderRequest consentRequest = new IntentSenderRequest.Builder(
                            recoverable.getUserAction().getActionIntent().getIntentSender()).build();
                    coloredDeleteLauncher.launch(consentRequest);
                }
            }
            else {
                // Below Android 10 every SecurityException from the delete leads to a
                // write-permission request.
                writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        }

        // The colored list is reloaded at once only if its tab is selected; the consent launcher
        // checks the same tab before reloading.
        int radioButtonID = tabGroup.getCheckedRadioButtonId();

        if(radioButtonID == R.id.tab_my_pages)
        {
            refreshColoredPages();
        }
        System.out.println("radioButtonID: "+radioButtonID);

    }

    /**
     * Reloads the custom tab without the spinner, used after deletes and after editor results 16
     * and 17; the empty view is rewired for the custom tab.
     */
    public void refreshCustomPages(){
        System.out.println("refeshCustomPages called");
        RecyclerView.LayoutManager layout;
        layout = new LinearLayoutManager(getActivity());
        pageList.setLayoutManager(layout);

        // An empty placeholder is installed first, so deleted rows disappear at once and the empty
        // view shows until updateCustomPages receives the pages.
        pageList.setAdapter(new CachedImageAdapter(new WeakReference<>(this), new ArrayList<>()));

        // Load the pages
        new PageLoader(new WeakReference<>(this)).fetchCustomPages(this::updateCustomPages);

        ((TextView)emptyLayout.getViewById(R.id.empty_text))
                .setText(R.string.empty_custom);
        Button btn = (Button) emptyLayout.getViewById(R.id.startDesigning);
        btn.setText(R.string.empty_button);
        btn.setOnClickListener(this::openEditorFromCustom);
    }

    /**
     * Colored counterpart of refreshCustomPages, with updateColoredPages as the callback and no
     * spinner.
     */
    public void refreshColoredPages() {
        RecyclerView.LayoutManager layout;
        layout = new LinearLayoutManager(getActivity());
        pageList.setLayoutManager(layout);

        pageList.setAdapter(new ColoredPageAdapter(new WeakReference<>(this), new ArrayList<>()));

        // Load the pages
        new PageLoader(new WeakReference<>(this)).fetchColoredPages(this::updateColoredPages);

        ((TextView)emptyLayout.getViewById(R.id.empty_text))
                .setText(R.string.empty_colored);

        Button btn = (Button) emptyLayout.getViewById(R.id.startDesigning);
        btn.setText(R.string.empty_coloring_button);
        // openMenuFromCustom does the same thing as openMenuFromColored, so the button still
        // selects MainActivity's first tab.
        btn.setOnClickListener(this::openMenuFromCustom);
    }

    /**
     * Must be called before the export picker returns, since onActivityResult reads this value
     * through getOutputUri.
     */
    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    /**
     * Read through isCardLayout when PageExportTask is created for an export result.
     */
    public void setCardLayout(boolean cardLayout) {
        this.cardLayout = cardLayout;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public boolean isCardLayout() {
        return cardLayout;
    }
}
