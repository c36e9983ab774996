/*
 * Configures ReportPage for the AEPS report. The request sends REQTYPE NPWAAEPSRPT to
 * NPWA_AEPSReport, each answer row becomes an AepsReportItem in SessionStore's AEPS list, and
 * NPAepsrptlist then shows the list.
 */
package com.nornenix;

import android.content.Intent;

import com.nornenix.data.AepsReportItem;
import com.nornenix.data.SessionStore;

import java.util.ArrayList;

import org.json.JSONObject;

/** The AEPS report; its list opens in the mode of the "page_type" extra, "aeps" by default. */
public class NPAEPSReport extends ReportPage<AepsReportItem> {

    @Override
    String requestType() {
        return "NPWAAEPSRPT";
    }

    @Override
    String serviceMethod() {
        return "NPWA_AEPSReport";
    }

    @Override
    ArrayList<AepsReportItem> rows() {
        return SessionStore.getaepsrnrpt();
    }

    @Override
    AepsReportItem row(JSONObject answerRow) {
        return new AepsReportItem(answerRow);
    }

    @Override
    Intent listScreen() {
        // Passes on the mode this screen was opened with. NPHomePage sends "aeps", and when the
        // extra is absent the list still gets "aeps".
        String pageType = getIntent().getStringExtra("page_type");
        return new Intent(this, NPAepsrptlist.class).putExtra("page_type", pageType == null ? "aeps" : pageType);
    }
}
