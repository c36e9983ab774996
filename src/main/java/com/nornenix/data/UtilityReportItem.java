/*
 * Maps one JSON row of the utility report answer onto seven final strings, which the constructor
 * reads once and toString joins into multi-line display text.
 */
package com.nornenix.data;

import org.json.JSONObject;

/** A row of the utility report answer (NPWAUTRPT). */
public class UtilityReportItem {
    public final String trnId;
    public final String trnDate;
    public final String trnType;
    public final String operatorCode;
    public final String customerNo;
    public final String amount;
    public final String status;

    public UtilityReportItem(JSONObject row) {
        // optString gives an empty string for a key the row lacks, so a partial row still builds.
        trnId = row.optString("TRNID");
        trnDate = row.optString("TRNDATE");
        trnType = row.optString("TRNTYP");
        operatorCode = row.optString("OPCODE");
        customerNo = row.optString("CMOBNO");
        amount = row.optString("AMT");
        status = row.optString("STATUS");
    }

    @Override
    public String toString() {
        return trnType + " | " + trnId + "\n" + trnDate + "\nOperator : " + operatorCode + "\nNumber : "
                + customerNo + "\nAmount : " + amount + "\nStatus : " + status;
    }
}
