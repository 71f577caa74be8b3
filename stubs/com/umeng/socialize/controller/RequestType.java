/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: what a social service is for.
 */
package com.umeng.socialize.controller;

public enum RequestType {
    ANALYTICS
}
