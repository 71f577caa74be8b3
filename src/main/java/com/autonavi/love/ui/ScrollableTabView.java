/*
 * A horizontally scrolling tab strip paired with a ViewPager, holding one tab per pager page in an
 * inner horizontal LinearLayout. Tabs are rebuilt only once both the TabAdapter and the pager are
 * set, in either order. Tapping a tab switches the pager page, or re-selects the tab if its page
 * is already current. selectTab marks one tab selected and smooth-scrolls the strip to center it.
 * Nothing here listens for page changes, so a swipe reaches the strip only through an outside call
 * to selectTab.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.autonavi.love.adapter.TabAdapter;

import java.util.ArrayList;

public class ScrollableTabView extends HorizontalScrollView {

    private ViewPager viewPager = null;
    private TabAdapter adapter = null;


    private final LinearLayout tabContainer;
    private final ArrayList<View> tabViews = new ArrayList<View>();

    public ScrollableTabView(Context context) {

        this(context, null);
    }

    public ScrollableTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);

        tabContainer = new LinearLayout(context);
        // The single child fills the scroll view; tabs are laid out left to right inside it.
        tabContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer);
    }

    public void setAdapter(TabAdapter tabAdapter) {
        this.adapter = tabAdapter;
        if (this.viewPager != null && this.adapter != null) {
            refreshTabs();
        }
    }

    public void setViewPage(ViewPager pager) {
        this.viewPager = pager;
        if (this.viewPager != null && this.adapter != null) {
            refreshTabs();
        }
    }

    /**
     * Tabs are rebuilt from scratch. The count comes from the pager's own adapter, while each tab
     * view comes from the TabAdapter with no view to reuse and no parent.
     */
    private void refreshTabs() {
        tabContainer.removeAllViews();
        tabViews.clear();

        if (adapter == null) {
            return;
        }

        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final View tabView = adapter.getView(i, null, null);
            tabContainer.addView(tabView);
            tabView.setFocusable(true);
            tabViews.add(tabView);
            // Captured per iteration so each click listener knows its own page.
            final int index = i;
            tabView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Tapping the current page's tab only re-selects and re-centers it; any other
                    // tab moves the pager with smooth scrolling.
                    if (viewPager.getCurrentItem() == index) {
                        selectTab(index);
                    } else {
                        viewPager.setCurrentItem(index, true);
                    }
                }
            });
        }
        // After a rebuild, the pager's current page is highlighted and centered.
        selectTab(viewPager.getCurrentItem());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab positions are only valid after layout, so centering is repeated whenever the layout
        // changes.
        if (changed && this.viewPager != null) {
            selectTab(viewPager.getCurrentItem());
        }
    }

    /**
     * An index with no tab only clears the selection and does not scroll.
     */
    public void selectTab(int index) {
        for (int i = 0, j = 0; i < tabContainer.getChildCount(); i++, j++) {
            tabContainer.getChildAt(i).setSelected(j == index);
        }

        final View newSelectedChild = tabContainer.getChildAt(index);
        if (newSelectedChild == null) {
            return;
        }
        final int newSelectedChildWidth = newSelectedChild.getMeasuredWidth();
        // Centers the tab. Example: with left 300, width 100 and strip width 400, the scroll is
        // 300 - 200 + 50 = 150, so the tab's middle at 350 lands at the strip's middle. A negative
        // result for early tabs is clamped to the start.
        int newScrollX = newSelectedChild.getLeft() - (getWidth() / 2) + (newSelectedChildWidth / 2);
        smoothScrollTo(newScrollX, getScrollY());
    }

}
