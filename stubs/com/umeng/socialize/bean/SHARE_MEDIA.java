/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: the platforms a share may go to.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    ;
}
