package com.pritalio.fasttoll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for rendering the results of a toll name search in an EditText auto-complete popup
 */
public class TollAdapter extends ArrayAdapter<Toll> {

    Context context;
    // Current list of items that can be selected from autocomplete
    List<Toll> tolls;
    // Master item list
    List<Toll> allTolls;
    // List of visible items in autocomplete dropdown
    List<Toll> visibleTolls;

    public TollAdapter(Context context, int textViewResourceId, List<Toll> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.allTolls = new ArrayList<>(objects);
        this.tolls = objects;
        this.visibleTolls = new ArrayList<>();
    }

    public Toll getItem(int position) {
        return tolls.get(position);
    }

    public Filter getFilter() {
        return filter;
    }

    /*
     * In convertResultToString we get the text from the Object we have.
     * In performFiltering we get the search filter and filter our data set.
     * In publishResults we update our data set as we have changed it.
     */
    Filter filter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = ((Toll) resultValue).label;
            return TollUtils.stripHtml(str);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                visibleTolls = new ArrayList<>();
                for (Toll toll : allTolls) {
                    String label = TollUtils.stripHtml(toll.label).toLowerCase();
                    if (label.contains(constraint.toString().toLowerCase()))
                        visibleTolls.add(toll);
                }
                filterResults = new FilterResults();
                filterResults.values = visibleTolls;
                filterResults.count = visibleTolls.size();
            }
            else
                return new FilterResults();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Toll> filteredList = (ArrayList<Toll>) results.values;
            if (results != null && results.count > 0) {
                clear();
                addAll(filteredList);
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }

        Toll toll = tolls.get(position);
        if (toll != null) {
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            if (text != null)
                text.setText(TollUtils.stripHtml(toll.label));
        }
        return convertView;
    }
}
