package com.nornenix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** Text choices of a spinner: device types, transaction types, payment modes. */
public class ServiceTypeAdapter extends ArrayAdapter<String> {

    /**
     * textViewId must name a TextView inside layout, or ArrayAdapter throws when it builds a row.
     */
    public ServiceTypeAdapter(Context context, int layout, int textViewId, ArrayList<String> items) {
        super(context, layout, textViewId, items);
    }
}
