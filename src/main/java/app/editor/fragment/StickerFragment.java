/*
 * Runs the sticker tool of the coloring-page editor. Active sticker categories come from the
 * Firebase Realtime Database node "category", and a chosen category's items come from "items".
 * They fill two horizontal lists inside a ViewFlipper. Picking an item loads it with Glide into
 * the StickerView shared with the activity: a plain sticker as a rasterized vector picture, a
 * border as a bitmap fitted to the page. Three screen flags drive handleBack. Saving draws every
 * sticker in the bank onto a copy of the page bitmap on an io thread and replaces the page with
 * the result.
 */
package app.editor.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
import com.daldario.coloring.club.edit.view.BitmapSticker;
import com.daldario.coloring.club.edit.view.StickerView;
import com.daldario.coloring.club.model.Category;
import com.daldario.coloring.club.model.CategoryItem;

import app.helpers.PictureLoadListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import dialogs.DialogFactory;

import ui.stickers.StickerAdapter;
import ui.stickers.StickerTypeAdapter;

import geometry.MatrixValues;

import com.bumptech.glide.request.target.Target;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import util.EditorDialogHelper;
import util.Prefs;

public class StickerFragment extends EditorBaseFragment {
    public final static String TAG = StickerFragment.class.getName();
    /**
     * Built around the categories list that exists at creation time. Because loadCategories
     * assigns a new list, the adapter must be built after that call, as onActivityCreated does.
     */
    StickerTypeAdapter typeAdapter;
    public RecyclerView typeList;
    public RecyclerView stickerList = null;
    List<Category> categories = new ArrayList<>();
    private StickerAdapter stickersAdapter;
    public StickerView stickerView;
    private ViewFlipper flipper;
    private View rootView;
    private RequestManager glideRequests;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Dialog loadingDialog;
    /**
     * atMainMenu, atStickerList and atStickerTypes track the current screen. Every transition sets
     * one of them and clears the other two, and handleBack reads them in that order.
     */
    public boolean atMainMenu = true;
    private ChildEventListener categoryListener;
    private ChildEventListener itemsListener;
    private boolean atStickerList = false;
    public boolean atStickerTypes = false;

    public static StickerFragment newInstance(){
        return new StickerFragment();
    }

    /**
     * Shows a progress dialog until Glide reports success or failure. The detached ImageView only
     * gives Glide a target; the listener does the real work. The override caps the requested size
     * at 1800 by 1800.
     */
    private void loadStickerImage(final String stickerUrl) {
        final Dialog dialog = DialogFactory.createProgressDialog(requireEditorActivity(), R.string.loading_image);
        dialog.show();
        Glide.with(this)
                .as(PictureDrawable.class)
                .override(1800,1800)
                .error(R.drawable.image_error)
                .listener(new PictureLoadListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<PictureDrawable> target, boolean isFirstResource) {
                        ((ImageView) ((ImageViewTarget<?>) target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
                        if(dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(getContext(),getString(R.string.loadfailed),Toast.LENGTH_LONG).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(PictureDrawable resource, Object model, Target<PictureDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        ((ImageView) ((ImageViewTarget<?>) target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        Bitmap bitmap = pictureToBitmap(resource.getPicture());
                        if(dialog.isShowing())
                            dialog.dismiss();

                        stickerView.addBitmapSticker(bitmap);
                        return false;
                    }
                }).load(stickerUrl)
                .into(new ImageView(getContext()));
    }

    private StickerView getStickerView(){
        return stickerView;
    }

    /**
     * Sizes the bitmap to the drawable's intrinsic size, that is, the picture's own width and
     * height. ARGB_4444 uses 2 bytes per pixel, so a 1000 by 800 picture takes 1,600,000 bytes. A
     * zero or negative size makes createBitmap throw IllegalArgumentException.
     */
    private Bitmap pictureToBitmap(Picture picture) {
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap
                .createBitmap(pictureDrawable.getIntrinsicWidth(),
                        pictureDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * Draws each banked sticker in LinkedHashMap insertion order, so stickers added later land on
     * top. Each sticker's matrix is copied before postConcat so the live sticker keeps its own
     * transform. The concatenated matrix first applies the sticker's placement in view space, then
     * parentMatrix.
     */
    private void drawBank(Canvas canvas, Matrix parentMatrix) {
        final LinkedHashMap<Integer, BitmapSticker> bank = stickerView.getBank();
        Matrix stickerMatrix;
        for (Integer id : bank.keySet()) {
            final BitmapSticker sticker = bank.get(id);
            stickerMatrix = new Matrix(sticker.matrix);
            stickerMatrix.postConcat(parentMatrix);
            canvas.drawBitmap(sticker.bitmap, stickerMatrix, null);
        }
    }

    /**
     * The main image matrix maps bitmap pixels to view coordinates, and its inverse maps stickers
     * back onto the bitmap. For example, with scale 2 and translation (100, 50), a sticker point
     * at view (300, 250) lands on bitmap pixel (100, 100).
     */
    private Bitmap renderEditedBitmap(Bitmap source) throws Exception {
        Matrix imageMatrix = ((ColoringPageEditorActivity) requireActivity()).mainImage.getImageViewMatrix();
        float[] imageMatrixArray = new float[9];
        imageMatrix.getValues(imageMatrixArray);
        MatrixValues fromMatrix =  new MatrixValues(imageMatrixArray).inverse();

        // Bitmap.createBitmap(source) may return the same instance, so the mutable copy is what
        // keeps the page bitmap untouched. The copy also lets a Canvas draw into it.
        Bitmap toEdit = Bitmap.createBitmap(source).copy(Bitmap.Config.ARGB_4444, true);
        Canvas result = new Canvas(toEdit);

        Matrix parentMatrix = new Matrix();
        parentMatrix.setValues(fromMatrix.values());

        drawBank(result, parentMatrix);

        return toEdit;
    }

    private Single<Bitmap> renderAsync(Bitmap source) {
        // fromCallable defers rendering until subscription, so it runs on the scheduler chosen in
        // saveEditedImage, and any exception arrives at onSaveError.
        return Single.fromCallable(() -> renderEditedBitmap(source));
    }

    /**
     * The Disposable parameter exists only to match doOnSubscribe's consumer. loadingDialog is
     * created in onCreateView.
     */
    private void showLoading(Disposable disposable) throws Exception{
        loadingDialog.show();
    }

    private void hideLoading() throws Exception{
        loadingDialog.dismiss();
    }

    private void onBitmapSaved(Bitmap saved) throws Exception{
        if(saved == null)
            return;

        // The stickers are now drawn into saved, so the StickerView is cleared before saved
        // becomes the page bitmap.
        stickerView.clear();
        editorActivity.get().setPageBitmap(saved,true);
        handleBack();
    }

    private void onSaveError(Throwable e) throws Exception{
        // The loading dialog is not handled here; doFinally in saveEditedImage hides it on errors
        // too.
        Toast.makeText(getActivity(),R.string.saveFailed,Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads a border at the main image view's size and places it over the image's bitmap rect. The
     * rect's values are truncated to ints, so 10.7 becomes 10.
     */
    private void loadBorderImage(final String imageUrl) {
        final Dialog dialog = DialogFactory.createProgressDialog(requireEditorActivity(), R.string.loading_image);
        dialog.show();

        // Removes locked entries through the key-set iterator. Calling remove on the map inside
        // this loop would throw ConcurrentModificationException.
        Iterator<Integer> it = stickerView.getBank().keySet().iterator();
        while(it.hasNext()){
            if(stickerView.getBank().get(it.next()).isLocked())
                it.remove();
        }

        glideRequests
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true)
                .override(requireEditorActivity().mainImage.getWidth(), requireEditorActivity().mainImage.getHeight())
                .load(imageUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Bitmap> target, boolean isFirstResource) {
                        if(dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(getContext(),getString(R.string.loadfailed),Toast.LENGTH_LONG).show();
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if(dialog.isShowing())
                            dialog.dismiss();

                        stickerView.addBorder(resource, (int)requireEditorActivity().mainImage.getBitmapRect().left,
                                (int)requireEditorActivity().mainImage.getBitmapRect().top,
                                (int)requireEditorActivity().mainImage.getBitmapRect().width(),
                                (int)requireEditorActivity().mainImage.getBitmapRect().height());
                        return false;
                    }
                }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

            }
        });
    }

    /**
     * Starts with an empty list, drops any earlier category listener, and listens only to children
     * whose isactive equals 1.0; Firebase compares numbers as doubles. The database calls
     * onChildAdded once per existing match and again for each later one.
     */
    public void loadCategories(){
        categories = new ArrayList<>();
        removeListener("category", categoryListener);
        categoryListener = FirebaseDatabase.getInstance()
                .getReference()
                .child("category")
                .orderByChild("isactive")
                .equalTo(1d)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final Category added = dataSnapshot.getValue(Category.class);
                        // getValue returns null for an empty snapshot, which stops here with a
                        // NullPointerException.
                        Objects.requireNonNull(added);
                        // Adds a category only if it is flagged as a sticker and no listed
                        // category has an id equal to the snapshot key. The contains check repeats
                        // the guard through Category.equals.
                        if(added.getIsactive() == 1 && added.getIssticker() && categories.stream()
                                .filter(category -> matchesAdded(dataSnapshot, category))
                                .findFirst()
                                .orElse(null) == null) {
                                added.setUid(dataSnapshot.getKey());
                                if (!categories.contains(added))
                                    categories.add(added);
                        }
                        if(typeAdapter != null)
                            typeAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final Category added = dataSnapshot.getValue(Category.class);
                        Objects.requireNonNull(added);
                        // Only entries already in the list are touched, and only their vote counts
                        // are copied. A category that newly becomes a sticker category is not
                        // added here.
                        if(added.getIsactive() == 1 && added.getIssticker()) {
                            added.setUid(dataSnapshot.getKey());
                            Category toChange = categories.stream()
                                    .filter(category -> matchesChanged(dataSnapshot, category))
                                    .findFirst()
                                    .orElse(null);
                            if(toChange != null){
                                toChange.setDownvotes(added.getDownvotes());
                                toChange.setUpvotes(added.getUpvotes());
                                synchronized (typeAdapter){
                                    if(typeAdapter != null)
                                        typeAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                        // Finds the entry whose id equals the removed snapshot's key; removal does
                        // nothing when no entry matches.
                        Category removedCategory = categories.stream()
                                .filter(category -> matchesRemoved(dataSnapshot, category))
                                .findFirst()
                                .orElse(null);
                        if(removedCategory != null && categories.contains(removedCategory))
                            categories.remove(removedCategory);
                        synchronized (typeAdapter){
                            if(typeAdapter != null)
                                typeAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Enters sticker mode: editMode 1, the shared StickerView shown and the banner flipped
     * forward. The reset paths undo this with editMode 0 and showPrevious.
     */
    public void returnToEditor(){
        if(editorActivity != null && editorActivity.get() != null){
            editorActivity.get().editMode = 1;
            editorActivity.get().stickersFragment.getStickerView().setVisibility(View.VISIBLE);
            editorActivity.get().bannerFlipper.showNext();
        }
    }

    /**
     * The editor is reset once the stickers are drawn into the page: onBitmapSaved goes back from
     * the main menu with the bank empty. Resetting here first would leave the sticker page, whose
     * pause cancels the save.
     */
    private void saveAndResetEditor(EditorDialogHelper editorHelper,View view){
        editorHelper.dismiss();
        saveEditedImage();
    }

    /**
     * Leaves sticker mode without rendering. The page returns to gallery item 0, scaling is
     * re-enabled, the unmodified page bitmap is shown again, and the banner steps back.
     */
    private void resetEditorWithoutSave(EditorDialogHelper editorHelper,View view){
        editorHelper.dismiss();
        requireEditorActivity().editMode = 0;
        requireEditorActivity().bottomGallery.setCurrentItem(0);
        requireEditorActivity().mainImage.setScaleEnabled(true);
        requireEditorActivity().mainImage.setImageBitmap(requireEditorActivity().pageBitmap);
        stickerView.setVisibility(View.GONE);
        requireEditorActivity().bannerFlipper.showPrevious();
    }

    public void addSticker(boolean border, String url, String name){
        final Bundle stickerParams = new Bundle();
        // Records in preferences that a sticker was added, whether or not the image then loads.
        Prefs.setStickerAdded(getContext(),true);
        if (border) {

            stickerParams.putString(FirebaseAnalytics.Param.ITEM_ID, "added_border");
            requireEditorActivity().analytics.logEvent("added_border", stickerParams);

            loadBorderImage(url);
        } else {
            stickerParams.putString(FirebaseAnalytics.Param.ITEM_ID, "added_sticker");
            // The name is only read for plain stickers, and it must be non-null there because of
            // toUpperCase. Borders ignore it.
            stickerParams.putString(FirebaseAnalytics.Param.ITEM_NAME, name.toUpperCase());
            requireEditorActivity().analytics.logEvent("added_sticker", stickerParams);

            loadStickerImage(url);
        }
    }

    /**
     * Each call builds a fresh items list and gives it to the adapter at once while it is still
     * empty. The listener then fills it as children arrive. Requires onActivityCreated to have
     * run, because stickersAdapter and flipper must exist.
     */
    public void loadCategoryItems(final Category category){
        Prefs.setStickerCategoryOpened(getContext(),true);
        final List<CategoryItem> items = new ArrayList<>();
        removeListener("items", itemsListener);
        itemsListener = FirebaseDatabase.getInstance()
                .getReference()
                .child("items")
                .orderByChild("categoryid")
                .equalTo(category.getId())
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final CategoryItem added = dataSnapshot.getValue(CategoryItem.class);
                        // Inactive items are skipped. getValue can return null, and added is
                        // dereferenced here without a check.
                        if(added.isIsactive() == 1) {
                            added.setKey(dataSnapshot.getKey());
                            if (!items.contains(added))
                                items.add(added);
                        }
                        if(stickersAdapter != null) {
                            synchronized (stickersAdapter) {
                                stickersAdapter.notifyDataSetChanged();
                            }
                        }

                        // Keeps items ordered by getIsfree descending after each addition. The
                        // sort runs after the adapter is notified.
                        items.sort(Comparator.comparing(CategoryItem::getIsfree).reversed());
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final CategoryItem added = dataSnapshot.getValue(CategoryItem.class);
                        if(added.isIsactive() == 1) {
                            added.setKey(dataSnapshot.getKey());
                            // Matches by the key stored from the snapshot when the item was added.
                            final CategoryItem toChange = items.stream()
                                    .filter(item -> matchesItem(dataSnapshot, item))
                                    .findFirst()
                                    .orElse(null);
                            if (toChange != null) {
                                toChange.setDownvotes(added.getDownvotes());
                                toChange.setUpvotes(added.getUpvotes());
                                if(stickersAdapter != null) {
                                    synchronized (stickersAdapter) {
                                        stickersAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
        stickersAdapter.setItems(items, category);
        // Flips from the category screen to the item screen, and the flags below record that
        // change.
        flipper.showNext();
        atStickerList = true;
        atMainMenu = false;
        atStickerTypes = false;
    }

    /**
     * Back from the category screen: marks the main menu and lets handleBack take its main-menu
     * branch.
     */
    private final class StickerTypeBackListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            atMainMenu = true;
            atStickerList = false;
            atStickerTypes = false;

            handleBack();
        }
    }

    private final class StickerListBackListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Returns the flipper to the category screen and marks it. Half a second later the
            // item list scrolls back to position 0 on the main looper.
            flipper.showPrevious();
            Runnable task = () -> scrollStickersToTop();
            Handler h = new Handler(requireEditorActivity().getMainLooper());
            h.postDelayed(task, 500);
            atStickerTypes = true;
            atStickerList = false;
            atMainMenu = false;
        }

        private void scrollStickersToTop(){
            RecyclerView stickersList = rootView.findViewById(R.id.stickers_list);
            stickersList.scrollToPosition(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The StickerView belongs to the activity, so stickers stay visible over the main image
        // outside this fragment's layout.
        stickerView = requireEditorActivity().stickerView;

        flipper = rootView.findViewById(R.id.flipper);
        flipper.setInAnimation(requireEditorActivity(), R.anim.in_bottom_to_top);
        flipper.setOutAnimation(requireEditorActivity(), R.anim.out_bottom_to_top);

        // Must run before typeAdapter is built, because loadCategories assigns the list that the
        // adapter receives.
        loadCategories();

        glideRequests = Glide.with(requireContext());
        /** both stickers screen**/
        View backToMain = rootView.findViewById(R.id.back_to_main);

        /** sticker types screen**/
        typeList = rootView.findViewById(R.id.stickers_type_list);
        typeList.setHasFixedSize(true);
        LinearLayoutManager typeListLayoutManager = new LinearLayoutManager(requireEditorActivity());
        typeListLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        typeList.setLayoutManager(typeListLayoutManager);
        typeAdapter = new StickerTypeAdapter(StickerFragment.this, categories);
        typeList.setAdapter(typeAdapter);

        /** sticker category items screen**/
        View backToType = rootView.findViewById(R.id.back_to_type);
        stickerList = rootView.findViewById(R.id.stickers_list);
        LinearLayoutManager stickerListLayoutManager = new LinearLayoutManager(requireEditorActivity());
        stickerListLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        stickerList.setLayoutManager(stickerListLayoutManager);
        stickersAdapter = new StickerAdapter(StickerFragment.this);
        stickerList.setAdapter(stickersAdapter);

        backToMain.setOnClickListener(new StickerTypeBackListener());
        backToType.setOnClickListener(new StickerListBackListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. Views are looked up from it in
        // onActivityCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.new_fragment_edit_image_sticker_type, null);
        loadingDialog = DialogFactory.createProgressDialog(getActivity(), R.string.loading);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters both database listeners; removeListener skips any that were never set.
        removeListener("category", categoryListener);
        removeListener("items", itemsListener);
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // clear, unlike dispose, keeps the container usable for later saves; onDestroy disposes it
        // for good.
        disposables.clear();
        super.onPause();
    }

    /**
     * Dispatches on the screen flags. On the main menu it either asks whether to save a non-empty
     * bank or leaves sticker mode directly. On the inner screens it delegates to their back
     * buttons, so the flag updates live in one place.
     */
    public void handleBack(){
        if(requireEditorActivity() == null)
            return;

        if(atMainMenu){
            // A non-empty bank opens a save-or-discard dialog, and both choices dismiss it first.
            if(stickerView != null && !stickerView.getBank().isEmpty()){
                EditorDialogHelper helper = new EditorDialogHelper(getContext());
                helper.showSaveDialog(view -> saveAndResetEditor(helper, view),
                        view -> resetEditorWithoutSave(helper, view), requireEditorActivity());
            }
            else if(stickerView != null){
                // Empty bank: leave sticker mode straight away, mirroring resetEditorWithoutSave.
                requireEditorActivity().editMode = 0;
                requireEditorActivity().bottomGallery.setCurrentItem(0);
                requireEditorActivity().mainImage.setScaleEnabled(true);
                requireEditorActivity().mainImage.setImageBitmap(requireEditorActivity().pageBitmap);
                stickerView.setVisibility(View.GONE);
                requireEditorActivity().bannerFlipper.showPrevious();
            }
            else{
                // Without a StickerView, only the editor state and the page image are restored.
                requireEditorActivity().editMode = 0;
                requireEditorActivity().bottomGallery.setCurrentItem(0);
                requireEditorActivity().mainImage.setScaleEnabled(true);
                requireEditorActivity().mainImage.setImageBitmap(requireEditorActivity().pageBitmap);
            }
        }
        else if(atStickerList){
            // callOnClick runs StickerListBackListener, which flips back and updates the flags.
            rootView.findViewById(R.id.back_to_type).callOnClick();
        }
        else if(atStickerTypes){
            rootView.findViewById(R.id.back_to_main).callOnClick();
        }
    }

    public void saveEditedImage() {
        // Clearing first cancels any render still in flight, so only the latest save reaches
        // onBitmapSaved.
        disposables.clear();

        disposables.add(
                renderAsync(editorActivity.get().getPageBitmap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(this::showLoading) // shows loading indicator
                        .doFinally(this::hideLoading) // hides loading indicator
                        .subscribe(this::onBitmapSaved, this::onSaveError)
        );
    }

    /**
     * Null-safe so the first load, before any listener exists, can call it unconditionally.
     */
    private static void removeListener(String node, @Nullable ChildEventListener listener) {
        if (listener != null)
            FirebaseDatabase.getInstance().getReference().child(node).removeEventListener(listener);
    }

    /**
     * Each matcher compares the stored id or key with the snapshot key, so those stored values
     * must be non-null.
     */
    private static boolean matchesAdded(DataSnapshot dataSnapshot, Category category) { return category.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesChanged(DataSnapshot dataSnapshot, Category category) { return category.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesRemoved(DataSnapshot dataSnapshot, Category category) { return category.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesItem(DataSnapshot dataSnapshot, CategoryItem item) { return item.getKey().equals(dataSnapshot.getKey());}
}
