/*
 * A decorator holds one frame's canvas, row and swipe offset from its Builder, plus a colour and
 * an icon. draw() finds the strip between the row's resting edge and its current offset and paints
 * it, keeping nothing between calls.
 */
package com.w38s.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paints a colour and an icon in the gap that a swiped RecyclerView row leaves: left of the row
 * when it moves right, right of it when it moves left. Call draw() before the row itself is drawn.
 */
public class SwipeDecorator {
    private final Builder builder;

    private SwipeDecorator(Builder builder) {
        this.builder = builder;
    }

    public void draw() {
        // Nothing is drawn for drags or at zero offset, so draw() can be called on every frame of
        // any gesture.
        if (builder.actionState != ItemTouchHelper.ACTION_STATE_SWIPE || builder.dX == 0) {
            return;
        }

        View item = builder.viewHolder.itemView;
        int gapLeft, gapRight;

        // Row at left 0 and right 1080: dX 120 gives a gap from 0 to 120, and dX -120 gives one
        // from 960 to 1080.
        if (builder.dX > 0) {
            gapLeft = item.getLeft();
            gapRight = item.getLeft() + (int) builder.dX;
        } else {
            gapLeft = item.getRight() + (int) builder.dX;
            gapRight = item.getRight();
        }

        Canvas canvas = builder.canvas;
        // save() and restore() bracket the clip so that later drawing on this canvas, such as the
        // row, is not limited to the gap.
        canvas.save();
        canvas.clipRect(gapLeft, item.getTop(), gapRight, item.getBottom());
        canvas.drawColor(builder.background);

        // An icon id of 0 means none was set; only the colour is drawn.
        Drawable icon = builder.icon == 0 ? null : ContextCompat.getDrawable(builder.context, builder.icon);

        if (icon != null) {
            int margin = (int) (16 * builder.context.getResources().getDisplayMetrics().density);
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            // Centred vertically: a 200 px row and a 48 px icon put the icon 76 px below the row's
            // top.
            int top = item.getTop() + (item.getHeight() - height) / 2;
            // 16 dp in from the edge the gap opens at; the clip hides whatever part of the icon
            // the gap has not yet uncovered.
            int left = builder.dX > 0 ? item.getLeft() + margin : item.getRight() - margin - width;

            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
        }

        canvas.restore();
    }

    public static class Builder {
        private final Context context;
        private final Canvas canvas;
        private final RecyclerView.ViewHolder viewHolder;
        private final float dX;
        private final int actionState;
        /**
         * Stays 0 if never set, a fully transparent colour, so drawColor leaves the gap unpainted.
         */
        private int background;
        private int icon;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
            this.context = context;
            this.canvas = canvas;
            this.viewHolder = viewHolder;
            this.dX = dX;
            this.actionState = actionState;
        }

        public Builder setBackground(int color) {
            background = color;
            return this;
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public SwipeDecorator build() {
            return new SwipeDecorator(this);
        }
    }
}
