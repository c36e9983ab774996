/*
 * Runs the flow shared by the report screens. The show button calls MainActivity.callWebService
 * with the subclass's REQTYPE and service method. showRows then checks STCODE, rebuilds the
 * subclass's SessionStore list from the STMSG array and starts the subclass's list screen. The
 * list screen reads that same static list, which is why the list is filled before startActivity is
 * called.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.nornenix.callback.ResponseCallback;
import com.nornenix.data.SessionStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report screen: its button fetches the report's rows from the gateway, keeps them in their
 * SessionStore list and opens the list screen that shows them.
 */
abstract class ReportPage<T> extends MainActivity {

    /** The REQTYPE and the service method of the report request. */
    abstract String requestType();

    /**
     * callWebService uses this name both as the SOAP body element and as the request tag.
     */
    abstract String serviceMethod();

    /** The SessionStore list the list screen reads. */
    abstract ArrayList<T> rows();

    /**
     * Builds one list item from one object of the STMSG array.
     */
    abstract T row(JSONObject answerRow);

    /**
     * The screen started once the rows are stored.
     */
    abstract Intent listScreen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.np_report);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(SessionStore.getThemeColor())));
        // Only screens opened with a pagenm extra change their title, for example the utility
        // report opened from NPHomePage.
        if (getIntent().hasExtra("pagenm")) {
            setTitle(getIntent().getStringExtra("pagenm"));
        }
        findViewById(R.id.btn_showreport).setOnClickListener(v -> callWebService(
                "<REQTYPE>" + requestType() + "</REQTYPE>", serviceMethod(), "AppService.asmx", this,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        showRows(jsonObject);
                    }
                }));
    }

    private void showRows(JSONObject answer) {
        try {
            if (answer.getInt("STCODE") != 0) {
                showMessage(this, answer.getString("STMSG"), R.drawable.nperror);
                return;
            }
            JSONArray stmsg = answer.getJSONArray("STMSG");
            // Clearing first makes each fetch replace the previous one instead of appending to it.
            // A zero-length array leaves the list empty and the list screen still opens.
            rows().clear();
            for (int i = 0; i < stmsg.length(); i++) {
                rows().add(row(stmsg.getJSONObject(i)));
            }
            startActivity(listScreen());
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } catch (JSONException e) {
            // A missing key, or an STMSG that is not an array, ends here. If the failure happens
            // inside the loop, the list is already cleared and partly filled, and the list screen
            // is not opened.
            showMessage(this, getString(R.string.nperror_occured), R.drawable.nperror);
        }
    }
}
