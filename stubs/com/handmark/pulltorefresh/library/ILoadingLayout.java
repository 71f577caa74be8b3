/*
 * Stand-in for ILoadingLayout of the pull-to-refresh library (com.handmark.pulltorefresh): the part
 * of the pull header the app reaches through PullToRefreshBase.getLoadingLayoutProxy().
 */
package com.handmark.pulltorefresh.library;

/**
 * Only setLastUpdatedLabel is declared in this stub. The pull-to-refresh library's ILoadingLayout
 * also declares setters for the pull, release and refreshing labels, the loading drawable and the
 * text typeface.
 */
public interface ILoadingLayout {

    /** Shows the text under the pull label, e.g. the time of the last refresh. */
    void setLastUpdatedLabel(CharSequence label);
}
