// Stand-in for the UI kit's UITabLayout: Material's TabLayout under the kit's names.
package com.ui.appcompat.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import com.google.android.material.tabs.TabLayout;

/**
 * Tabs are built as the nested Tab, so the casts below hold.
 */
public class UITabLayout extends TabLayout {
    public static class Tab extends TabLayout.Tab {}

    public interface OnTabSelectedListener extends BaseOnTabSelectedListener<Tab> {}

    public UITabLayout(Context context) { super(context); }
    public UITabLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected TabLayout.Tab createTabFromPool() { return new Tab(); }
    @Override public Tab newTab() { return (Tab) super.newTab(); }
    @Override public Tab getTabAt(int index) { return (Tab) super.getTabAt(index); }
}
