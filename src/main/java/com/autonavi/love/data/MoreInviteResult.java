/*
 * Per-uid invitation outcome: a success flag, a numeric code and a message.
 */
package com.autonavi.love.data;

public class MoreInviteResult {
    public String uid;
    public boolean result;
    public int code;
    public String message;
}
