/*
 * Binds each order Ticket to a row, reusing convertView when given, and wires the row to listeners
 * that MyOrderActivity owns, so the adapter works only inside that activity.
 */
package com.galnelor.iticketnet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Order rows: a tap shows the order's details; the pay button shows for unpaid orders only.
 */
public class OrderAdapter<T> extends ArrayAdapter<T> {
	private final int mResource;

	public OrderAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		Ticket ticket = (Ticket) getItem(position);
		MyOrderActivity activity = (MyOrderActivity) getContext();

		// Status "1" is paid and "3" voided; any other value, null included, counts as unpaid,
		// e.g. "0" shows 未支付 and the pay button.
		boolean unpaid = !"1".equals(ticket.status) && !"3".equals(ticket.status);
		String state = unpaid ? "未支付" : "1".equals(ticket.status) ? "已支付" : "已作废";

		TextView tvTicket = (TextView) view.findViewById(R.id.ticket_layout);
		tvTicket.setText(ticket.date + " " + ticket.time + " " + ticket.sellSationName + "-"
				+ ticket.endSationName + "\n全票:" + ticket.fullCount + " 儿童票:" + ticket.childCount
				+ " 票价:" + ticket.priceFull + " " + state);
		// New listeners on every bind carry this position, since a recycled row may now show
		// another order.
		tvTicket.setOnClickListener(activity.new DetailButtonListener(position));

		View btnPay = view.findViewById(R.id.btnOrderDo);
		btnPay.setVisibility(unpaid ? View.VISIBLE : View.GONE);
		btnPay.setOnClickListener(activity.new PayButtonListener(position));
		return view;
	}
}
