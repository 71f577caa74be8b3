/*
 * Profile subclass adding invitation id, body and type; id and body start empty.
 */
package com.autonavi.love.data;

public class Invitation extends Profile {
    public String invite_id = "";
    public String body = "";
    public String invite_type;
}
