/*
 * Push notice with a type, display words and a numeric id.
 */
package com.autonavi.love.data;

public class Message {
    public String notice_type;
    public String push_words;
    public long notice_id;
}
