/*
 * Lists the user's own saved pages, each identified by a URI string, and gives every row actions
 * to color, delete, edit, share or export as PDF. Each action runs through the hosting
 * UserPagesFragment, held by a weak reference and dereferenced on every call, which starts the
 * next activity, performs the deletion or stores export settings. Binding creates one analytics
 * Bundle holder and FirebaseAnalytics instance per row and hands them to the edit, share and PDF
 * handlers, which log an event after acting. Thumbnails load through a single Glide RequestManager
 * bound to the fragment with caching turned off, and recycling cancels the pending load.
 */
package app.adapters;

import app.userpages.UserPagesFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import model.CustomPageItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.daldario.coloring.club.ColoringActivity;
import com.daldario.coloring.club.MyApplication;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.edit.ColoringPageEditorActivity;

import helpers.ShareHelper;
import util.EditorDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CachedImageAdapter extends RecyclerView.Adapter<CachedImageAdapter.CachedImageViewHolder> {

    private final List<CustomPageItem> images;
    private final WeakReference<UserPagesFragment> host;
    private final RequestManager requestManager;

    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of throwing. The
     * fragment must be reachable here, because the RequestManager is taken from it at once and
     * tied to its lifecycle.
     */
    public CachedImageAdapter(WeakReference<UserPagesFragment> host, List<CustomPageItem> images) {
        if (images == null) {
            images = new ArrayList<>();
        }
        this.images = images;
        this.host = host;
        requestManager = Glide.with(host.get());
    }

    private void openColoringActivity(String uri) {

        Intent intent = new Intent(host.get().getContext(), ColoringActivity.class);
        intent.putExtra("imageurl", uri);
        intent.putExtra("isColored", false);
        // The name is the current time in milliseconds plus ".jpg", for example 1234567.jpg, so
        // successive launches get different names unless they fall in the same millisecond.
        intent.putExtra("bigpic_user_name", System.currentTimeMillis() + ".jpg");
        host.get().startActivity(intent);
    }

    private void onImageClick(int position, View view) {
        openColoringActivity(images.get(position).getUri());
    }

    private void confirmDelete(EditorDialogHelper dialogHelper, int position, View view) {
        dialogHelper.dismiss();
        // The dialog is dismissed before deleting, and the stored URI string is parsed back into a
        // Uri for the fragment.
        host.get().deleteCustomPage(Uri.parse(images.get(position).getUri()));
    }

    private static void dismissDialog(EditorDialogHelper dialogHelper,View view) {
        dialogHelper.dismiss();
    }
    private void showOptionsDialog(int position,View view) {
        EditorDialogHelper dialogHelper = new EditorDialogHelper(host.get().getContext());
        // Both callbacks capture the same dialogHelper so either button can close the dialog it
        // came from.
        dialogHelper.showDeleteDialog(v -> confirmDelete( dialogHelper,position,v),
                        v->dismissDialog(dialogHelper,v),
                host.get().getContext());
    }

    private void openEditor(int position, AtomicReference<Bundle> bundle, AtomicReference<FirebaseAnalytics> firebaseAnalytics, View view) {
        Intent intent = new Intent(host.get().getContext(), ColoringPageEditorActivity.class);
        // The same URI goes in as both the source and the output extra, with is_from_custom
        // marking the page as a user page.
        intent.putExtra("selected_image_uri", images.get(position).getUri());
        intent.putExtra("extra_output", images.get(position).getUri());
        intent.putExtra("is_from_custom", true);
        host.get().startActivity(intent);
        // A fresh Bundle replaces the shared one before logging, so the edit event carries only
        // its own ITEM_ID.
        bundle.set(new Bundle());
        bundle.get().putString(FirebaseAnalytics.Param.ITEM_ID, "clicked_edit_page");
        firebaseAnalytics.get().logEvent("clicked_edit_page",bundle.get());
    }

    private void shareImage(int position, AtomicReference<Bundle> bundle, AtomicReference<FirebaseAnalytics> firebaseAnalytics,View view) {
        new ShareHelper().share(Uri.parse(images.get(position).getUri()), host.get().requireContext());
        // Unlike the edit and PDF handlers this reuses the row's current Bundle, overwriting its
        // ITEM_ID; requireContext above throws if the fragment is no longer attached.
        bundle.get().putString(FirebaseAnalytics.Param.ITEM_ID,"shared_custom_page");
        firebaseAnalytics.get().logEvent("shared_custom_page", bundle.get());

    }

    private void saveFullPdf(EditorDialogHelper dialogHelper, int position, AtomicReference<Bundle> bundle, AtomicReference<FirebaseAnalytics> firebaseAnalytics, View view) {
        dialogHelper.dismiss();
        // The page URI and the layout choice are stored on the fragment before the document picker
        // opens, and the picker's answer returns to the fragment under request code 2796.
        // Full-page export passes false for the card layout.
        host.get().setOutputUri(Uri.parse(images.get(position).getUri()));
        host.get().setCardLayout(false);
        // CREATE_DOCUMENT with the OPENABLE category and a PDF type asks the system picker for a
        // new writable PDF file chosen by the user.
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/pdf");
        bundle.set(new Bundle());
        bundle.get().putString(FirebaseAnalytics.Param.ITEM_ID,"full_custom_pdf_created");
        firebaseAnalytics.get().logEvent("full_custom_pdf_created", bundle.get());
        host.get().startActivityForResult(intent, 2796);

    }

    private void saveCardPdf(EditorDialogHelper dialogHelper, int position, AtomicReference<Bundle> bundle, AtomicReference<FirebaseAnalytics> firebaseAnalytics, View view) {
        dialogHelper.dismiss();
        host.get().setOutputUri(Uri.parse(images.get(position).getUri()));
        // Identical to the full-page export except that the card layout flag is true and a
        // different event name is logged.
        host.get().setCardLayout(true);
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("application/pdf");
        bundle.set(new Bundle());
        bundle.get().putString(FirebaseAnalytics.Param.ITEM_ID,"card_custom_pdf_created");
        firebaseAnalytics.get().logEvent("card_custom_pdf_created", bundle.get());
        host.get().startActivityForResult(intent, 2796);
    }
    private void showPdfOptions(int position, AtomicReference<Bundle> bundle, AtomicReference<FirebaseAnalytics> firebaseAnalytics,View view) {
        EditorDialogHelper dialogHelper = new EditorDialogHelper(host.get().getContext());
        // The first button exports a full-page PDF and the second a card PDF; both share this
        // row's Bundle holder and analytics instance.
        dialogHelper.showPdfDialog(v -> saveFullPdf( dialogHelper, position, bundle, firebaseAnalytics, v),
                v->saveCardPdf( dialogHelper, position, bundle, firebaseAnalytics, v),
                host.get().getContext());
    }



    @Override
    public int getItemCount() {
        return this.images.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CachedImageViewHolder viewHolder, int position) {
        // AtomicReference gives the lambdas below one mutable holder they can all capture, so
        // handlers can swap in a new Bundle while the captured variable stays effectively final.
        AtomicReference<Bundle> bundle = new AtomicReference<>(new Bundle());
        AtomicReference<FirebaseAnalytics> firebaseAnalytics = new AtomicReference<>(FirebaseAnalytics.getInstance(host.get().requireContext()));
        Uri uri = Uri.parse(images.get(position).getUri());

        // The target size is half the screen width, and both disk and memory caching are skipped,
        // so a page rewritten under the same URI is decoded again on every bind instead of shown
        // from a stale cache.
        requestManager
                .load(uri)
                .override(MyApplication.getHalfScreenWidth())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(viewHolder.image);

        // Each listener captures the bind-time position, which indexes images when the tap
        // happens.
        viewHolder.image.setOnClickListener((v)-> onImageClick(position, v));
        viewHolder.deleteButton.setOnClickListener(v->showOptionsDialog(position, v));
        viewHolder.editButton.setOnClickListener(view->openEditor(position, bundle, firebaseAnalytics, view));
        viewHolder.shareButton.setOnClickListener(view->shareImage(position, bundle, firebaseAnalytics, view));
        viewHolder.printButton.setOnClickListener(v->showPdfOptions(position, bundle, firebaseAnalytics, v));
    }

    @NonNull
    @Override
    public CachedImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_cacheimage_item, viewGroup, false);
        return new CachedImageViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull CachedImageViewHolder viewHolder) {
        ImageView imageView = viewHolder.image;
        if (imageView!=null){
            // clear cancels any load still in flight for this view before the drawables are
            // nulled, so a late result cannot land in a row now showing another page.
            requestManager.clear(imageView);
            imageView.setImageDrawable(null);
            imageView.setImageBitmap(null);
        }
        super.onViewRecycled(viewHolder);
    }

    static class CachedImageViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        ImageView deleteButton;
        ImageView editButton;
        ImageView shareButton;
        ImageView printButton;

        public CachedImageViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            deleteButton = view.findViewById(R.id.delete_button);
            editButton = view.findViewById(R.id.edit_button);
            shareButton = view.findViewById(R.id.share_button);
            printButton = view.findViewById(R.id.print_button);

        }

    }
}
