package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AepsTest extends GatewayTest {
    static final String READY = "<RDService status=\"READY\" info=\"test\"/>";
    static final String DEVICE = "<DeviceInfo><additional_info><Param name=\"srno\" value=\"1\"/></additional_info></DeviceInfo>";
    static final String PID_OK = "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/><Data type=\"X\">abc</Data></PidData>";

    /** Opens NPAeps with the banks loaded and the customer and device filled in. */
    static NPAeps openForm() {
        NPAeps aeps = Robolectric.buildActivity(NPAeps.class).setup().get();
        waitFor(() -> aeps.getBankList().size() > 0);
        ((EditText) aeps.findViewById(R.id.npet_uid)).setText("123456789012");
        ((EditText) aeps.findViewById(R.id.npet_mobile)).setText("9876543210");
        ((Spinner) aeps.findViewById(R.id.npserviceOption)).setSelection(1);
        waitFor(() -> !aeps.getServicePackage().isEmpty());
        return aeps;
    }

    @Test
    public void cashWithdrawalGoesFromBankPickToReceipt() {
        NPAeps aeps = openForm();
        aeps.findViewById(R.id.npaepsaddmoney_btn).performClick();
        Intent info = answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        assertEquals("in.gov.uidai.rdservice.fp.INFO", info.getAction());
        assertEquals(View.VISIBLE, aeps.findViewById(R.id.llbank).getVisibility());

        ((AutoCompleteTextView) aeps.findViewById(R.id.bankList)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        aeps.findViewById(R.id.fivehundred).performClick();
        aeps.findViewById(R.id.buttonConfirm).performClick();
        answerStarted(aeps, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE);
        Intent capture = answerStarted(aeps, "PID_DATA", PID_OK);
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", capture.getAction());
        assertTrue(capture.getStringExtra("PID_OPTIONS").contains("<CustOpts><Param name=\"srno\" value=\"1\"/></CustOpts>"));
        assertTrue(waitForDialog("Please Confirm Transaction").contains("Amount : 500"));
        pressYes();
        waitForDialog("DO you want reciept");
        pressYes();
        waitFor(() -> ReceiptWebView.lastHtml != null && ReceiptWebView.lastHtml.contains("AEPS1 | "));
        assertTrue(ReceiptWebView.lastHtml.contains("500.00"));
        assertEquals("", ((EditText) aeps.findViewById(R.id.npet_uid)).getText().toString());
    }
}
