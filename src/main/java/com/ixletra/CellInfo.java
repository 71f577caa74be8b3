/*
 * Copies the identifiers of a CellLocation into plain int fields and tags them GSM or CDMA in
 * radioType. instanceof is false for null and for other cell types, so those give radioType 0 and
 * all fields 0. Values the platform reports as unknown, such as -1 from getLac or getCid, are
 * stored as they are.
 */
package com.ixletra;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Identity of a serving cell. For GSM the area is the LAC and the cell the CID; for CDMA the
 * network is the NID, the area the SID and the cell the base station id. Fields a cell type does
 * not carry stay 0.
 */
final class CellInfo {
    static final int RADIO_GSM = 1;
    static final int RADIO_CDMA = 2;

    int radioType = 0;
    int countryCode = 0;
    int networkCode = 0;
    int areaCode = 0;
    int cellId = 0;

    CellInfo(CellLocation location) {
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) location;
            radioType = RADIO_GSM;
            areaCode = gsm.getLac();
            cellId = gsm.getCid();
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) location;
            radioType = RADIO_CDMA;
            networkCode = cdma.getNetworkId();
            areaCode = cdma.getSystemId();
            cellId = cdma.getBaseStationId();
        }
    }
}
