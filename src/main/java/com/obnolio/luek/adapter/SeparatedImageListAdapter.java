/*
 * Presents several image-list sections as one flat list, with a single spacer row after every
 * section. Sections keep their insertion order in a LinkedHashMap. Each position-based method
 * walks them in that order, subtracting each section's size plus one, until the position falls
 * inside a section or on its spacer.
 */
package com.obnolio.luek.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.menu.ImageListItem;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedImageListAdapter extends BaseAdapter {

	/**
	 * Insertion order of this map is the on-screen order of the sections, and adding an existing
	 * name replaces its adapter in place.
	 */
	public final Map<String, ImageListAdapter> sections = new LinkedHashMap<String, ImageListAdapter>();
	public final ArrayAdapter<String> spacers;
	Context context;
	
	public SeparatedImageListAdapter(Context context) {
		this.context = context;
		spacers = new ArrayAdapter<String>(context, R.layout.image_list_spacer);
		// One empty entry, so that spacers.getView(0, ...) in getView has a row to render.
		this.spacers.add("");
	}
	
	public void recycleBitmaps() {
		for (Object section : this.sections.keySet()) {
			ImageListAdapter adapter = sections.get(section);
			adapter.recycleBitmaps();
		}
	}

	public void addSection(String section, ImageListAdapter adapter) {
		this.sections.put(section, adapter);
	}
	
	/**
	 * The index counts positions across the sections with the same spacer offsets as getItem.
	 * Every section is cleared to -1 first, so at most one section holds a selection afterwards.
	 */
	public void setSelectedIndex(int index) {
		for (Object section : this.sections.keySet()) {
			ImageListAdapter adapter = sections.get(section);
			adapter.setSelectedIndex(-1);
		}
		
		for (Object section : this.sections.keySet()) {
			ImageListAdapter adapter = sections.get(section);
			int size = adapter.getCount();
			if (index < size) {
				adapter.setSelectedIndex(index);
				// This calls the base notification rather than the override below, so the section
				// adapters are not notified here.
				super.notifyDataSetChanged();
				return;
			}
			index -= (size + 1);
		}
	}

	public Object getItem(int index) {
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount();

			// check if position inside this section
			if (index == size) {
				return "";
			}
			if (index < size)
				return adapter.getItem(index);

			// otherwise jump into next section
			index -= (size + 1);
		}
		return null;
	}

	/**
	 * Example: sections of 3 and 2 items give 3+1+2+1 = 7 rows, with spacers at positions 3 and 6.
	 */
	public int getCount() {
		// total together all sections, plus spacers
		int total = 0;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	public int getViewTypeCount() {
		// assume that spacers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position) {
		// check what type the item has
		Object obj = getItem(position);
		return obj instanceof ImageListItem ? -1 : 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {		
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount();

			if (index < size) {
				return adapter.getView(index, convertView, parent);
			} else if (index == size) {
				return spacers.getView(0, convertView, parent);
			} else {
				index -= (size + 1);
			}
		}
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		for (Object section : this.sections.keySet()) {
			ImageListAdapter adapter = sections.get(section);
			adapter.notifyDataSetChanged();
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
