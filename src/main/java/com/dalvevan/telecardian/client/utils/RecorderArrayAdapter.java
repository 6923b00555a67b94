/*
 * Backs a RecyclerView with a list of Item objects that mixes header rows and recorder rows. Each
 * item reports its own view type and id. onCreateViewHolder inflates the layout that matches the
 * type, and onBindViewHolder passes the item to the holder's bind, which fills the views. The
 * click and context-menu listeners are stored on the adapter and attached to each row view when
 * its holder is created.
 */
package com.dalvevan.telecardian.client.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;

import java.util.List;

public class RecorderArrayAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied, so changes the caller makes to the list appear here once the
     * adapter's notify methods are called.
     */
    private final List items;
    private View.OnCreateContextMenuListener contextMenuListener;
    private View.OnClickListener clickListener;

    public RecorderArrayAdapter(List files) {
        this.items = files;
    }

    public void bindItem(RecorderArrayAdapter.ItemsViewHolder holder, int position) {
        holder.bind((Item) items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode of the path (recorder rows) or the title (headers), so two items
        // with the same path or title get the same id.
        return ((Item) items.get(position)).getId();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((RecorderArrayAdapter.ItemsViewHolder) holder, position);
    }

    @Override
    public ItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 0 gets a recorder row; 1 and any other value get a header. A header holder's bind
        // ignores any item that is not a HeaderListItem, so such a row stays blank.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recorder_list_item, parent, false);
                return new RecorderViewHolder(view);
            case 1:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recorder_list_header, parent, false);
                return new HeaderViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ((Item) items.get(position)).getViewType();
    }

    /**
     * Both listeners are read only in the holder constructor, so setting one after rows exist
     * affects only holders created later.
     */
    public void setContextMenuListener(View.OnCreateContextMenuListener listener) {
        contextMenuListener = listener;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public interface Item {
        int getViewType();

        long getId();
    }

    abstract class ItemsViewHolder extends RecyclerView.ViewHolder {
        ItemsViewHolder(View itemView) {
            super(itemView);
            // The tag lets a shared click or context-menu listener get the holder, and from it the
            // row position, out of the view it receives.
            itemView.setTag(this);
            itemView.setOnClickListener(clickListener);
            itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        abstract void bind(Item item);
    }

    class HeaderViewHolder extends ItemsViewHolder {
        private TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // Headers drop the click listener set by the superclass but keep the context-menu
            // listener.
            itemView.setOnClickListener(null);
            titleView = itemView.findViewById(R.id.recorder_list_header_title);
        }

        @Override
        void bind(Item item) {
            if (item instanceof HeaderListItem) {
                titleView.setText(HeaderListItem.titleOf((HeaderListItem) item));
            }
        }
    }

    class RecorderViewHolder extends ItemsViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private View indicatorView;

        RecorderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.recorder_list_item_title);
            subtitleView = itemView.findViewById(R.id.recorder_list_item_subtitle);
            indicatorView = itemView.findViewById(R.id.recorder_list_item_indicator);
        }

        @Override
        void bind(Item item) {
            if (item instanceof RecorderListItem) {
                RecorderListItem li = (RecorderListItem) item;
                titleView.setText(RecorderListItem.titleOf(li));
                subtitleView.setText(RecorderListItem.pathOf(li));
                // activeOf returns the selected field, so the indicator is green for a selected
                // item and grey otherwise, whatever the active flag holds.
                if (RecorderListItem.activeOf(li)) {
                    // mutate gives this view its own drawable state, so recolouring one row's
                    // indicator does not change other rows inflated from the same resource.
                    GradientDrawable background = (GradientDrawable) indicatorView.getBackground().mutate();
                    background.setColor(0xff00C853);
                    background.invalidateSelf();
                } else {
                    GradientDrawable background = (GradientDrawable) indicatorView.getBackground().mutate();
                    background.setColor(0xff666666);
                    background.invalidateSelf();
                }
            }
        }
    }

    public static class RecorderListItem implements Item {
        private final String path;
        private String title;
        private boolean selected;
        private boolean active;

        public RecorderListItem(String title, String path, boolean selected, boolean active) {
            this.title = title;
            this.path = path;
            this.selected = selected;
            this.active = active;
        }

        static String pathOf(RecorderListItem item) {
            return item.path;
        }

        static String titleOf(RecorderListItem item) {
            return item.title;
        }

        static boolean activeOf(RecorderListItem item) {
            return item.selected;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        public String getPath() {
            return this.path;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public boolean isActive() {
            return this.active;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public long getId() {
            return path.hashCode();
        }
    }

    public static class HeaderListItem implements Item {
        private final String title;

        public HeaderListItem(String title) {
            this.title = title;
        }

        static String titleOf(HeaderListItem item) {
            return item.title;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public long getId() {
            return title.hashCode();
        }
    }
}
