/*
 * Part of the stand-in for the location SDK's service API (see LocalServer): the paths
 * com.ixnoria.sdk.network.ApiClient appends to its base URL, answered from the Store in the JSON
 * the SDK's callbacks read ("status":"ok", Stay2 and Place fields). Stays come from manual
 * check-ins and from uploaded raw rows: an arrival event opens one, a departure event closes it.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import localserver.LocalServer.Req;
import localserver.Store.Place;
import localserver.Store.SdkUser;
import localserver.Store.Stay;

import static localserver.AppApi.m;

final class SdkApi {

    /** Fixes this close to a stay's centroid belong to it (the SDK's own cluster radius). */
    private static final double STAY_RADIUS = 240;

    private final Store s;
    private Req r;

    SdkApi(Store s) {
        this.s = s;
    }

    Object handle(Req req, String path) {
        r = req;
        String[] p = path.split("/");
        if (path.equals("user/register")) {
            return register();
        }
        if (path.equals("user/authenticate")) {
            SdkUser u = s.sdkUsers.values().stream().filter(x -> x.uid.equals(r.str("uid"))).findFirst().orElse(null);
            return u == null ? error("unknown uid") : account(u);
        }
        SdkUser session = s.sdkUsers.get(r.lng("userId", -1));
        // Corrections for another user carry ixnoriaUid instead of the session.
        SdkUser u = session != null && session.token.equals(r.params.get("token")) ? session
                : s.sdkUsers.values().stream().filter(x -> x.uid.equals(r.str("ixnoriaUid"))).findFirst().orElse(null);
        if (u == null) {
            return error("invalid user or token");
        }
        if (p[0].equals("user") && p.length >= 3 && !p[1].equals(String.valueOf(u.id))) {
            return error("path user does not match the session");
        }
        if (path.equals("raw/save/secure")) {
            return rawSave(u);
        }
        if (p[0].equals("user") && p.length >= 3) {
            switch (path.substring(p[0].length() + p[1].length() + 2)) {
                case "config": return config(u);
                case "userstays": return userStays(u);
                case "checkin": return checkin(u);
                case "place/personal/get": return m("status", "ok", "places",
                        s.places.values().stream().filter(x -> x.owner == u.id).map(x -> place(x, false)).collect(Collectors.toList()));
                case "wifidb": return m("status", "ok", "poi_wifi_correction", new ArrayList<>(), "poi_wifi_siginature", new ArrayList<>());
                default: return null;
            }
        }
        if (p[0].equals("userstay") && p.length >= 2) {
            Stay st = s.stays.get(AppApi.parseLong(p[1]));
            if (st == null || st.sdk != u.id) {
                return error("no such user stay");
            }
            if (p.length == 2 && "delete".equals(r.str("method"))) {
                s.stays.remove(st.id);
                if (u.open == st) {
                    u.open = null;
                }
                return m("status", "ok");
            }
            if (p.length == 3 && p[2].equals("candidates")) {
                boolean count = "1".equals(r.str("countUsers"));
                return m("status", "ok", "candidates", s.placesNear(st.latE6 / 1e6, st.lngE6 / 1e6, 500, st.sdk)
                        .stream().map(x -> place(x, count)).collect(Collectors.toList()));
            }
            if (p.length == 5 && p[2].equals("groundtruth") && p[3].equals("correct")) {
                Place place = s.places.get(AppApi.parseLong(p[4]));
                if (place == null) {
                    return error("no such place");
                }
                st.placeId = place.id;
                st.feedback = 1;
                return m("status", "ok", "userStay", stay2(st, true));
            }
        }
        return null;
    }

    private static Map<String, Object> error(String message) {
        return m("status", "error", "message", message);
    }

    private Object register() {
        SdkUser u = new SdkUser();
        u.id = s.next();
        u.uid = String.valueOf(u.id);
        u.token = UUID.randomUUID().toString().replace("-", "");
        s.sdkUsers.put(u.id, u);
        return account(u);
    }

    private static Object account(SdkUser u) {
        return m("status", "ok", "uid", u.uid, "user", m("username", "ix" + u.id, "userid", String.valueOf(u.id),
                "token", u.token, "joindate", String.valueOf(u.joined)));
    }

    private Object config(SdkUser u) {
        if (u.deviceId == 0) {
            u.deviceId = s.next();
        }
        return m("status", "ok", "device", m("deviceId", u.deviceId));
    }

    /** Row times (logTime, sampleTime) are in seconds; event entries carry milliseconds. */
    private static long eventSeconds(String ms) {
        return AppApi.parseLong(ms) / 1000;
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private Object rawSave(SdkUser u) {
        String data = r.params.get("data");
        JsonElement parsed = JsonParser.parseString(data == null || data.isEmpty() ? "[]" : data);
        JsonArray rows = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        for (JsonElement e : rows) {
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject()
                    : JsonParser.parseString(e.getAsString()).getAsJsonObject();
            long t = num(o, "sampleTime") > 0 ? num(o, "sampleTime") : num(o, "logTime");
            int lat = (int) num(o, "latE6"), lng = (int) num(o, "lngE6");
            if (lat != 0 || lng != 0) {
                addFix(u, o, t, lat, lng);
            }
            String[] ev = o.has("event") && !o.get("event").isJsonNull() ? o.get("event").getAsString().split(",", -1) : new String[0];
            if (ev.length >= 2 && (ev[0].equals("A") || ev[0].equals("PA")) && u.open == null) {
                arrive(u, eventSeconds(ev[1]), ev[0].equals("PA") && ev.length > 2 ? AppApi.parseLong(ev[2]) : 0);
            } else if (ev.length >= 2 && ev[0].equals("D") && u.open != null) {
                u.open.end = Math.max(u.open.start, eventSeconds(ev[1]));
                u.open = null;
                u.recent.clear();
            }
        }
        return m("status", "ok", "count", rows.size());
    }

    private void addFix(SdkUser u, JsonObject o, long t, int lat, int lng) {
        o.addProperty("t", t);
        u.recent.add(o);
        if (u.recent.size() > 500) {
            u.recent.remove(0);
        }
        Stay st = u.open;
        if (st != null && Store.metres(lat / 1e6, lng / 1e6, st.latE6 / 1e6, st.lngE6 / 1e6) <= STAY_RADIUS) {
            st.latE6 = (int) (((long) st.latE6 * st.points + lat) / (st.points + 1));
            st.lngE6 = (int) (((long) st.lngE6 * st.points + lng) / (st.points + 1));
            st.points++;
            st.end = Math.max(st.end, t);
        }
    }

    /** Opens a stay where the latest fixes cluster; it began with the first fix of that cluster. */
    private void arrive(SdkUser u, long eventTime, long placeId) {
        Stay st = new Stay();
        st.id = s.next();
        st.sdk = u.id;
        st.start = st.end = eventTime;
        if (!u.recent.isEmpty()) {
            JsonObject last = u.recent.get(u.recent.size() - 1);
            double lat0 = num(last, "latE6") / 1e6, lng0 = num(last, "lngE6") / 1e6;
            long sumLat = 0, sumLng = 0;
            for (int i = u.recent.size() - 1; i >= 0; i--) {
                JsonObject o = u.recent.get(i);
                if (Store.metres(lat0, lng0, num(o, "latE6") / 1e6, num(o, "lngE6") / 1e6) > STAY_RADIUS) {
                    break;
                }
                sumLat += num(o, "latE6");
                sumLng += num(o, "lngE6");
                st.points++;
                st.start = Math.min(st.start, num(o, "t"));
                st.end = Math.max(st.end, num(o, "t"));
            }
            st.latE6 = (int) (sumLat / st.points);
            st.lngE6 = (int) (sumLng / st.points);
        }
        Place p = s.places.get(placeId);
        if (p == null) {
            List<Place> near = s.placesNear(st.latE6 / 1e6, st.lngE6 / 1e6, 150, u.id);
            p = near.isEmpty() ? null : near.get(0);
        }
        if (p == null) {
            // Nothing known here yet: an unnamed place the user can name (stay/add_name) or correct.
            p = s.newPlace(String.format("%.5f,%.5f", st.latE6 / 1e6, st.lngE6 / 1e6), "", "", st.latE6 / 1e6, st.lngE6 / 1e6);
            p.owner = u.id;
        }
        st.placeId = p.id;
        s.stays.put(st.id, st);
        u.open = st;
    }

    private Object userStays(SdkUser u) {
        long from = r.lng("from", 0);
        boolean full = !"true".equals(r.str("minimized"));
        return m("status", "ok", "userstays", s.stays.values().stream()
                .filter(x -> x.sdk == u.id && (x.end >= from || x == u.open))
                .sorted((a, b) -> Long.compare(a.start, b.start))
                .map(x -> stay2(x, full)).collect(Collectors.toList()));
    }

    private Object checkin(SdkUser u) {
        String source = r.str("source");
        double lat = r.dbl("latitude", 0), lng = r.dbl("longitude", 0);
        if (r.str("name") == null || (lat == 0 && lng == 0)) {
            return error("name and position are required");
        }
        Place p = null;
        if (!"user".equals(source)) {
            String poiId = r.str("poiId");
            p = s.places.get(AppApi.parseLong(String.valueOf(poiId)));
            if (p == null) {
                p = s.places.values().stream().filter(x -> poiId != null && poiId.equals(x.extId)).findFirst().orElse(null);
            }
            if (p == null) {
                p = s.newPlace(r.str("name"), r.str("address"), r.str("category"), r.dbl("poiLat", lat), r.dbl("poiLng", lng));
                p.extId = poiId;
                p.source = source;
            }
        } else {
            p = s.newPlace(r.str("name"), r.str("address"), r.str("category"), lat, lng);
            p.owner = u.id;
            p.source = "user";
        }
        Stay st = new Stay();
        st.id = s.next();
        st.sdk = u.id;
        st.start = st.end = r.lng("creationTime", Store.now());
        st.latE6 = (int) Math.round(lat * 1e6);
        st.lngE6 = (int) Math.round(lng * 1e6);
        st.points = 1;
        st.placeId = p.id;
        st.feedback = 1;
        st.manual = true;
        s.stays.put(st.id, st);
        return m("status", "ok", "userStay", stay2(st, false), "place", place(p, false));
    }

    private Map<String, Object> place(Place p, boolean countUsers) {
        return m("id", String.valueOf(p.id), "latE6", (int) Math.round(p.lat * 1e6), "lngE6", (int) Math.round(p.lng * 1e6),
                "name", p.name, "address", p.address, "category", p.category, "source", p.source,
                "userCount", countUsers ? (int) s.stays.values().stream().filter(x -> x.placeId == p.id).map(x -> x.sdk).distinct().count() : null);
    }

    private Map<String, Object> stay2(Stay st, boolean withCandidates) {
        Place p = s.places.get(st.placeId);
        SdkUser u = s.sdkUsers.get(st.sdk);
        return m("id", st.id, "startTime", st.start, "endTime", st.end, "deviceId", u == null ? 0 : u.deviceId,
                "centroidLatE6", st.latE6, "centroidLngE6", st.lngE6, "feedback", st.feedback, "state", st.manual ? 1 : 0,
                "selectedPoi", p == null ? null : place(p, false),
                "candidates", withCandidates ? s.placesNear(st.latE6 / 1e6, st.lngE6 / 1e6, 500, st.sdk).stream()
                        .map(x -> place(x, false)).collect(Collectors.toList()) : null);
    }
}
