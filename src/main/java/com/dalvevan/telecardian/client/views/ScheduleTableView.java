/*
 * Shows a grid for choosing one duration per two-hour period of the day and converts between that
 * grid and an int array. It has a header row of 12 period labels plus a blank corner and a header
 * column of six durations, so 13 columns by 7 rows. A cell at row r and column c, both counted
 * from 1, means period c-1 gets durations[r-1]. Clicks go through toggleSelection, which clears
 * other selections in a column before selecting a cell in it; setTable fills the adapter's
 * selectedPositions from an array and getTable writes them back into that same array.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScheduleTableView extends FrameLayout {

    /**
     * Holds the array passed to setTable and is null until then, so getTable must follow a
     * setTable call.
     */
    private int[] table;

    private GridViewAdapter adapter;
    private View content;
    /**
     * Grid row order: row 1 is 120 down to row 6 is 5; table entries hold these same numbers.
     */
    private Integer[] durations = {120, 60, 30, 20, 10, 5};

    public ScheduleTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {

        // Drops any earlier inflated layout so a repeated call does not stack a second grid.
        if (content != null) {
            removeView(content);
            content = null;
        }
        content = View.inflate(getContext(), R.layout.view_schedule_table, null);
        addView(content);

        final GridView gridView1 = findViewById(R.id.gridview);
        String[] timePeriods = new String[]{"", "00-02", "02-04", "04-06", "06-08", "08-10", "10-12", "12-14", "14-16", "16-18", "18-20", "20-22", "22-24"};
        // Arrays.toString yields "[120, 60, 30, 20, 10, 5]"; splitting on the brackets leaves the
        // list text at index 1, and splitting that on ", " gives the six labels "120" through "5".
        String[] durationStrings = Arrays.toString(durations).split("[\\[\\]]")[1].split(", ");
        // Positions 14 to 25 are row 1, columns 1 to 12, so every period starts at the first
        // duration, 120.
        List<Integer> selectedPositions = new ArrayList<Integer>(Arrays.asList(14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25));
        this.adapter = new GridViewAdapter(timePeriods, durationStrings, selectedPositions, context);
        gridView1.setAdapter(adapter);
        gridView1.setOnItemClickListener((parent, itemView, position, itemId) -> {
            // 13 is the column count, the length of timePeriods.
            this.toggleSelection(13, gridView1, parent, itemView, position, itemId);
        });
    }

    /**
     * Header-row cells (position below 13) and the label column (position % 13 == 0) ignore
     * clicks; `row` here holds the column index. Clicking a selected cell unselects it; otherwise
     * every selection in that column is removed, walking backwards so removals do not shift
     * unvisited indices, and the clicked cell is added. Example: with 14 selected, clicking 27
     * (column 1, row 2) removes 14 and adds 27.
     */
    private void toggleSelection(int columnCount, GridView gridView1, AdapterView<?> parent, View itemView, int position, long itemId) {
        if (position < columnCount) return;
        int row = position % columnCount;
        if (row == 0) return;
        int indexInList = this.adapter.selectedPositions.indexOf(position);
        if (indexInList > -1) {
            this.adapter.selectedPositions.remove(indexInList);
            ((GridItemView) itemView).setHighlighted(false);
        } else {
            for (int i = this.adapter.selectedPositions.size() - 1; i >= 0; i--) {
                int oldItemIndex = this.adapter.selectedPositions.get(i);
                int oldItemRow = oldItemIndex % columnCount;
                if (oldItemRow == row) {
                    this.adapter.selectedPositions.remove(i);
                    // Only a visible view changes on screen; the list update is what later
                    // bindings of off-screen cells rely on.
                    View oldView = getViewAt(oldItemIndex, gridView1);
                    if (oldView != null) {
                        ((GridItemView) oldView).setHighlighted(false);
                    }
                }
            }
            this.adapter.selectedPositions.add(position);
            ((GridItemView) itemView).setHighlighted(true);
        }
    }

    /**
     * A visible position returns the GridView's child; any other position gets a new unattached
     * view from the adapter, so changing it alters nothing on screen.
     */
    public View getViewAt(int position, GridView gridView1) {
        int firstListItemPosition = gridView1.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + gridView1.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return gridView1.getAdapter().getView(position, null, gridView1);
        } else {
            final int childIndex = position - firstListItemPosition;
            return gridView1.getChildAt(childIndex);
        }
    }

    /**
     * Rewrites the array given to setTable in place and returns it; periods with no selection stay
     * 0. Position p maps to period p % 13 - 1 and duration index p / 13 - 1, so 27 sets table[0]
     * to durations[1] = 60.
     */
    public int[] getTable() {
        // reset table
        Arrays.fill(this.table, 0);
        // fill table
        for (int i = 0; i < this.adapter.selectedPositions.size(); i++) {
            Integer index = this.adapter.selectedPositions.get(i);
            int t = index % GridViewAdapter.getColumnCount(this.adapter) - 1;
            int d = index / GridViewAdapter.getColumnCount(this.adapter) - 1;
            this.table[t] = durations[d];
        }
        return this.table;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // getView reads the adapter flag through areAllItemsEnabled, and notifyDataSetInvalidated
        // makes the GridView rebind every cell with matching colours.
        content.setEnabled(enabled);
        GridView gridView1 = findViewById(R.id.gridview);
        gridView1.setEnabled(enabled);
        this.adapter.setEnabled2(enabled);
        this.adapter.notifyDataSetInvalidated();
    }

    /**
     * Inverse of getTable: a value durations[j] at index i becomes position i + (j + 1) * 13 + 1,
     * so table[0] = 60 gives 0 + 26 + 1 = 27. Values not found in durations leave that period
     * unselected.
     */
    public void setTable(int[] table) {
        this.table = table;
        List<Integer> dl = Arrays.asList(this.durations);
        this.adapter.selectedPositions.clear();
        for (int i = 0; i < this.table.length; i++) {
            int j = dl.indexOf(this.table[i]);
            if (j >= 0) {
                this.adapter.selectedPositions.add(i + (j + 1) * (GridViewAdapter.getColumnCount(this.adapter)) + 1);
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Supplies the 13 x 7 cells; selectedPositions is the same list ScheduleTableView edits
     * directly, and every bind checks it for highlighting.
     */
    private static class GridViewAdapter extends BaseAdapter {

        private final String[] timePeriods;
        private final String[] durationStrings;
        private int columnCount;
        private int rowCount;
        private Context context;
        private boolean enabled = true;

        public List<Integer> selectedPositions;

        public GridViewAdapter(String[] timePeriods, String[] durationStrings, List<Integer> selectedPositions, Context context) {
            columnCount = timePeriods.length;
            // One extra row for the period header.
            rowCount = durationStrings.length + 1;
            this.timePeriods = timePeriods;
            this.durationStrings = durationStrings;
            this.context = context;
            this.selectedPositions = selectedPositions;
        }

        static int getColumnCount(GridViewAdapter adapter) {
            return adapter.columnCount;
        }

        /**
         * Here this also serves as the enabled flag that getView applies to each cell.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return enabled;
        }

        public void setEnabled2(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public int getCount() {
            return columnCount * rowCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // create a new view for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemView gridItemView;

            if (convertView == null) {
                gridItemView = new GridItemView(context);
            } else {
                gridItemView = (GridItemView) convertView;
            }
            // Enabled state is set before bind because bind and setHighlighted both read
            // isEnabled.
            gridItemView.setEnabled(areAllItemsEnabled());
            // Row 0 shows period labels with position 0 as the blank corner; column 0 shows
            // durationStrings[position / 13 - 1], so 26 shows "60"; all other cells are blank and
            // only coloured.
            if (position < columnCount) {
                gridItemView.bind(timePeriods[position], this.selectedPositions.contains(position));
            } else if (position % columnCount == 0) {
                gridItemView.bind(durationStrings[position / columnCount - 1], this.selectedPositions.contains(position));
            } else {
                gridItemView.bind("", this.selectedPositions.contains(position));
            }
            return gridItemView;
        }
    }

    public static class GridItemView extends FrameLayout {

        private TextView label;

        public GridItemView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.view_grid_item, this);
            this.label = getRootView().findViewById(R.id.textView);
        }

        public void bind(String text, boolean highlight) {
            label.setText(text);
            label.setEnabled(this.isEnabled());
            this.setHighlighted(highlight);
        }

        /**
         * Enabled: orange when highlighted, white otherwise; disabled: darker_gray when
         * highlighted, white otherwise.
         */
        public void setHighlighted(boolean highlight) {
            int color;
            if (this.isEnabled()) {
                if (highlight) {
                    color = ContextCompat.getColor(getContext(), R.color.orange);
                } else {
                    color = ContextCompat.getColor(getContext(), R.color.white);
                }
            } else {
                if (highlight) {
                    color = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
                } else {
                    color = ContextCompat.getColor(getContext(), R.color.white);
                }
            }
            label.setBackgroundColor(color);
        }
    }


    public static class ToggleButton extends CompoundButton {
        protected ToggleButton() {
            super(null);
        }

    }

    /**
     * Keeps its checked state in the view's selected state.
     */
    public static class ToggleImageButton extends AppCompatImageButton implements Checkable {

        @Override
        public boolean isChecked() {
            return this.isSelected();
        }

        @Override
        public boolean performClick() {
            // Toggling before super.performClick lets click listeners see the new state.
            toggle();
            return super.performClick();
        }

        @Override
        public void setChecked(boolean checked) {
            setSelected(checked);
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }

        protected ToggleImageButton() {
            super(null);
        }
    }
}
