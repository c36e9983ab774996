/*
 * Shows the report list kept in SessionStore in a vertical RecyclerView, and on back opens
 * NPAEPSReport with a slide transition. The "page_type" extra decides only the mode string given
 * to AepsReportAdapter: "matm" for an exact, case-sensitive match, and "aeps" otherwise, including
 * when the extra is absent.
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

import com.nornenix.adapter.AepsReportAdapter;
import com.nornenix.data.AepsReportItem;
import com.nornenix.data.SessionStore;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NPAepsrptlist extends MainActivity
{
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a new NPAEPSReport is started with the pull-in-left
        // transition.
        Intent a = new Intent(this, NPAEPSReport.class);
        startActivity(a);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npwalletrptlist);

        int color= Color.parseColor(SessionStore.getThemeColor());
        ColorDrawable colordrawable = new ColorDrawable(color);
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setBackgroundDrawable(colordrawable);

        RecyclerView recyclerView = findViewById(R.id.list_walletReport);
        String type = this.getIntent().getStringExtra("page_type");

        // StringsKt.equals with ignoreCase false accepts a null type and treats it as unequal, so
        // a missing extra falls to the else branch.
        if (StringsKt.equals(type, "matm", false)) {
            // Both branches read the same SessionStore list; it must be filled before this screen
            // starts, since nothing here loads it.
            ArrayList<AepsReportItem> list = SessionStore.getaepsrnrpt();
            AepsReportAdapter adapter = new AepsReportAdapter(list, this,"matm");
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        } else {
            ArrayList<AepsReportItem> list = SessionStore.getaepsrnrpt();
            AepsReportAdapter adapter = new AepsReportAdapter(list, this,"aeps");
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        }
    }
}
