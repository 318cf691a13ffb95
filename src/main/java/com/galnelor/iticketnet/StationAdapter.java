/*
 * Uses ArrayAdapter's own row binding, filling the tvStationInfo view inside the given layout with
 * each item.
 */
package com.galnelor.iticketnet;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Station or city rows: tvStationInfo shows the item's toString().
 */
public class StationAdapter<T> extends ArrayAdapter<T> {

	public StationAdapter(Context context, int resource) {
		super(context, resource, R.id.tvStationInfo);
	}
}
