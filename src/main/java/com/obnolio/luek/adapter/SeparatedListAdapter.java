package com.obnolio.luek.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.menu.MenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.menu_category);
	}

	public void addSection(String section, Adapter adapter) {
		// Headers are appended in the same order as map insertion, so header i belongs to the i-th
		// section. Re-adding an existing name appends another header, but the map keeps its first
		// position.
		this.headers.add(section);
		this.sections.put(section, adapter);
	}

	public Object getItem(int index) {
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			// Here the header comes first, so each section spans its header plus its items and row
			// 1 maps to item 0. Example: sections of 2 and 3 give header 0, items 1-2, header 3
			// and items 4-6.
			int size = adapter.getCount() + 1;

			// check if position inside this section
			if (index == 0)
				return section;
			if (index < size)
				return adapter.getItem(index - 1);

			// otherwise jump into next section
			index -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// check what type the item has
		Object obj = getItem(position);
		return obj instanceof MenuItem ? -1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// check if item should be clickable
		Object obj = getItem(position);
		// Only menu item rows are clickable; header rows are not.
		return obj instanceof MenuItem ? true : false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int i = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return headers.getView(i, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			// Keeps the header index in step with the section being passed.
			i++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
