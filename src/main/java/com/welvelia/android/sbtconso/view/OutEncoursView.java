/*
 * Shows one out-of-plan group: a title, a total and a ListView with one row per consumption line.
 * Each row has a description and a note that start hidden and are shown or hidden together by a
 * tap. Expanded state is kept as row positions in expandedRows, which the item click listener
 * updates and the adapter reads whenever it binds a row, so the state survives view recycling.
 * setData clears it and installs a fresh adapter, and onFinishInflate must run before setData
 * since it binds the views.
 */
package com.welvelia.android.sbtconso.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.ConsoLine;
import com.welvelia.android.sbtconso.data.model.OutOfPlanGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Out of package consumption view.
 */
public class OutEncoursView extends LinearLayout {
    /**
     * Kept for inflating the row layouts in the adapter.
     */
    private Context context;
    private TextView titleView;
    private TextView valueView;
    private ListView listView;
    /**
     * Positions of the rows shown expanded, so a recycled row view gets its own row's state.
     */
    private final Set<Integer> expandedRows = new HashSet<>();

    public OutEncoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.out_encours_title);
        valueView = (TextView) findViewById(R.id.out_encours_value);
        listView = (ListView) findViewById(R.id.listView);

        // Tapping a row toggles the description and the note together, based on the description's
        // current visibility, and keeps the row's state for getView. The holder is the tag set in
        // getView.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ViewHolder holder = (ViewHolder) view.getTag();

            int visibility = holder.descriptionView.getVisibility();
            // Example: tapping row 3 while its description is GONE makes both views VISIBLE and
            // adds 3 to the set; a second tap hides them and removes 3.
            visibility = visibility == View.GONE ? View.VISIBLE : View.GONE;
            if (visibility == View.VISIBLE) {
                expandedRows.add(position);
            } else {
                expandedRows.remove(position);
            }

            holder.descriptionView.setVisibility(visibility);
            holder.deblocageView.setVisibility(visibility);
        });
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One click per touch, when the finger is lifted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setData(OutOfPlanGroup groupData) {
        titleView.setText(groupData.getLabel());
        valueView.setText(groupData.getTotalLabel());
        // Each call sets a new adapter, so the list shows only this group's lines, all collapsed.
        expandedRows.clear();
        final ConsumptionAdapter adapter = new ConsumptionAdapter(context, groupData.getLines());
        listView.setAdapter(adapter);
    }

    /**
     * Adapter for list view
     */
    private class ConsumptionAdapter extends ArrayAdapter<ConsoLine> {
        public ConsumptionAdapter(Context context, List<ConsoLine> objects) {
            // Resource 0 is passed because getView below always inflates its own row layout and
            // never falls back to ArrayAdapter's.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with the parent and false gives the row the ListView's layout params
                // without attaching it; the ListView adds the row itself.
                convertView = LayoutInflater.from(OutEncoursView.this.context).inflate(R.layout.out_encours_cell, parent, false);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The holder is built once per inflated row and stored as its tag, so recycled views
            // skip the id lookups. The item click listener reads the same tag.
            if (holder == null) {
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.encoursTitleView = (TextView) convertView.findViewById(R.id.encours_title);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                holder.deblocageView = (TextView) convertView.findViewById(R.id.deblocage);
                convertView.setTag(holder);
            }

            ConsoLine lineItem = getItem(position);
            holder.titleView.setText(lineItem.getServiceLabel());
            holder.encoursTitleView.setText(lineItem.getOfferName());
            holder.valueView.setText(lineItem.getDisplayedValue());
            holder.descriptionView.setText(lineItem.getDescription());
            holder.deblocageView.setText(lineItem.getNote());
            // Visibility is set on every bind because a recycled view still carries the state of
            // the row it showed before. If row 2 was expanded and its view is reused for row 9,
            // row 9 is shown collapsed unless 9 is in the set.
            int visibility = expandedRows.contains(position) ? View.VISIBLE : View.GONE;
            holder.descriptionView.setVisibility(visibility);
            holder.deblocageView.setVisibility(visibility);

            return convertView;
        }
    }

    /**
     * Direct references to one row's text views, attached to that row as its tag.
     */
    private class ViewHolder {
        public TextView titleView;
        public TextView encoursTitleView;
        public TextView valueView;
        public TextView descriptionView;
        public TextView deblocageView;
    }
}
