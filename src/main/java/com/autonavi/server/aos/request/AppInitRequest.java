/*
 * Builds the appinit request, which sends the stored dictionary and the app version as dic and
 * div.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.love.util.ConfigUtil;

@Endpoint(value = "appinit/?")
public class AppInitRequest extends ApiRequest {

    public AppInitRequest(Context context) {
        super(context);
        
        division = ConfigUtil.getVersion(context);
        // Runs after the field initializers, so it replaces the empty default of dictionary.
        dictionary = ConfigUtil.getPrefs(context).getValue(ConfigUtil.KEY_DICTIONARY);
    }

    @Param(value = "dic")
    public String dictionary = "";
    @Param(value = "div")
    public String division;

    @Override
    public String buildUrl() {
        // Signs device id, version and dictionary in that order, before buildQuery reads the sign
        // field.
        signature = SignUtil.md5Sign(deviceInfo + division + dictionary);
        return buildQuery(this);
    }
}
