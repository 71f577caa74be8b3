package com.ixnoria.sdk.model;

/**
 * Specifies the type of server callback.
 * 
 */
public enum ServerCallbackType {

    /**
     * General SDK error not indicating server side failures.
     */
    GENERAL_ERROR_CALLBACK,
    
    /**
     * Server side related errors. 
     */
    SERVER_ERROR_CALLBACK,

    /**
     * Tells CallbackListener.onCallback which request a result belongs to; the result arrives as a
     * plain Object, so its type follows the constant.
     */
    USERSTAYS_QUERY_CALLBACK, 
    PLACES_QUERY_CALLBACK, 
    USERSTATS_OF_A_PLACE_CALLBACK, 
    USERSTAY_CANDIDATES_CALLBACK,

    REGISTRATION_CALLBACK, 
    AUTHENTICATE_CALLBACK, 

    CORRECT_USERSTAY_WITH_POI_CALLBACK, 
    CORRECT_USERSTAY_WITH_USER_INPUT_CALLBACK, 
    DELETE_USERSTAY_CALLBACK, 

    TOP_PLACES_CALLBACK,
    POST_LOG_CALLBACK, 
    POST_DATA_CALLBACK, 
    TRAIL_DATA_CALLBACK, 
    MULTITRAIL_DATA_CALLBACK, 

    MANUAL_CHECKIN_CALLBACK,
    
    STAY_HISTORY_CALLBACK,
    FAVORITE_PLACE_CALLBACK
}
