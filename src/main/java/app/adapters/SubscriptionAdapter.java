/*
 * Lists Play Billing subscription products, each row showing a plan label and the formatted price.
 * The label comes from matching the product id against three known ids, and the price from the
 * first pricing phase of the first offer. A tap on a row reports its current adapter position to
 * the OnProductClickListener given at construction.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.daldario.coloring.club.R;
import com.daldario.coloring.club.SubscriptionActivity;

import listeners.OnProductClickListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder> {
    WeakReference<SubscriptionActivity> activity;
    List<ProductDetails> items;
    OnProductClickListener listener;

    public SubscriptionAdapter(WeakReference<SubscriptionActivity> activity, List<ProductDetails> items, OnProductClickListener listener){
        this.items=items;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
        ProductDetails item = items.get(position);
        List<ProductDetails.SubscriptionOfferDetails> pricing = item.getSubscriptionOfferDetails();
        // An id that matches none of the three leaves the label with whatever text the reused row
        // already had.
        if(item.getProductId().equals("coloring_club_wk_membership"))
            holder.typeView.setText(R.string.purchase_week);
        else if(item.getProductId().equals("coloring_club_membership"))
            holder.typeView.setText(R.string.purchase_mo);
        else if(item.getProductId().equals("coloring_club_yr_membership"))
            holder.typeView.setText(R.string.purchase_year);
        // Takes the first offer's first pricing phase; an empty offer or phase list makes get(0)
        // throw.
        holder.priceView.setText(pricing.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());

    }

    /**
     * Declared as an inner, non-static class so the click handler can reach the adapter's
     * listener.
     */
    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        TextView priceView, typeView;

        public SubscriptionViewHolder(@NonNull View view) {
            super(view);
            priceView = view.findViewById(R.id.price);
            typeView = view.findViewById(R.id.type);

            view.setOnClickListener(this::handleClick);

        }

        private void handleClick(View view){
            // getAdapterPosition gives the row's position at tap time rather than the one it was
            // bound with, so it stays correct after items shift.
            listener.onProductClick(getAdapterPosition());
        }


    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_item, parent, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
