/*
 * Runs an agent's two-factor fingerprint step: it reads an ID number, a mobile number and a method
 * code from the launching intent, lets the user pick a device type, and then talks to that
 * device's RD service through two activity round trips. onCreate wires the button to a discovery
 * intent. onActivityResult sends the discovery reply to handleRdServiceInfo, which starts a
 * capture intent, and sends the capture reply to handlePidData. After a confirmation dialog the
 * captured data is packed into JSON, Base64 encoded and posted by sendRequest, whose reply picks a
 * success, error or info dialog. The fields aadhaarno, mobileno, methodNo, rdServicePackage and
 * NPFARDCI carry state between these steps, and a success under any method other than "11"
 * switches methodNo to "11" and posts again.
 */
package com.nornenix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;

import com.nornenix.adapter.ServiceTypeAdapter;
import com.nornenix.callback.ResponseCallback;
import com.nornenix.data.SessionStore;

import kotlin.collections.ArraysKt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MainActivity and uses its showMessage and callWebService helpers; the two progress
 * overrides below replace the parent's dialog handling with one stored in NPpleaseWaitDialog.
 */
public final class NPAepsFAAuthentication extends MainActivity {
    private Spinner serviceSpinner;
    /**
     * Filled only by the spinner listener when an entry past position 0 is picked, and used as the
     * target package for both the discovery and the capture intents.
     */
    private String rdServicePackage = "";
    public ProgressDialog NPpleaseWaitDialog;
    /**
     * Keyed by resource id, so after a view is found once, findViewCached returns it without
     * searching the layout again.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell the discovery reply from the capture reply.
     */
    private final int discoveryRequestCode = 7006;
    private final int captureRequestCode = 7000;
    /**
     * Empty until handlePidData stores the captured PID data, and held in HTML-encoded form from
     * then on; both request builders trim it and send it as RDCI.
     */
    private String NPFARDCI = "";
    private String aadhaarno = "";
    private String mobileno = "";
    /**
     * Starts as the "Method" extra and is changed only by the success handler, which moves it to
     * "11" before the second post.
     */
    private String methodNo = "";

    /**
     * Device labels shown by the spinner, loaded in onCreate from NPRDserviceType in array order,
     * so index 0 is the entry the button treats as nothing chosen.
     */
    private ArrayList<String> servicesSupported = new ArrayList<>();

    public final void setMethod(String method) {
        methodNo = method;
    }


    public final void setRdServicePackage(String packageName) {
        rdServicePackage = packageName;
    }


    public final void setNPpleaseWaitDialog(ProgressDialog dialog) {
        NPpleaseWaitDialog = dialog;
    }


    public final void setLoading(boolean bool) {
        // No loading indicator on this screen
    }


    public final String getAadhaarno() {
        return aadhaarno;
    }

    public final String getMobileno() {
        return mobileno;
    }

    public final String getMethodNo() {
        return methodNo;
    }

    public final String getNPFARDCI() {
        return NPFARDCI;
    }

    public final String getRdServicePackage() {
        return rdServicePackage;
    }

    public final ProgressDialog getNPpleaseWaitDialog() {
        return NPpleaseWaitDialog;
    }

    public final Spinner getServiceSpinner() {
        return serviceSpinner;
    }


    /**
     * Builds a new dialog on every call and stores it through setNPpleaseWaitDialog, so
     * hideProgressDialog acts on the latest one. The dialog is shown first; then its window
     * background is made transparent and the npprogress_dialog layout is set. It ignores back
     * presses and outside touches, so only hideProgressDialog closes it.
     */
    @Override
    public void showProgressDialog(Context c) {
        try {
            setNPpleaseWaitDialog(new ProgressDialog(c));
            getNPpleaseWaitDialog().show();
            if (getNPpleaseWaitDialog().getWindow() != null) {
                getNPpleaseWaitDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            getNPpleaseWaitDialog().setContentView(LayoutIds.npprogress_dialog);
            getNPpleaseWaitDialog().setIndeterminate(true);
            getNPpleaseWaitDialog().setCancelable(false);
            getNPpleaseWaitDialog().setCanceledOnTouchOutside(false);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            // A ClassCastException during setup is reported with the generic error text, so the
            // user still gets feedback.
            showMessage(c, c.getResources().getString(StringIds.nperror_occured), DrawableIds.nperror);

        }

    }

    /**
     * Relies on showProgressDialog having run first, because the getter returns null before any
     * dialog is stored; the isShowing check makes a repeated call harmless.
     */
    @Override
    public void hideProgressDialog() {
        if (getNPpleaseWaitDialog().isShowing()) {
            getNPpleaseWaitDialog().dismiss();
        }
    }

    /**
     * Falls back to findViewById and stores only non-null results, so an id that is not yet in the
     * layout is searched again on the next call instead of being remembered as missing.
     */
    public View findViewCached(int id) {
        View viewObj = viewCache.get(id);
        if (viewObj == null) {
            viewObj = findViewById(id);
            if (viewObj != null) {
                viewCache.put(id, viewObj);
            }
        }

        return viewObj;
    }


    /**
     * Turns the text into UTF-8 bytes so non-ASCII characters survive, then encodes with
     * Base64.DEFAULT, which wraps the output into lines of 76 characters and ends it with a
     * newline; the server receives this wrapped form as CData.
     */
    public final String encodeBase64(String encodeMe) {
        byte[] datas = ((encodeMe).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(datas, Base64.DEFAULT);
    }

    /**
     * Posts one request and handles the reply in the listener. RequestType is appended to the
     * query string, for example "&Method=11", and the encoded packet goes in the CData body
     * parameter. The progress dialog opened here is hidden on the JSON path, the plain-text path
     * and the onError path.
     */
    private void sendRequest(String RequestType, String NPFingSignature) {
        showProgressDialog(this);
        ANRequest.PostRequestBuilder networkRequest = AndroidNetworking.post("https://api.aeps-gateway.example/NPWAPIWH/AEPS1Service.ashx?" + RequestType);
        networkRequest.setPriority(Priority.MEDIUM);
        networkRequest.addBodyParameter("CData", NPFingSignature);
        networkRequest.setContentType("application/text");
        networkRequest.build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String sRresponse) {
                try {
                    // Only a reply that starts with "{" is parsed as JSON; any other text is shown
                    // as it is in an info dialog by the outer else branch.
                    if (sRresponse.startsWith("{")) {
                        hideProgressDialog();
                        JSONObject respns = new JSONObject(sRresponse);
                        // A "Success" key is checked first, and "Error" is read only when Success
                        // is missing or holds the text "null". For example,
                        // {"Success":"null","Error":"Bad finger"} shows an error dialog with "Bad
                        // finger", while a Success of "null" with no usable Error shows no dialog.
                        if (respns.has("Success")) {

                            if (!respns.getString("Success").equals("null")) {
                                // The dialog can be cancelled, and cancelling it does not run the
                                // positive-button lambda, so neither the navigation nor the second
                                // post happens in that case.
                                AwesomeInfoDialog successDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                                        .setTitle(SessionStore.getDialogTitle())
                                        .setMessage(respns.getString("Success"))
                                        .setColoredCircle(ColorIds.dialogSuccessBackgroundColor)
                                        .setDialogIconAndColor(DrawableIds.ic_success, ColorIds.white)
                                        .setCancelable(true)
                                        .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                        .setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                                        .setPositiveButtonTextColor(ColorIds.white)
                                        .setPositiveButtonClick(() -> {
                                            // Under method "11" the success ends the flow:
                                            // confirming opens the screen named by the
                                            // "nextpagenm" extra, either NPAeps or NPAdharpay, and
                                            // finishes this one. Any other stage value returns
                                            // early and leaves the user on this screen.
                                            if (methodNo.equals("11")) {
                                                // The launching intent must carry "nextpagenm" on
                                                // this path, because equals is called on the value
                                                // directly.
                                                String stage = getIntent().getStringExtra("nextpagenm");
                                                Intent nextIntent;
                                                if (stage.equals(getResources().getString(StringIds.aeps))) {
                                                    nextIntent = new Intent(NPAepsFAAuthentication.this, NPAeps.class);
                                                } else {
                                                    if (stage.equals(getResources().getString(StringIds.aadharpay))) {
                                                        nextIntent = new Intent(NPAepsFAAuthentication.this, NPAdharpay.class);
                                                    } else {
                                                        return;
                                                    }
                                                }
                                                nextIntent.putExtra("pagenm", "Home");
                                                startActivity(nextIntent);
                                                overridePendingTransition(AnimIds.pull_in_right, AnimIds.push_out_left);
                                                finish();
                                                setLoading(true);
                                            } else {
                                                // Under any other method the success counts as the
                                                // first step. methodNo becomes "11" before the
                                                // packet is built, so both the JSON "Method" field
                                                // and the query string carry "11". The same stored
                                                // RDCI is posted again without a new fingerprint
                                                // capture.
                                                setMethod("11");
                                                JSONObject jsonRequestDataObj = new JSONObject();
                                                try {
                                                    jsonRequestDataObj.put("SSNID", SessionStore.getSessionId());
                                                    jsonRequestDataObj.put("ASKEY", SessionStore.getAuthKey());
                                                    jsonRequestDataObj.put("Method", methodNo);
                                                    jsonRequestDataObj.put("UID", aadhaarno);
                                                    jsonRequestDataObj.put("CNO", mobileno);
                                                    jsonRequestDataObj.put("BIN", 0);
                                                    jsonRequestDataObj.put("BNM", "");
                                                    jsonRequestDataObj.put("AMT", 0);
                                                    jsonRequestDataObj.put("TMD", "31");
                                                    jsonRequestDataObj.put("LAT", SessionStore.getNplatitude());
                                                    jsonRequestDataObj.put("LNG", SessionStore.getNplongitue());
                                                    jsonRequestDataObj.put("RDCI", kotlin.text.StringsKt.trim((CharSequence) NPFARDCI).toString());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                String data = jsonRequestDataObj.toString();
                                                String encodeRequestPacket = encodeBase64(data);
                                                String requestType;
                                                requestType = "&Method=" + methodNo;
                                                sendRequest(requestType, encodeRequestPacket);
                                            }
                                        });
                                successDialog.show();
                            } else {
                                if (respns.has("Error")) {
                                    if (!respns.getString("Error").equals("null")) {

                                        AwesomeInfoDialog errorDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                                                .setTitle(SessionStore.getDialogTitle())
                                                .setMessage(respns.getString("Error"))
                                                .setColoredCircle(ColorIds.dialogErrorBackgroundColor)
                                                .setDialogIconAndColor(DrawableIds.ic_dialog_error, ColorIds.white)
                                                .setCancelable(true)
                                                .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                                .setPositiveButtonbackgroundColor(ColorIds.dialogErrorBackgroundColor)
                                                .setPositiveButtonTextColor(ColorIds.white)
                                                .setPositiveButtonClick(() -> setLoading(true));

                                        errorDialog.show();
                                    }
                                }
                            }

                        } else if (respns.has("Error")) {
                            if (!respns.getString("Error").equals("null")) {

                                AwesomeInfoDialog errorDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                                        .setTitle(SessionStore.getDialogTitle())
                                        .setMessage(respns.getString("Error"))
                                        .setColoredCircle(ColorIds.dialogErrorBackgroundColor)
                                        .setDialogIconAndColor(DrawableIds.ic_dialog_error, ColorIds.white)
                                        .setCancelable(true)
                                        .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                        .setPositiveButtonbackgroundColor(ColorIds.dialogErrorBackgroundColor)
                                        .setPositiveButtonTextColor(ColorIds.white)
                                        .setPositiveButtonClick(() -> setLoading(true));
                                errorDialog.show();
                            }
                        } else {
                            // JSON-looking text with neither key has all its braces removed before
                            // display, so {"Message":"Try later"} appears as "Message":"Try
                            // later".
                            var cleared = sRresponse;
                            cleared = cleared.replace("{", "");
                            cleared = cleared.replace("}", "");
                            AwesomeInfoDialog infoDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                                    .setTitle(SessionStore.getDialogTitle())
                                    .setMessage(cleared)
                                    .setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                                    .setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                                    .setCancelable(true)
                                    .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                    .setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                                    .setPositiveButtonTextColor(ColorIds.white)
                                    .setPositiveButtonClick(() -> {
                                        setLoading(true);
                                    });
                            infoDialog.show();
                        }


                    } else {
                        hideProgressDialog();
                        AwesomeInfoDialog infoDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                                .setTitle(SessionStore.getDialogTitle())
                                .setMessage(sRresponse)
                                .setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                                .setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                                .setCancelable(true)
                                .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                                .setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                                .setPositiveButtonTextColor(ColorIds.white)
                                .setPositiveButtonClick(() -> {
                                    setLoading(true);
                                });
                        infoDialog.show();
                    }
                } catch (JSONException e) {
                    // hideProgressDialog has already run before parsing, so a reply that starts
                    // with "{" but is not valid JSON surfaces as this unchecked exception from the
                    // network callback.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(ANError error) {
                hideProgressDialog();
                // Shows the networking library's error detail after the fixed "Anerror" prefix.
                showMessage(NPAepsFAAuthentication.this, "Anerror" + error.getErrorDetail(), DrawableIds.nperror);
            }
        });
    }

    /**
     * Hands the result back to the calling screen with RESULT_OK: "msg" comes from
     * getResultMessage and "Sertype" from the session's service type.
     */
    private void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("msg", getResultMessage());
        returnIntent.putExtra("Sertype", SessionStore.getServiceType());
        setResult(RESULT_OK, returnIntent);

        finish();
        super.onBackPressed();
    }


    /**
     * With no active session, or an empty service type, back works normally and the home page is
     * opened. Otherwise the session is first closed on the server with an NPWASC request, and
     * finishWithResult runs only when that reply arrives, so the screen stays open until then.
     */
    @Override
    public void onBackPressed() {
        if (!SessionStore.isSessionActive() || "".equals(SessionStore.getServiceType())) {
            super.onBackPressed();
            startActivity(new Intent(NPAepsFAAuthentication.this, NPHomePage.class));
            overridePendingTransition(AnimIds.pull_in_left, AnimIds.push_out_right);
        } else {
            var request = "<REQTYPE>NPWASC</REQTYPE>";
            callWebService(request, "NPWA_SessionClose", "AppService.asmx", NPAepsFAAuthentication.this,
                    new ResponseCallback() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // Runs the interface's default handling of the reply before returning
                            // the result.
                            ResponseCallback.DefaultImpls.onResponse(this, jsonObject);
                            finishWithResult();
                        }
                    });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.np_aepsfaauthentication);

        // Apply the theme color to the action bar
        int color = Color.parseColor(SessionStore.getThemeColor());
        // Color.parseColor above throws IllegalArgumentException for a value that is not a colour
        // string; a value such as "#1565C0" parses.
        ColorDrawable colorDrawable = new ColorDrawable(color);
        // getSupportActionBar returns null when the theme has no action bar; the next line assumes
        // one is present.
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setBackgroundDrawable(colorDrawable);

        TextView mobiletxt = findViewById(IdIds.npet_mobile);
        TextView uidtxt = findViewById(IdIds.npet_uid);
        Button btnscan = findViewById(IdIds.buttonConfirm);
        serviceSpinner = findViewById(IdIds.npserviceOption);

        // String.valueOf turns a missing extra into the four-letter text "null", so these fields
        // are never null, and a missing "AANO" still passes the empty check on the button.
        Intent extras = getIntent();
        aadhaarno = String.valueOf(extras.getStringExtra("AANO"));
        mobileno = String.valueOf(extras.getStringExtra("Mob"));
        methodNo = String.valueOf(extras.getStringExtra("Method"));
        // Methods "10" and "11" only choose which pending-step notice appears here; the same
        // capture flow follows for both.
        if (methodNo.equals("10")) {
            showMessage(this, "Agent 2FA Registration is pending", DrawableIds.ic_dialog_info);
        }
        if (methodNo.equals("11")) {
            showMessage(this, "Agent 2FA Authentication is pending", DrawableIds.ic_dialog_info);
        }

        uidtxt.setText(aadhaarno);
        mobiletxt.setText(mobileno);

        // Device labels and RD service packages come from two resource arrays matched by index, so
        // entry i of NPRDservicePackage belongs to entry i of NPRDserviceType. The packages array
        // must be at least as long as the labels array, and a repeated label keeps the later
        // package.
        HashMap<String, String> packagesByType = new HashMap<>();
        String[] servicesByType = getResources().getStringArray(ArrayIds.NPRDserviceType);
        String[] packagesByArray = getResources().getStringArray(ArrayIds.NPRDservicePackage);
        servicesSupported = new ArrayList<>(ArraysKt.asList(servicesByType));
        for (int i = 0; i < servicesByType.length; ++i) {
            packagesByType.put(servicesByType[i], packagesByArray[i]);
        }
        ServiceTypeAdapter adapter = new ServiceTypeAdapter(NPAepsFAAuthentication.this, LayoutIds.np_listview_raw, IdIds.desc, servicesSupported);
        serviceSpinner.setAdapter(adapter);

        // Restores the last chosen device by looking for the saved package in the packages array;
        // if several entries match, the last match sets the selection.
        for (int i = 0; i < packagesByArray.length; ++i) {
            if (getPreferences(MODE_PRIVATE).getString(getString(StringIds.np_selectedservies), "").equals(packagesByArray[i].toString())) {
                serviceSpinner.setSelection(i);
            }
        }
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Position 0 is never taken as a device, so rdServicePackage keeps its previous
                // value until a real entry is picked. The chosen package is also saved to this
                // activity's private preferences, where the loop above finds it on the next visit.
                if (position > 0) {
                    String selserv = serviceSpinner.getSelectedItem().toString();
                    setRdServicePackage(packagesByType.get(selserv));
                    var sharedPref = getPreferences(MODE_PRIVATE);
                    if (sharedPref == null) {
                        return;
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString(getString(StringIds.np_selectedservies), rdServicePackage);
                    editor.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        // Validate the input, then start RD service discovery for the selected device
        btnscan.setOnClickListener((v) -> {
            // The checks run in order and stop at the first failure: ID, then device type, then
            // mobile number. The mobile number must be exactly 10 characters long, so a
            // 9-character value is rejected; only the length is checked, not whether the
            // characters are digits.
            if (aadhaarno.length() == 0) {
                showMessage(this, getResources().getString(StringIds.plsenteraaharno), DrawableIds.nperror);
                uidtxt.requestFocus();
                return;

            } else if (serviceSpinner.getSelectedItemPosition() == 0) {
                showMessage(this, "Please Select Device Type", DrawableIds.nperror);
                serviceSpinner.requestFocus();
                return;

            } else if (mobileno.length() == 0 || mobileno.length() != 10) {
                showMessage(this, getResources().getString(StringIds.plsentermobileno), DrawableIds.nperror);
                mobiletxt.requestFocus();
                return;

            }

            try {
                // Discovery uses the UIDAI RD service INFO action, limited to the chosen package
                // and wrapped in a chooser; the reply comes back through onActivityResult with
                // discoveryRequestCode.
                Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
                intent.setPackage(rdServicePackage);

                startActivityForResult(Intent.createChooser(intent, "Select app for fingerprint capture"), discoveryRequestCode);
            } catch (Exception ae) {
                ae.printStackTrace();
            }
        });
    }

    /**
     * The result code and the request code both decide the route: an OK result with a null intent
     * is ignored, while any result that is not OK shows a message naming the step that failed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == captureRequestCode) {
                if (intent != null) {
                    handlePidData(intent);
                }
            } else if (requestCode == discoveryRequestCode) {
                if (intent != null) {
                    handleRdServiceInfo(intent);
                }
            }
        } else {
            String message = "Something went wrong! , please try again";
            if (requestCode == captureRequestCode) {
                message = "Fingerprint capture failed! , please try again";
                showMessage(this, message, DrawableIds.nperror);
            } else if (requestCode == discoveryRequestCode) {

                showMessage(this, "Service Discovery Failed! , please try again", DrawableIds.nperror);
            } else {

                showMessage(this, message, DrawableIds.nperror);
            }

        }
    }

    /**
     * The capture reply carries the PID XML under "PID_DATA", and missing or empty data stops here
     * with a message. Otherwise the XML is HTML-encoded, so "<PidData>" is stored as
     * "&lt;PidData&gt;", and nothing is sent until the user confirms the dialog.
     */
    private void handlePidData(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            NPFARDCI = b.getString("PID_DATA", "");
            if (NPFARDCI.equals("") || NPFARDCI.length() == 0) {
                showMessage(this, "Empty data capture , please try again", DrawableIds.nperror);
            } else {
                String message = "";
                try {
                    message = "Please Confirm Authentication \n" +
                            "                AadhaarNo : " + aadhaarno + "\n" +
                            "                MobileNo : " + mobileno + "\n                 ";
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    showMessage(this, getResources().getString(StringIds.nperror_occured), DrawableIds.nperror);
                }
                // Encoding happens after the confirmation text is built and before the dialog is
                // shown, so the stored NPFARDCI is already in encoded form for this send and for
                // the automatic resend under method "11".
                String encodedHtml = TextUtils.htmlEncode(NPFARDCI);
                NPFARDCI = encodedHtml;
                AwesomeInfoDialog infoDialog = new AwesomeInfoDialog(NPAepsFAAuthentication.this)
                        .setTitle(SessionStore.getDialogTitle())
                        .setMessage(message)
                        .setColoredCircle(ColorIds.dialogInfoBackgroundColor)
                        .setDialogIconAndColor(DrawableIds.ic_dialog_info, ColorIds.white)
                        .setCancelable(true)
                        .setPositiveButtonText(getString(StringIds.dialog_ok_button))
                        .setPositiveButtonbackgroundColor(ColorIds.dialogInfoBackgroundColor)
                        .setPositiveButtonTextColor(ColorIds.white)
                        .setPositiveButtonClick(() -> {
                            // Builds the packet from the SessionStore session id and auth key, the
                            // current method, the ID and mobile number, the stored location, fixed
                            // values for BIN, BNM, AMT and TMD, and the trimmed, encoded PID data
                            // as RDCI. The JSON text is then Base64 encoded, and the method is
                            // repeated in the query string.
                            JSONObject jsonRequestDataObj = new JSONObject();
                            try {
                                jsonRequestDataObj.put("SSNID", SessionStore.getSessionId());
                                jsonRequestDataObj.put("ASKEY", SessionStore.getAuthKey());
                                jsonRequestDataObj.put("Method", methodNo);
                                jsonRequestDataObj.put("UID", aadhaarno);
                                jsonRequestDataObj.put("CNO", mobileno);
                                jsonRequestDataObj.put("BIN", 0);
                                jsonRequestDataObj.put("BNM", "");
                                jsonRequestDataObj.put("AMT", 0);
                                jsonRequestDataObj.put("TMD", "31");
                                jsonRequestDataObj.put("LAT", SessionStore.getNplatitude());
                                jsonRequestDataObj.put("LNG", SessionStore.getNplongitue());
                                jsonRequestDataObj.put("RDCI", kotlin.text.StringsKt.trim((CharSequence) NPFARDCI).toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String data = jsonRequestDataObj.toString();
                            String encodeRequestPacket = encodeBase64(data);
                            String requestType;
                            requestType = "&Method=" + methodNo;
                            sendRequest(requestType, encodeRequestPacket);
                        });
                infoDialog.show();
            }

        }
    }

    /**
     * Reads the discovery reply. An info string containing "NOTREADY" stops with the device-status
     * message, an empty one stops with a different message, and anything else starts fingerprint
     * capture through the same package. A missing extras bundle only produces a short toast.
     */
    private void handleRdServiceInfo(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null) {
            String rd_info = b.getString("RD_SERVICE_INFO", "");
            if (rd_info != null) {
                if (rd_info.contains("NOTREADY")) {
                    showMessage(this, getString(StringIds.nprdservicestatus), DrawableIds.nperror);
                } else {
                    if (!rd_info.equals("") && (rd_info.length() != 0)) {
                        try {
                            Intent captureIntent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
                            captureIntent.setPackage(rdServicePackage);
                            // The device's additional info is passed on as custom options
                            String customOpts = "";
                            try {
                                String existingValue = b.getString("DEVICE_INFO", "");
                                // Copies the text between the additional_info tags of DEVICE_INFO
                                // into CustOpts. The offset 17 is the length of
                                // "<additional_info>", so for "<additional_info><Param
                                // name=\"a\"/></additional_info>" the result is the inner Param
                                // element. If the opening tag has no closing tag, the second
                                // substring throws, the exception is caught, and customOpts keeps
                                // everything after the opening tag.
                                if (existingValue.contains("<additional_info>")) {
                                    customOpts = existingValue.substring(existingValue.indexOf("<additional_info>") + 17);
                                    customOpts = customOpts.substring(0, customOpts.indexOf("</additional_info>"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Asks for one fingerprint with the listed type, format, PID version
                            // and timeout, with empty otp and wadh and an UNKNOWN position, and
                            // embeds the device's custom options inside CustOpts.
                            String pidOptions = "<PidOptions ver=\"1.0\">" +
                                    "<Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\"" +
                                    " pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\"" +
                                    " timeout=\"20000\" otp=\"\" wadh=\"\"" +
                                    " posh=\"UNKNOWN\"/><CustOpts>" +
                                    customOpts +
                                    "</CustOpts></PidOptions>";
                            captureIntent.putExtra("PID_OPTIONS", pidOptions);
                            // The capture result comes back through onActivityResult with
                            // captureRequestCode, which leads to handlePidData.
                            startActivityForResult(Intent.createChooser(captureIntent, "Select app for fingerprint capture"), captureRequestCode);
                        } catch (Exception ae) {
                            ae.printStackTrace();
                        }
                    } else {
                        showMessage(this, getString(StringIds.nprdservicestatusother), DrawableIds.nperror);
                    }

                }
            }

        } else {
            Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show();
        }
    }


}
