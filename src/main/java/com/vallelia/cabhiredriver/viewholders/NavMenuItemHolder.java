/*
 * Builds one navigation-menu row. createView inflates the row layout from the activity and keeps
 * its name and icon views, and setItem later fills them.
 */
package com.vallelia.cabhiredriver.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelia.cabhiredriver.CabHireDriverActivity;
import com.vallelia.cabhiredriver.R;

public class NavMenuItemHolder {
    private CabHireDriverActivity activity;
    private View rootView;
    private TextView nameView;
    private ImageView iconView;

    public NavMenuItemHolder(CabHireDriverActivity activity) {
        this.activity = activity;
    }

    /**
     * createView must run first; until then both view fields are null.
     */
    public void setItem(int iconResource, String name) {
        iconView.setBackgroundResource(iconResource);
        nameView.setText(name);
    }

    public View createView() {
        // Inflated with a null parent, so the returned view is not attached to any parent yet.
        rootView = activity.getLayoutInflater().inflate(R.layout.layout_item_navigation_menu, null);
        nameView = rootView.findViewById(R.id.tv_menu_name);
        iconView = rootView.findViewById(R.id.iv_menu_icon);

        return rootView;
    }
}
