/*
 * Adds to BaseFragment a stored navigation menu item id, which reads 0 until set; onResume only
 * defers to the base behaviour.
 */
package com.ixrovio.util.base;

public abstract class MainFragment extends BaseFragment {

    private int navMenuItemId;

    @Override
    public void onResume() {
        super.onResume();
    }

    public int getNavMenuItemId() {
        return navMenuItemId;
    }

    public void setNavMenuItemId(int navMenuItemId) {
        this.navMenuItemId = navMenuItemId;
    }
}
