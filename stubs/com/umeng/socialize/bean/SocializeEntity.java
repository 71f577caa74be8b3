/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: the shared item a share result tells of.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
