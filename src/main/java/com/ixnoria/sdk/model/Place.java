package com.ixnoria.sdk.model;

import java.io.Serializable;

import com.ixnoria.sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * The class Place defines a location on earth from a POI context. It contains a unique id and a POI name attribute.
 * </p>
 * 
 * Attributes:
 * 
 * <ul type="circle">
 * <li>id(long): POI id on the server.</li>
 * <li>latE6(int): POI center latitude.</li>
 * <li>lngE6(int): POI center longitude.</li>
 * <li>name(String): POI name.</li>
 * <li>address(String): POI address.</li>
 * <li>category(String): POI category.</li>
 * </ul>
 * 
 */
public class Place implements Serializable {

    protected long id;
    protected int latE6;
    protected int lngE6;
    protected String name;
    protected String address;
    protected String category;
    protected String subCategory;
    protected String source;
    protected String phone;
    protected String web;
    protected String iconUrl;
    protected int state;
    protected int internalCategoryId;
    protected String verificationCode;
    /**
     * Starts at -1, but fromJson always overwrites it, so -1 only remains for a Place built
     * another way.
     */
    protected int userCount = -1;
    

    public static Place fromJson(JSONObject json) throws JSONException {
        Place poi = new Place();
        // The id arrives as a string; a missing key throws JSONException, a non-numeric one
        // NumberFormatException.
        poi.id = Long.valueOf(json.getString("id"));
        poi.address = json.optString("address", "");
        poi.category = json.optString("category", "");
        // Coordinates are required; a missing key fails the whole parse.
        poi.latE6 = json.getInt("latE6");
        poi.lngE6 = json.getInt("lngE6");
        // name defaults to a single space, unlike the other strings.
        poi.name = json.optString("name", " ");
        poi.source = json.optString("source", "");
        poi.subCategory = json.optString("subCategory", "");
        poi.web = json.optString("web", "");
        poi.phone = json.optString("phone", "");
        poi.iconUrl = json.optString("iconUrl", "");
        poi.state = json.optInt("state", 0);
        poi.internalCategoryId = json.optInt("internalCategoryId", 1);
        poi.verificationCode = json.optString("verificationCode", "");
        
        try{
            // optInt returns 0 for a missing or non-numeric value, so a parsed Place reports 0
            // rather than -1.
            poi.userCount = json.optInt("userCount");
        } catch (Exception e){
            Logger.logError("ALPlace", "error: missing userCount");
        }
        
        return poi;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hashes only id, matching equals; for id 5 this gives 31 + 5 = 36.
        int result = prime + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Place other = (Place) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Place [id=" + id + ", latE6=" + latE6 + ", LngE6=" + lngE6 + ", name=" + name + ", address=" + address + ", category="
                + category + "]";
    }

    public long getId() {
        return id;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLngE6() {
        return lngE6;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }

    public int getUserCount() {
        return userCount;
    }
}
