/*
 * Robolectric tests of the AEPS screen: cash withdrawal, balance enquiry, mini statement, the form
 * checks and gateway errors. Each flow has two steps. Proceed runs an RD service discovery that
 * reveals the bank, action and amount section. Confirm runs discovery again, then a fingerprint
 * capture, before the confirmation dialog appears. The static helpers and the XML constants, which
 * are the RD service answers fed back to the screen, are shared with the Aadhaar Pay and
 * settlement tests.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AepsTest extends GatewayTest {
    /**
     * Status READY lets discovery go on, while NOT_READY makes the screen show its not-ready
     * message instead.
     */
    static final String READY = "<RDService status=\"READY\" info=\"test\"/>";
    static final String NOT_READY = "<RDService status=\"NOTREADY\" info=\"test\"/>";
    /**
     * The device's srno parameter reappears in the capture request as CustOpts, which the
     * withdrawal test checks.
     */
    static final String DEVICE = "<DeviceInfo><additional_info><Param name=\"srno\" value=\"1\"/></additional_info></DeviceInfo>";
    /**
     * errCode 0 marks a successful capture; the Aadhaar Pay test's 720 instead ends with Capture
     * Failed.
     */
    static final String PID_OK = "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/><Data type=\"X\">abc</Data></PidData>";

    /** Opens NPAeps with the banks loaded and the customer and device filled in. */
    static NPAeps openForm() {
        NPAeps aeps = Robolectric.buildActivity(NPAeps.class).setup().get();
        // The bank list loads asynchronously after setup, so nothing can be picked before this
        // wait passes.
        waitFor(() -> aeps.getBankList().size() > 0);
        ((EditText) aeps.findViewById(R.id.npet_uid)).setText("123456789012");
        ((EditText) aeps.findViewById(R.id.npet_mobile)).setText("9876543210");
        ((Spinner) aeps.findViewById(R.id.npserviceOption)).setSelection(1);
        waitFor(() -> !aeps.getServicePackage().isEmpty());
        return aeps;
    }

    /** Proceed, then the first discovery: the form's second step (bank, action, amount). */
    static NPAeps openSecondStep() {
        NPAeps aeps = openForm();
        // This discovery only reveals the second step and starts no capture.
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        return aeps;
    }

    /** Confirm, discovery, capture, and OK on the confirmation: the transaction goes out. */
    static void confirmAndSend(Activity screen) {
        // Confirm repeats discovery before the capture, so both answers are needed, and in this
        // order.
        screen.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(screen, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        answerStarted(screen, "PID_DATA", PID_OK);
        waitForDialog("Please Confirm Transaction");
        pressYes();
    }

    static void pickBank(Activity screen, int position) {
        ((AutoCompleteTextView) screen.findViewById(R.id.bankList)).getOnItemClickListener().onItemClick(null, null, position, 0);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static void chooseAction(NPAeps aeps, int position, String label) {
        ((Spinner) aeps.findViewById(R.id.sp_trntype)).setSelection(position);
        // The action label updates only after the selection is handled, so this waits until it
        // reads the expected text.
        waitFor(() -> text(aeps, R.id.txnaction).equals(label));
    }

    @Test
    public void cashWithdrawalGoesFromBankPickToReceipt() {
        NPAeps aeps = openForm();
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        Intent info = answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        // The first started intent carries the RD service INFO action.
        assertEquals("in.gov.uidai.rdservice.fp.INFO", info.getAction());
        assertEquals(View.VISIBLE, shown(aeps, R.id.llbank));

        pickBank(aeps, 0);
        aeps.findViewById(R.id.fivehundred).performClick();
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        Intent capture = answerStarted(aeps, "PID_DATA", PID_OK);
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", capture.getAction());
        // The srno from DEVICE must be carried into the capture's PID options.
        assertTrue(capture.getStringExtra("PID_OPTIONS").contains("<CustOpts><Param name=\"srno\" value=\"1\"/></CustOpts>"));
        assertTrue(waitForDialog("Please Confirm Transaction").contains("Amount : 500"));
        pressYes();
        // lastHtml is cleared only once the receipt question is up, so the wait below sees just
        // the receipt this press prints.
        waitForDialog("DO you want reciept");
        ReceiptWebView.lastHtml = null;
        pressYes();
        waitFor(() -> ReceiptWebView.lastHtml != null && ReceiptWebView.lastHtml.contains("AEPS1 | "));
        assertTrue(ReceiptWebView.lastHtml.contains("500.00"));
        // A finished withdrawal clears the Aadhaar field.
        assertEquals("", text(aeps, R.id.npet_uid));
    }

    @Test
    public void balanceEnquiryShowsTheBalanceAndKeepsTheForm() throws Exception {
        NPAeps aeps = openSecondStep();
        chooseAction(aeps, 1, "Balance Enquiry");
        pickBank(aeps, 1);
        confirmAndSend(aeps);
        // A balance enquiry moves no money, and its receipt question reports the balance.
        assertTrue(waitForDialog("DO you want reciept").startsWith("Balance Enquiry successful. Available balance Rs 10000.00"));
        ReceiptWebView.lastHtml = null;
        pressYes();
        waitFor(() -> ReceiptWebView.lastHtml != null && ReceiptWebView.lastHtml.contains("Balance Enquiry"));
        assertTrue(ReceiptWebView.lastHtml.contains("Union Bank"));
        // the receipt's logo is an asset the app ships
        String logo = ReceiptWebView.lastHtml.replaceAll("(?s).*src=\"file:///android_asset/([^\"]+)\".*", "$1");
        aeps.getAssets().open(logo).close();
        // a balance enquiry keeps the form for another one
        assertEquals("123456789012", text(aeps, R.id.npet_uid));
        assertEquals(View.VISIBLE, shown(aeps, R.id.buttonConfirm));
    }

    @Test
    public void miniStatementHtmlIsPrintedAndResetsTheForm() {
        NPAeps aeps = openSecondStep();
        chooseAction(aeps, 2, "Mini Statement");
        pickBank(aeps, 0);
        ReceiptWebView.lastHtml = null;
        confirmAndSend(aeps);
        waitFor(() -> ReceiptWebView.lastHtml != null);
        // A mini statement prints at once, without a receipt question, and masks all but the last
        // four Aadhaar digits: 123456789012 becomes XXXXXXXX9012.
        assertTrue(ReceiptWebView.lastHtml.contains("Mini Statement XXXXXXXX9012, balance Rs 10000.00"));
        assertEquals("", text(aeps, R.id.npet_uid));
        // The form goes back to its first step, with Proceed shown and both Confirm and the bank
        // section hidden.
        assertEquals(View.VISIBLE, shown(aeps, R.id.npaepsaddmoney_btn));
        assertEquals(View.GONE, shown(aeps, R.id.buttonConfirm));
        assertEquals(View.GONE, shown(aeps, R.id.llbank));
    }

    private static void expectRefusal(NPAeps aeps, int button, String message) {
        aeps.findViewById(button).performClick();
        assertEquals(message, dialogMessage());
        // A refusal must not start the RD service, so no activity-for-result may be pending.
        assertNull(shadowOf(aeps).getNextStartedActivityForResult());
    }

    @Test
    public void formChecksRunInTheirOrder() {
        NPAeps aeps = Robolectric.buildActivity(NPAeps.class).setup().get();
        waitFor(() -> aeps.getBankList().size() > 0);
        EditText uid = aeps.findViewById(R.id.npet_uid), mobile = aeps.findViewById(R.id.npet_mobile);
        Spinner device = aeps.findViewById(R.id.npserviceOption);
        int proceed = R.id.npaepsaddmoney_btn, confirm = R.id.buttonConfirm;
        // Proceed checks the Aadhaar number, then a ten-digit mobile number (nine digits fail),
        // then the device type.
        expectRefusal(aeps, proceed, "Please Enter Aadhaar Number");
        uid.setText("123456789012");
        mobile.setText("987654321");
        expectRefusal(aeps, proceed, "Please Enter 10 Digit Mobile Number");
        mobile.setText("9876543210");
        expectRefusal(aeps, proceed, "Please Select Device Type");
        device.setSelection(1);
        waitFor(() -> !aeps.getServicePackage().isEmpty());
        aeps.findViewById(proceed).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);

        // With all three fields bad again, Confirm checks Aadhaar first, then the device, then the
        // mobile number, an order unlike Proceed's.
        uid.setText("");
        device.setSelection(0);
        mobile.setText("98765");
        expectRefusal(aeps, confirm, "Please Enter Aadhaar Number");
        uid.setText("123456789012");
        expectRefusal(aeps, confirm, "Please Select Device Type");
        device.setSelection(1);
        expectRefusal(aeps, confirm, "Please Enter 10 Digit Mobile Number");
        mobile.setText("9876543210");
        CheckBox agent = aeps.findViewById(R.id.chkAgentConsent), customer = aeps.findViewById(R.id.chkCustomerConsent);
        agent.setChecked(false);
        customer.setChecked(false);
        // After those three fields come both consents, then whether an amount is present, then a
        // non-zero amount, and last the bank.
        expectRefusal(aeps, confirm, "Please Accept Agent Consent.");
        agent.setChecked(true);
        expectRefusal(aeps, confirm, "Please Accept Customer Consent.");
        customer.setChecked(true);
        expectRefusal(aeps, confirm, "Please Enter Amount");
        ((EditText) aeps.findViewById(R.id.npet_walletamount)).setText("0");
        expectRefusal(aeps, confirm, "Please Enter a Valid Amount");
        // The thousand button fills in an amount, which leaves only the missing bank.
        aeps.findViewById(R.id.thousand).performClick();
        expectRefusal(aeps, confirm, "Please Select Bank");
    }

    @Test
    public void discoveryFirstRevealsTheFormThenStartsTheCaptureUnlessNotReady() {
        NPAeps aeps = openForm();
        // The not-ready text is read from resources, so the assertion follows any change to that
        // string.
        String notReady = aeps.getString(R.string.nprdservicestatus);
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", NOT_READY, "DEVICE_INFO", DEVICE);
        assertEquals(notReady, dialogMessage());
        assertEquals(View.GONE, shown(aeps, R.id.llbank));
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        // An empty status is neither READY nor NOT_READY, so it gets the separate other-status
        // message.
        answerStarted(aeps, "RD_SERVICE_INFO", "", "DEVICE_INFO", DEVICE);
        assertEquals(aeps.getString(R.string.nprdservicestatusother), dialogMessage());
        assertEquals(View.GONE, shown(aeps, R.id.llbank));

        // the first ready discovery only reveals the second step
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        // No capture has been started, because discovery on Proceed never captures.
        assertNull(shadowOf(aeps).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, shown(aeps, R.id.llbank));
        assertEquals(View.GONE, shown(aeps, R.id.npaepsaddmoney_btn));
        // Cash Withdraw is the default action when the second step opens.
        assertEquals("Cash Withdraw", text(aeps, R.id.txnaction));

        pickBank(aeps, 0);
        aeps.findViewById(R.id.fivehundred).performClick();
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", NOT_READY, "DEVICE_INFO", DEVICE);
        // A not-ready discovery on Confirm also stops before capture, and a later ready discovery
        // captures normally.
        assertEquals(notReady, dialogMessage());
        assertNull(shadowOf(aeps).getNextStartedActivityForResult());
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", answerStarted(aeps, "PID_DATA", PID_OK).getAction());
    }

    @Test
    public void gatewayErrorsAreShownAndKeepTheForm() throws Exception {
        NPAeps aeps = openSecondStep();
        // balance enquiry checks no bank, so the default IIN goes out and the gateway refuses it
        chooseAction(aeps, 1, "Balance Enquiry");
        confirmAndSend(aeps);
        // The gateway's Error text becomes the dialog message unchanged.
        assertEquals("Unknown bank IIN '608112'", waitForDialog("Unknown bank"));
        pressYes();
        // After the error is dismissed the second step stays, so a retry needs no Proceed.
        assertEquals(View.VISIBLE, shown(aeps, R.id.buttonConfirm));

        chooseAction(aeps, 0, "Cash Withdraw");
        pickBank(aeps, 0);
        ((EditText) aeps.findViewById(R.id.npet_walletamount)).setText("20000");
        confirmAndSend(aeps);
        assertEquals("Insufficient balance", waitForDialog("Insufficient"));
        assertEquals("123456789012", text(aeps, R.id.npet_uid));

        // an answer with neither Success nor Error is shown without its braces
        HttpServer other = redirectTo("{\"Status\":\"Queued\"}");
        try {
            // This press dismisses the Insufficient balance dialog still open from above.
            pressYes();
            confirmAndSend(aeps);
            assertEquals("\"Status\":\"Queued\"", waitForDialog("Queued"));
        } finally {
            other.stop(0);
        }
    }
}
