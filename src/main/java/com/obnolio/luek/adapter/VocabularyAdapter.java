/*
 * Shows a vocabulary list as a header row followed by one row per entry, each row holding a
 * picture and the English and German words in two equal columns. The constructor cuts one task
 * image into per-entry pictures, attaches them to the entries and sorts the list by German word.
 * Tapping a header image re-sorts the shared list by that language and refreshes the rows.
 * Positions are shifted by one throughout: getCount adds the header, getItemViewType marks
 * position 0 as the header, and getView reads the entry at position-1. Header images and the
 * column width are loaded once and cached in fields.
 */
package com.obnolio.luek.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.luek.appw.R;
import com.obnolio.luek.helper.BitmapHelper;
import com.obnolio.luek.model.Vocabulary;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import luek.yins.updater.helper.ContextHelper;
import luek.yins.updater.support.Config;

public class VocabularyAdapter extends ArrayAdapter<Vocabulary> {

    /**
     * View type ids must stay within 0 to getViewTypeCount()-1, which is 1 here, because the list
     * recycles convert views per type.
     */
    private static final int HEADER_ITEM = 0;
    private static final int REGULAR_ITEM = 1;
    /**
     * Keys into headerBitmapSparseArray, one per header image state.
     */
    private static final int ENGLISH_HEADER_ACTIVE = 0;
    private static final int ENGLISH_HEADER_PASSIVE = 1;
    private static final int GERMAN_HEADER_ACTIVE = 2;
    private static final int GERMAN_HEADER_PASSIVE = 3;
    /**
     * SORT_MODE_GERMAN is 0, so the int default of selectedSortMode already matches the German
     * sort done in the constructor.
     */
    private static final int SORT_MODE_GERMAN = 0;
    private static final int SORT_MODE_ENGLISH = 1;
    /**
     * This is the same list handed to the superclass, so sorting it in place reorders what getItem
     * returns.
     */
    private List<Vocabulary> vocabularyList;
    private String directoryPath;
    private Bitmap icons[] = null;
    private SparseArray<Bitmap> headerBitmapSparseArray;
    private ContextHelper contextHelper;
    private int selectedSortMode;
    /**
     * Zero means the width is not computed yet; see getWordColumnWidth.
     */
    private int columnWidth = 0;


    /**
     * directoryPath is joined into the task image path. The given list is sorted in place, so the
     * caller's list order changes too.
     */
    public VocabularyAdapter(Context context, int textViewResourceId, String directoryPath, List<Vocabulary> vocabularyList) {
        super(context, textViewResourceId, vocabularyList);
        this.vocabularyList = vocabularyList;
        headerBitmapSparseArray = new SparseArray<Bitmap>();
        contextHelper = new ContextHelper(context);
        this.directoryPath = directoryPath;

        // get Vocabulary Bitmaps
        Bitmap vocabularyBitmap = BitmapHelper.decodeBitmapWithReasonableOptions(Config.STORAGE_ROOT
                + contextHelper.hashForLocalPath("tasks/" + directoryPath + "aufgabe.png"));

        // cutAll the bitmap into the different parts
        if (vocabularyBitmap != null)
            icons = BitmapHelper.cutAll(vocabularyBitmap, vocabularyList.size(), 1);

        // Pictures are assigned by list index before any sorting, so each picture stays with its
        // entry when the list is reordered. The icons array stays null when the image does not
        // decode, and then no pictures are assigned.
        if (icons != null) {
            for (int i = 0; i < vocabularyList.size(); i++)
                vocabularyList.get(i).setImage(icons[i]);
        }
        // the header shows German as the sort column from the start, so the list opens in that order
        Collections.sort(vocabularyList, new VocabularyAdapter.GermanVocabularyComparator());
    }

    /**
     * Holders are kept in each row's tag so that rebinding skips findViewById. The cast of the tag
     * in getView relies on views being recycled only within their own view type.
     */
    private class HeaderViewHolder {
        ImageView englishHeaderImageView;
        ImageView germanHeaderImageView;
        ImageView imageView;
    }

    private class RegularViewHolder {
        TextView englishWordTextView;
        TextView germanWordTextView;
        ImageView imageView;
    }

    /**
     * Sorts the shared list in place, then notifies so that every row is rebound in the new order,
     * including the header's active and passive images.
     */
    private void setSelectedSortMode(int selectedSortMode) {
        this.selectedSortMode = selectedSortMode;

        if (selectedSortMode == SORT_MODE_GERMAN)
            Collections.sort(vocabularyList, new VocabularyAdapter.GermanVocabularyComparator());
        else
            Collections.sort(vocabularyList, new VocabularyAdapter.EnglishVocabularyComparator());

        notifyDataSetChanged();
    }

    /**
     * Position 0 binds the header layout, and any other position binds the entry at position-1. A
     * convertView is reused only for its own type, and its tag holds the matching holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        RegularViewHolder regularViewHolder;

        int viewType = getItemViewType(position);
        LayoutInflater mInflater = (LayoutInflater) super.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // determine if the position will be inflated with a *listView_regular* or a *listView_header*
        switch(viewType) {
            case REGULAR_ITEM:
                Vocabulary model = getItem(position-1); 	// with position-1 we skip the header!
                // If this is a new one, then create a new ViewHolder and populate then populate it and set the tag
                if (convertView == null) {

                    convertView = mInflater.inflate(
                            R.layout.vocabulary_list_item, parent, false);

                    regularViewHolder = new RegularViewHolder();
                    regularViewHolder.englishWordTextView = (TextView) convertView.findViewById(R.id.english_word);
                    regularViewHolder.germanWordTextView = (TextView) convertView.findViewById(R.id.german_word);
                    regularViewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);

                    convertView.setTag(regularViewHolder);

                } else {
                    regularViewHolder = (RegularViewHolder) convertView.getTag();
                }

                regularViewHolder.englishWordTextView.setText(model.getEnglishWord());

                // The article is appended after a comma only when it is non-empty: for example,
                // Haus with das shows "Haus, das", while an empty article shows just "Haus".
                if (model.getGermanArticle().isEmpty())
                    regularViewHolder.germanWordTextView.setText(model.getGermanWord());
                else
                    regularViewHolder.germanWordTextView.setText(model.getGermanWord() + ", " + model.getGermanArticle());

                regularViewHolder.imageView.setImageBitmap(model.getImage());

                // Both word columns get the same computed width, set on the existing layout params
                // object in place.
                LinearLayout.LayoutParams layoutParamsRegular = (LinearLayout.LayoutParams) regularViewHolder.englishWordTextView.getLayoutParams();
                layoutParamsRegular.width = getWordColumnWidth();

                layoutParamsRegular = (LinearLayout.LayoutParams) regularViewHolder.germanWordTextView.getLayoutParams();
                layoutParamsRegular.width = getWordColumnWidth();
                break;
            case HEADER_ITEM:
                if (convertView == null) {

                    convertView = mInflater.inflate(
                            R.layout.vocabulary_header_list_item, parent, false);

                    headerViewHolder = new HeaderViewHolder();
                    headerViewHolder.englishHeaderImageView = (ImageView) convertView.findViewById(R.id.english_word_header);
                    headerViewHolder.germanHeaderImageView = (ImageView) convertView.findViewById(R.id.german_word_header);
                    headerViewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);

                    convertView.setTag(headerViewHolder);

                } else {
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                }

                // Listeners are reattached on every bind, replacing any earlier ones on the
                // recycled header view.
                headerViewHolder.germanHeaderImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedSortMode(SORT_MODE_GERMAN);
                    }
                });

                headerViewHolder.englishHeaderImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedSortMode(SORT_MODE_ENGLISH);
                    }
                });

                // Loads the four header images on first use, and later binds read them from the
                // cache.
                loadHeaderImageBitmaps();

                // The active image marks the column the list is sorted by, and the other column
                // shows its passive image.
                if (selectedSortMode == SORT_MODE_GERMAN) {
                    headerViewHolder.englishHeaderImageView.setImageBitmap(headerBitmapSparseArray.get(ENGLISH_HEADER_PASSIVE));
                    headerViewHolder.germanHeaderImageView.setImageBitmap(headerBitmapSparseArray.get(GERMAN_HEADER_ACTIVE));
                } else {
                    headerViewHolder.englishHeaderImageView.setImageBitmap(headerBitmapSparseArray.get(ENGLISH_HEADER_ACTIVE));
                    headerViewHolder.germanHeaderImageView.setImageBitmap(headerBitmapSparseArray.get(GERMAN_HEADER_PASSIVE));
                }

                LinearLayout.LayoutParams layoutParamsHeader = (LinearLayout.LayoutParams) headerViewHolder.englishHeaderImageView.getLayoutParams();
                layoutParamsHeader.width = getWordColumnWidth();

                layoutParamsHeader = (LinearLayout.LayoutParams) headerViewHolder.germanHeaderImageView.getLayoutParams();
                layoutParamsHeader.width = getWordColumnWidth();
                break;
        }

        // Rows are striped by absolute position, counting the header as position 0, so the header
        // and every even position get the dark shade.
        if (position%2 != 0) {
            convertView.setBackgroundColor(super.getContext().getResources().getColor(luek.yins.updater.R.color.menuBackground));
        } else {
            convertView.setBackgroundColor(super.getContext().getResources().getColor(luek.yins.updater.R.color.menuBackgroundDark));
        }

        // return View
        return convertView;
    }

    /**
     * Each image is decoded only when its key is absent. A null decode result is also stored under
     * its key, so it is not retried on later binds.
     */
    private void loadHeaderImageBitmaps() {
        if (headerBitmapSparseArray.indexOfKey(ENGLISH_HEADER_ACTIVE) < 0) {
            String filePath = Config.STORAGE_ROOT + contextHelper.hashForLocalPath("graphics/controller/a-zEnglishAktiv.png");
            headerBitmapSparseArray.put(ENGLISH_HEADER_ACTIVE, BitmapHelper.decodeBitmapWithReasonableOptions(filePath));
        }

        if (headerBitmapSparseArray.indexOfKey(ENGLISH_HEADER_PASSIVE) < 0) {
            String filePath = Config.STORAGE_ROOT + contextHelper.hashForLocalPath("graphics/controller/a-zEnglishPassiv.png");
            headerBitmapSparseArray.put(ENGLISH_HEADER_PASSIVE, BitmapHelper.decodeBitmapWithReasonableOptions(filePath));
        }

        if (headerBitmapSparseArray.indexOfKey(GERMAN_HEADER_ACTIVE) < 0) {
            String filePath = Config.STORAGE_ROOT + contextHelper.hashForLocalPath("graphics/controller/a-zDeutschAktiv.png");
            headerBitmapSparseArray.put(GERMAN_HEADER_ACTIVE, BitmapHelper.decodeBitmapWithReasonableOptions(filePath));
        }

        if (headerBitmapSparseArray.indexOfKey(GERMAN_HEADER_PASSIVE) < 0) {
            String filePath = Config.STORAGE_ROOT + contextHelper.hashForLocalPath("graphics/controller/a-zDeutschPassiv.png");
            headerBitmapSparseArray.put(GERMAN_HEADER_PASSIVE, BitmapHelper.decodeBitmapWithReasonableOptions(filePath));
        }
    }

    /**
     * Orders entries case-insensitively by German word, and the article plays no part in the
     * ordering.
     */
    private class GermanVocabularyComparator implements Comparator<Vocabulary> {
        public int compare(Vocabulary left, Vocabulary right) {
            return left.getGermanWord().compareToIgnoreCase(right.getGermanWord());
        }
    }

    /**
     * Orders entries case-insensitively by English word.
     */
    private class EnglishVocabularyComparator implements Comparator<Vocabulary> {
        public int compare(Vocabulary left, Vocabulary right) {
            return left.getEnglishWord().compareToIgnoreCase(right.getEnglishWord());
        }
    }

    /**
     * Worked example: a density of 2.0 and widthPixels of 1080 give an image column of 120 pixels,
     * leaving (1080 - 120) / 2 = 480 pixels per word column. The result is cached, but a computed
     * width of 0 is worked out again on each call.
     */
    private int getWordColumnWidth() {
        if (columnWidth == 0) {
            // half of the screen width left after the 60dp image column
            int imageColumnWidth = (int) (60 * getContext().getResources().getDisplayMetrics().density);
            columnWidth = (getContext().getResources().getDisplayMetrics().widthPixels - imageColumnWidth) / 2;
        }
        return columnWidth;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is a header, and every other position maps to the entry at
        // position-1.
        return position == 0 ? HEADER_ITEM : REGULAR_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // one row per entry plus the header row
        return super.getCount() + 1;
    }

}
