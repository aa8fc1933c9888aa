/*
 * Builds each share-dialog row from the platform's select_dialog_item text view and puts the
 * matching icon to the left of the name. Names and icons are paired by position, so icons needs an
 * entry for every name.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The share dialog's rows: each app's icon beside its name, in list order.
 */
public class ShareDialogListViewAdapter extends ArrayAdapter<String> {
	private List<Drawable> icons;

	public ShareDialogListViewAdapter(Context context, List<String> names, List<Drawable> icons) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, names);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Converts 32 dp to pixels: at a density of 2.0 the icon is 64 by 64 px with 32 px of
		// padding.
		int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
		Drawable icon = icons.get(position);
		icon.setBounds(0, 0, size, size);
		row.setCompoundDrawables(icon, null, null, null);
		row.setCompoundDrawablePadding(size / 2);
		return row;
	}
}
