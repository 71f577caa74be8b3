/*
 * Describes one uploaded photo, with its favour count and the profiles that favoured it.
 */
package com.autonavi.love.data;

import java.util.ArrayList;

public class UgcPhoto {
	public String image;
	public int photo_id;
	public String upload_time;
	public int favour_count;
	public ArrayList<Profile> favours;
}
