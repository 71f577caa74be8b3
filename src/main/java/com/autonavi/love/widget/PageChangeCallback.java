/*
 * Adds nothing, so implementers supply all three ViewPager page-change callbacks.
 */
package com.autonavi.love.widget;

import android.support.v4.view.ViewPager;

public interface PageChangeCallback extends ViewPager.OnPageChangeListener {

}
