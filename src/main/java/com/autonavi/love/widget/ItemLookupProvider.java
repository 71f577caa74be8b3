/*
 * Adds a lookup that returns an item offset for a given height.
 */
package com.autonavi.love.widget;

public interface ItemLookupProvider extends ItemProvider {

    public int getItemOffset(int height);
}
