/*
 * Maps one object of the credit card report's STMSG array onto final fields. optString turns a
 * missing key into an empty string instead of an error.
 */
package com.nornenix.data;

import org.json.JSONObject;

/** A row of the credit card report answer (NPWACCRPT). */
public class CreditCardItem {
    public final String trnId;
    public final String trnDate;
    public final String cardNo;
    public final String cardName;
    public final String mobileNo;
    public final String amount;
    public final String status;

    public CreditCardItem(JSONObject row) {
        trnId = row.optString("TRNID");
        trnDate = row.optString("TRNDATE");
        cardNo = row.optString("CCN");
        cardName = row.optString("CCNM");
        mobileNo = row.optString("CMOBNO");
        amount = row.optString("AMT");
        status = row.optString("STATUS");
    }

    @Override
    public String toString() {
        // TextRowAdapter shows this text as is, because CreditCardItem does not override it. It
        // gives the id and date, then the card, mobile, amount and status lines.
        return trnId + " | " + trnDate + "\nCard : " + cardNo + " " + cardName + "\nMobile : " + mobileNo
                + "\nAmount : " + amount + "\nStatus : " + status;
    }
}
