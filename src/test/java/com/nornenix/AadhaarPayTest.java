/*
 * Robolectric tests of the Aadhaar Pay screen, driven through its widgets and the inherited
 * gateway helpers. openSecondStep fills in the customer, runs the first RD service discovery, and
 * picks a bank and an amount. From there, one test completes a payment through confirmation and
 * receipt, and the other checks that a capture error stops the flow.
 */
package com.nornenix;

import static com.nornenix.AepsTest.DEVICE;
import static com.nornenix.AepsTest.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AadhaarPayTest extends GatewayTest {

    /** NPAdharpay with banks loaded, customer and device filled, after the first discovery. */
    private static NPAdharpay openSecondStep() {
        NPAdharpay pay = Robolectric.buildActivity(NPAdharpay.class).setup().get();
        waitFor(() -> pay.getBanks().size() > 0);
        // Unlike the AEPS screen, Aadhaar Pay keeps the transaction type spinner hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.sp_trntype).getVisibility());
        ((EditText) pay.findViewById(R.id.npet_uid)).setText("123456789012");
        ((EditText) pay.findViewById(R.id.npet_mobile)).setText("9876543210");
        ((Spinner) pay.findViewById(R.id.npserviceOption)).setSelection(2);
        // Choosing a device fills in the fingerprint package asynchronously, so Proceed waits
        // until it is set.
        waitFor(() -> !pay.getFingerprintPackage().isEmpty());
        pay.findViewById(R.id.npaepsaddmoney_btn).performClick();
        // This first discovery answers READY with device info, which reveals the bank section.
        answerStarted(pay, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.llbank).getVisibility());
        AepsTest.pickBank(pay, 2);
        pay.findViewById(R.id.hundred).performClick();
        return pay;
    }

    @Test
    public void aadhaarPayPaymentGoesFromBankPickToReceipt() {
        NPAdharpay pay = openSecondStep();
        ReceiptWebView.lastHtml = null;
        pay.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(pay, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        answerStarted(pay, "PID_DATA", AepsTest.PID_OK);
        String confirm = waitForDialog("Please Confirm Transaction");
        // The confirmation text is also the assertion's failure message, so a mismatch prints what
        // was actually shown.
        assertTrue(confirm, confirm.contains("Amount : 1000") && confirm.contains("Bank : Central Bank"));
        pressYes();
        assertTrue(waitForDialog("DO you want reciept").startsWith("Aadhaar Pay of Rs 1000.00 successful. Available balance Rs 9000.00"));
        pressYes();
        // lastHtml was cleared before Confirm, so this wait passes only on the receipt printed by
        // this payment.
        waitFor(() -> ReceiptWebView.lastHtml != null && ReceiptWebView.lastHtml.contains("Aadhaar Pay"));
        assertTrue(ReceiptWebView.lastHtml.contains("AEPS1 | ") && ReceiptWebView.lastHtml.contains("1000.00"));
        // A completed payment empties the Aadhaar field and hides the bank section again.
        assertEquals("", ((EditText) pay.findViewById(R.id.npet_uid)).getText().toString());
        assertEquals(View.GONE, pay.findViewById(R.id.llbank).getVisibility());
    }

    @Test
    public void captureWithNonZeroErrCodeStopsWithCaptureFailed() {
        NPAdharpay pay = openSecondStep();
        pay.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(pay, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        // errCode 720 is not 0, so the capture counts as failed, and the form keeps its Aadhaar
        // number.
        answerStarted(pay, "PID_DATA", "<PidData><Resp errCode=\"720\" errInfo=\"Device not ready\"/></PidData>");
        assertEquals("Capture Failed", dialogMessage());
        assertEquals("123456789012", ((EditText) pay.findViewById(R.id.npet_uid)).getText().toString());
    }
}
