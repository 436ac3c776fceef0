/*
 * Adapts the filter list to a spinner. The filters are loaded once, in the constructor, and are
 * not refreshed. Both the closed view and the drop-down rows inflate the contacts_filter layout
 * and tag the row root with its selector, so a click handler can read the filter back from the
 * view. Item ids are plain positions.
 */
package com.alviza.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alviza.android.model.ContactsFilterProvider;
import com.alviza.android.model.IContactsFilterSelector;

import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter over the contact filters. The closed view shows the short label in upper case;
 * drop-down rows show the selection styled per item.
 */
public class ContactsFilterAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    /**
     * The raw list holds IContactsFilterSelector elements; getFilter casts each one on access.
     */
    private List filters = null;
	
	public Object getItem(int position) {
		return getFilter(position);
	}

	public ContactsFilterAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		filters = ContactsFilterProvider.getFilters(null);
	}

	public int getCount() {
		return filters.size();
	}
	
	public IContactsFilterSelector getFilter(int filterPosition) {
		return (IContactsFilterSelector) filters.get(filterPosition);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		IContactsFilterSelector filterItem = getFilter(position);
		if (convertView == null) {
			// Inflating with a null parent means the layout's own root layout parameters are not
			// applied.
			convertView = inflater.inflate(R.layout.contacts_filter, null);
		}
		
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		nameView.setText(filterItem.getShortLabel().toUpperCase(Locale.getDefault()));
		// The typeface and transparent background are set explicitly, so the closed label carries
		// no per-item styling.
		nameView.setTypeface(Typeface.DEFAULT);
		nameView.setBackgroundResource(R.color.transparent);
		convertView.setTag(filterItem);
		
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		IContactsFilterSelector filterItem = getFilter(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_filter, null);
		}
		// getDropDownStyle is a style resource. The array order fixes the indices: 0 is
		// paddingLeft and 1 is background.
		TypedArray typedArray = inflater.getContext().obtainStyledAttributes(filterItem.getDropDownStyle(),
				new int []{android.R.attr.paddingLeft, R.attr.background});
		
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		nameView.setText(filterItem.getSelection());
        nameView.setTextAppearance(inflater.getContext(), filterItem.getDropDownStyle());
		// The text view is tagged with its position, while the row root is tagged with the
		// selector below.
		nameView.setTag(position);
		// Index 1 is the background attribute. The -1 default keeps the check false when the style
		// has none.
		int background = typedArray.getResourceId(1, -1);
		if (background > 0) {
			convertView.setBackgroundResource(background);
			// Only the left padding comes from the style, defaulting to 0; the other three sides
			// keep their current values.
			nameView.setPadding((int) typedArray.getDimension(0, 0), nameView.getPaddingTop(),
                    nameView.getPaddingRight(), nameView.getPaddingBottom());
		}
		// The TypedArray must be recycled after use.
		typedArray.recycle();
		convertView.setTag(filterItem);
		
		return convertView;
	}
}
