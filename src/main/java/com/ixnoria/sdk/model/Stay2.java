package com.ixnoria.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

import com.ixnoria.sdk.util.AlUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>
 * A Stay2 can be regarded as an instance of POI visit. It contains visit details include start & end time, location. It also contains candidates with
 * different POI context.
 * </p>
 * 
 * ClassAttributes:
 * 
 * <ul type="circle">
 * <li>id(long):stay id on the server</li>
 * <li>startTime(long): stay start time(epoch time)</li>
 * <li>endTime(long): stay end time(epoch time)</li>
 * <li>centroidLatE6(int): stay centroid latitude</li>
 * <li>centroidLngE6(int): stay centroid longitude</li>
 * <li>selectedPlace(Place): user visted POI</li>
 * <li>candidates(ArrayList<Place>): A list of candidates (Place) that user might possibly be before</li>
 * </ul>
 * 
 */
public class Stay2 implements Serializable {
    protected long id;
    protected long startTime;
    protected long endTime;
    protected long deviceId;
    protected int centroidLatE6;
    protected int centroidLngE6;
    protected int state;
    protected int feedback;
    protected int confidentValue;
    protected long parentId;
    protected boolean wifiUsed;
    protected Place selectedPlace = null;
    protected ArrayList<Place> candidates = new ArrayList<Place>();
    protected boolean confident = true;

    /**
     * Factory method for returning Stay object from JSON 
     * 
     * @param json
     *      Raw {@link JSONObject} to be parsed.
     *      
     * @return Stay object, or null if the JSON has no id
     * @throws JSONException
     *      JSON error, usually bad format.
     */
    public static Stay2 fromJson(JSONObject json) throws JSONException {
        // Stays null when the JSON has no id, so callers must check the result.
        Stay2 stay = null;
        
        if (json.has("id")){
            stay = new Stay2();
            
            stay.id = json.getLong("id");
            // These fields are required; any missing key throws JSONException.
            stay.startTime = json.getLong("startTime");
            stay.endTime = json.getLong("endTime");
            stay.deviceId = json.getLong("deviceId");
            stay.centroidLatE6 = json.getInt("centroidLatE6");
            stay.centroidLngE6 = json.getInt("centroidLngE6");
            stay.feedback = json.optInt("feedback", 0);
            stay.state = json.optInt("state", 0);
            

            // parse selectedPlace
            JSONObject template = json.optJSONObject("selectedPoi");
            if (template != null) {
                stay.selectedPlace = Place.fromJson(template);
            }
            
            // parse candidates
            template = null;
            JSONArray array = json.optJSONArray("candidates");
            if (array != null) {
                // A candidate that is not an object, or lacks Place's required keys, fails the
                // whole Stay2 parse.
                for (int i = 0; i < array.length(); i++) {
                    template = array.getJSONObject(i);
                    Place place = Place.fromJson(template);
                    stay.candidates.add(place);
                }
            }
            
            // A missing confident key defaults to 1, which makes the stay confident.
            stay.confidentValue = json.optInt("confident", 1);
            stay.parentId = json.optInt("parentId", -1);
            // Must run after confidentValue and feedback are set; the field is a snapshot and does
            // not follow later changes.
            stay.confident = stay.isConfident();
            // Any positive wifi value counts as used.
            stay.wifiUsed = json.optInt("wifi", 0) > 0 ? true : false ;
        }
       
        return stay;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Only id is hashed, matching equals.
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
        Stay2 other = (Stay2) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /*
     * Prints out the object properties
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Needs selectedPlace set; unlike getSelectedPlace there is no fallback to the first
        // candidate.
        sb.append(selectedPlace.getName()).append("\n");
        sb.append(selectedPlace.getAddress());
        // Times are scaled by 1000 before formatting, so they are treated as seconds here.
        sb.append(AlUtility.formatTime(startTime * 1000)).append(" - ").append(AlUtility.formatTime(endTime * 1000)).append("\n");
        sb.append("(").append(centroidLatE6).append(",").append(centroidLngE6).append(")\n");
        sb.append("[SID=" + id + '|'+"PID="+selectedPlace.id+'|'+"WIFI="+wifiUsed+']').append("\n");

        return sb.toString();
    }

    /**
     * Return the {@link Place} to which the Stay belongs to.
     * 
     * @return the selected place, else the first candidate, or null if there is none
     */
    public Place getSelectedPlace() {
        return selectedPlace != null ? selectedPlace : candidates != null && candidates.size() > 0 ? candidates.get(0) : null;
    }

    /**
     * Whether the stay is confident
     * 
     */
    public boolean isConfident() {
    	// E.g. confidentValue 0 with feedback 2 is confident; with feedback 0 or 4 it is not.
    	return confidentValue == 1 || (feedback >= 1 && feedback <= 3);
    }
    
    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCentroidLatE6() {
        return centroidLatE6;
    }

    public int getCentroidLngE6() {
        return centroidLngE6;
    }

}
