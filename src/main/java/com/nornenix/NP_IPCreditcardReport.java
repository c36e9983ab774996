/*
 * Configures ReportPage for the credit card report. The request sends NPWACCRPT to NPWA_CCReport,
 * each row becomes a CreditCardItem in SessionStore's credit card list, and NPCreditReportList
 * then shows the list.
 */
package com.nornenix;

import android.content.Intent;

import com.nornenix.data.CreditCardItem;
import com.nornenix.data.SessionStore;

import java.util.ArrayList;

import org.json.JSONObject;

/** The credit card bill payment report. */
public class NP_IPCreditcardReport extends ReportPage<CreditCardItem> {

    @Override
    String requestType() {
        return "NPWACCRPT";
    }

    @Override
    String serviceMethod() {
        return "NPWA_CCReport";
    }

    @Override
    ArrayList<CreditCardItem> rows() {
        return SessionStore.getNpcreditcardlist();
    }

    @Override
    CreditCardItem row(JSONObject answerRow) {
        return new CreditCardItem(answerRow);
    }

    @Override
    Intent listScreen() {
        // The list screen is opened without any extras.
        return new Intent(this, NPCreditReportList.class);
    }
}
