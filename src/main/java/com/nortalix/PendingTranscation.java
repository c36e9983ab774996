/*
 * Shows the transactions stored as pending in the local database and lets the user resend them all
 * to the recharge web service. onCreate and refresh load the list through getPendingTransactions
 * and switch between the list with its send-all button and a not-found text. The send-all button's
 * confirmation dialog builds one XML request per entry, chosen by the entry's type, and hands it
 * to sendRequest. Each entry's id is put in UserSession just before its request, sendRequest
 * copies it at once, and the response handler deletes that entry on success and reloads the list.
 * The fields transactions, adapter and requestXml are shared by all these paths.
 */
package com.nortalix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import com.allmodulelib.BasePage;
import com.allmodulelib.HelperLib.DatabaseHelper;
import com.allmodulelib.model.TransactionRecord;
import com.allmodulelib.model.UserSession;
import com.nortalix.adapter.TransactionAdapter;
import com.nortalix.callback.ListCallback;
import com.nortalix.crash.CrashHandler;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Each TransactionAdapter built here is given this activity as its ListCallback; refresh and
 * onItemChanged are the callback methods, and onItemChanged does nothing.
 */
public class PendingTranscation extends BaseActivity implements ListCallback {

    RecyclerView transactionRecycler;
    TransactionAdapter adapter;
    /**
     * The current pending entries. The list is replaced on every reload, and the send-all loop
     * reads it by index.
     */
    ArrayList<TransactionRecord> transactions;
    TextView notFoundView;
    Button allTransactionsButton;
    AlertDialog.Builder dialogBuilder;
    /**
     * The last request built by the send-all loop. It is overwritten for each entry, so each
     * request is passed to sendRequest right after it is built.
     */
    String requestXml;


    @Override
    public void refresh() {
        // Deletes the entry whose id UserSession holds as its record id, then reloads the list.
        // getRecordId must hold a numeric string, or parseInt throws NumberFormatException before
        // anything is deleted.
        dbHelper = new DatabaseHelper(this);
        dbHelper.deleteTransaction(Integer.parseInt(UserSession.getRecordId()));
        transactions = getPendingTransactions();
        // An empty list hides the list and the send-all button and shows the not-found text.
        // Otherwise a new adapter and layout manager are attached each time, rather than updating
        // the old adapter.
        if (transactions.size() == 0) {
            transactionRecycler.setVisibility(View.GONE);
            notFoundView.setVisibility(View.VISIBLE);
            allTransactionsButton.setVisibility(View.GONE);
        } else {
            allTransactionsButton.setVisibility(View.VISIBLE);
            adapter = new TransactionAdapter(transactions, this);
            transactionRecycler.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            transactionRecycler.setLayoutManager(linearLayoutManager);
            transactionRecycler.setAdapter(adapter);
            transactionRecycler.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onItemChanged(int position) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer. Otherwise it goes to HomePage and finishes this
        // screen; CLEAR_TOP removes any activities stacked above an existing HomePage.
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) this.drawerLayout.closeDrawer(GravityCompat.START);
        else {
            Intent intent = new Intent(this, HomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pending_transcation);

        // CrashHandler is installed as the process-wide handler only when the current handler is
        // not already one, so reopening this screen does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        ActionBar actionBar;
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The title is wrapped in a font tag so it renders white over the statusBarColor
        // background set just above.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.pendingtrn) + "</font>"));


        transactionRecycler = findViewById(R.id.recyclerview);
        notFoundView = findViewById(R.id.tv_trnnotfound);
        allTransactionsButton = findViewById(R.id.btn_alltrn);

        // This is the same empty or non-empty layout switch used by refresh and by the response
        // handler.
        transactions = getPendingTransactions();
        if (transactions.size() == 0) {
            notFoundView.setVisibility(View.VISIBLE);
            allTransactionsButton.setVisibility(View.GONE);
            transactionRecycler.setVisibility(View.GONE);
        } else {
            allTransactionsButton.setVisibility(View.VISIBLE);
            adapter = new TransactionAdapter(transactions, this);
            transactionRecycler.setVisibility(View.VISIBLE);
            transactionRecycler.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            transactionRecycler.setLayoutManager(linearLayoutManager);
            transactionRecycler.setAdapter(adapter);
        }

        allTransactionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new builder is made on each click, so the dialog always reflects the current
                // transactions list when OK is pressed.
                dialogBuilder = new AlertDialog.Builder(PendingTranscation.this);
                dialogBuilder.setTitle(R.string.app_name);
                dialogBuilder.setIcon(R.drawable.confirmation);
                dialogBuilder.setMessage("Do you want to executed all transactions in online?");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String trnType;
                        String cmobileno;
                        String amount;
                        String opcode;
                        String refTransId;
                        // Walks every pending entry and sends one request for each. sendRequest
                        // returns before any response arrives, so this loop only queues the
                        // requests, and their results come back later through the listener.
                        for (int i = 0; i < transactions.size(); i++) {
                            trnType = transactions.get(i).getTransactionType();
                            cmobileno = transactions.get(i).getCustomerNumber();
                            amount = transactions.get(i).getAmount();
                            opcode = transactions.get(i).getOperatorCode();
                            refTransId = String.valueOf(transactions.get(i).getId());
                            // Type strings must match exactly, including case; an entry of any
                            // other type gets no request. Prepaid sends MRCH with the customer
                            // number as CMOBNO. Double.parseDouble normalises the amount, so "50"
                            // is sent as 50.0. A non-numeric amount throws NumberFormatException
                            // from this handler.
                            if (trnType.equals("Prepaid")) {
                                requestXml = "<MRREQ>" +
                                        "<REQTYPE>MRCH</REQTYPE>" +
                                        "<MOBILENO>" + UserSession.getMobileNumber().trim() + "</MOBILENO>" +
                                        "<SMSPWD>" + UserSession.getSmsPassword().trim() + "</SMSPWD>" +
                                        "<OPCODE>" + opcode.trim() + "</OPCODE>" +
                                        "<CMOBNO>" + cmobileno.trim() + "</CMOBNO>" +
                                        "<AMT>" + Double.parseDouble(amount) + "</AMT>" +
                                        "<STV>1</STV>" +
                                        "</MRREQ>";
                                // The session reference id is set right before sendRequest, which
                                // copies it into a local before returning. That copy matters
                                // because the next iteration overwrites the session value.
                                UserSession.setReferenceId(refTransId);
                                sendRequest("MobileRecharge", requestXml);
                            }

                            // Dth sends DRCH and puts the customer number in CID instead of
                            // CMOBNO.
                            if (trnType.equals("Dth")) {
                                requestXml = "<MRREQ>" +
                                        "<REQTYPE>DRCH</REQTYPE>" +
                                        "<MOBILENO>" + UserSession.getMobileNumber().trim() + "</MOBILENO>" +
                                        "<SMSPWD>" + UserSession.getSmsPassword().trim() + "</SMSPWD>" +
                                        "<OPCODE>" + opcode.trim() + "</OPCODE>" +
                                        "<CID>" + cmobileno.trim() + "</CID>" +
                                        "<AMT>" + Double.parseDouble(amount) + "</AMT>" +
                                        "<STV>1</STV>" +
                                        "</MRREQ>";
                                UserSession.setReferenceId(refTransId);
                                sendRequest("DTHRecharge", requestXml);


                            }

                            // Postpaid sends PPB and, unlike the other two types, sets STV to 0.
                            if (trnType.equals("Postpaid")) {
                                requestXml = "<MRREQ>" +
                                        "<REQTYPE>PPB</REQTYPE>" +
                                        "<MOBILENO>" + UserSession.getMobileNumber().trim() + "</MOBILENO>" +
                                        "<SMSPWD>" + UserSession.getSmsPassword().trim() + "</SMSPWD>" +
                                        "<OPCODE>" + opcode.trim() + "</OPCODE>" +
                                        "<CMOBNO>" + cmobileno.trim() + "</CMOBNO>" +
                                        "<AMT>" + Double.parseDouble(amount) + "</AMT>" +
                                        "<STV>0</STV>" +
                                        "</MRREQ>";
                                UserSession.setReferenceId(refTransId);
                                sendRequest("PostPaidBillPay", requestXml);

                            }

                            // This message is shown once the last entry has been handed to
                            // sendRequest, which is before any response has come back.
                            if (i == (transactions.size() - 1)) {
                                BasePage.showMessage(PendingTranscation.this, "All transactions are executed succcessfully ", R.drawable.success);
                            }
                        }
                    }
                });
                dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setCancelable(false);// back press does not dismiss the dialog
                dialogBuilder.show();
            }
        });
    }

    /**
     * Wraps msg with buildSoapEnvelope and posts it as a SOAP request to the recharge service,
     * tagged with serviceType. On a response it updates the pending table and redraws the list.
     */
    private void sendRequest(String serviceType, final String msg) {
        String url = "https://recharge-service.example/mRechargewsa/Service.asmx";
        // The entry this request resends; the session's reference id moves on with the next entry.
        final String referenceId = UserSession.getReferenceId();

        try {
            // Any exception while building the envelope or the request falls to the outer catch,
            // which only prints the stack trace; no message is shown to the user.
            final String envelope = buildSoapEnvelope(msg, serviceType);


            ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(url);
            requestBuilder.setContentType("application/soap+xml");
            // getBytes encodes the envelope in the platform default charset.
            requestBuilder.addByteBody(envelope.getBytes());
            requestBuilder.setTag(serviceType);
            requestBuilder.setPriority(Priority.HIGH);

            requestBuilder.build().getAsString(new StringRequestListener() {
                @Override
                public void onResponse(String result) {
                    // An empty response body is ignored: no message is shown and the list is not
                    // reloaded.
                    if (!result.isEmpty()) {
                        try {

                            // The JSON is cut out of the SOAP text from the first opening brace to
                            // the last closing brace. For a body like <r>{"MRRESP":{...}}</r>,
                            // this yields the outer object. With no brace, indexOf returns -1 and
                            // substring throws, and the catch below reports a generic error.
                            int start = result.indexOf("{");
                            int end = result.lastIndexOf("}");
                            String finalResult = result.substring(start, end + 1);
                            JSONObject jsonObjectMain = new JSONObject(finalResult);
                            JSONObject jsonObj = jsonObjectMain.getJSONObject("MRRESP");

                            // STCODE 0 means success. Any other code shows the server's STMSG text
                            // as an error message.
                            int stcode = jsonObj.getInt("STCODE");

                            if (stcode == 0) {
                                jsonObj.getString("STMSG");
                            } else {
                                String failureMSg = jsonObj.getString("STMSG");
                                BasePage.showMessage(PendingTranscation.this, failureMSg, R.drawable.error);
                            }
                            dbHelper = new DatabaseHelper(PendingTranscation.this);

                            // Only an entry the server accepted leaves the pending table; failed
                            // ones stay to be resent. The list is then reloaded.
                            if (stcode == 0) dbHelper.deleteTransaction(Integer.parseInt(referenceId));
                            transactions = getPendingTransactions();
                            if (transactions.size() == 0) {
                                transactionRecycler.setVisibility(View.GONE);
                                notFoundView.setVisibility(View.VISIBLE);
                                allTransactionsButton.setVisibility(View.GONE);

                            } else {
                                allTransactionsButton.setVisibility(View.VISIBLE);
                                adapter = new TransactionAdapter(transactions, PendingTranscation.this);
                                transactionRecycler.setHasFixedSize(true);
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PendingTranscation.this);
                                transactionRecycler.setLayoutManager(linearLayoutManager);
                                transactionRecycler.setAdapter(adapter);
                                transactionRecycler.setVisibility(View.VISIBLE);

                            }
                            // The progress dialog is closed only after a response has been parsed;
                            // the error paths show a message without calling closeProgressDialog.
                            BasePage.closeProgressDialog();
                        } catch (Exception e) {

                            // Lands here on a parse failure, on a missing MRRESP or STCODE, or
                            // when referenceId is not numeric. The user sees the generic error
                            // text, and the entry stays in the table.
                            e.printStackTrace();
                            BasePage.showMessage(PendingTranscation.this, getResources().getString(R.string.error_occured), R.drawable.error);
                        }
                    }

                }

                @Override
                public void onError(ANError error) {
                    // Logs the code, body and detail when an error code is present, otherwise just
                    // the detail. The entry is not deleted, so it stays pending for another
                    // attempt.
                    Log.d("PayUMoneySDK Sample", error.getErrorCode() != 0 ? error.getErrorCode() + "-" + error.getErrorBody() + "-" + error.getErrorDetail() : error.getErrorDetail());
                    BasePage.showMessage(PendingTranscation.this, getResources().getString(R.string.error_occured), R.drawable.error);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();

        }


    }
}
