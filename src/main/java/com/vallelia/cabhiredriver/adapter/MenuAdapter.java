/*
 * Feeds the navigation drawer list from two parallel arrays holding an icon resource and a title
 * per row. Row views are reused, with their NavMenuItemHolder kept in the view tag.
 */
package com.vallelia.cabhiredriver.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.viewholders.NavMenuItemHolder;

public class MenuAdapter extends BaseAdapter {

    private int[] icons;
    private String[] titles;
    private NavMenuItemHolder holder;
    private CabHireDriverActivity activity;


    public MenuAdapter(CabHireDriverActivity activity) {
        this.activity = activity;
    }


    /**
     * The row count comes from titles, so setItems must run before the list asks for it, and icons
     * needs at least as many entries as titles.
     */
    public void setItems(int[] icons, String[] titles) {
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        // A new row builds its holder and stores it as the tag, while a recycled row gets its
        // holder back from the tag and is only refilled.
        if (convertView == null) {
            holder = new NavMenuItemHolder(activity);
            view = holder.createView();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (NavMenuItemHolder) view.getTag();
        }

        holder.setItem(icons[position], titles[position]);

        return view;
    }

}
