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
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;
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

import adapter.StickerListAdapter;
import adapter.StickerTypeAdapter;

import geometry.MatrixValues;

import t.j_2;

import v3.s_2;

import y3.a_2;
import y3.b_2;

import util.EditorDialogHelper;
import util.Prefs;

public class StickerFragment extends EditorBaseFragment {
    public final static String TAG = StickerFragment.class.getName();
    StickerTypeAdapter typeAdapter;
    public RecyclerView typeList;
    public RecyclerView stickerList = null;
    List<Category> categories = new ArrayList<>();
    private StickerListAdapter stickersAdapter;
    public StickerView stickerView;
    private ViewFlipper flipper;
    private View rootView;
    private RequestManager glideRequests;
    private a_2 disposables = new a_2();
    private Dialog loadingDialog;
    public boolean atMainMenu = true;
    private boolean atStickerList = false;
    public boolean atStickerTypes = false;

    public static StickerFragment newInstance(){
        return new StickerFragment();
    }

    private void loadStickerImage(final String stickerUrl) {
        final Dialog dialog = DialogFactory.createProgressDialog(editorActivity(), R.string.loading_image);
        dialog.show();
        Glide.with(this)
                .as(PictureDrawable.class)
                .override(1800,1800)
                .i(R.drawable.image_error)
                .B0(new PictureLoadListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, j_2<PictureDrawable> target, boolean isFirstResource) {
                        ((ImageView) ((t.f_2) target).b()).setLayerType(View.LAYER_TYPE_NONE, null);
                        if(dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(getContext(),getString(R.string.loadfailed),Toast.LENGTH_LONG).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(PictureDrawable resource, Object model, j_2<PictureDrawable> target, c.a_2 dataSource, boolean isFirstResource) {
                        ((ImageView) ((t.f_2) target).b()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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

    private void drawBank(Canvas canvas, Matrix parentMatrix) {
        final LinkedHashMap<Integer, com.daldario.coloring.club.edit.view.StickerItem> bank = stickerView.getBank();
        Matrix stickerMatrix;
        for (Integer id : bank.keySet()) {
            final com.daldario.coloring.club.edit.view.StickerItem sticker = bank.get(id);
            stickerMatrix = sticker.matrix;
            stickerMatrix.postConcat(parentMatrix);
            canvas.drawBitmap(sticker.bitmap, stickerMatrix, null);
        }
    }

    private Bitmap renderEditedBitmap(Bitmap source) throws Exception {
        Matrix imageMatrix = ((ColoringPageEditorActivity) requireActivity()).mainImage.getImageViewMatrix();
        float[] imageMatrixArray = new float[9];
        imageMatrix.getValues(imageMatrixArray);
        MatrixValues fromMatrix =  new MatrixValues(imageMatrixArray).inverse();

        Bitmap toEdit = Bitmap.createBitmap(source).copy(Bitmap.Config.ARGB_4444, true);
        Canvas result = new Canvas(toEdit);

        Matrix parentMatrix = new Matrix();
        parentMatrix.setValues(fromMatrix.values());

        drawBank(result, parentMatrix);

        return toEdit;
    }

    private s_2<Bitmap> renderAsync(Bitmap source) {
        return s_2.m(() -> {return renderEditedBitmap(source); });
    }

    private void showLoading(b_2 disposable) throws Exception{
        loadingDialog.show();
    }

    private void hideLoading() throws Exception{
        loadingDialog.dismiss();
    }

    private void onBitmapSaved(Bitmap saved) throws Exception{
        if(saved == null)
            return;

        stickerView.clear();
        activityRef.get().setPageBitmap(saved,true);
        handleBack();
    }

    private void onSaveError(Throwable e) throws Exception{
        Toast.makeText(getActivity(),R.string.saveFailed,Toast.LENGTH_SHORT).show();
    }

    private void loadBorderImage(final String imageUrl) {
        final Dialog dialog = DialogFactory.createProgressDialog(editorActivity(), R.string.loading_image);
        dialog.show();

        Iterator<Integer> it = stickerView.getBank().keySet().iterator();
        while(it.hasNext()){
            if(stickerView.getBank().get(it.next()).isBorder())
                it.remove();
        }

        glideRequests
                .c()
                .g(e.a_2.e)
                .i0(true)
                .override(editorActivity().mainImage.getWidth(), editorActivity().mainImage.getHeight())
                .load(imageUrl)
                .B0(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                j_2<Bitmap> target, boolean isFirstResource) {
                        if(dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(getContext(),getString(R.string.loadfailed),Toast.LENGTH_LONG).show();
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, j_2<Bitmap> target,
                                                   c.a_2 dataSource, boolean isFirstResource) {
                        if(dialog.isShowing())
                            dialog.dismiss();

                        stickerView.addBorder(resource, (int)editorActivity().mainImage.getBitmapRect().left,
                                (int)editorActivity().mainImage.getBitmapRect().top,
                                (int)editorActivity().mainImage.getBitmapRect().width(),
                                (int)editorActivity().mainImage.getBitmapRect().height());
                        return false;
                    }
                }).w0(new t.h_2<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable u.b_2<? super Bitmap> transition) {

            }
        });
    }

    public void loadCategories(){
        categories = new ArrayList<>();
        FirebaseDatabase.getInstance()
                .getReference()
                .child("category")
                .orderByChild("isactive")
                .equalTo(1d)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final Category added = dataSnapshot.getValue(Category.class);
                        Objects.requireNonNull(added);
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
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapShot) {
                        Category removedCategory = categories.stream()
                                .filter(category -> matchesRemoved(dataSnapShot, category))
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

    public void returnToEditor(){
        if(activityRef != null && activityRef.get() != null){
            activityRef.get().editMode = 1;
            activityRef.get().stickersFragment.getStickerView().setVisibility(View.VISIBLE);
            activityRef.get().bannerFlipper.showNext();
        }
    }

    private void saveAndResetEditor(EditorDialogHelper editorHelper,View view){
        editorHelper.dismiss();
        saveEditedImage();
        editorActivity().editMode = 0;
        editorActivity().bottomGallery.setCurrentItem(0);
        editorActivity().mainImage.setScaleEnabled(true);
        editorActivity().mainImage.setImageBitmap(editorActivity().pageBitmap);
        stickerView.setVisibility(View.GONE);
        editorActivity().bannerFlipper.showPrevious();
    }

    private void resetEditorWithoutSave(EditorDialogHelper editorHelper,View view){
        editorHelper.dismiss();
        editorActivity().editMode = 0;
        editorActivity().bottomGallery.setCurrentItem(0);
        editorActivity().mainImage.setScaleEnabled(true);
        editorActivity().mainImage.setImageBitmap(editorActivity().pageBitmap);
        stickerView.setVisibility(View.GONE);
        editorActivity().bannerFlipper.showPrevious();
    }

    public void addSticker(boolean border, String byUrl, String name){
        final Bundle stickerParams = new Bundle();;
        Prefs.setStickerAdded(getContext(),true);
        if (border) {

            stickerParams.putString(FirebaseAnalytics.Param.ITEM_ID, "added_border");
            editorActivity().analytics.logEvent("added_border", stickerParams);

            loadBorderImage(byUrl);
        } else {
            stickerParams.putString(FirebaseAnalytics.Param.ITEM_ID, "added_sticker");
            stickerParams.putString(FirebaseAnalytics.Param.ITEM_NAME, name.toUpperCase());
            editorActivity().analytics.logEvent("added_sticker", stickerParams);

            loadStickerImage(byUrl);
        }
    }

    public void loadCategoryItems(final Category category){
        Prefs.setStickerCategoryOpened(getContext(),true);
        final List<CategoryItem> items = new ArrayList<>();
        FirebaseDatabase.getInstance()
                .getReference()
                .child("items")
                .orderByChild("categoryid")
                .equalTo(category.getId())
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final CategoryItem added = dataSnapshot.getValue(CategoryItem.class);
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

                        items.sort(Comparator.comparing(CategoryItem::getIsfree).reversed());
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        final CategoryItem added = dataSnapshot.getValue(CategoryItem.class);
                        if(added.isIsactive() == 1) {
                            added.setKey(dataSnapshot.getKey());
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
        flipper.showNext();
        atStickerList = true;
        atMainMenu = false;
        atStickerTypes = false;
    }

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
            flipper.showPrevious();
            Runnable task = () -> scrollStickersToTop();
            Handler h = new Handler(editorActivity().getMainLooper());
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

        stickerView = editorActivity().stickerView;

        flipper = rootView.findViewById(R.id.flipper);
        flipper.setInAnimation(editorActivity(), R.anim.in_bottom_to_top);
        flipper.setOutAnimation(editorActivity(), R.anim.out_bottom_to_top);

        loadCategories();

        glideRequests = Glide.with(requireContext());
        /** both stickers screen**/
        View backToMain = rootView.findViewById(R.id.back_to_main);

        /** sticker types screen**/
        typeList = rootView.findViewById(R.id.stickers_type_list);
        typeList.setHasFixedSize(true);
        LinearLayoutManager typeListLayoutManager = new LinearLayoutManager(editorActivity());
        typeListLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        typeList.setLayoutManager(typeListLayoutManager);
        typeAdapter = new StickerTypeAdapter(StickerFragment.this, categories);
        typeList.setAdapter(typeAdapter);

        /** sticker category items screen**/
        View backToType = rootView.findViewById(R.id.back_to_type);
        stickerList = rootView.findViewById(R.id.stickers_list);
        LinearLayoutManager stickerListLayoutManager = new LinearLayoutManager(editorActivity());
        stickerListLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        stickerList.setLayoutManager(stickerListLayoutManager);
        stickersAdapter = new StickerListAdapter(StickerFragment.this);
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
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.new_fragment_edit_image_sticker_type, null);
        loadingDialog = DialogFactory.createProgressDialog(getActivity(), R.string.loading);
        return rootView;
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        disposables.d();
        super.onPause();
    }

    public void handleBack(){
        if(editorActivity() == null)
            return;

        if(atMainMenu){
            if(stickerView != null && !stickerView.getBank().isEmpty()){
                EditorDialogHelper helper = new EditorDialogHelper(getContext());
                helper.showSaveDialog(view -> saveAndResetEditor(helper, view),
                        view -> resetEditorWithoutSave(helper, view), editorActivity());
            }
            else if(stickerView != null){
                editorActivity().editMode = 0;
                editorActivity().bottomGallery.setCurrentItem(0);
                editorActivity().mainImage.setScaleEnabled(true);
                editorActivity().mainImage.setImageBitmap(editorActivity().pageBitmap);
                stickerView.setVisibility(View.GONE);
                editorActivity().bannerFlipper.showPrevious();
            }
            else{
                editorActivity().editMode = 0;
                editorActivity().bottomGallery.setCurrentItem(0);
                editorActivity().mainImage.setScaleEnabled(true);
                editorActivity().mainImage.setImageBitmap(editorActivity().pageBitmap);
                stickerView.setVisibility(View.GONE);
            }
        }
        else if(atStickerList){
            rootView.findViewById(R.id.back_to_type).callOnClick();
        }
        else if(atStickerTypes){
            rootView.findViewById(R.id.back_to_main).callOnClick();
        }
    }

    public void saveEditedImage() {
        disposables.d();

        disposables.a(
                renderAsync(activityRef.get().getCurrentBitmap())
                        .t(h5.a_2.a())
                        .o(x3.a_2.a())
                        .g(this::showLoading) // shows loading indicator
                        .e(this::hideLoading) // hides loading indicator
                        .r(this::onBitmapSaved, this::onSaveError)
        );
    }

    private static boolean matchesAdded(DataSnapshot dataSnapshot, Category category) { return category.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesChanged(DataSnapshot dataSnapshot, Category their) { return their.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesRemoved(DataSnapshot dataSnapshot, Category category) { return category.getId().equals(dataSnapshot.getKey());}
    private static boolean matchesItem(DataSnapshot dataSnapshot, CategoryItem item) { return item.getKey().equals(dataSnapshot.getKey());}
}
