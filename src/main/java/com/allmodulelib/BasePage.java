package com.allmodulelib;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shared base of the activities of both packages: the message dialog, the wait dialog that
 * closeProgressDialog closes, and the SOAP envelope the services expect.
 */
public class BasePage extends AppCompatActivity {

    /** The wait dialog last opened through MainActivity; closeProgressDialog closes it. */
    protected static ProgressDialog waitDialog;

    /**
     * Shows message with the app's label as title and one OK button that only closes it. context
     * must be able to show a dialog, since show() runs at once.
     */
    public static void showMessage(Context context, String message, int icon) {
        new AlertDialog.Builder(context)
                .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Does nothing when no wait dialog was opened or it is already closed, so every answer path
     * can call it.
     */
    public static void closeProgressDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /** Wraps msg in a SOAP 1.2 envelope whose body element is named after the service method. */
    public String buildSoapEnvelope(String msg, String method) {
        // msg and method go in as they are, so msg must already be well-formed XML and method a
        // valid element name.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<" + method + ">" + msg + "</" + method + ">"
                + "</soap12:Body></soap12:Envelope>";
    }
}
