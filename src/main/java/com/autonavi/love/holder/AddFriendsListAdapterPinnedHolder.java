package com.autonavi.love.holder;

/**
 * The section header row of the add-friends list. Its layout shows fixed text, so no view is bound.
 */
public class AddFriendsListAdapterPinnedHolder extends BaseHolder {
}
