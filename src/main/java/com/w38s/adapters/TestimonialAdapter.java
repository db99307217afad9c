package com.w38s.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pulsapaket.v2.R;
import com.w38s.models.Testimonial;

import java.util.ArrayList;

/**
 * Lists testimonials with name, phone, date and message. The signed-in user's own rows have
 * their own background colour.
 */
public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.ViewHolder> {
    private final ArrayList<Testimonial> items = new ArrayList<>();

    public void addItem(Testimonial testimonial) {
        items.add(testimonial);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Testimonial testimonial = items.get(position);
        holder.name.setText(testimonial.getName());
        holder.phone.setText(testimonial.getPhone());
        holder.date.setText(testimonial.getDate());
        holder.message.setText(testimonial.getMessage());
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                testimonial.isUser() ? R.color.testimonial_own : R.color.white));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, phone, date, message;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            phone = itemView.findViewById(R.id.phone);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
        }
    }
}
