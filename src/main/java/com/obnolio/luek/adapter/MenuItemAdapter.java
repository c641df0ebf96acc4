/*
 * Fills list-menu rows, reusing the recycled row view when one is given and inflating the row
 * layout otherwise.
 */
package com.obnolio.luek.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.menu.MenuItem;

import java.util.List;

/**
 * Rows of a list menu: icon, title and subtitle of each MenuItem.
 */
public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    private int resource;

    public MenuItemAdapter(Context context, int resource, List<MenuItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without attaching, since the list adds the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        MenuItem item = getItem(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.menuItemIcon);
        // MenuIcon measures its drawable, so a missing icon keeps the placeholder
        if (item.getIcon() != null) {
            icon.setImageBitmap(item.getIcon());
        } else {
            // Set explicitly so a recycled row does not keep the icon of the item it showed
            // before.
            icon.setImageResource(R.drawable.placeholder_icon);
        }

        ((TextView) convertView.findViewById(R.id.menuItemTitle)).setText(item.getTitle());

        TextView subTitle = (TextView) convertView.findViewById(R.id.menuItemSubTitle);
        // A null or empty subtitle hides the view so it takes no space; the other branch makes it
        // visible again, since a recycled row may have been hidden for an earlier item.
        if (item.getSubTitle() == null || item.getSubTitle().isEmpty()) {
            subTitle.setVisibility(View.GONE);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(item.getSubTitle());
        }
        return convertView;
    }
}
