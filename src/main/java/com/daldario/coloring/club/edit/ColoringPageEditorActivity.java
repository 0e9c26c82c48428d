/*
 * Runs the editing screen for a single coloring page. onCreate reads the intent, which may be a
 * deep link or plain extras, and then fills pageBitmap and mainImage from one source: a blank
 * white bitmap, a gallery or web bitmap, an SVG rendered to a black-and-white bitmap, or a
 * presigned S3 object. A four-page bottom pager hosts the background, paint, text and sticker
 * fragments, and editMode decides whether the apply and back buttons go to a fragment or to the
 * save and exit flow. editCount and isSaved track unsaved changes. SaveImageTask writes the bitmap
 * to a URI picked from the source flags, then returns the saved path to the caller and finishes.
 * Opening links requires a membership, which the Google Play Billing client refreshes when the
 * subscription screen returns.
 */
package com.daldario.coloring.club.edit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.daldario.coloring.club.BackgroundSelectionActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;
import com.daldario.coloring.club.edit.view.CustomPaintView;
import com.daldario.coloring.club.edit.view.CustomViewPager;
import com.daldario.coloring.club.edit.view.StickerView;
import com.daldario.coloring.club.edit.view.TextStickerView;
import com.daldario.coloring.club.edit.view.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import base.BaseActivity;

import app.editor.fragment.EditorMenuFragment;
import app.helpers.PictureLoadListener;
import app.editor.fragment.StickerFragment;
import app.editor.fragment.TextStickerFragment;

import paint.PaintFragment;

import com.bumptech.glide.request.target.CustomTarget;

import surface.EditorSurface;

import history.RedoUndoPanel;

import io.reactivex.disposables.CompositeDisposable;

import permission.PermissionHelper;

import util.EditorDialogHelper;
import util.Prefs;

/**
 * Also registered as the billing client's PurchasesUpdatedListener through setListener(this) when
 * the subscription screen returns without RESULT_OK.
 */
public class ColoringPageEditorActivity extends BaseActivity
        implements PurchasesUpdatedListener {

    /**
     * Static, so the static SaveImageTask can read it and it outlives any one instance until
     * onDestroy clears it. It holds the page source as a string: an http(s) URL, a content URI, or
     * an S3 object key when fromNotification is set. readIntentData, loadFromUrl and
     * onActivityResult write it.
     */
    public static String selectedImageUri;

    /**
     * Requested once from initViews with request code 110 when PermissionHelper reports any of
     * them missing. Saving and gallery picks check again through hasWritePermission and
     * hasReadPermission before they act.
     */
    private final String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // 0 = none, 1 = stickers, 2 = text, 3 = paint
    public int editMode = 0;
    /**
     * Views bound in initViews and set to null in onDestroy. Any code that runs after destruction
     * must expect null here.
     */
    public StickerView stickerView;
    public ImageViewTouch mainImage;
    public TextStickerView textStickerView;
    public CustomPaintView paintView;
    public ViewFlipper bannerFlipper;
    public CustomViewPager bottomGallery;
    /**
     * Created in initViews and handed out by PagePagerAdapter in the order background, paint,
     * text, stickers. The apply and back handlers reach them directly by editMode.
     */
    public StickerFragment stickersFragment;
    public TextStickerFragment textFragment;
    public PaintFragment paintFragment;
    public String sourcePath;
    /**
     * Filled only after a successful save, from selectedImageUri when isFromCustom is set and
     * otherwise from outputUri. saveAndFinish returns it as "output_path".
     */
    public String savedPath;
    /**
     * When true, chooseBackground opens BackgroundSelectionActivity instead of making a blank
     * page. loadFromUrl and the gallery result set it to true, and each successful background load
     * sets it back to false.
     */
    public boolean pendingBackground;
    public String shape;
    /**
     * The current page image. It is the bitmap that saveEditedPage writes and that setPageBitmap
     * records in the undo history. Each loader replaces it after clearing mainImage.
     */
    public Bitmap pageBitmap;
    public FirebaseAnalytics analytics;
    /**
     * Comes from the "extra_output" extra, or else from the app's custom pages directory.
     * SaveImageTask parses it as the target URI only for a local file opened from the coloring
     * activity.
     */
    public String outputPath;
    public boolean fromColoringActivity = false;
    public boolean fromNotification = false;
    public boolean fromShowroom = false;
    /**
     * Set from the mere presence of the "is_from_custom" extra, whatever its value. It makes
     * SaveImageTask overwrite selectedImageUri in place.
     */
    public boolean isFromCustom = false;
    /**
     * Set by readIntentData: true for a non-URL source that is not from a notification. It chooses
     * between overwriting outputPath and creating a new file when the coloring activity launched
     * this screen.
     */
    public boolean isLocalFile = false;
    public boolean isInternetImage = false;
    @Nullable
    private CreateBlankPageTask blankPageTask;
    private SaveImageTask saveTask;
    private RedoUndoPanel redoUndoPanel;
    /**
     * Together with editCount this drives isSavedOrUnedited. isSaved is cleared by every
     * incrementEditCount and set by markSaved or by a successful save.
     */
    protected boolean isSaved = false;
    protected boolean showActionBar = false;
    protected int editCount = 0;
    private Dialog loadingDialog;
    private EditorMenuFragment backgroundFragment;
    private EditorSurface editorSurface;
    private final CompositeDisposable disposables = new CompositeDisposable();
    EditorDialogHelper dialogHelper;

    private BillingClient billingClient;
    /**
     * Request code for SubscriptionActivity. A non-OK result for it starts a fresh billing
     * connection to refresh the membership flag.
     */
    private final int subscriptionRequestCode = 44;

    /**
     * Bucket name used with selectedImageUri as the object key when loadS3Image presigns a
     * download URL.
     */
    public String s3Bucket = "coloringsvgs";

    private RequestManager glide;

    /**
     * API levels above 29 count as granted without a check. At API 29 the read permission is still
     * checked, while hasWritePermission already returns true there. For example, SDK 29 checks
     * read but skips write, and SDK 30 skips both.
     */
    private boolean hasReadPermission(){
        if (Build.VERSION.SDK_INT > 29){
            return true;
        } else {
            return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
    private boolean hasWritePermission(){
        if (Build.VERSION.SDK_INT >= 29){
            return true;
        } else {
            return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
    public boolean fromUrl = false;
    public Uri outputUri = null;

    /**
     * Runs after readIntentData in onCreate, so the loaders started there are already in flight
     * when the views are bound. The listeners and fragments wired here decide which editor the
     * bottom pager and the apply, save and back buttons reach.
     */
    private void initViews() {
        // The dialog is built here but is not shown through this field. The loaders show progress
        // through BaseActivity.showProgress instead.
        loadingDialog = BaseActivity.createLoadingDialog(this,
                R.string.loading);
        // showActionBar starts false, so the action bar is hidden unless a subclass sets the flag
        // before onCreate.
        if (getSupportActionBar() != null) {
            if (showActionBar) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }

        bannerFlipper = findViewById(R.id.banner_flipper);
        bannerFlipper.setInAnimation(this, R.anim.in_bottom_to_top);
        bannerFlipper.setOutAnimation(this, R.anim.out_bottom_to_top);
        findViewById(R.id.apply).setOnClickListener(new ApplyClickListener());
        findViewById(R.id.save_btn).setOnClickListener(new SaveClickListener());
        mainImage = findViewById(R.id.main_image);
        findViewById(R.id.back_btn).setOnClickListener(this::onBackButtonClicked);
        stickerView = findViewById(R.id.sticker_panel);
        textStickerView = findViewById(R.id.text_sticker_panel);
        paintView = findViewById(R.id.custom_paint_view);
        bottomGallery = findViewById(R.id.bottom_gallery);
        backgroundFragment =
                EditorMenuFragment.newInstance();
        // The background menu fragment receives the same extras this activity was started with, so
        // it sees the same source keys.
        backgroundFragment.setArguments(getIntent().getExtras());
        PagePagerAdapter adapter = new PagePagerAdapter(getSupportFragmentManager());
        stickersFragment =
                StickerFragment.newInstance();
        paintFragment =
                PaintFragment.newInstance();
        textFragment = TextStickerFragment.newInstance();
        // The text fragment is the surface whose refreshBackground setPageBitmap calls while
        // editMode is 2.
        setEditorSurface(textFragment);
        bottomGallery.setAdapter(adapter);
        // A fling on the page runs onFling, which can hide the text fragment's keyboard.
        mainImage.setFlingListener(this::onFling);
        redoUndoPanel = new RedoUndoPanel(
                this, findViewById(R.id.redo_undo_panel));

        // Request code 110 is only forwarded to super in onRequestPermissionsResult. A denial here
        // does not stop the screen: later actions ask again through the launchers.
        if (!PermissionHelper.hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this,
                    requiredPermissions, 110);
        }

        dialogHelper = new EditorDialogHelper(this);
        // Resets the background menu after the pager adapter has been set, so it starts from its
        // initial state.
        backgroundFragment.reset();
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * Android's y axis points down, so a positive vY is a downward fling. For example, vY = 1500
     * hides the keyboard, while an upward fling with vY = -1500 does nothing.
     */
    private void onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        if (vY > 1.0f) {
            expandTextPanel();
        }
    }

    /**
     * Runs in three stages: it parses a deep link, applies the extras, then dispatches to one
     * loader based on selectedImageUri and the flags. Later stages can override earlier ones. A
     * "selected_image_uri" extra replaces a value taken from the link.
     */
    private void readIntentData() {
        if (getIntent() != null && getIntent().getData() != null) {
            String dataUri = getIntent().getData().toString();

            // For non-members a link triggers the subscription screen, an analytics event and
            // finish. For members it extracts the image address that follows the
            // "selected_image_uri=" marker.
            if (dataUri.contains("https://deeplink.example")) {
                if (!(Prefs.isMember(this) || Prefs.hasPremium(this))) {
                    Toast.makeText(this, R.string.open_image, Toast.LENGTH_LONG).show();
                    Intent openMembership = new Intent(this, SubscriptionActivity.class);
                    startActivityForResult(openMembership, subscriptionRequestCode);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "inapp_link_clicked");
                    bundle.putString("class", this.getClass().getName());
                    analytics.logEvent("inapp_link_clicked", bundle);
                    finish();

                } else if (getIntent().getData().toString().contains("selected_image_uri=")) {
                    // The -1 limit keeps trailing empty strings, so index 1 exists whenever the
                    // marker is present. For "…?selected_image_uri=abc" parsedData is ["…?",
                    // "abc"]. For a link that ends right after the marker, parsedData[1] is "",
                    // which the next check rejects.
                    String[] parsedData = getIntent().getData().toString().split("selected_image_uri=", -1);
                    if (!parsedData[1].trim().equals("")) {
                        selectedImageUri = parsedData[1];
                        isInternetImage = true;
                    }
                } else {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Plain extras are read after the link, so a "selected_image_uri" extra wins over a value
        // parsed from the link.
        Intent intent = Objects.requireNonNull(getIntent());
        if (intent.getExtras() != null) {
            Bundle extras = Objects.requireNonNull(getIntent().getExtras());
            if (extras.containsKey("selected_image_uri")) {
                selectedImageUri = getIntent().getStringExtra("selected_image_uri");
            }
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_notification")) {
            fromNotification = getIntent().getBooleanExtra("from_notification",false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_coloring_activity")) {
            fromColoringActivity = getIntent().getBooleanExtra("from_coloring_activity",false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from_showroom")) {
            fromShowroom = getIntent().getBooleanExtra("from_showroom",false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("shape")) {
            shape= getIntent().getStringExtra("shape");
        }
        // Without "extra_output" the output path falls back to the app's custom pages directory,
        // so outputPath is never null after this point.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("extra_output")) {
            outputPath = getIntent().getStringExtra("extra_output");
        } else{
            outputPath = MyApplication.getCustomPagesDir().getAbsolutePath();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("is_from_custom")){
            isFromCustom = true;
        }
        // Dispatch rules. A null source gives a blank page, because pendingBackground is forced
        // false. An http(s) source with the SVG CDN prefix goes to loadSvgBackground, and any
        // other http(s) source goes to loadBackgroundImage. A non-URL source is treated as an S3
        // key when it came from a notification, and otherwise as a local file loaded by Glide.
        if (selectedImageUri== null){
            System.out.println("Creating new image");
            pendingBackground = false;

            chooseBackground();
        }else {
            if (selectedImageUri.contains("https://") || selectedImageUri.contains("http://")){
                isLocalFile = false;
                if (selectedImageUri.contains("https://cdn-svg.example/")) {
                    loadSvgBackground();
                } else {
                    loadBackgroundImage();
                }
            } else {
                if (fromNotification){
                    isLocalFile = false;
                    loadS3Image();
                } else {
                    isLocalFile = true;
                    loadSelectedImage();
                }
            }
        }
        System.out.println("finished getting data!");
    }

    /**
     * Bumps editCount before saving so the editCount <= 0 guard in saveEditedPage cannot skip the
     * save. For example, editCount 0 becomes 1 and the SaveImageTask runs.
     */
    private void onSaveDialogDismissed(DialogInterface dialog) {
        incrementEditCount();
        isSaved = true;
        saveEditedPage();
    }

    /**
     * Shows the saving dialog and passes onSaveDialogDismissed as its callback, so closing that
     * dialog starts the save.
     */
    private void showExitDialog(View view) {
        dialogHelper.showSavingDialog(this::onSaveDialogDismissed);
    }

    /**
     * Sets RESULT_CANCELED only when the caller belongs to this app's package. Other callers get
     * whatever result was set before, which is canceled by default.
     */
    private void discardAndExit(View view) {
        dialogHelper.dismissDialog();
        if (getCallingActivity() != null && getCallingActivity().getPackageName().equals(getPackageName())) {
            setResult(Activity.RESULT_CANCELED, getIntent());
        }
        finish();
    }

    /**
     * Called only from onBillingSetupFinished, once the client is connected. handlePurchases
     * receives the subscription purchases.
     */
    private void queryPurchases(){
        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                this::handlePurchases
        );
    }

   /**
    * An empty list clears the membership flag. Each purchase that includes one of the three
    * membership product ids sets the flag, and any that is not yet acknowledged gets acknowledged.
    * A non-empty list with no matching product leaves the stored flag as it was.
    */
   private void handlePurchases(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            Prefs.setMember(this, false);
        } else {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains("coloring_club_wk_membership") || purchase.getProducts().contains("coloring_club_membership") || purchase.getProducts().contains("coloring_club_yr_membership")) {
                    Prefs.setMember(this, true);
                    if (!purchase.isAcknowledged()) {
                       AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();


                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    this::onPurchaseAcknowledged);
                    }
                }
            }
        }
    }

    /**
     * Sets the membership flag and logs the event without checking billingResult, so a failed
     * acknowledgement is recorded the same way as a successful one.
     */
    private void onPurchaseAcknowledged(BillingResult billingResult) {
        Prefs.setMember(this, true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "purchase_acknowledged");
        analytics.logEvent("purchase_acknowledged", bundle);
    }
    /**
     * Writes pageBitmap off the main thread and returns true only when a destination URI was
     * written or created. It holds the activity weakly so a pending save does not keep a destroyed
     * screen alive. onPostExecute finishes the screen on success.
     */
    private static class SaveImageTask extends AsyncTask<Bitmap, Void, Boolean> {
        private final WeakReference<ColoringPageEditorActivity> activityRef;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        SaveImageTask(ColoringPageEditorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Bitmap... bitmaps) {
            // The name is the current time in milliseconds plus ".jpg", for example "12345.jpg".
            // It is used only on the branches that create a new file in "CustomPages".
            String imageName = System.currentTimeMillis() + ".jpg";

            // Branch order matters. isFromCustom overwrites selectedImageUri in place. Next,
            // fromColoringActivity either creates a new file, for a remote source, or overwrites
            // outputPath, for a local file. Every other case creates a file on the first save and
            // stores its URI in outputUri.
            if (activityRef.get().isFromCustom){
                if (selectedImageUri != null){
                    return MyApplication.writeBitmapToUri(bitmaps[0], activityRef.get(), Uri.parse(selectedImageUri));
                } else {
                    return false;
                }
            } else if (activityRef.get().fromColoringActivity) {
                if (!activityRef.get().isLocalFile){
                    activityRef.get().outputUri = MyApplication.saveImageUri(bitmaps[0], activityRef.get(), imageName, "CustomPages");

                    if (activityRef.get().outputUri != null) {
                        return true;
                    }
                } else {
                    activityRef.get().outputUri = Uri.parse(activityRef.get().outputPath);
                    return MyApplication.writeBitmapToUri(bitmaps[0], activityRef.get(), Uri.parse(activityRef.get().outputPath));
                }
            }
            else{
                // Default branch. The first save creates a new file and remembers it in outputUri.
                // A second save with fromUrl false overwrites that same URI. With fromUrl true,
                // each save creates another new file.
                if (activityRef.get().outputUri == null){
                    activityRef.get().outputUri = MyApplication.saveImageUri(bitmaps[0], activityRef.get(), imageName, "CustomPages");

                    if (activityRef.get().outputUri != null) {
                        return true;
                    }
                } else {
                    if (activityRef.get().outputUri != null) {
                        if (activityRef.get().fromUrl) {
                            activityRef.get().outputUri = MyApplication.saveImageUri(bitmaps[0], activityRef.get(), imageName, "CustomPages");
                            return activityRef.get().outputUri != null;
                        } else {
                            return MyApplication.writeBitmapToUri(bitmaps[0], activityRef.get(), activityRef.get().outputUri);
                        }
                    }
                }
            }

            // Reached when saveImageUri returned null on a branch that creates a file, or when
            // isFromCustom has no source URI.
            return false;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!activityRef.get().isDestroyed() || !activityRef.get().isFinishing()) {
                BaseActivity.hideProgress();
            }
            if (Boolean.TRUE.equals(success)) {
                // The ternary has type Object, so String.valueOf turns a null source or URI into
                // the text "null" rather than a null extra.
                activityRef.get().savedPath = String.valueOf(activityRef.get().isFromCustom ? selectedImageUri : activityRef.get().outputUri);
                activityRef.get().markSaved();
                activityRef.get().saveAndFinish();
            } else {
                Toast.makeText(activityRef.get(), R.string.saveFailed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BaseActivity.showProgress(activityRef.get().getResources().getString(R.string.saving_image),
                    activityRef.get());
        }
    }

    /**
     * Builds the starting white page. The bitmap has a fixed 2550×3300 size in ARGB_4444, which
     * uses 2 bytes per pixel: 8,415,000 pixels take about 16.8 MB.
     */
    private static class CreateBlankPageTask
            extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ColoringPageEditorActivity> activityRef;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        CreateBlankPageTask(ColoringPageEditorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bm = Bitmap.createBitmap(2550,
                    3300,
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.WHITE);
            return bm;
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The result is applied only while the activity is alive. A blank page does not
            // increment editCount, so leaving right after creating one counts as unedited and
            // finishes without a prompt.
            if (!activityRef.get().isDestroyed() && !activityRef.get().isFinishing()) {
                BaseActivity.hideProgress();
                if (bitmap != null) {
                    activityRef.get().pageBitmap = bitmap;
                    activityRef.get().mainImage.setImageBitmap(bitmap);
                    activityRef.get().mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "created_blank_page");
                    activityRef.get().analytics.logEvent("created_blank_page", bundle);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BaseActivity.showProgress(activityRef.get().getResources().getString(R.string.loading_image),
                    activityRef.get());
        }
    }

    /**
     * Renders the SVG picture at its own width and height onto a white background, then passes the
     * result through toGrayscale. Because the white is erased in first, areas the picture leaves
     * undrawn come out white rather than transparent.
     */
    private Bitmap pictureToBitmap(Picture picture) {
        PictureDrawable pictureDrawable = new PictureDrawable(picture);

        Bitmap bitmap = Bitmap.createBitmap(
                picture.getWidth(),
                picture.getHeight(),
                Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());

        bitmap = toGrayscale(bitmap);
        return bitmap;
    }

    /**
     * Uses a color matrix to turn each pixel into near black or white, and passes alpha through
     * unchanged. Each output channel is 85·(R+G+B) − 32640, clamped to 0–255. For example, R+G+B =
     * 384 (mid gray 128) gives 0, 385 gives 85, 386 gives 170 and 387 gives 255. Darker pixels go
     * black and lighter ones go white.
     */
    private Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix(new float[]
                {
                        85, 85, 85, 0, -255 * 128,
                        85, 85, 85, 0, -255 * 128,
                        85, 85, 85, 0, -255 * 128,
                        0, 0, 0, 1, 0
                });
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        // The input is recycled here, so callers must use only the returned bitmap.
        // pictureToBitmap replaces its own reference with the return value for this reason.
        bmpOriginal.recycle();
        return bmpGrayscale;
    }

    private void setEditorSurface(EditorSurface surface) {
        editorSurface = surface;
    }

    /**
     * Only hides the text fragment's keyboard, and only while that fragment is attached, because
     * calling it on a detached fragment is not guarded here.
     */
    private void expandTextPanel() {
        if (textFragment.isAdded()) {
            textFragment.hideKeyboard();
        }
    }

    /**
     * Request code 7: an OK result loads the chosen "SELECTED_URL" as a bitmap, and any other
     * result finishes the activity because there is no page to edit.
     */
    public void chooseBackground() {
        if (pendingBackground) {
            Intent intent = new Intent(this, BackgroundSelectionActivity.class);
            startActivityForResult(intent, 7);
        } else {
            createBlankPage();
        }
    }

    /**
     * Cancels an unfinished earlier task first, so only the newest blank page reaches
     * onPostExecute.
     */
    protected void createBlankPage() {
        if (blankPageTask != null) {
            blankPageTask.cancel(true);
        }

        blankPageTask = new CreateBlankPageTask(this);
        blankPageTask.execute();
    }

    /**
     * The guards run in order. First, no edits means nothing to save. Then any pending save is
     * cancelled, and a missing or recycled bitmap ends the call. Without write permission the
     * launcher asks for it, and its granted path starts the same SaveImageTask.
     */
    protected void saveEditedPage() {
        if (editCount <= 0) {
            return;
        }

        if (saveTask != null) {
            saveTask.cancel(true);
        }

        if (pageBitmap == null || pageBitmap.isRecycled()) {
            return;
        }

        if (hasWritePermission()) {
            saveTask = new SaveImageTask(this);

            saveTask.execute(pageBitmap);
        } else {
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * May return null before the first load completes, and the bitmap it returns is replaced
     * whenever a loader or setPageBitmap installs a new one.
     */
    public Bitmap getPageBitmap() {
        return pageBitmap;
    }

    /**
     * Every edit clears isSaved, so the back button shows the unsaved changes dialog until the
     * next save completes.
     */
    public void incrementEditCount() {
        editCount += 1;
        isSaved = false;
    }

    /**
     * Request code 4 opens a chooser for any image type. Without read permission the launcher asks
     * first, and when the permission is granted it opens the same chooser.
     */
    public void pickImageFromGallery() {
        if (hasReadPermission()) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    getResources().getString(R.string.choose_background)), 4);
        } else {
            readPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Members get the URL loaded with fromUrl set, so in SaveImageTask's default branch each save
     * creates a new file. The ".svg" test is case-sensitive, so "page.SVG" goes to the bitmap
     * loader. Non-members see the subscription screen, and an analytics event records the attempt.
     */
    public void loadFromUrl(String url) {
        if (Prefs.isMember(this) || Prefs.hasPremium(this)) {
            selectedImageUri = url;
            pendingBackground = true;
            fromUrl= true;

            if (url.endsWith(".svg")) {
                loadSvgBackground();
            } else {
                loadBackgroundImage();
            }
        } else {
            Toast.makeText(this, R.string.open_image, Toast.LENGTH_LONG).show();
            Intent openMembership = new Intent(this, SubscriptionActivity.class);
            startActivityForResult(openMembership, subscriptionRequestCode);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loaded_from_url");
            bundle.putString("class", this.getClass().getName());
            analytics.logEvent("loaded_from_url", bundle);
        }
    }

    /**
     * Integer.MIN_VALUE is Glide's original-size marker, so the image loads at its full
     * resolution. Neither cache is used. The listener returns false, so Glide also delivers to the
     * CustomTarget below, which only hides progress again.
     */
    public void loadSelectedImage() {
        BaseActivity.showProgress(
                getResources().getString(R.string.loading_image),
                ColoringPageEditorActivity.this);
        glide.asBitmap()
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .load(selectedImageUri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        BaseActivity.hideProgress();

                        String manufacturer = Build.MANUFACTURER;
                        String deviceModel = Build.MODEL;
                        int deviceVersion = Build.VERSION.SDK_INT;
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "image_load_error");
                        bundle.putString("class", getClass().getName());
                        bundle.putString("manufacturer", manufacturer);
                        bundle.putString("model", deviceModel);
                        bundle.putString("version", String.valueOf(deviceVersion));
                        analytics.logEvent("image_load_error", bundle);

                        Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.loadfailed), Toast.LENGTH_LONG).show();
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        BaseActivity.hideProgress();

                        if (resource != null) {
                            // The old image is cleared from the view before pageBitmap is
                            // replaced, so the view no longer displays the old page.
                            if (pageBitmap != null) {
                                mainImage.clear();
                            }

                            pageBitmap = resource;
                            mainImage.setImageBitmap(resource);
                            mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                            markSaved();

                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "image_load_error");
                            bundle.putString("class", getClass().getName());
                            analytics.logEvent("image_load_error", bundle);
                            Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                }).into(new CustomTarget<Bitmap>() {

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                BaseActivity.hideProgress();
            }
        });


    }

    /**
     * Builds a GET URL for the S3 key in selectedImageUri that is valid for one hour from now.
     * Glide then downloads it without caching.
     */
    public void loadS3Image() {
        BaseActivity.showProgress(
                getResources().getString(R.string.loading_image),
                ColoringPageEditorActivity.this);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 1);
        java.util.Date expiration = calendar.getTime();

        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(s3Bucket, selectedImageUri).withMethod(HttpMethod.GET).withExpiration(expiration);
        URL url = MyApplication.getS3Client().generatePresignedUrl(generatePresignedUrlRequest);
        glide.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .load(url.toString())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        BaseActivity.hideProgress();

                        String manufacturer = Build.MANUFACTURER;
                        String deviceModel = Build.MODEL;
                        int deviceVersion = Build.VERSION.SDK_INT;
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_notification_error");
                        bundle.putString("class", getClass().getName());
                        bundle.putString("manufacturer", manufacturer);
                        bundle.putString("model", deviceModel);
                        bundle.putString("version", String.valueOf(deviceVersion));
                        analytics.logEvent("load_notification_error", bundle);

                        Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.loadfailed), Toast.LENGTH_LONG).show();
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        BaseActivity.hideProgress();

                        if (resource != null) {
                            if (pageBitmap != null) {
                                mainImage.clear();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_notification");
                            bundle.putString("class", getClass().getName());
                            analytics.logEvent("load_notification", bundle);

                            // A notification image counts as an edit, so backing out after it
                            // loads shows the unsaved changes dialog instead of finishing quietly.
                            pageBitmap = resource;
                            mainImage.setImageBitmap(resource);
                            mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                            pendingBackground = false;
                            incrementEditCount();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_notification_error");
                            bundle.putString("class", getClass().getName());
                            analytics.logEvent("load_notification_error", bundle);
                            Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                }).into(new CustomTarget<Bitmap>() {

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                BaseActivity.hideProgress();
            }
        });
    }



    /**
     * Loads the SVG as a PictureDrawable into a throwaway ImageView built on the application
     * context. All of the work happens in the listener, which converts the picture to a bitmap for
     * mainImage. This path uses Glide.with(this) rather than the glide field and sets no cache
     * options.
     */
    public void loadSvgBackground() {
        BaseActivity.showProgress(getResources().getString(R.string.loading_image), ColoringPageEditorActivity.this);
        Glide
                .with(this)
                .as(PictureDrawable.class)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .dontAnimate()
                .error(R.drawable.image_error)
                .listener(new PictureLoadListener() {
                    @Override
                    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        ((ImageView) ((ImageViewTarget<?>) target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        if (pageBitmap != null) {
                            mainImage.clear();
                        }
                        Bitmap converted = pictureToBitmap(resource.getPicture());
                        pageBitmap = converted;
                        // Only the view update and the bookkeeping are guarded. If the bitmap
                        // conversion above throws, the exception is not caught here.
                        try {
                            mainImage.setImageBitmap(converted);
                            mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                            pendingBackground = false;
                            incrementEditCount();

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background");
                            bundle.putString("class", getClass().getName());
                            analytics.logEvent("load_background", bundle);
                        } catch (Exception e) {
                            String manufacturer = Build.MANUFACTURER;
                            String deviceModel = Build.MODEL;
                            int deviceVersion = Build.VERSION.SDK_INT;
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background_error");
                            bundle.putString("class", getClass().getName());
                            bundle.putString("manufacturer", manufacturer);
                            bundle.putString("model", deviceModel);
                            bundle.putString("version", String.valueOf(deviceVersion));
                            analytics.logEvent("load_background_error", bundle);

                            Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.loadfailed), Toast.LENGTH_LONG).show();
                        }
                        BaseActivity.hideProgress();
                        return false;
                    }

                    @Override

                    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
                        ((ImageView) ((ImageViewTarget<?>) target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
                        // Strips the CDN prefix so the analytics event carries just the image
                        // name. A source without that prefix is logged whole.
                        String imageName = selectedImageUri.replace("https://cdn-pages.example/", "");
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background_error");
                        bundle.putString("class", getClass().getName());
                        bundle.putString("image", imageName);
                        analytics.logEvent("load_background_error", bundle);
                        Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                        BaseActivity.hideProgress();
                        return false;
                    }
                })
                .load(selectedImageUri)
                .into(new ImageView(getApplicationContext()));
    }

    /**
     * Loads a bitmap background without caching. isInternetImage changes only which analytics
     * event names are logged. Both success branches set pageBitmap, clear pendingBackground and
     * count an edit. Unlike loadSelectedImage, a failure here leaves the editor open.
     */
    public void loadBackgroundImage() {
        BaseActivity.showProgress(getResources().getString(R.string.loading_image), ColoringPageEditorActivity.this);
        glide.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .load(selectedImageUri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        BaseActivity.hideProgress();
                        String manufacturer = Build.MANUFACTURER;
                        String deviceModel = Build.MODEL;
                        int deviceVersion = Build.VERSION.SDK_INT;
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background_error");
                        bundle.putString("class", getClass().getName());
                        bundle.putString("manufacturer", manufacturer);
                        bundle.putString("model", deviceModel);
                        bundle.putString("version", String.valueOf(deviceVersion));
                        analytics.logEvent("load_background_error", bundle);

                        Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.loadfailed), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        BaseActivity.hideProgress();

                        if (resource != null) {
                            if (pageBitmap != null) {
                                mainImage.clear();
                            }
                            if (isInternetImage) {
                                pageBitmap = resource;
                                mainImage.setImageBitmap(pageBitmap);
                                mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                                pendingBackground = false;
                                incrementEditCount();

                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "loaded_from_internet");
                                bundle.putString("class", getClass().getName());
                                analytics.logEvent("loaded_from_internet", bundle);

                            } else {

                                pageBitmap = resource;
                                mainImage.setImageBitmap(resource);
                                mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                                pendingBackground = false;
                                incrementEditCount();

                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background");
                                bundle.putString("class", getClass().getName());
                                analytics.logEvent("load_background", bundle);
                            }
                        } else {
                            Bundle bundle = new Bundle();
                            if (isInternetImage) {
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_internet_error");
                                bundle.putString("class", getClass().getName());
                                analytics.logEvent("load_internet_error", bundle);
                            } else {
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load_background_error");
                                bundle.putString("class", getClass().getName());
                                analytics.logEvent("load_background_error", bundle);
                            }
                            Toast.makeText(ColoringPageEditorActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                        }
                        return false;
                    }
                }).into(new CustomTarget<Bitmap>() {

            // Unlike the other loaders, clearing this target also hides the progress indicator.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                BaseActivity.hideProgress();
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                BaseActivity.hideProgress();
            }
        });
    }

    public void markSaved() {
        isSaved = true;
    }

    public void showMembershipDialog() {
        dialogHelper.showMembershipOffer(this);
    }

    /**
     * Returns the source path, the saved path and whether any edit happened, with RESULT_OK, then
     * finishes. SaveClickListener calls it directly when editCount is 0, so savedPath can still be
     * null then.
     */
    protected void saveAndFinish() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "saved_coloring_page");
        analytics.logEvent("saved_coloring_page", bundle);
        Intent intent = new Intent();
        intent.putExtra("source_path", sourcePath);

        intent.putExtra("output_path", savedPath);
        intent.putExtra("is_image_edited", editCount > 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Registered as a field initializer so the registration happens before the activity starts,
     * which registerForActivityResult requires. A grant resumes the save. A denial with no
     * rationale to show offers the settings screen. A denial that still allows a rationale offers
     * a retry or an exit.
     */
    private final ActivityResultLauncher<String> writePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "perms_accepted");
                        // Inside the anonymous callback, this refers to the callback, so the event
                        // records the callback's class name rather than the activity's.
                        bundle.putString("class", this.getClass().getName());
                        bundle.putString("perm", "write");
                        analytics.logEvent("perms_accepted", bundle);

                        saveTask = new ColoringPageEditorActivity.SaveImageTask(ColoringPageEditorActivity.this);
                        saveTask.execute(pageBitmap);

                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ColoringPageEditorActivity.this);
                        builder.setTitle(getString(R.string.perms_change_settings));
                        builder.setMessage(getString(R.string.perms_write))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.perms_settings), (dialog, i) -> openAppSettings(dialog, i))
                                .setNegativeButton(R.string.later, (dialog, i) -> cancelDialog(dialog, i));
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (ContextCompat.checkSelfPermission(ColoringPageEditorActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ColoringPageEditorActivity.this);
                        builder.setTitle(getString(R.string.perms_second));
                        builder.setMessage(getString(R.string.perms_write_retry))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.perms_retry), (dialog, i) -> requestWriteAgain(dialog, i))
                                .setNegativeButton(getString(R.string.perms_exit), (dialog, i) -> cancelAndExit(dialog, i));
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                private void requestWriteAgain(DialogInterface dialog, int i) {
                    writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // Opens this app's settings page with request code 1000, which onActivityResult
                // does not handle. If nothing is unsaved, the activity finishes with a result
                // straight away.
                private void openAppSettings(DialogInterface dialog, int i) {
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(appSettingsIntent, 1000);
                    if (isSavedOrUnedited()) {
                        saveAndFinish();
                    }
                }

                private void cancelAndExit(DialogInterface dialog, int i) {
                    dialog.cancel();
                    finish();
                }

                private void cancelDialog(DialogInterface dialog, int i) {
                    dialog.cancel();
                }

            });

    /**
     * Works like the write launcher, except that a grant opens the gallery chooser with code 4.
     * Its settings dialog has only a positive button and cannot be cancelled.
     */
    private final ActivityResultLauncher<String> readPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "perms_accepted");
                        bundle.putString("class", this.getClass().getName());
                        bundle.putString("perm", "read");
                        analytics.logEvent("perms_accepted", bundle);

                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,
                                getResources().getString(R.string.choose_background)), 4);

                    } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ColoringPageEditorActivity.this);
                        builder.setTitle(getString(R.string.perms_change_settings));
                        builder.setMessage(getString(R.string.perms_read))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.perms_settings), (dialog, i) -> openAppSettings(dialog, i));
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (ContextCompat.checkSelfPermission(ColoringPageEditorActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ColoringPageEditorActivity.this);
                        builder.setTitle(getString(R.string.perms_second));
                        builder.setMessage(getString(R.string.perms_read_retry))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.perms_retry), (dialog, i) -> requestReadAgain(dialog, i))
                                .setNegativeButton(getString(R.string.perms_exit), (dialog, i) -> exitOnDenied (dialog, i));
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                }

                private void requestReadAgain(DialogInterface dialog, int i) {
                    readPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                private void openAppSettings(DialogInterface dialog, int i) {
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(appSettingsIntent, 1000);
                }

                private void exitOnDenied(DialogInterface dialog, int i) {
                    dialog.cancel();
                    finish();
                }
    });

    /**
     * True when saved or never edited. For example, editCount 0 gives true. editCount 2 with
     * isSaved false gives false, which makes the back button show the unsaved changes dialog.
     */
    public boolean isSavedOrUnedited() {
        return isSaved || editCount < 1;
    }

    /**
     * A null bitmap, or the same instance already shown, changes nothing. Only when
     * recordInHistory is true does the change go to the undo panel as a previous/next pair and
     * count as an edit. While the text editor is active (editMode 2), its surface re-reads the new
     * background.
     */
    public void setPageBitmap(
            @Nullable Bitmap pageBitmap,
            boolean recordInHistory) {
        if (pageBitmap == null) {
            return;
        }

        Bitmap previous = this.pageBitmap;
        if (previous == null || previous != pageBitmap) {
            if (recordInHistory){
                redoUndoPanel.record(previous, pageBitmap);
                incrementEditCount();
            }

            this.pageBitmap = pageBitmap;

            mainImage.setImageBitmap(pageBitmap);
            mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

            if (editMode == 2) {
                editorSurface.refreshBackground();
            }
        }
    }

    /**
     * Present because the billing builder needs a listener. Membership is refreshed through
     * queryPurchases and handlePurchases instead.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
    }

    /**
     * Handles request code 7 (background chooser), 4 (gallery pick) and subscriptionRequestCode.
     * Other codes, including 1000 from the settings screen, only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 7) {
                // The chosen background always goes through the bitmap loader, whatever its
                // extension.
                selectedImageUri = data.getStringExtra("SELECTED_URL");
                loadBackgroundImage();
            }

            if (requestCode == 4) {

                try {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        selectedImageUri = String.valueOf(imageUri);
                        // Picking from the gallery clears fromUrl, so SaveImageTask's default
                        // branch overwrites the first file it creates instead of creating a new
                        // one on each save.
                        pendingBackground = true;
                        fromUrl= false;
                        if (selectedImageUri.endsWith(".svg")) {
                            loadSvgBackground();
                        } else {
                            loadBackgroundImage();
                        }
                    }
                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "error_picking_background");
                    bundle.putString("class", this.getClass().getName());
                    analytics.logEvent("error_picking_background", bundle);
                }
            }
        } else {
            if (requestCode == 7) {
                finish();
            }
            // Each non-OK return from the subscription screen builds a new client. Purchases are
            // queried as soon as setup finishes, whatever response code it reports.
            if (requestCode == subscriptionRequestCode){
                billingClient = BillingClient.newBuilder(this)
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        queryPurchases();
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        }
    }

    /**
     * In paint, text or sticker mode, back goes to that fragment's own back handling and stays on
     * the screen. Only mode 0 reaches the exit flow: finish with a result when nothing is unsaved,
     * or else the unsaved changes dialog with save and discard actions.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        switch (editMode) {
            case 3: { // paint
                bundle.putString("editor_on_back", "DRAW");
                analytics.logEvent("clicked_back_draw", bundle);
                paintFragment.handleBack();
                break;
            }

            case 2: { // text
                bundle.putString("editor_on_back", "TEXT");
                analytics.logEvent("clicked_back_text", bundle);
                textFragment.exitStickerMode();
                break;
            }

            case 1: { // stickers
                bundle.putString("editor_on_back", "STICKERS");
                analytics.logEvent("clicked_back_stickers", bundle);
                stickersFragment.handleBack();
                break;
            }

            default: {
                if (isSavedOrUnedited()) {
                    saveAndFinish();
                } else {
                    dialogHelper.showUnsavedChangesDialog(this::showExitDialog, this::discardAndExit, this);
                }
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * The startup request with code 110 lands here and is only forwarded to super. The read and
     * write launchers handle their own results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The order matters. requestWindowFeature must come before setContentView, and analytics and
     * glide must exist before readIntentData, because its deep-link and loader paths log events
     * and start Glide requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_image_edit);

        glide = Glide.with(ColoringPageEditorActivity.this);

        readIntentData();

        initViews();


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "started_creating");
        bundle.putString("class", this.getClass().getName());
        analytics.logEvent("started_creating", bundle);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Besides releasing the undo panel and cancelling a pending save, it clears the static
     * selectedImageUri so the next editor instance does not reuse the old source.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        disposables.dispose();

        if (redoUndoPanel != null) {
            redoUndoPanel.release();
        }

        if (pageBitmap != null) {
            if (!pageBitmap.isRecycled()) {
                mainImage.clear();
            }
        }

        // Cancelling here means that a save still in progress does not reach onPostExecute, where
        // saveAndFinish would run on a destroyed activity.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }

        if (bannerFlipper != null) {
            bannerFlipper = null;
        }

        if (stickerView != null) {
            stickerView = null;
        }

        if (textStickerView != null) {
            textStickerView = null;
        }

        if (paintView != null) {
            paintView = null;
        }

        if (bottomGallery != null) {
            bottomGallery = null;
        }

        if (backgroundFragment != null) {
            backgroundFragment = null;
        }

        if (stickersFragment != null) {
            stickersFragment = null;
        }

        if (textFragment != null) {
            textFragment = null;
        }

        if (paintFragment != null) {
            paintFragment = null;
        }


        if (analytics != null) {
            analytics = null;
        }

        if (selectedImageUri != null) {
            selectedImageUri = null;
        }
    }

    /**
     * Serves the four editor fragments created in initViews, in the fixed order background, paint,
     * text, stickers. With getCount at 4, the pager asks only for positions 0–3, so the fallback
     * new instance is not normally reached.
     */
    private final class PagePagerAdapter extends FragmentPagerAdapter {
        PagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return backgroundFragment;
                case 1:
                    return paintFragment;
                case 2:
                    return textFragment;
                case 3:
                    return stickersFragment;
            }
            return EditorMenuFragment.newInstance();
        }
    }

    /**
     * Applies the active editor's work according to editMode: paint applies its strokes, text
     * saves its image and stickers save the edited image. Mode 0 does nothing.
     */
    private final class ApplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            switch (editMode) {
                case 0: {
                    break;
                }
                case 3: { // paint
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "applied_paint");
                    analytics.logEvent("applied_paint", bundle);

                    paintFragment.apply();
                    break;
                }
                case 2: { // text

                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "applied_text");
                    analytics.logEvent("applied_text", bundle);
                    textFragment.saveImage();
                    break;
                }
                case 1: { // stickers
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "applied_stickers");
                    analytics.logEvent("applied_stickers", bundle);
                    stickersFragment.saveEditedImage();
                    break;
                }
            }
        }
    }

    /**
     * With no edits it finishes at once with RESULT_OK. Otherwise it starts saveEditedPage, which
     * finishes the screen only after a successful write.
     */
    private final class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (editCount == 0){
                saveAndFinish();
            } else {
                saveEditedPage();
            }
        }
    }
}
