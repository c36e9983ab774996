/*
 * Configures ReportPage for the utility transaction report. The request sends NPWAUTRPT to
 * NPWA_UtilityReport, each row becomes a UtilityReportItem in SessionStore's utility list, and
 * NPOtherSerreport shows them.
 */
package com.nornenix;

import android.content.Intent;

import com.nornenix.data.SessionStore;
import com.nornenix.data.UtilityReportItem;

import java.util.ArrayList;

import org.json.JSONObject;

/** The utility transaction report; its title comes from the "pagenm" extra. */
public class NPOtherUtilitytransactionReport extends ReportPage<UtilityReportItem> {

    @Override
    String requestType() {
        return "NPWAUTRPT";
    }

    @Override
    String serviceMethod() {
        return "NPWA_UtilityReport";
    }

    @Override
    ArrayList<UtilityReportItem> rows() {
        return SessionStore.getutilitytrnrpt();
    }

    @Override
    UtilityReportItem row(JSONObject answerRow) {
        return new UtilityReportItem(answerRow);
    }

    @Override
    Intent listScreen() {
        // page_type is always "utility" here, whereas the AEPS report passes on the extra it
        // received.
        return new Intent(this, NPOtherSerreport.class).putExtra("page_type", "utility");
    }
}
