/*
 * Binds the side menu's MenuItem2 entries to the row layout and reuses the row views that the list
 * passes back. The row at the MenuFragment's selectedIndex is marked in two ways: it is set as
 * selected, and its bg view is shown.
 */
package com.jalvivex.vera.calendarplus.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivex.vera.calendarplus.R;

/**
 * The side menu's rows (layout row): icon, title and subtitle, the menu's selected row marked.
 */
class MenuAdapter extends ArrayAdapter<MenuItem2> {

    private final MenuFragment menu;

    MenuAdapter(MenuFragment menu, Context context) {
        // getView inflates the row layout itself, so no layout resource is given to ArrayAdapter.
        super(context, 0);
        this.menu = menu;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, parent, false);
        }
        MenuItem2 item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.row_icon)).setImageResource(item.iconRes);
        ((TextView) convertView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.sub_title)).setText(item.subtitle);
        // The selected state and the bg view are set on every bind. A reused row that was selected
        // at its old position is therefore cleared at a new one.
        convertView.setSelected(menu.selectedIndex == position);
        convertView.findViewById(R.id.bg).setVisibility(menu.selectedIndex == position ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
