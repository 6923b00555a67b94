/*
 * Shows an optional list of TableItem objects in a RecyclerView, with one row holding a single
 * TextView per item. onCreateViewHolder inflates the row layout through
 * ItemViewHolder.Companion.create, using the configured layout id or R.layout.table_item.
 * onBindViewHolder casts the holder and hands it to bindItem, which copies the item's text, style,
 * gravity, size, dimensions and underline onto the recycled TextView. When the adapter-wide
 * antiAlias flag is not null, it is applied to every row that gets bound. A null list counts as
 * empty.
 */
package com.dalvevan.telecardian.client.utils;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;

import java.util.List;

public final class TableAdapter extends RecyclerView.Adapter {

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {

        public static final Companion Companion = new Companion();

        private final TextView textView;

        /**
         * Read in pixels from the freshly inflated layout before any binding changes it, so a
         * recycled row can get back its layout-defined size.
         */
        private final float defaultTextSize;

        public static final class Companion {
            private Companion() {
            }

            public final ItemViewHolder create(ViewGroup viewGroup, Integer num) {
                Object companion = ItemViewHolder.Companion;

                // A null layout id falls back to R.layout.table_item; attachToRoot is false
                // because RecyclerView attaches rows itself.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(num != null ? num.intValue() : R.layout.table_item, viewGroup, false);
                return new ItemViewHolder(view);
            }
        }

        public ItemViewHolder(View view) {
            super(view);
            // The layout must contain a view with this id; if it does not, findViewById returns
            // null and getTextSize throws.
            View findViewById = view.findViewById(R.id.text1TextView);
            this.textView = (TextView) findViewById;
            this.defaultTextSize = this.textView.getTextSize();
        }


        public final TextView getTextView() {
            return this.textView;
        }


    }

    /**
     * May be null: getItemCount then reports zero and bindItem does nothing.
     */
    private List items;
    /**
     * Passed to every create call; null selects R.layout.table_item.
     */
    private Integer layoutResId;
    /**
     * Three states: null leaves each row's paint antialiasing as it is, while true or false forces
     * that value on every bound row.
     */
    private Boolean antiAlias;


    public TableAdapter() {
        // Mask 7 has bits 1, 2 and 4 set, so all three arguments become null.
        this(null, null, null, 7, null);
    }

    // Default-argument constructor: each set bit of mask replaces the matching argument with null
    public TableAdapter(List list, Integer num, Boolean bool, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : list, (mask & 2) != 0 ? null : num, (mask & 4) != 0 ? null : bool);
    }

    public TableAdapter(List list, Integer num, Boolean bool) {
        super();
        this.items = list;
        this.layoutResId = num;
        this.antiAlias = bool;
    }

    public final List getItems() {
        return this.items;
    }

    /**
     * Views are recycled, so text, style, gravity, size and underline are set on every bind to
     * clear the previous row's values. A null list or a null item at position i leaves the row
     * showing its old content.
     */
    public void bindItem(ItemViewHolder itemViewHolder, int i) {
        TableItem item;
        List list = this.items;
        if (list != null && (item = (TableItem) list.get(i)) != null) {
            TextView textView = itemViewHolder.getTextView();
            textView.setText(item.getValue());
            textView.setTypeface(null, item.getTextStyle());
            textView.setGravity(item.getGravity());

            // Only width and height are copied into the TextView's existing params. An item
            // without params keeps whatever size the recycled view last had.
            ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
            if (layoutParams != null) {
                ViewGroup.LayoutParams lp = textView.getLayoutParams();
                lp.height = layoutParams.height;
                lp.width = layoutParams.width;
            }

            Float textSize = item.getTextSize();
            // Item sizes are in sp, but the fallback uses px because defaultTextSize came from
            // getTextSize, which returns pixels. For example, a stored 42 is restored as 42 px
            // rather than 42 sp.
            if (textSize != null)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            else
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemViewHolder.defaultTextSize);

            // A null flag skips this step, so the paint keeps its current antialias setting.
            Boolean antiAlias = this.antiAlias;
            if (antiAlias != null) {
                boolean b = antiAlias;
                textView.getPaint().setAntiAlias(b);
            }

            // The underline flag is set for underlined items and cleared for the rest.
            if (item.isUnderline())
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            else
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type i is ignored, so every row uses the same layout.
        return ItemViewHolder.Companion.create(viewGroup, this.layoutResId);
    }

    @Override
    public int getItemCount() {
        List list = this.items;
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
        bindItem((ItemViewHolder) viewHolder, i);
    }

    // Overloads for Kotlin callers that leave the trailing arguments at their defaults
    public TableAdapter(List list) {
        this(list, null, null);
    }

    public TableAdapter(List list, Integer num) {
        this(list, num, null);
    }
}
