/*
 * Builds image-menu rows. The row at selectedIndex shows the active image and every other row the
 * passive one; the item's plain icon and then a bundled placeholder stand in when an image is
 * missing. Decoded bitmaps are cached by file path in one map for all rows, so each file is
 * decoded once until recycleBitmaps recycles them all and empties the cache.
 */
package com.obnolio.luek.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.menu.ImageListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the image menu: each item shows its passive image, the selected one its active image.
 * Decoded images are kept until recycleBitmaps.
 */
public class ImageListAdapter extends ArrayAdapter<ImageListItem> {

    private int resource;
    private int selectedIndex = -1;
    /**
     * Also holds null for files that failed to decode, so a failing file is not decoded again for
     * every row.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public ImageListAdapter(Context context, int resource, List<ImageListItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Redraws the rows so the previously and newly selected items swap images.
        notifyDataSetChanged();
    }

    public void recycleBitmaps() {
        for (Bitmap bitmap : bitmaps.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // With the cache empty, the next getView decodes the files afresh.
        bitmaps.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ImageListItem item = getItem(position);

        // the plain icon stands in for a missing active or passive image
        Bitmap bitmap = getBitmap(position == selectedIndex ? item.getIconActive() : item.getIconPassive());
        // A null or undecodable active or passive image falls back to the plain icon.
        if (bitmap == null) {
            bitmap = getBitmap(item.getIconPath());
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageListItemIcon);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.placeholder_icon);
        }
        ((TextView) convertView.findViewById(R.id.imageListItemTitle)).setText(item.getTitle());
        return convertView;
    }

    private Bitmap getBitmap(String file) {
        if (file == null) {
            return null;
        }
        // containsKey rather than a null check, so a stored null counts as cached.
        if (!bitmaps.containsKey(file)) {
            bitmaps.put(file, BitmapHelper.decodeBitmapWithReasonableOptions(file));
        }
        return bitmaps.get(file);
    }
}
