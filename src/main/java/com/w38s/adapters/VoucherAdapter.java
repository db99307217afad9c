package com.w38s.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pulsapaket.v2.R;
import com.squareup.picasso.Picasso;
import com.w38s.models.PpobProduct;
import com.w38s.models.Prefs;

import java.util.ArrayList;

/**
 * Rows of vouchers: the thumbnail (only while images are shown), the name, the provider and the
 * price. A click and a long click report the row's position to the OnItemListener.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {
    private final ArrayList<PpobProduct> items = new ArrayList<>();
    private boolean showImages;
    private OnItemListener listener;

    public VoucherAdapter(Context context) {
        // Starts with the saved setting, as the screen's layout manager does.
        showImages = Prefs.getInstance(context).isImagesShown();
    }

    public PpobProduct getItem(int position) {
        return items.get(position);
    }

    public void addItem(PpobProduct product) {
        items.add(product);
        notifyItemInserted(items.size() - 1);
    }

    public void insertItem(int position, PpobProduct product) {
        items.add(position, product);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.voucher_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PpobProduct product = items.get(position);
        holder.name.setText(product.getName());
        holder.provider.setText(product.getProviderName());
        holder.price.setText(product.getPriceStr());
        holder.image.setVisibility(showImages ? View.VISIBLE : View.GONE);
        if (showImages && !product.getImageThumbnail().isEmpty()) {
            Picasso.get().load(product.getImageThumbnail()).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView provider;
        final TextView price;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            provider = view.findViewById(R.id.provider);
            price = view.findViewById(R.id.price);
            // A row that is being removed has no position, and is not reported.
            view.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
            view.setOnLongClickListener(v -> {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(getAdapterPosition());
                }
                return true;
            });
        }
    }
}
