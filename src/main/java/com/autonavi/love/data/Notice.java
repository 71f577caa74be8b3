/*
 * Plain counter holder with no logic of its own: a total plus one int per notice kind. Each field
 * stays 0 until a caller sets it.
 */
package com.autonavi.love.data;

public class Notice {
    public int total;
    public int comment;
    public int reply;

    public int poi_upgrade;
    public int special_poi;
    public int kaojin;
    public int pickhorn;
    public int visited;
    public int concern;
    public int favour;
    public int alertweather;
    public int badweather;
    public int new_contact;
    public int invite_result;
    public int accept_invite;
    public int feedback;

    public int contact_invite;
    public int contact_result;
    public int card_invite;

    public int user_card;
    public int card_contact;
    public int cancel_follow;
    public int letter;

}
