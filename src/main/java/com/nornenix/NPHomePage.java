/*
 * Sets up the click actions of the AEPS home screen's buttons. Six buttons start their screen
 * directly, with a slide animation. The AEPS and Aadhaar Pay buttons first ask the gateway's 2FA
 * status service; from its answer they start either the chosen screen or NPAepsFAAuthentication,
 * passing the agent's Aadhaar, mobile, method and the chosen screen's name. The report buttons
 * also pass the extras their screens read: page_type for the AEPS report and pagenm for the
 * utility report's title.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.nornenix.callback.ResponseCallback;
import com.nornenix.data.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AEPS services screen, where each AEPS screen's back button leads. AEPS and Aadhaar Pay first
 * ask the gateway for the agent's 2FA state and go through NPAepsFAAuthentication while it is
 * pending.
 */
public class NPHomePage extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.np_homepage);
        // The action bar color comes from SessionStore's theme, the same way the report screens
        // set it.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(SessionStore.getThemeColor())));

        findViewById(R.id.btn_aeps).setOnClickListener(v -> openAfter2FA(NPAeps.class, R.string.aeps));
        findViewById(R.id.btn_aadharpay).setOnClickListener(v -> openAfter2FA(NPAdharpay.class, R.string.aadharpay));
        open(R.id.btn_fundsettlement, new Intent(this, NPAepsFundsettlemnt.class));
        open(R.id.btn_selfbank, new Intent(this, NPSelfBank.class));
        open(R.id.btn_creditcard, new Intent(this, NPIPCreditCardActivity.class));
        open(R.id.btn_aepsreport, new Intent(this, NPAEPSReport.class).putExtra("page_type", "aeps"));
        open(R.id.btn_creditreport, new Intent(this, NP_IPCreditcardReport.class));
        open(R.id.btn_utilityreport, new Intent(this, NPOtherUtilitytransactionReport.class)
                .putExtra("pagenm", getString(R.string.npotherutilityreport)));
    }

    /**
     * The Intent is built once, when the screen is set up, and the same object is reused on every
     * click.
     */
    private void open(int button, Intent intent) {
        findViewById(button).setOnClickListener(v -> {
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        });
    }

    /** Method "10" (registration) or "11" (authentication) pending opens the 2FA screen first. */
    private void openAfter2FA(Class<?> screen, int pageName) {
        // callWebService shows the wait dialog and handles network and parse failures itself, so
        // this callback runs only when an MRRESP object was parsed.
        callWebService("<REQTYPE>NPWA2FAST</REQTYPE>", "NPWA_Agent2FAStatus", "AppService.asmx", this,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // A nonzero STCODE means STMSG holds a message to show rather than the
                            // state object, so nothing is started.
                            if (jsonObject.getInt("STCODE") != 0) {
                                showMessage(NPHomePage.this, jsonObject.getString("STMSG"), R.drawable.nperror);
                                return;
                            }
                            JSONObject state = jsonObject.getJSONObject("STMSG");
                            String method = state.getString("METHOD");
                            Intent intent = new Intent(NPHomePage.this, screen);
                            // Any METHOD value other than "10" or "11" opens the chosen screen
                            // directly.
                            if (method.equals("10") || method.equals("11")) {
                                // nextpagenm carries the text of the aeps or aadharpay string,
                                // whichever button was pressed.
                                intent = new Intent(NPHomePage.this, NPAepsFAAuthentication.class)
                                        .putExtra("AANO", state.getString("AANO"))
                                        .putExtra("Mob", state.getString("MOB"))
                                        .putExtra("Method", method)
                                        .putExtra("nextpagenm", getString(pageName));
                            }
                            startActivity(intent);
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        } catch (JSONException e) {
                            // This is reached when STCODE, STMSG or METHOD is missing, or when
                            // AANO or MOB is missing in the pending case. No screen is started.
                            showMessage(NPHomePage.this, getString(R.string.nperror_occured), R.drawable.nperror);
                        }
                    }
                });
    }
}
