/*
 * Binds cursor rows to RecyclerView holders. The position-based bind moves the cursor to the row
 * and then calls the subclass's cursor-based bind. Stable ids come from the _id column. Selection
 * is a separate set of positions that swapCursor leaves untouched, so it refers to positions in
 * whatever cursor is shown.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over the rows of a Cursor (ids from its "_id" column), with a set of
 * selected positions.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final Context mContext;
    private Cursor cursor;
    private final SparseBooleanArray selected = new SparseBooleanArray();

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.mContext = context;
        this.cursor = cursor;
        // Stable ids let RecyclerView match holders to rows through getItemId across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The cursor's position is shared, so the subclass should read its row in the cursor-based
        // bind before anything else moves it.
        if (!cursor.moveToPosition(position))
            throw new IllegalStateException("no row at position " + position);
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor shows an empty list.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return cursor != null && cursor.moveToPosition(position)
                ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows newCursor and returns the old one, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        // The caller owns the returned cursor and must close it.
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public boolean isSelected(int position) {
        return selected.get(position);
    }

    public void toggleSelection(int position) {
        // Deleting the key, rather than storing false, keeps size() equal to the number of
        // selected positions.
        if (selected.get(position))
            selected.delete(position);
        else
            selected.put(position, true);
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** Selected positions, lowest first. */
    public List<Integer> getCheckedPositions() {
        List<Integer> list = new ArrayList<>();
        // SparseBooleanArray keeps its keys sorted, so keyAt walks them in ascending order.
        for (int i = 0; i < selected.size(); i++)
            list.add(selected.keyAt(i));
        return list;
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }
}
