/*
 * Checks that each report screen fetches the transactions the gateway server recorded and opens
 * its list screen. Each test records rows by posting straight to the gateway with post, aeps or
 * soap. It builds the report activity and clicks its button through fetch, which waits until the
 * next activity start is queued. open then builds the list screen from that intent and reads each
 * row's desc text. back checks that leaving a list starts the report screen again. GatewayTest
 * starts a new gateway for each test, so the only rows are the ones the test posted.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J7, J8, J9: each report screen fetches what the stand-in recorded and opens its list. */
public class ReportTest extends GatewayTest {

    /** Test input: a transaction posted straight to the stand-in, as another client would. */
    String post(String path, String body) throws Exception {
        // Sends the body as a POST to this test's gateway port with the JDK HTTP client, outside
        // the app, and returns the response text.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.port() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The method number goes in the query and the JSON goes in the body as Base64 of its UTF-8
     * bytes, so aeps("2", json) posts to AEPS1Service.ashx?Method=2.
     */
    String aeps(String method, String json) throws Exception {
        return post("/NPWAPIWH/AEPS1Service.ashx?Method=" + method,
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For example, soap("MobileRecharge", "<AMT>49</AMT>") gives
     * <Envelope><Body><MobileRecharge><MRREQ><AMT>49</AMT></MRREQ></MobileRecharge></Body></Envelope>.
     */
    static String soap(String method, String request) {
        return "<Envelope><Body><" + method + "><MRREQ>" + request + "</MRREQ></" + method + "></Body></Envelope>";
    }

    /** Clicks the report screen's button and returns the intent of the screen it opens. */
    static Intent fetch(Activity report) {
        // Clearing first means the peek below can only see an activity started by this click, not
        // one started during setup.
        shadowOf(report).clearNextStartedActivities();
        report.findViewById(R.id.btn_showreport).performClick();
        // The answer arrives off the main thread, so waitFor idles the main looper until a start
        // is queued and fails after 15 seconds.
        waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
        // Unlike the peek above, this consumes the queued intent.
        return shadowOf(report).getNextStartedActivity();
    }

    /** The texts (view textId) of the rows the list shows once laid out. */
    public static List<String> rows(RecyclerView list, int textId) {
        // A RecyclerView binds no rows until it is measured and laid out; the 6000 px height
        // leaves room for the few rows these tests expect, and rows past that height would not be
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static List<String> open(Intent intent, Class<? extends Activity> screen, int listId) {
        // Checks the target class before building, then passes the intent so the list reads the
        // extras the report put in it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(screen, intent).setup().get();
        return rows(list.findViewById(listId), R.id.desc);
    }

    /** Presses back on a list and returns the screen it starts; the list itself finishes. */
    static Intent back(Activity list, Class<? extends Activity> report) {
        list.onBackPressed();
        // A list is expected to start its report screen explicitly on back, not just close.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(report.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());
        return next;
    }

    @Test
    public void aepsReportListsRecordedTransactionsInBothModes() throws Exception {
        // The assertions below expect this method-2 request with an amount as row 0, "Cash
        // Withdraw | AEPS1", and the method-3 request as row 1, "Balance Enquiry | AEPS2".
        aeps("2", "{\"UID\":\"123456789012\",\"CNO\":\"9876543210\",\"RDCI\":\"x\",\"BIN\":\"601001\",\"AMT\":\"500\"}");
        aeps("3", "{\"UID\":\"123456789012\",\"CNO\":\"9876543210\",\"RDCI\":\"x\",\"BIN\":\"601002\"}");

        // Without a page_type extra the report is expected to pass "aeps" to its list.
        Intent aepsList = fetch(Robolectric.buildActivity(NPAEPSReport.class).setup().get());
        assertEquals("aeps", aepsList.getStringExtra("page_type"));
        List<String> rows = open(aepsList, NPAepsrptlist.class, R.id.list_walletReport);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Cash Withdraw | AEPS1"));
        // BIN 601001 is expected to show as State Bank, and AMT 500 as 500.00 with two decimals.
        assertTrue(rows.get(0), rows.get(0).contains("Bank : State Bank\nAmount : 500.00"));
        // The 12-digit Aadhaar keeps only its last four digits: 123456789012 becomes 8 X's plus
        // 9012.
        assertTrue(rows.get(0), rows.get(0).endsWith("Aadhaar : XXXXXXXX9012"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Balance Enquiry | AEPS2"));

        // With page_type "matm" the same report class lists the two recorded rows again, but each
        // row ends in the mobile number instead of the Aadhaar.
        Intent matm = new Intent(RuntimeEnvironment.getApplication(), NPAEPSReport.class).putExtra("page_type", "matm");
        Intent matmList = fetch(Robolectric.buildActivity(NPAEPSReport.class, matm).setup().get());
        assertEquals("matm", matmList.getStringExtra("page_type"));
        rows = open(matmList, NPAepsrptlist.class, R.id.list_walletReport);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("Mobile : 9876543210"));

        // The list is built from aepsList, so back must lead to NPAEPSReport.
        back(Robolectric.buildActivity(NPAepsrptlist.class, aepsList).setup().get(), NPAEPSReport.class);
    }

    @Test
    public void creditCardReportListsRecordedPayments() throws Exception {
        // Records one credit card payment through the SOAP endpoint; the 16-digit card is expected
        // masked as twelve X's plus 1111, and 1200 as 1200.00.
        post("/NPWAPI/AppService.asmx", soap("NPWA_IPCCBillPayment", "<REQTYPE>NPWAIPCCBP</REQTYPE><CCN>4111111111111111</CCN>"
                + "<CCNM>Asha Rao</CCNM><CMOBNO>9876543210</CMOBNO><AMT>1200</AMT>"));

        Intent intent = fetch(Robolectric.buildActivity(NP_IPCreditcardReport.class).setup().get());
        List<String> rows = open(intent, NPCreditReportList.class, R.id.list_creditReport);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("CC1 | "));
        assertTrue(rows.get(0), rows.get(0).contains("Card : XXXXXXXXXXXX1111 Asha Rao\nMobile : 9876543210\nAmount : 1200.00"));

        back(Robolectric.buildActivity(NPCreditReportList.class, intent).setup().get(), NP_IPCreditcardReport.class);
    }

    @Test
    public void utilityReportListsRechargesOnlyWithPageType() throws Exception {
        post("/mRechargewsa/Service.asmx", soap("MobileRecharge",
                "<REQTYPE>MRCH</REQTYPE><OPCODE>RA</OPCODE><CMOBNO>9876543210</CMOBNO><AMT>49</AMT>"));
        String title = RuntimeEnvironment.getApplication().getString(R.string.npotherutilityreport);
        Activity report = Robolectric.buildActivity(NPOtherUtilitytransactionReport.class, new Intent(RuntimeEnvironment.getApplication(),
                NPOtherUtilitytransactionReport.class).putExtra("pagenm", title)).setup().get();
        assertEquals(title, report.getTitle().toString());

        Intent intent = fetch(report);
        // The utility report has to add page_type: opening the list without it, below, shows no
        // rows.
        assertTrue(intent.hasExtra("page_type"));
        List<String> rows = open(intent, NPOtherSerreport.class, R.id.list_serReport);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Prepaid | RC1"));
        assertTrue(rows.get(0), rows.get(0).contains("Operator : RA\nNumber : 9876543210\nAmount : 49.00"));

        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), NPOtherSerreport.class),
                NPOtherSerreport.class, R.id.list_serReport).isEmpty());

        // Back restarts the report with the same pagenm, so its title survives the round trip.
        Intent again = back(Robolectric.buildActivity(NPOtherSerreport.class, intent).setup().get(), NPOtherUtilitytransactionReport.class);
        assertEquals(title, again.getStringExtra("pagenm"));
    }

    @Test
    public void reportWithNoRowsShowsItsMessageAndOpensNothing() {
        // Nothing was posted, so the fetch returns no rows; the report only alerts, starts no
        // activity and stays open.
        Activity report = Robolectric.buildActivity(NP_IPCreditcardReport.class).setup().get();
        report.findViewById(R.id.btn_showreport).performClick();
        assertEquals("No Record Found", waitForDialog("No Record Found"));
        assertNull(shadowOf(report).getNextStartedActivity());
        assertFalse(report.isFinishing());
    }
}
