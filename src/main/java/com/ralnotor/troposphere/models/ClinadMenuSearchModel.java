package com.ralnotor.troposphere.models;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

/**
 * The rows of the search list (section headers, results, "show more" rows, suggestions) and the
 * adapter that shows them as plain TextViews, skinned with the controller's images the config sets.
 */
public class ClinadMenuSearchModel extends BaseAdapter {

    private final ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();
    private final BaseController<?> controller;

    public ClinadMenuSearchModel(BaseController<?> controller) {
        this.controller = controller;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(ClinadMenuSearchItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** Inserts the items before the given one (at the end when it is not in the list). */
    public void addBefore(ClinadMenuSearchItem before, ArrayList<? extends ClinadMenuSearchItem> newItems) {
        int index = items.indexOf(before);
        items.addAll(index < 0 ? items.size() : index, newItems);
        notifyDataSetChanged();
    }

    public void remove(ClinadMenuSearchItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** Headers are not clickable. */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(items.get(position) instanceof ClinadMenuSearchHeaderItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        ClinadMenuSearchItem item = items.get(position);
        int padH = Utils.dp2px(16);
        tv.setText(item.getLabel());
        // A result shows its icon (the loading image: hits carry no image of their own) and its title icon.
        Drawable icon = item instanceof ClinadMenuSearchHeaderItem ? ((ClinadMenuSearchHeaderItem) item).icon
                : image(item.isItemView() ? "search_item_icon" : null);
        Drawable titleIcon = image(item.isItemView() ? "title_icon" : null);
        for (Drawable drawable : new Drawable[] {icon, titleIcon}) {
            if (drawable != null) {
                drawable.setBounds(0, 0, Utils.dp2px(24), Utils.dp2px(24));
            }
        }
        tv.setCompoundDrawables(icon, null, titleIcon, null);
        tv.setCompoundDrawablePadding(padH / 2);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        if (item instanceof ClinadMenuSearchHeaderItem) {
            tv.setPadding(padH, Utils.dp2px(8), padH, Utils.dp2px(8));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(Color.DKGRAY);
            tv.setBackgroundColor(0xFFEEEEEE);
        } else {
            tv.setPadding(padH, Utils.dp2px(12), padH, Utils.dp2px(12));
            tv.setTypeface(Typeface.DEFAULT);
            tv.setTextColor(item.isMoreView() ? 0xFF1565C0 : 0xFF212121);
            tv.setBackgroundColor(Color.WHITE);
        }
        boolean suggestion = item instanceof ClinadMenuSearchSuggestItem;
        Drawable background = image(item instanceof ClinadMenuSearchHeaderItem ? "header_background"
                : item.isMoreView() ? "show_more_background" : suggestion ? "autosuggest_background" : "search_item_background");
        Drawable pressed = image(suggestion ? "autosuggest_background_selected" : item.isItemView() ? "search_item_selected" : null);
        if (pressed != null) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, pressed);
            states.addState(new int[0], background != null ? background : tv.getBackground());
            background = states;
        }
        if (background != null) {
            tv.setBackground(background);
        }
        return tv;
    }

    /** True when the row at position ends its section: the next row is a header, or there is none. */
    public boolean endsSection(int position) {
        return position < items.size() && !(items.get(position) instanceof ClinadMenuSearchHeaderItem)
                && !(items.get(position) instanceof ClinadMenuSearchSuggestItem)
                && (position + 1 == items.size() || items.get(position + 1) instanceof ClinadMenuSearchHeaderItem);
    }

    /** A copy of the controller's image of that name (each row keeps its own bounds and state), or null. */
    private Drawable image(String name) {
        Drawable image = name == null ? null : controller.getDrawable(name);
        return image == null ? null : image.getConstantState().newDrawable();
    }

    /** A row of the search list. */
    public abstract static class ClinadMenuSearchItem {
        private final String label;

        protected ClinadMenuSearchItem(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /** True for a result that opens a URL. */
        public boolean isItemView() {
            return false;
        }

        /** True for a row that loads the next page of a section. */
        public boolean isMoreView() {
            return false;
        }

        public String getUrl() {
            return null;
        }
    }

    /** The title row of a search section, with the section's icon when there is one. */
    public static class ClinadMenuSearchHeaderItem extends ClinadMenuSearchItem {
        private final Drawable icon;

        public ClinadMenuSearchHeaderItem(String label, Drawable icon) {
            super(label);
            this.icon = icon;
        }
    }

    /** A search hit: its title and the URL it opens. */
    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem {
        private final String url;

        public ClinadMenuSearchResultItem(String label, String url) {
            super(label);
            this.url = url;
        }

        @Override
        public boolean isItemView() {
            return true;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * The last row of a section that has more hits than it shows. The item list holds the results
     * shown so far, so its size is the offset of the next page.
     */
    public static class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String sectionName;
        private final ArrayList<ClinadMenuSearchItem> itemList;
        private long total;

        public ClinadMenuSearchShowMoreItem(String label, String sectionName, ArrayList<ClinadMenuSearchItem> itemList, long total) {
            super(label);
            this.sectionName = sectionName;
            this.itemList = itemList;
            this.total = total;
        }

        @Override
        public boolean isMoreView() {
            return true;
        }

        public String getSectionName() {
            return sectionName;
        }

        public ArrayList<ClinadMenuSearchItem> getItemList() {
            return itemList;
        }

        /** The section's hit count as the last response gave it. */
        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }
    }

    /** An autosuggest option: tapping it searches for its text. */
    public static class ClinadMenuSearchSuggestItem extends ClinadMenuSearchItem {
        public ClinadMenuSearchSuggestItem(String text) {
            super(text);
        }
    }
}
