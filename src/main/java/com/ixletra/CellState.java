/*
 * Plain record owned by one detector; both fields start null until the first collection.
 */
package com.ixletra;

import android.location.Location;

/**
 * What a detector remembers of its last cell collection.
 */
final class CellState {
    Location lastLocation = null;
    CellInfo lastCell = null;

    CellState(ScanChangeDetector detector) {
    }
}
