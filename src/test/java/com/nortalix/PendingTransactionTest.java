/*
 * Checks PendingTranscation, which lists recharges kept in the device database's pending table,
 * deletes them, and sends them to the recharge service. insert writes rows with DatabaseHelper
 * using the columns the recharge screens use. openWithThree adds a prepaid, a DTH and a postpaid
 * row before the screen is built, so its first load lists them. executeAll confirms the send-all
 * dialog, and utilityReport asks the gateway which recharges arrived. The tests cover deleting
 * rows, sending every row, a refused recharge, a non-JSON answer and an empty table.
 */
package com.nortalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.allmodulelib.HelperLib.DatabaseHelper;
import com.nornenix.GatewayTest;
import com.nornenix.ReportTest;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J10: pending rows from the device database are listed, deleted and resent to the recharge service. */
public class PendingTransactionTest extends GatewayTest {
    /**
     * A row reads type | number | opcode | Rs. amount, with the amount as stored: "10", not
     * "10.00".
     */
    static final String PREPAID = "Prepaid | 9876543210 | RA | Rs. 10";
    static final String DTH = "Dth | 300012345 | TS | Rs. 250";
    static final String POSTPAID = "Postpaid | 9123456789 | BV | Rs. 499";

    /**
     * A new helper on the Robolectric application reads the same tables the screen uses.
     */
    static DatabaseHelper database() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Test input: a row as the recharge screens store it. */
    static void insert(String type, String number, String amount, String opcode) {
        ContentValues row = new ContentValues();
        row.put("TRNTYPE", type);
        row.put("CUSTNO", number);
        row.put("AMOUNT", amount);
        row.put("OPCODE", opcode);
        database().getWritableDatabase().insert(DatabaseHelper.PENDING_TRANSACTIONS, null, row);
    }

    static PendingTranscation openWithThree() {
        insert("Prepaid", "9876543210", "10", "RA");
        insert("Dth", "300012345", "250", "TS");
        insert("Postpaid", "9123456789", "499", "BV");
        // The rows exist before the activity is built, and the assertions expect them in insert
        // order.
        return Robolectric.buildActivity(PendingTranscation.class).setup().get();
    }

    static List<String> rows(PendingTranscation screen) {
        return ReportTest.rows(screen.findViewById(R.id.recyclerview), R.id.tv_trndetail);
    }

    static int shown(PendingTranscation screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static void executeAll(PendingTranscation screen) {
        screen.findViewById(R.id.btn_alltrn).performClick();
        // The message is compared word for word, so any change to the screen's text fails here.
        assertEquals("Do you want to executed all transactions in online?", dialogMessage());
        pressYes();
    }

    /** The stand-in's utility report answer (NPWAUTRPT), as the app's utility report reads it. */
    String utilityReport() {
        try {
            // Posts a bare NPWAUTRPT request straight to the gateway and returns its answer text,
            // which lists the recharges it recorded.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.port()
                    + "/NPWAPI/AppService.asmx")).POST(HttpRequest.BodyPublishers.ofString(
                    "<Body><R><MRREQ><REQTYPE>NPWAUTRPT</REQTYPE></MRREQ></R></Body>")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so they become assertion failures;
            // this lets waitFor call the method.
            throw new AssertionError(e);
        }
    }

    @Test
    public void listsPendingRowsAndDeletesThem() {
        PendingTranscation screen = openWithThree();
        assertEquals(List.of(PREPAID, DTH, POSTPAID), rows(screen));

        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Deleting index 1, the DTH row, removes it from both the list and the table.
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(List.of(PREPAID, POSTPAID), rows(screen));
        assertEquals(2, database().getPendingTransactions().size());

        // After that delete, index 1 is the postpaid row.
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(List.of(PREPAID), rows(screen));
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // With the table empty, the not-found text shows and the send-all button hides.
        assertEquals(View.VISIBLE, shown(screen, R.id.tv_trnnotfound));
        assertEquals(View.GONE, shown(screen, R.id.btn_alltrn));
    }

    @Test
    public void executeAllSendsEveryRowAndEmptiesTheTable() {
        PendingTranscation screen = openWithThree();
        executeAll(screen);
        // The confirmation shows right after pressing yes, before any answer arrives.
        assertTrue(dialogMessage(), dialogMessage().startsWith("All transactions are executed"));

        // The sends finish off the main thread, so the test waits until the third recharge, RC3,
        // is recorded.
        waitFor(() -> utilityReport().contains("RC3"));
        String report = utilityReport();
        // Amounts are sent with two decimals (10 becomes 10.00), and the stored "Dth" type is sent
        // as "DTH".
        assertTrue(report, report.contains("\"TRNTYP\":\"Prepaid\",\"OPCODE\":\"RA\",\"CMOBNO\":\"9876543210\",\"AMT\":\"10.00\""));
        assertTrue(report, report.contains("\"TRNTYP\":\"DTH\",\"OPCODE\":\"TS\",\"CMOBNO\":\"300012345\",\"AMT\":\"250.00\""));
        assertTrue(report, report.contains("\"TRNTYP\":\"Postpaid\",\"OPCODE\":\"BV\",\"CMOBNO\":\"9123456789\",\"AMT\":\"499.00\""));

        // The screen empties only after the answers arrive; the table is empty too, and the last
        // dialog is still the confirmation, not an error.
        waitFor(() -> shown(screen, R.id.tv_trnnotfound) == View.VISIBLE);
        assertEquals(View.GONE, shown(screen, R.id.recyclerview));
        assertEquals(View.GONE, shown(screen, R.id.btn_alltrn));
        assertTrue(database().getPendingTransactions().isEmpty());
        assertTrue(dialogMessage(), dialogMessage().startsWith("All transactions are executed"));
    }

    @Test
    public void rejectedRechargeShowsItsMessageAndStaysPending() {
        insert("Prepaid", "9876543210", "10", "RA");
        // This 5-digit number is refused by the gateway, so only the 10-digit row is removed and
        // the refused row stays pending.
        insert("Prepaid", "12345", "10", "RA");
        PendingTranscation screen = Robolectric.buildActivity(PendingTranscation.class).setup().get();
        executeAll(screen);
        waitForDialog("Customer mobile number must be 10 digits");
        waitFor(() -> rows(screen).equals(List.of("Prepaid | 12345 | RA | Rs. 10")));
        assertEquals(1, database().getPendingTransactions().size());
    }

    @Test
    public void answerWithoutBraceShowsErrorAndKeepsTheRow() throws Exception {
        // Every app request now gets plain text with no brace, which the screen reports with its
        // generic error string while keeping the row.
        HttpServer plain = redirectTo("Service unavailable");
        try {
            insert("Prepaid", "9876543210", "10", "RA");
            PendingTranscation screen = Robolectric.buildActivity(PendingTranscation.class).setup().get();
            executeAll(screen);
            waitForDialog(screen.getString(R.string.error_occured));
            assertEquals(List.of(PREPAID), rows(screen));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void emptyTableShowsNotFoundAndBackOpensHomePage() {
        PendingTranscation screen = Robolectric.buildActivity(PendingTranscation.class).setup().get();
        assertEquals(View.VISIBLE, shown(screen, R.id.tv_trnnotfound));
        assertEquals(View.GONE, shown(screen, R.id.recyclerview));
        assertEquals(View.GONE, shown(screen, R.id.btn_alltrn));

        // Back must start HomePage explicitly and finish this screen.
        screen.onBackPressed();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
