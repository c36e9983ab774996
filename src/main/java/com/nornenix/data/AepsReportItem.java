/*
 * Maps one object of the AEPS report's STMSG array onto final text fields. optString turns a
 * missing key into an empty string, so a partial row still builds. toString gives the shared row
 * text, and AepsReportAdapter appends the Aadhaar or mobile line to it.
 */
package com.nornenix.data;

import org.json.JSONObject;

/** A row of the AEPS report answer (NPWAAEPSRPT). */
public class AepsReportItem {
    public final String trnId;
    public final String trnDate;
    public final String trnType;
    public final String bankName;
    public final String aadhaarNo;
    public final String mobileNo;
    public final String amount;
    public final String status;

    public AepsReportItem(JSONObject row) {
        trnId = row.optString("TRNID");
        trnDate = row.optString("TRNDATE");
        trnType = row.optString("TRNTYP");
        bankName = row.optString("BKNM");
        aadhaarNo = row.optString("UIDVID");
        mobileNo = row.optString("CMOBNO");
        amount = row.optString("AMT");
        status = row.optString("STATUS");
    }

    @Override
    public String toString() {
        // For example, with TRNTYP "CW" and TRNID "123", the first line reads "CW | 123", followed
        // by the date, bank, amount and status lines.
        return trnType + " | " + trnId + "\n" + trnDate + "\nBank : " + bankName + "\nAmount : " + amount
                + "\nStatus : " + status;
    }
}
