/*
 * Reports how many items there are and each item's size by position.
 */
package com.autonavi.love.widget;

public interface ItemProvider {

	int getItemCount();

	int getItemSize(int position);
}
