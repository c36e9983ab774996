/*
 * Displays the credit card list held in SessionStore in a vertical RecyclerView through
 * CreditReportAdapter. The list is read once in onCreate, so it must be stored before this screen
 * opens. Back starts NP_IPCreditcardReport with a slide transition.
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

import com.nornenix.adapter.CreditReportAdapter;
import com.nornenix.data.CreditCardItem;
import com.nornenix.data.SessionStore;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class NPCreditReportList extends MainActivity
{
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent a = new Intent(this, NP_IPCreditcardReport.class);
        startActivity(a);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ipcreditrptlist_layout);

        // The theme color comes from SessionStore, as on the other report screens; parseColor
        // throws for a string it does not recognize.
        int color= Color.parseColor(SessionStore.getThemeColor());
        ColorDrawable colordrawable = new ColorDrawable(color);
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setBackgroundDrawable(colordrawable);

        RecyclerView list_creditReport = findViewById(R.id.list_creditReport);

        // The adapter is given the list object returned by SessionStore; nothing here refreshes it
        // later.
        ArrayList<CreditCardItem> npcreditcardlist = SessionStore.getNpcreditcardlist();

        CreditReportAdapter adapter = new CreditReportAdapter(this, npcreditcardlist);

        list_creditReport.setLayoutManager(new LinearLayoutManager(this));
        list_creditReport.setItemAnimator(new DefaultItemAnimator());
        list_creditReport.setAdapter(adapter);


    }
}
