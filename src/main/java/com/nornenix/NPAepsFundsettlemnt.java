/*
 * Collects a bank, amount, account number and payment mode, and settles through a two-step
 * exchange with a remote service. onCreate fills the payment-mode spinner from two string arrays
 * and requests the bank list, which populateBankList loads into the bank spinner. A valid submit
 * posts a method-"8" request via sendConfirmedSettlement, whose successful reply shows the charge
 * in a confirm dialog. Its positive button, a SettlementConfirmListener, sets method to "9" and
 * reaches sendSettlementRequest through submitSettlementStatic and submitSettlement; success
 * clears the form. Both steps share the method field and the values captured at the click.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;

import com.nornenix.adapter.BankSpinnerAdapter;
import com.nornenix.adapter.ServiceTypeAdapter;
import com.nornenix.callback.ResponseCallback;
import com.nornenix.data.BankItem;
import com.nornenix.data.SessionStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NPAepsFundsettlemnt  extends MainActivity
{
    /**
     * Set only by populateBankList, so it stays null until the bank list reply arrives; before
     * then the bank spinner has no adapter and fires no selection events.
     */
    private BankSpinnerAdapter bankAdapter;
    private ArrayList<BankItem> bankList;
    /**
     * Id of the chosen bank; 0 means nothing chosen yet or the "Select" entry, and the submit
     * click stops at the first check while it is 0.
     */
    private int bankId=0;
    private String bankName = "";
    /**
     * Starts at "8" and becomes "9" only when the confirm dialog's positive button runs; every
     * submit click sets it back to "8", so each settlement asks for its charge first.
     */
    private String method = "8";
    /**
     * Maps each payment-mode name shown in the spinner to the entry at the same index of
     * np_paymentid; filled in onCreate.
     */
    private HashMap<String, String> paymentModeIds;
    /**
     * These three are captured at the submit click and read again later, by the confirm dialog
     * text and by SettlementConfirmListener for the second request, so they must be set before
     * method "9" runs.
     */
    private String settlementAmount;
    private String paymentModeId;
    private String paymentModeName;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Public so SettlementConfirmListener can switch the activity to the second step.
     */
    public final void setMethod(String method) {
        this.method = method;
    }

    /**
     * Looks a view up once and keeps it in viewCache; a null result is not cached, so an id
     * missing from the layout is searched again on every call.
     */
    public View findViewCached(int id) {
        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            if (view == null) {
                return null;
            }

            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npaepssettlement);

        // parseColor throws IllegalArgumentException if the stored theme color string is in a
        // format it does not understand.
        int color= Color.parseColor(SessionStore.getThemeColor());
        ColorDrawable colordrawable = new ColorDrawable(color);
        ActionBar actionBar = getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setBackgroundDrawable(colordrawable);

        paymentModeIds = new HashMap<>();

        String[] nppaymentmode = getResources().getStringArray(R.array.np_paymentmode);
        String[] nppaymentID = getResources().getStringArray(R.array.np_paymentid);

        // Copy of the mode names for the spinner adapter; the String[] itself is still used below
        // to build the id map.
        ArrayList nppayment = new ArrayList(Arrays.asList(Arrays.copyOf(nppaymentmode, nppaymentmode.length)));

        try {
            // The call is asynchronous: the id map and the listeners below are set up before the
            // bank list returns, and populateBankList runs later in this callback.
            callWebService( "<REQTYPE>NPWAGABL</REQTYPE>", "NPWA_GetAgentBankList", "AppService.asmx", this, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    ResponseCallback.DefaultImpls.onResponse(this, jsonObject);
                    populateBankList(jsonObject);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Names and ids are paired by index, so if the user picks nppaymentmode[2], TRMD is sent
        // as nppaymentID[2]. np_paymentid needs at least as many entries as np_paymentmode, and a
        // name that appears twice maps to the id of its last occurrence, since put overwrites.
        int modeCount = nppaymentmode.length;

        for(int i = 0; i < modeCount; ++i) {
            Map<String, String> modeIds = this.paymentModeIds;
            Intrinsics.checkNotNull(modeIds);
            String mode = nppaymentmode[i];
            String modeId = nppaymentID[i];
            modeIds.put(mode, modeId);
        }

        ServiceTypeAdapter paymentmode = new ServiceTypeAdapter(this,R.layout.np_listview_raw,R.id.desc, nppayment);

        Spinner modeSpinner = (Spinner)this.findViewCached(R.id.sp_nppaymentmode);
        Intrinsics.checkNotNull(modeSpinner);
        modeSpinner.setAdapter(paymentmode);


        Spinner bankSpinner = (Spinner)this.findViewCached(R.id.sp_npbanklist);

        // Copies the chosen BankItem's name and id into the fields; picking "Select" sets bankId
        // back to 0.
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                ArrayAdapter adapter = NPAepsFundsettlemnt.this.bankAdapter;
                Intrinsics.checkNotNull(adapter);
                Object item = adapter.getItem(position);
                Intrinsics.checkNotNull(item);
                NPAepsFundsettlemnt.this.setBankName(((BankItem)item).getBankName());
                NPAepsFundsettlemnt.this.setBankId(((BankItem)item).getBankId());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Button)this.findViewCached(R.id.btn_fundnpsettsumbit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {

                // A new submit always starts with the charge request, whatever became of the last.
                method = "8";
                // These values are captured before validation, so each click overwrites them even
                // when a check then fails.
                settlementAmount = ((EditText)findViewCached(R.id.edt_npsettamt)).getText().toString();
                Spinner selectedModeSpinner = (Spinner)findViewCached(R.id.sp_nppaymentmode);
                Intrinsics.checkNotNull(selectedModeSpinner);
                paymentModeName = selectedModeSpinner.getSelectedItem().toString();

                Intrinsics.checkNotNull(NPAepsFundsettlemnt.this.paymentModeIds);
                // Null when the selected name has no entry in the map.
                paymentModeId = NPAepsFundsettlemnt.this.paymentModeIds.get(paymentModeName);

                try {
                    // Checks run in this order and stop at the first failure: bank, amount,
                    // account number, then payment mode, where spinner position 0 counts as not
                    // chosen.
                    if(bankId == 0) {
                        showMessage(NPAepsFundsettlemnt.this,"Please Select Bank", R.drawable.nperror);
                        ((AutoCompleteTextView)findViewCached(R.id.bankList)).requestFocus();
                    }else if (Intrinsics.areEqual(((EditText)findViewCached(R.id.edt_npsettamt)).getText().toString(), "")) {

                        showMessage(NPAepsFundsettlemnt.this,"Please Enter Settlement Amount", R.drawable.nperror);
                        ((EditText)findViewCached(R.id.edt_npsettamt)).requestFocus();
                    }else if(Intrinsics.areEqual(((EditText)findViewCached(R.id.edt_npaccountno)).getText().toString(),"")) {
                        showMessage(NPAepsFundsettlemnt.this,"Please Enter Account No", R.drawable.nperror);
                        ((EditText)findViewCached(R.id.edt_npaccountno)).requestFocus();
                    }
                    else if(((Spinner)findViewCached(R.id.sp_nppaymentmode)).getSelectedItemPosition() == 0) {
                        showMessage(NPAepsFundsettlemnt.this,"Please Select Payment Mode", R.drawable.nperror);
                        ((Spinner)findViewCached(R.id.sp_nppaymentmode)).requestFocus();
                    }
                    else {
                        // Fields are session id, auth key, the method (here always "8"), bank id,
                        // amount and mode id; a put failure is only printed, so the request still
                        // goes out with the fields added so far.
                        JSONObject jsonRequestDataObj = new JSONObject();
                        try {
                            jsonRequestDataObj.put("SSNID", SessionStore.getSessionId());
                            jsonRequestDataObj.put("ASKEY", SessionStore.getAuthKey());
                            jsonRequestDataObj.put("Method",method);
                            jsonRequestDataObj.put("BKID",bankId);
                            jsonRequestDataObj.put("SAMT",settlementAmount);
                            jsonRequestDataObj.put("TRMD",paymentModeId);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }


                        String jsonData = jsonRequestDataObj.toString();

                        String CData = base64Encode(jsonData);
                        // Base64 output can contain '+', '/', '=' and line breaks, so CData is
                        // URL-encoded in the query.
                        String SReqdata="&Method="+method+"&CData="+Uri.encode(CData);
                        Intrinsics.checkNotNull(CData);
                        // The same Base64 text travels twice: URL-encoded in the query, and raw as
                        // the request body.
                        sendConfirmedSettlement(SReqdata,CData);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, a new NPHomePage is started with the pull-in-left
        // transition.
        Intent a = new Intent(this, NPHomePage.class);
        startActivity(a);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    private final void populateBankList(JSONObject object) {
        try {
            // STCODE 0 means the list arrived; any other value shows STMSG as an error. A missing
            // STCODE, BKID or BKNM throws JSONException, which is caught and only printed.
            int STCODE = object.getInt("STCODE");
            if (STCODE == 0) {

                this.bankList = new ArrayList<>();
                // STMSG may be a JSON array or a single object; any other type leaves bankList
                // empty, and the spinner gets an empty adapter.
                Object stmsg = object.get("STMSG");

                if (stmsg instanceof JSONArray) {
                    JSONArray jsonArray = object.getJSONArray("STMSG");

                    int i = 0;
                    // The do-while reads index 0 before checking the length, so an empty array
                    // makes getJSONObject(0) throw, and the catch below then skips setting the
                    // adapter.
                    do {
                        // The array form gets a leading "Select" entry with id 0
                        if (i == 0) {
                            BankItem def = new BankItem();
                            def.setBankId(0);
                            def.setBankName("Select");
                            ArrayList<BankItem> banks = this.bankList;
                            Intrinsics.checkNotNull(banks);
                            banks.add(def);
                        }
                        JSONObject detail = jsonArray.getJSONObject(i);
                        BankItem bnk = new BankItem();
                        bnk.setBankId(detail.getInt("BKID"));


                        String bankTitle = detail.getString("BKNM");
                        bnk.setBankName(bankTitle);

                        ArrayList<BankItem> banks = this.bankList;
                        Intrinsics.checkNotNull(banks);
                        banks.add(bnk);
                    } while (++i < jsonArray.length());
                } else if (stmsg instanceof JSONObject) {
                    // The single-object form adds no "Select" entry, so that bank sits at position
                    // 0 and its own id, not 0, is what a selection stores.
                    JSONObject jsonObject = object.getJSONObject("STMSG");
                    BankItem bnk = new BankItem();
                    bnk.setBankId(jsonObject.getInt("BKID"));

                    String bankTitle = jsonObject.getString("BKNM");
                    bnk.setBankName(bankTitle);

                    ArrayList<BankItem> banks = this.bankList;
                    Intrinsics.checkNotNull(banks);
                    banks.add(bnk);
                }

                // Non-null at this point, since the list was created above; the adapter is given
                // that same list object.
                if (this.bankList != null) {
                    int layout = R.layout.np_listview_raw;
                    ArrayList<BankItem> banks = this.bankList;
                    Intrinsics.checkNotNull(banks);
                    this.bankAdapter = new BankSpinnerAdapter(this, layout, banks);
                    ((Spinner)this.findViewCached(R.id.sp_npbanklist)).setAdapter(this.bankAdapter);
                }
            } else {
                showMessage(this,object.getString("STMSG"), R.drawable.nperror);
            }
        }

        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the UTF-8 bytes of the JSON text; for example "{}" becomes "e30=" followed by a
     * newline.
     */
    public final String base64Encode(String encodeMe) {
        byte[] encodeValue = encodeMe.getBytes(StandardCharsets.UTF_8);
        // DEFAULT wraps lines with '\n' every 76 characters and adds '=' padding.
        return Base64.encodeToString(encodeValue, Base64.DEFAULT);
    }

    /**
     * Sends the first-step request and, on a JSON reply, turns the returned charge into a
     * confirmation dialog; the query carries the method and encoded CData, and the body carries
     * CData as plain text.
     */
    private final void sendConfirmedSettlement(String serviceReqMethodnCData, String CData) {
        showProgressDialog(this);
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = "https://api.payservice.example/NPWAPI/AEPS1Service.ashx?";
        String query = serviceReqMethodnCData;
        urlBuilder.append(baseUrl).append(query);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(urlBuilder.toString());
        request.setPriority(Priority.MEDIUM);
        request.setContentType("application/text");
        request.addStringBody(CData);
        request.build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError error) {
                hideProgressDialog();
                // Request failures land here, shown as "Anerror" plus the library's error detail.
                showMessage(NPAepsFundsettlemnt.this, "Anerror" + error.getErrorDetail(), R.drawable.nperror);
            }

            @Override
            public void onResponse(String sRresponse) {
                try {
                    // A response that does not start with "{" is ignored, once the progress dialog
                    // is hidden.
                    hideProgressDialog();
                    if (StringsKt.startsWith(sRresponse, "{", false)) {
                        JSONObject object = new JSONObject(sRresponse);
                        // Replies carry "Success" and "Error" keys, with the literal string "null"
                        // as their empty value; a reply without "Success" shows nothing.
                        if (object.has("Success")) {
                            // Method 8 returns the charge; the user confirms it before method 9 submits
                            if (method.equals("8") && !Intrinsics.areEqual(object.getString("Success"), "null")) {
                                // trimIndent drops the first and last blank lines and removes the
                                // shared 12-space indent, so the title and Amount lines keep one
                                // leading space and Charge keeps two; with Success "10.00" that
                                // line reads "  Charge : 10.00".
                                String custom = StringsKt.trimIndent("\n             Transaction Confirmation\n            Transaction Mode : " + paymentModeName + "\n" + "            Bank Name : " + bankName + "\n" + "             Amount : " + settlementAmount + "\n" + "              Charge : " + object.getString("Success") + "\n" + "            ");
                                AwesomeInfoDialog dialog = new AwesomeInfoDialog(NPAepsFundsettlemnt.this);
                                dialog.setTitle(R.string.app_name);
                                dialog.setMessage(custom);
                                dialog.setColoredCircle(R.color.dialogInfoBackgroundColor);
                                dialog.setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white);
                                dialog.setCancelable(true);
                                dialog.setPositiveButtonText(NPAepsFundsettlemnt.this.getString(R.string.dialog_yes_button));
                                dialog.setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor);
                                dialog.setPositiveButtonTextColor(R.color.white);

                                dialog.setNegativeButtonText(NPAepsFundsettlemnt.this.getString(R.string.dialog_no_button));
                                dialog.setNegativeButtonbackgroundColor(R.color.dialogInfoBackgroundColor);
                                dialog.setNegativeButtonTextColor(R.color.white);
                                // Step two starts only through this positive button; method stays
                                // "8" unless it runs.
                                dialog.setPositiveButtonClick(new SettlementConfirmListener(NPAepsFundsettlemnt.this));
                                dialog.setNegativeButtonClick(new DialogCancelListener());
                                dialog.show();
                            } else {
                                // Reached when method is not "8" or Success is "null"; getString
                                // throws JSONException if the reply has no "Error" key, and that
                                // is rethrown below.
                                if (!Intrinsics.areEqual(object.getString("Error"), "null")) {
                                    showMessage(NPAepsFundsettlemnt.this, object.getString("Error"), R.drawable.nperror);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Rethrown unchecked, so a malformed reply fails inside the network callback
                    // instead of being swallowed.
                    throw sneakyThrow(e);
                }
            }
        });
    }


    /**
     * Sends the second-step request built by submitSettlement, with the same URL layout, content
     * type and body as sendConfirmedSettlement; only the reply handling differs.
     */
    private final void sendSettlementRequest(String serviceReqMethodnCData, final String CData) {
        showProgressDialog(this);
        StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = "https://api.payservice.example/NPWAPI/AEPS1Service.ashx?";
        String query = serviceReqMethodnCData;
        urlBuilder.append(baseUrl).append(query);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(urlBuilder.toString());
        request.setPriority(Priority.MEDIUM);
        request.setContentType("application/text");
        request.addStringBody(CData);
        request.build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError error) {
                hideProgressDialog();
                showMessage(NPAepsFundsettlemnt.this, "Anerror" + error.getErrorDetail(), R.drawable.nperror);
            }

            @Override
            public void onResponse(String sRresponse) {
                try {
                    hideProgressDialog();
                    if (StringsKt.startsWith(sRresponse, "{", false)) {
                        JSONObject object = new JSONObject(sRresponse);
                        if (object.has("Success")) {
                            // Success while method is "9" clears the amount, the account number
                            // and the payment mode; the bank selection and bankId are kept for the
                            // next settlement.
                            if (method.equals("9") && !Intrinsics.areEqual(object.getString("Success"), "null")) {
                                // The next settlement starts again with the charge request.
                                method = "8";
                                ((EditText)findViewCached(R.id.edt_npsettamt)).setText("");
                                ((EditText)findViewCached(R.id.edt_npaccountno)).setText("");
                                ((Spinner)findViewCached(R.id.sp_nppaymentmode)).setSelection(0);

                            } else {
                                // Same rule as the first step: a non-"null" Error is shown, and a
                                // missing Error key throws.
                                if (!Intrinsics.areEqual(object.getString("Error"), "null")) {
                                    showMessage(NPAepsFundsettlemnt.this, object.getString("Error"), R.drawable.nperror);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }
        });
    }

    // Rethrows a checked exception unchanged from a callback that cannot declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Builds the second-step body with the same fields and encoding as the submit click; the
     * Method value is read from the field, which SettlementConfirmListener has just set to "9".
     */
    private final void submitSettlement(String amount, String paymentMode, int selectedBankId) {
        JSONObject jsonRequestDataObj = new JSONObject();
        try {
            jsonRequestDataObj.put("SSNID", SessionStore.getSessionId());
            jsonRequestDataObj.put("ASKEY", SessionStore.getAuthKey());
            jsonRequestDataObj.put("Method",method);
            jsonRequestDataObj.put("BKID",bankId);
            jsonRequestDataObj.put("SAMT",amount);
            jsonRequestDataObj.put("TRMD",paymentMode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String jsonData = jsonRequestDataObj.toString();

        String CData = base64Encode(jsonData);
        String SReqdata="&Method="+method+"&CData="+Uri.encode(CData);
        Intrinsics.checkNotNull(CData);
        sendSettlementRequest(SReqdata,CData);
    }

    /**
     * Entry point used by SettlementConfirmListener from the dialog's positive button.
     */
    public static final void submitSettlementStatic(NPAepsFundsettlemnt fundsettlemnt, String amount, String paymentMode, int selectedBankId) {
        fundsettlemnt.submitSettlement(amount, paymentMode, selectedBankId);
    }

    /**
     * Called from the bank spinner listener together with setBankId.
     */
    public final void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public final String getBankName() {
        return this.bankName;
    }

    public final void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public final int getBankId() {
        return this.bankId;
    }

    public final String getMethod() {
        return this.method;
    }

    public final BankSpinnerAdapter getBankAdapter() {
        return this.bankAdapter;
    }

    public final String getSettlementAmount() {
        return this.settlementAmount;
    }

    public final String getPaymentModeId() {
        return this.paymentModeId;
    }

    public final String getPaymentModeName() {
        return this.paymentModeName;
    }
}
