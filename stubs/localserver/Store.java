/*
 * Part of the stand-in for the app's API server and the location SDK's service API (see
 * LocalServer): the one in-memory store both APIs read and write. Data only other clients create
 * (their accounts, places and bbs posts) and the current release of the app come from seed.json in
 * this folder.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class User {
        long id;
        String phone, nickname = "", gender = "", description = "", citycode = "", career = "",
                bloodType = "", weight = "", height = "", birthday = "", avatar = "";
        int isOpen = 1;
        long joined = now();
        /** Every location-SDK uid this user ever signed in with; their stays are this user's. */
        final Set<String> ixIds = new LinkedHashSet<>();
        String ixId = "";
        /** Uploaded address book: phone number to name. */
        final Map<String, String> book = new LinkedHashMap<>();
        final Map<Long, String> remarks = new HashMap<>();
        /** cardID to is_used (1 open, 0 paused). */
        final Map<Integer, Integer> cards = new HashMap<>();
        /** "cardID:uid" to this user's status for that friend on that card. */
        final Map<String, Integer> cardStatus = new HashMap<>();
    }

    static final class Place {
        long id;
        String name = "", address = "", category = "", source = "", extId;
        double lat, lng;
        int special;
        /** The SDK user who made it by a check-in of his own, 0 for shared places. */
        long owner;
        /** The weather there now (code, weather, temperature, wind_dir, wind_power), or null when none is known. */
        JsonObject weather;
    }

    static final class SdkUser {
        long id;
        String uid, token;
        long joined = now(), deviceId;
        /** The stay opened by the last arrival event and not yet closed by a departure. */
        Stay open;
        /** Uploaded rows not yet part of a stay, kept to find where a stay began. */
        final List<JsonObject> recent = new ArrayList<>();
    }

    static final class Stay {
        long id, sdk, placeId, start, end;
        int latE6, lngE6, points, feedback, state, categoryId = -1;
        String remark;
        boolean manual;
    }

    static final class Invite {
        long id, from, to, time = now();
        boolean route;
        int status = 1, cardID;
        String body = "", remark = "";
    }

    static final class Notice {
        long id, to, from, time = now(), inviteId, bbsId, commentId, feedId, favourId, feedbackId;
        int type, status = 1, cardID;
        boolean read;
        String body = "", remark = "";
    }

    static final class Letter {
        long id, from, to, time = now(), feedId;
        String body;
        boolean read;
        final Set<Long> hiddenFor = new HashSet<>();
    }

    static final class Bbs {
        long id, placeId, uid, time = now(), updated = now();
        String content = "";
        int type, anonymous;
    }

    static final class Comment {
        long id, bbsId, uid, time = now();
        String content = "";
        int anonymous;
    }

    /** A favour (like) on a bbs post (target = bbs_id) or on a feed (target = stay id). */
    static final class Favour {
        long id, target, uid, time = now();
        int type;
    }

    static final class Favorite {
        long id, uid, placeId, time = now();
        String memo;
    }

    static final class Memo {
        long id, uid, placeId, time = now();
        String content;
    }

    static final class Visit {
        long viewer, target, time = now();
    }

    static final class Feedback {
        long id, uid, time = now();
        String body;
    }

    /** The current release of the app, offered by appinit to clients of an older version. */
    static final class Release {
        String version, path, desc;
    }

    private long seq = 1000;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** Devices whose session was taken over by a login of the same user on another device. */
    final Set<String> displaced = new HashSet<>();
    /** device_info to the phone number it verified with a code (register_code), until it signs up. */
    final Map<String, String> verified = new HashMap<>();
    final Set<String> friends = new HashSet<>(), routeFriends = new HashSet<>();
    final Map<Long, Place> places = new LinkedHashMap<>();
    final Map<Long, SdkUser> sdkUsers = new LinkedHashMap<>();
    final Map<Long, Stay> stays = new LinkedHashMap<>();
    final Map<Long, Invite> invites = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Letter> letters = new ArrayList<>();
    final Map<Long, Bbs> bbs = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Favour> bbsFavours = new ArrayList<>(), feedFavours = new ArrayList<>();
    final List<Favorite> favorites = new ArrayList<>();
    final Map<Long, Memo> memos = new LinkedHashMap<>();
    final List<Visit> visits = new ArrayList<>();
    final List<Feedback> feedbacks = new ArrayList<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    Release release;

    Store() {
        seed();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long next() {
        return ++seq;
    }

    User user(long id) {
        return users.get(id);
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String phone) {
        User u = new User();
        u.id = next();
        u.phone = phone;
        users.put(u.id, u);
        return u;
    }

    User userByIx(String ixId) {
        for (User u : users.values()) {
            if (ixId != null && u.ixIds.contains(ixId)) {
                return u;
            }
        }
        return null;
    }

    static String pair(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    boolean isFriend(long a, long b) {
        return friends.contains(pair(a, b));
    }

    List<User> friendsOf(long uid) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id != uid && isFriend(uid, u.id)) {
                list.add(u);
            }
        }
        return list;
    }

    /** Stays of the SDK accounts the user signed in with, not deleted. */
    List<Stay> staysOf(User u) {
        List<Stay> list = new ArrayList<>();
        for (Stay s : stays.values()) {
            SdkUser su = sdkUsers.get(s.sdk);
            if (su != null && u.ixIds.contains(su.uid)) {
                list.add(s);
            }
        }
        return list;
    }

    /** The app user behind a stay, or null when its SDK account was never used to sign in. */
    User ownerOf(Stay s) {
        SdkUser su = sdkUsers.get(s.sdk);
        return su == null ? null : userByIx(su.uid);
    }

    Place newPlace(String name, String address, String category, double lat, double lng) {
        Place p = new Place();
        p.id = next();
        p.name = name == null ? "" : name;
        p.address = address == null ? "" : address;
        p.category = category == null ? "" : category;
        p.lat = lat;
        p.lng = lng;
        places.put(p.id, p);
        return p;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180;
        double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Shared places and the given SDK user's own, nearest first, within the radius. */
    List<Place> placesNear(double lat, double lng, double radius, long sdkUser) {
        List<Place> list = new ArrayList<>();
        for (Place p : places.values()) {
            if ((p.owner == 0 || p.owner == sdkUser) && metres(lat, lng, p.lat, p.lng) <= radius) {
                list.add(p);
            }
        }
        list.sort((a, b) -> Double.compare(metres(lat, lng, a.lat, a.lng), metres(lat, lng, b.lat, b.lng)));
        return list;
    }

    void notice(long to, long from, int type, java.util.function.Consumer<Notice> fill) {
        Notice n = new Notice();
        n.id = next();
        n.to = to;
        n.from = from;
        n.type = type;
        if (fill != null) {
            fill.accept(n);
        }
        notices.add(n);
    }

    /**
     * seed.json: other clients' accounts, shared places and bbs posts (the app has no request that
     * writes a post), and the current release of the app.
     */
    private void seed() {
        File f = new File(System.getProperty("localserver.seed",
                System.getProperty("user.dir") + "/stubs/localserver/seed.json"));
        if (!f.isFile()) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
        Map<String, User> byKey = new HashMap<>();
        for (JsonElement e : arr(root, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("phone").getAsString());
            u.nickname = o.get("nickname").getAsString();
            u.gender = o.has("gender") ? o.get("gender").getAsString() : "";
            u.description = o.has("description") ? o.get("description").getAsString() : "";
            byKey.put(u.phone, u);
        }
        Map<String, Place> placeByKey = new HashMap<>();
        for (JsonElement e : arr(root, "places")) {
            JsonObject o = e.getAsJsonObject();
            Place p = newPlace(o.get("name").getAsString(), o.get("address").getAsString(),
                    o.get("category").getAsString(), o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
            p.extId = String.valueOf(p.id);
            p.source = "amap";
            p.weather = o.getAsJsonObject("weather");
            placeByKey.put(o.get("key").getAsString(), p);
        }
        if (root.has("release")) {
            JsonObject o = root.getAsJsonObject("release");
            release = new Release();
            release.version = o.get("version").getAsString();
            release.path = o.get("package").getAsString();
            release.desc = o.get("desc").getAsString();
        }
        long base = now();
        for (JsonElement e : arr(root, "bbs")) {
            JsonObject o = e.getAsJsonObject();
            Bbs b = new Bbs();
            b.id = next();
            b.placeId = placeByKey.get(o.get("place").getAsString()).id;
            b.uid = byKey.get(o.get("author").getAsString()).id;
            b.content = o.get("content").getAsString();
            b.anonymous = o.has("anonymous") ? o.get("anonymous").getAsInt() : 0;
            b.time = b.updated = base - o.get("minutes_ago").getAsLong() * 60;
            bbs.put(b.id, b);
            for (JsonElement ce : arr(o, "comments")) {
                JsonObject co = ce.getAsJsonObject();
                Comment c = new Comment();
                c.id = next();
                c.bbsId = b.id;
                c.uid = byKey.get(co.get("author").getAsString()).id;
                c.content = co.get("content").getAsString();
                c.time = b.time + 60 * (comments.size() + 1);
                b.updated = Math.max(b.updated, c.time);
                comments.put(c.id, c);
            }
        }
    }

    private static JsonArray arr(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
