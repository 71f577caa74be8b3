/*
 * Base class for signed API requests. Each subclass fills its own public fields and a signature,
 * then buildQuery turns the object into a GET URL by reflection. The URL is built from four parts
 * in this order: the server URL from preferences, the class's @Endpoint path, one name=value pair
 * per public field marked @Param or @SignedParam, and the version, output and compress pairs from
 * getCommonParams. addCommonParams adds the same three pairs to a name-value list instead of a
 * string. The API version is held in a static field, so every instance uses the value set by the
 * most recently constructed request.
 */
package com.autonavi.server.aos.request;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.autonavi.love.net.DeviceIdHelper;
import com.autonavi.love.util.ConfigUtil;
import com.autonavi.server.base.BaseCounter;

public abstract class ApiRequest extends BaseCounter {
    protected static String appName = "amap";
    /**
     * Starts empty; each constructor overwrites it for all instances, and a null from ConfigUtil
     * drops the version pair entirely.
     */
    private static String apiVersion = "";
    protected String outputFormat = "json";
    /**
     * Null unless a subclass sets it, and while null no compress pair is emitted.
     */
    protected String compressMode;
    protected Context context;
    /**
     * Filled by each subclass's buildUrl just before buildQuery reads it, and sent under the name
     * sign.
     */
    @Param(value = "sign")
    public String signature;
    @SignedParam(value = "device_info")
    public String deviceInfo;

    public ApiRequest(Context context) {
        super();
        this.context = context;
        deviceInfo = DeviceIdHelper.getDeviceId2(context);
        // Because the field is static, this also changes the version that earlier instances will
        // send.
        apiVersion = ConfigUtil.getVersion(context);
    }

    public String getServerUrl() {
        return ConfigUtil.getPrefs(context).getString(
                ConfigUtil.KEY_SERVER_URL);
    }

    /**
     * Every pair carries its own leading ampersand, so the result can be appended straight after
     * other pairs; e.g. version 2.1, output json and no compress mode give
     * "&version=2.1&output=json". Values are not URL-encoded here.
     */
    public String getCommonParams() {
        StringBuffer sb = new StringBuffer();
        sb
                .append(apiVersion == null ? "" : "&version=" + apiVersion)
                .append(outputFormat == null ? "" : "&output=" + outputFormat)
                .append(compressMode == null ? "" : "&compress=" + compressMode);

        return sb.toString();
    }

    /**
     * Adds to the caller's list in place and returns that same list; a null list gives null rather
     * than a new list.
     */
    public List<NameValuePair> addCommonParams(List<NameValuePair> params) {
        if (params == null) {
            return null;
        }
        if (apiVersion != null) {
            params.add(new BasicNameValuePair("version", apiVersion));
        }
        if (outputFormat != null) {
            params.add(new BasicNameValuePair("output", outputFormat));
        }
        if (compressMode != null) {
            params.add(new BasicNameValuePair("compress", compressMode));
        }
        return params;
    }

    /**
     * Subclasses in this package set signature first and then return buildQuery(this).
     */
    public abstract String buildUrl();

    /**
     * Form-encodes with UTF-8, e.g. "a b&c" becomes "a+b%26c"; if the encoding throws, the stack
     * trace is printed and an empty string is returned.
     */
    public String encodeValue(String value) {
        String str = "";
        try {
            str = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Reads every public field, inherited ones included, through getFields, so signature and
     * deviceInfo are picked up from this base class; the order of pairs follows the array
     * reflection returns.
     */
    protected String buildQuery(Object obj) {
        Class<?> cls = obj.getClass();
        Field[] fields = cls.getFields();

        StringBuffer sb = new StringBuffer(getServerUrl());

        try {
            // The endpoint path goes right after the server URL; the endpoints in this package end
            // in "?", so the first pair follows with no separator.
            Endpoint endpoint = cls.getAnnotation(Endpoint.class);
            sb.append(endpoint.value());

            int index = 0;
            for (Field field : fields) {
                if (field.isAnnotationPresent(Param.class)) {
                    Param param = field.getAnnotation(Param.class);
                    String value;
                    // String values are URL-encoded, while other types such as long are written
                    // with String.valueOf unencoded.
                    if (field.getType() == String.class)
                        value = encodeValue(String.valueOf(field.get(obj)));
                    else
                        value = String.valueOf(field.get(obj));
                    // index counts annotated fields handled so far, so an ampersand precedes every
                    // pair except the first.
                    if (index > 0) {
                        sb.append("&");
                    }
                    sb.append(param.value()).append("=").append(value);
                    index++;
                } else if (field.isAnnotationPresent(SignedParam.class)) {
                    SignedParam param = field
                            .getAnnotation(SignedParam.class);
                    String value;
                    Class<?> type = field.getType();
                    // A null String counts as absent and yields no pair.
                    if (type == String.class) {
                        Object tmp = field.get(obj);
                        if (tmp == null) {
                            value = "";
                        } else {
                            value = encodeValue(String.valueOf(tmp));
                        }
                    } else if (type == int.class) {
                        int tmp = (int) field.get(obj);
                        if (tmp == -1) {
                            value = "";
                        } else {
                            value = encodeValue(String.valueOf(tmp));
                        }
                    } else {
                        value = String.valueOf(field.get(obj));
                    }
                    // An empty value suppresses the whole pair, so no "name=" with nothing after
                    // it is sent.
                    if (!TextUtils.isEmpty(value)) {
                        if (index > 0) {
                            sb.append("&");
                        }
                        sb.append(param.value()).append("=").append(value);
                    }
                    index++;
                }
            }
            // Common pairs start with their own ampersand, so they join directly onto the last
            // field pair.
            String commonParams = getCommonParams();
            sb.append(commonParams);

        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        return sb.toString();
    }

}
