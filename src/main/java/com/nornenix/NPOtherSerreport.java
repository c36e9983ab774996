/*
 * Shows utility transaction rows from SessionStore in a vertical RecyclerView, but only when the
 * starting intent carries a "page_type" extra. Back returns to NPOtherUtilitytransactionReport
 * with a slide transition, passing it its page title.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.data.SessionStore;
import com.nornenix.data.UtilityReportItem;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class NPOtherSerreport extends MainActivity
{
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent a = new Intent(this, NPOtherUtilitytransactionReport.class);

        // The previous screen gets its title text through the "pagenm" extra, taken from the
        // npotherutilityreport string resource.
        a.putExtra("pagenm", getResources().getString(R.string.npotherutilityreport));

        startActivity(a);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_npserreport);

        int color= Color.parseColor(SessionStore.getThemeColor());
        ColorDrawable colordrawable = new ColorDrawable(color);
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setBackgroundDrawable(colordrawable);

        RecyclerView list_serReport = findViewById(R.id.list_serReport);

        // Only the presence of the extra matters, not its value; without it the list gets no
        // adapter or layout manager and shows nothing.
        if(getIntent().hasExtra("page_type")) {
            ArrayList<UtilityReportItem> utilityreportlist = SessionStore.getutilitytrnrpt();

            UtilityReportAdapter reportAdapter = new UtilityReportAdapter(utilityreportlist, this);

            list_serReport.setLayoutManager(new LinearLayoutManager(this));
            list_serReport.setItemAnimator(new DefaultItemAnimator());
            list_serReport.setAdapter(reportAdapter);

        }

    }
}
