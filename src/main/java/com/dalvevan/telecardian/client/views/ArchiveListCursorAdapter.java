/*
 * Binds the rows of an archive cursor into a RecyclerView list. For each row, bindItem asks
 * ArchiveListItem to build display values from the cursor. It then fills the holder's eight text
 * views, bolds name, date and duration for records flagged new, colours the heart-rate and overall
 * cells, and paints the selection background. ViewHolder turns row taps, long presses and
 * info-icon taps into calls on the ClickListener passed to the adapter, reporting layout position
 * and item id. Theme colours and the background resource are resolved once in the constructor and
 * reused for every bind.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.utils.CursorRecyclerViewAdapter;
import com.dalvevan.utils.FileUtils;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class ArchiveListCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    /**
     * Text colour for heart-rate and overall cells that hold a value, taken from colorPrimary once
     * at construction.
     */
    private final int highlightColor;

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView dateView;
        private final TextView durationView;
        private final TextView sendStatusView;
        private final TextView cableView;
        private final TextView startCodeView;
        private final TextView hrView;
        private final TextView overallView;

        /**
         * Implemented by the list's owner. Row taps and info taps report position and item id;
         * long presses report only position and return whether they were handled.
         */
        public interface ClickListener {
            void onItemClick(int position, long id);

            boolean onItemLongClick(int position);

            void onDetailClick(int position, long id);
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getDateView() {
            return dateView;
        }

        public final TextView getDurationView() {
            return durationView;
        }

        public final TextView getSendStatusView() {
            return sendStatusView;
        }

        public final TextView getCableView() {
            return cableView;
        }

        public final TextView getStartCodeView() {
            return startCodeView;
        }

        public final TextView getHrView() {
            return hrView;
        }

        public final TextView getOverallView() {
            return overallView;
        }

        private final ClickListener listener;

        /**
         * listener may be null; then all three handlers do nothing and a long press is reported as
         * not handled. The layout must contain all eight text views and infoImageView, and a
         * missing one throws here.
         */
        public ViewHolder(View view, ClickListener listener) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.listener = listener;
            View nameTextView = view.findViewById(R.id.nameTextView);
            Intrinsics.checkNotNullExpressionValue(nameTextView, "view.findViewById(R.id.nameTextView)");
            this.nameView = (TextView) nameTextView;
            View dateTextView = view.findViewById(R.id.dateTextView);
            Intrinsics.checkNotNullExpressionValue(dateTextView, "view.findViewById(R.id.dateTextView)");
            this.dateView = (TextView) dateTextView;
            View durationTextView = view.findViewById(R.id.durationTextView);
            Intrinsics.checkNotNullExpressionValue(durationTextView, "view.findViewById(R.id.durationTextView)");
            this.durationView = (TextView) durationTextView;
            View sendStatusTextView = view.findViewById(R.id.sendStatusTextView);
            Intrinsics.checkNotNullExpressionValue(sendStatusTextView, "view.findViewById(R.id.sendStatusTextView)");
            this.sendStatusView = (TextView) sendStatusTextView;
            View cableTextView = view.findViewById(R.id.cableTextView);
            Intrinsics.checkNotNullExpressionValue(cableTextView, "view.findViewById(R.id.cableTextView)");
            this.cableView = (TextView) cableTextView;
            View startCodeTextView = view.findViewById(R.id.startCodeTextView);
            Intrinsics.checkNotNullExpressionValue(startCodeTextView, "view.findViewById(R.id.startCodeTextView)");
            this.startCodeView = (TextView) startCodeTextView;
            View hrTextView = view.findViewById(R.id.hrTextView);
            Intrinsics.checkNotNullExpressionValue(hrTextView, "view.findViewById(R.id.hrTextView)");
            this.hrView = (TextView) hrTextView;
            View overallTextView = view.findViewById(R.id.overallTextView);
            Intrinsics.checkNotNullExpressionValue(overallTextView, "view.findViewById(R.id.overallTextView)");
            this.overallView = (TextView) overallTextView;

            // Handlers are set once per holder, but they read the position at click time, so a
            // recycled holder reports its current row.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ViewHolder.onRowClick(ViewHolder.this, view);
                }
            });
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    boolean b = ViewHolder.onRowLongClick(ViewHolder.this, view);
                    return b;
                }
            });
            view.findViewById(R.id.infoImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ViewHolder.onInfoClick(ViewHolder.this, view);
                }
            });
        }

        private static final void onRowClick(ViewHolder holder, View view) {
            Intrinsics.checkNotNullParameter(holder, "this$0");
            ClickListener listener = holder.listener;
            if (listener != null) {
                // getLayoutPosition gives the row as laid out at the moment of the click, which is
                // the row the user saw even if adapter changes are still pending.
                int position = holder.getLayoutPosition();
                long id = holder.getItemId();
                listener.onItemClick(position, id);
            }
        }

        private static final boolean onRowLongClick(ViewHolder holder, View view) {
            Intrinsics.checkNotNullParameter(holder, "this$0");
            ClickListener listener = holder.listener;
            if (listener != null) {
                int position = holder.getLayoutPosition();
                return listener.onItemLongClick(position);
            }
            // Returning false when there is no listener leaves the long press unconsumed.
            return false;
        }

        private static final void onInfoClick(ViewHolder holder, View view) {
            Intrinsics.checkNotNullParameter(holder, "this$0");
            ClickListener listener = holder.listener;
            if (listener != null) {
                int position = holder.getLayoutPosition();
                long id = holder.getItemId();
                listener.onDetailClick(position, id);
            }
        }
    }

    private final ViewHolder.ClickListener listener;
    /**
     * Resource id of the theme's selectableItemBackground, put back on rows that are not selected.
     */
    private int selectableBackground;
    /**
     * Text colour for empty heart-rate and overall cells, read from textColorSecondary in
     * AppTheme.
     */
    private int secondaryTextColor;

    public ArchiveListCursorAdapter(Context context, Cursor cursor, ViewHolder.ClickListener listener) {
        super(context, cursor);

        this.listener = listener;
        this.highlightColor = ContextCompat.getColor(this.mContext, R.color.colorPrimary);

        int[] attrs = new int[]{android.R.attr.textColorSecondary};
        // Attributes are read from R.style.AppTheme. The fallback -7829368 is used when that style
        // lacks textColorSecondary.
        TypedArray ta = this.mContext.getTheme().obtainStyledAttributes(R.style.AppTheme, attrs);
        Intrinsics.checkNotNullExpressionValue(ta, "mContext.theme.obtainSty\u2026(R.style.AppTheme, attrs)");
        this.secondaryTextColor = ta.getColor(0, -7829368);

        TypedValue outValue = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the drawable to
        // reuse on each bind.
        this.mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        this.selectableBackground = outValue.resourceId;
        // The TypedArray is recycled only after its colour has been copied into the field.
        ta.recycle();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Holders come from onCreateViewHolder below, so the cast always holds.
        bindItem((ViewHolder) holder, cursor);
    }

    /**
     * Each bind builds a fresh ArchiveListItem, which also queries that record's ECG parameters
     * through the content resolver. Binding therefore costs one extra query per row. With a null
     * holder, the item is still built but nothing is bound.
     */
    public void bindItem(ViewHolder holder, Cursor cursor) {
        ArchiveListItem.Companion companion = ArchiveListItem.Companion;
        Context context = this.mContext;
        Intrinsics.checkNotNullExpressionValue(context, "mContext");
        ArchiveListItem item = companion.fromCursor(context, cursor);
        if (holder != null) {
            // newFile is a Boolean, and comparing it to TRUE treats null as not new.
            if (Intrinsics.areEqual(item.getNewFile(), Boolean.TRUE)) {
                Locale locale = Locale.ROOT;

                // For new records, each of the three values is wrapped as "<b>value</b>" with
                // Locale.ROOT and parsed by FileUtils.fromHtml, so a name "rec1" shows as bold
                // rec1.
                String format = "<b>%s</b>";

                StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                Object[] args = new Object[]{item.getName()};
                String formattedString = String.format(locale, format, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(formattedString, "format(locale, format, *args)");

                TextView textView = holder.getNameView();
                CharSequence newText = FileUtils.fromHtml(formattedString);
                textView.setText(newText, TextView.BufferType.SPANNABLE);

                stringCompanion = StringCompanionObject.INSTANCE;
                args = new Object[]{item.getDate()};
                formattedString = String.format(locale, format, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(formattedString, "format(locale, format, *args)");

                textView = holder.getDateView();
                newText = FileUtils.fromHtml(formattedString);
                textView.setText(newText, TextView.BufferType.SPANNABLE);

                stringCompanion = StringCompanionObject.INSTANCE;
                args = new Object[]{item.getDuration()};
                formattedString = String.format(locale, format, Arrays.copyOf(args, args.length));
                Intrinsics.checkNotNullExpressionValue(formattedString, "format(locale, format, *args)");

                textView = holder.getDurationView();
                newText = FileUtils.fromHtml(formattedString);
                textView.setText(newText, TextView.BufferType.SPANNABLE);
            } else {
                holder.getNameView().setText(item.getName());
                holder.getDateView().setText(item.getDate());
                holder.getDurationView().setText(item.getDuration());
            }

            TextView textView = holder.getSendStatusView();

            // sendStatus may hold <b> tags for types flagged in the upper bits, so it is parsed as
            // HTML.
            CharSequence newText = FileUtils.fromHtml(item.getSendStatus());
            textView.setText(newText, TextView.BufferType.SPANNABLE);
            holder.getCableView().setText(item.getCable());
            holder.getStartCodeView().setText(item.getStartCode());

            textView = holder.getHrView();

            CharSequence newText2 = item.getHr();
            textView.setText(newText2, TextView.BufferType.SPANNABLE);

            textView = holder.getHrView();
            int newValue;

            // The text colour is set in both branches, so a recycled holder never keeps the
            // previous row's colour. The same holds for the overall cell below.
            if (!item.isHrEmpty()) {
                newValue = highlightColor;
            } else {
                newValue = secondaryTextColor;
            }
            textView.setTextColor(newValue);

            // The tint is the colour state list ArchiveListItem picked from the heart rate, or
            // defaultTextColor when the rate is zero.
            ViewCompat.setBackgroundTintList(holder.getHrView(), item.getHrBackgroundColor());

            textView = holder.getOverallView();

            newText2 = item.getOverall();
            textView.setText(newText2, TextView.BufferType.SPANNABLE);

            textView = holder.getOverallView();

            if (!item.isOverallEmpty()) {
                newValue = highlightColor;
            } else {
                newValue = secondaryTextColor;
            }
            textView.setTextColor(newValue);

            ViewCompat.setBackgroundTintList(holder.getOverallView(), item.getOverallBackgroundColor());

            // Selection is decided by layout position. Both branches set the background, so a
            // recycled row does not keep the selection color.
            int position = holder.getLayoutPosition();
            if (isSelected(position)) {
                int color = ContextCompat.getColor(this.mContext, R.color.tableSelectionBackground);
                holder.itemView.setBackgroundColor(color);
            } else {
                holder.itemView.setBackgroundResource(this.selectableBackground);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches item views itself. The parent is
        // still passed so that layout params are built for it.
        View itemView = layoutInflater.inflate(R.layout.layout_archive_list_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        // Every holder shares the adapter's single listener.
        return new ViewHolder(itemView, this.listener);
    }
}
