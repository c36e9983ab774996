package com.nornenix;

import android.app.ProgressDialog;
import android.content.Context;

import com.allmodulelib.BasePage;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.nornenix.callback.ResponseCallback;
import com.nornenix.data.SessionStore;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the AEPS screens: the wait dialog and the SOAP call to the gateway's web services.
 */
public class MainActivity extends BasePage {

    /**
     * callWebService appends a service file such as AppService.asmx directly, so this base must
     * end with a slash.
     */
    private static final String SERVICE_URL = "https://api.aepsgateway.example/NPWAPI/";

    /**
     * Stays empty until the first answer of this activity is parsed.
     */
    private String resultMessage = "";

    public void showProgressDialog(Context context) {
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage("Please wait...");
        // Back cannot close it. Only the answer or error path of callWebService does.
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    public void hideProgressDialog() {
        closeProgressDialog();
    }

    /** The STMSG of the last answer callWebService handed on. */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * Posts request, with the session's SSNID and ASKEY, as an MRREQ in a SOAP envelope to
     * serviceFile, and hands the MRRESP object of the answer to callback. The answer's JSON is the
     * span from its first '{' to its last '}'.
     */
    public void callWebService(String request, String method, String serviceFile, Context context,
                               ResponseCallback callback) {
        showProgressDialog(context);
        // SSNID and ASKEY follow the caller's elements inside MRREQ, e.g.
        // <MRREQ><REQTYPE>NPWA2FAST</REQTYPE><SSNID>..</SSNID><ASKEY>..</ASKEY></MRREQ>.
        String msg = "<MRREQ>" + request + "<SSNID>" + SessionStore.getSessionId() + "</SSNID><ASKEY>"
                + SessionStore.getAuthKey() + "</ASKEY></MRREQ>";
        // The request is tagged with the method name, so AndroidNetworking can cancel it by that
        // tag.
        AndroidNetworking.post(SERVICE_URL + serviceFile)
                .setContentType("application/soap+xml")
                .addByteBody(buildSoapEnvelope(msg, method).getBytes(StandardCharsets.UTF_8))
                .setTag(method)
                .setPriority(Priority.HIGH)
                .build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Closed first, so the dialog never stays open whatever the answer holds.
                        hideProgressDialog();
                        JSONObject mrresp;
                        try {
                            // The JSON sits inside the SOAP XML. With no '{', or with the last '}'
                            // before the first '{', substring throws, and the catch below handles
                            // it.
                            mrresp = new JSONObject(response.substring(response.indexOf("{"),
                                    response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            // Any unparsable answer, or one without MRRESP, ends here and the
                            // callback is not called.
                            showMessage(context, context.getString(R.string.nperror_occured), R.drawable.nperror);
                            return;
                        }
                        // optString gives an empty string when STMSG is absent. For an object or
                        // array it gives that value's JSON text.
                        resultMessage = mrresp.optString("STMSG");
                        callback.onResponse(mrresp);
                    }

                    @Override
                    public void onError(ANError error) {
                        hideProgressDialog();
                        // Network and HTTP errors never reach the callback.
                        showMessage(context, "Anerror" + error.getErrorDetail(), R.drawable.nperror);
                    }
                });
    }
}
