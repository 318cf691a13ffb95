/*
 * Binds each Ticket to a row inflated from the given layout or reused from convertView, and hands
 * buy taps to TicketListActivity, so the adapter works only inside that screen.
 */
package com.galnelor.iticketnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

/**
 * Ticket rows with a buy button, enabled while the ticket is on sale (sellStatus "1").
 */
public class TicketAdapter<T> extends ArrayAdapter<T> {
	private final int mResource;

	public TicketAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		Ticket ticket = (Ticket) getItem(position);

		((TextView) view.findViewById(R.id.tvSellEndStation)).setText(
				ticket.sellSationName + "-" + ticket.endSationName);
		((TextView) view.findViewById(R.id.tvDateTime)).setText(ticket.date + " " + ticket.time);
		((TextView) view.findViewById(R.id.tvPriceRetain)).setText(
				"票价:" + ticket.priceFull + " 余票:" + ticket.saleSeatQuantity);

		Button btnBuy = (Button) view.findViewById(R.id.btnTicketBuy);
		// Any other sellStatus, null included, leaves the button disabled.
		btnBuy.setEnabled("1".equals(ticket.sellStatus));
		// The listener is set anew on every bind because recycled rows change position; a disabled
		// button gets it too but takes no user taps.
		btnBuy.setOnClickListener(((TicketListActivity) getContext()).new BuyButtonListener(position));
		return view;
	}
}
