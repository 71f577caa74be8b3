package com.ixnoria.sdk.core;

import android.location.Location;

import com.ixnoria.sdk.core.model.LatLngE6;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remembers grid cells of recent positions and the previous position, to flag jumps into cells not
 * seen before.
 */
public class CellTracker {

    private int lastX;
    private int lastY;

    private static class CellVisit {
        public long time;
        public LatLngE6 cell;
        public int count;

        public CellVisit(long time, LatLngE6 cell, int count) {
            this.time = time;
            this.cell = cell;
            this.count = count;
        }
    }


    private HashMap<String, CellVisit> cells = new HashMap<String, CellVisit>();

    public CellTracker() {
        lastX = 0;
        lastY = 0;
    }

    /**
     * Checks for a large detected jump in the user's position.
     *
     * @param x The latitude in micro-degrees.
     * @param y The longitude in micro-degrees.
     * @param keepAliveTimestamp Reference time in milliseconds; jumps within 5 minutes of it are ignored.
     * @return True if this jump is suspiciously large.
     */
    public boolean isLargeJump(int x, int y, long keepAliveTimestamp) {
        int numCells = cells.keySet().size();

        // snap to a grid of 250 micro-degrees
        int latKey = (int) ((int) (x / 250.0F) * 250.0F);
        // Truncation is toward zero, for negative values too: x = 1,234,567 gives 4938.27, and
        // 4938 * 250 = 1,234,500.
        int lngKey = (int) (250.0F * (int) (y / 250.0F));
        String key = latKey + "," + lngKey;

        int cnt = 0;
        try {
            // A cell not yet seen throws here, so its count starts at 1.
            cnt = cells.get(key).count;
        } catch (Exception ignored) {

        }
        cnt++;

        long ts = System.currentTimeMillis();
        // The cell and the previous position are updated before any early return, so every call
        // counts as a visit.
        CellVisit cellVisit = new CellVisit(ts, new LatLngE6(latKey, lngKey), cnt);
        cells.put(key, cellVisit);

        float dist = 0;
        float[] result = new float[5];
        Location.distanceBetween(
                x / 1e6,
                y / 1e6,
                lastX / 1e6,
                lastY / 1e6, result);
        dist = result[0];
        lastX = x;
        lastY = y;

        // The first call only records; there is no earlier position to compare against.
        if (numCells == 0) return false;

        if (ts - keepAliveTimestamp < 5*60*1000) return false;

        if (cnt > 1) return false; // cell visited before

        // A jump needs a cell not seen before and a distance from 100 m up to, but not including,
        // 100 km from the previous call's position.
        return dist >= 100 && dist < 100000;
    }

    /**
     * Removes cells that have not been visited in the last 4 hours
     * or that are more than 2km away.
     *
     * @param x The latitude in micro-degrees.
     * @param y The longitude in micro-degrees.
     */
    public void pruneCells(int x, int y) {
        if (cells == null || cells.size() == 0) return;
        Iterator<Map.Entry<String, CellVisit>> it = cells.entrySet().iterator();
        LatLngE6 latLng = new LatLngE6(x, y);
        long currentTime = System.currentTimeMillis();

        while (it.hasNext()) {
            Map.Entry<String, CellVisit> next = it.next();
            CellVisit visit = next.getValue();
            // Age over 4 hours is checked first; distance is checked only for cells that are
            // recent enough.
            if (currentTime - visit.time > 4 * 60 * 60 * 1000) {
                // if user has not visited this cell in at least 4 hours,
                // then remove it so it doesn't take up too much space
                it.remove();
                continue;
            }

            LatLngE6 cell = visit.cell;


            float[] result = new float[5];
            Location.distanceBetween(
                    latLng.getLatE6() / 1e6,
                    latLng.getLngE6() / 1e6,
                    cell.getLatE6() / 1e6,
                    cell.getLngE6() / 1e6, result);

            if (result[0] > 2000) {
                it.remove();
            }


        }
    }
}
