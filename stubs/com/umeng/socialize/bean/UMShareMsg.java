/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: the message of a counted share.
 */
package com.umeng.socialize.bean;

public class UMShareMsg {
}
