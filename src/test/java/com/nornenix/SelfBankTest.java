/*
 * Checks NPSelfBank, which adds bank accounts through the gateway and lists the saved ones. open
 * builds the screen and dismisses the "No bank account added" alert that a fresh gateway leads to.
 * submit picks a bank by list position and fills account and IFSC before submitting, and addBank
 * also waits for the success alert. savedBanks lays out rv_bankList and reads its rows. The tests
 * cover adding one and then two accounts, answers that are not the expected JSON, and the order of
 * the form checks.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelfBankTest extends GatewayTest {

    /** Opens NPSelfBank on a gateway with no saved account yet: its answer is shown as an alert. */
    static NPSelfBank open() {
        NPSelfBank screen = Robolectric.buildActivity(NPSelfBank.class).setup().get();
        // The fresh gateway has no saved account, so the screen's first load ends in this alert;
        // it is closed before the form is used.
        waitForDialog("No bank account added");
        pressYes();
        return screen;
    }

    /** Picks the bank at position, fills account and IFSC, submits; returns the success alert. */
    static String addBank(NPSelfBank screen, int position, String acno, String ifsc) {
        submit(screen, position, acno, ifsc);
        // Only " added" is matched because the full message also holds the masked account and the
        // bank name.
        return waitForDialog(" added");
    }

    static void submit(NPSelfBank screen, int position, String acno, String ifsc) {
        AutoCompleteTextView picker = screen.findViewById(R.id.np_edtbankList);
        // Calls the listener directly with a null AdapterView, as tapping that dropdown item
        // would; in these tests positions 0, 1 and 2 give State Bank, Union Bank and Central Bank.
        picker.getOnItemClickListener().onItemClick(null, picker, position, 0);
        ((EditText) screen.findViewById(R.id.edt_npaccountno)).setText(acno);
        ((EditText) screen.findViewById(R.id.edt_npifsc)).setText(ifsc);
        screen.findViewById(R.id.btn_npsumbit).performClick();
    }

    /** The texts of the rows rv_bankList shows. */
    static List<String> savedBanks(NPSelfBank screen) {
        RecyclerView list = screen.findViewById(R.id.rv_bankList);
        // A 1000x2000 px measure and layout makes the RecyclerView bind its rows so they can be
        // read as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.desc)).getText().toString());
        }
        return rows;
    }

    @Test
    public void addedBanksAppearInTheSavedList() {
        NPSelfBank screen = open();
        // The saved-banks heading stays hidden until an account exists.
        assertEquals(View.GONE, screen.findViewById(R.id.txt_bankname).getVisibility());

        assertEquals("Bank account XXXXXXXX9012 with State Bank added",
                addBank(screen, 0, "123456789012", "SBIN0001234"));
        // After a success, account, IFSC and the bank picker are all cleared.
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_npaccountno)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_npifsc)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.np_edtbankList)).getText().toString());
        // one saved account: STMSG is a single object
        waitFor(() -> savedBanks(screen).equals(List.of("State Bank XXXXXXXX9012")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_bankname).getVisibility());

        // The 9-digit 987654321 shows as XXXXX4321: the mask is as long as the hidden digits, five
        // here against eight for a 12-digit number.
        addBank(screen, 1, "987654321", "UBIN0005678");
        // two saved accounts: STMSG is an array, listed both
        waitFor(() -> savedBanks(screen).size() > 1);
        List<String> rows = savedBanks(screen);
        assertTrue(rows.toString(), rows.contains("State Bank XXXXXXXX9012"));
        assertTrue(rows.toString(), rows.contains("Union Bank XXXXX4321"));
    }

    @Test
    public void answersThatAreNotTheExpectedJsonAreShownAsReceived() throws Exception {
        NPSelfBank screen = open();
        // A one-element array lets the test change the server's answer between requests by writing
        // answer[0].
        String[] answer = {"Service unavailable"};
        HttpServer server = redirectTo(answer);
        try {
            submit(screen, 0, "123456789012", "SBIN0001234");
            waitForDialog("Service unavailable");
            // After a non-JSON answer the wait dialog must be closed, not left on screen.
            assertFalse(waiting());
            answer[0] = "{\"Success\":null}";
            submit(screen, 0, "123456789012", "SBIN0001234");
            waitForDialog("{\"Success\":null}");

            // a bank list answer that is text with a bracket, not an array
            answer[0] = "Session expired [401]";
            // A new screen requests the bank list when it starts; the answer contains a bracket
            // but is not an array, and shownDialog counts any dialog shown so far.
            Robolectric.buildActivity(NPSelfBank.class).setup();
            waitFor(() -> shownDialog("Session expired [401]"));
        } finally {
            // The redirect property still points at this server, but the next test's setup points
            // it back at its own gateway.
            server.stop(0);
        }
    }

    @Test
    public void formChecksRunInOrderAndGatewayErrorsKeepTheForm() {
        NPSelfBank screen = open();
        EditText account = screen.findViewById(R.id.edt_npaccountno);
        EditText ifsc = screen.findViewById(R.id.edt_npifsc);
        View submit = screen.findViewById(R.id.btn_npsumbit);

        account.setText("123456789012");
        ifsc.setText("SBIN0001234");
        // No bank is picked yet, so that check comes first even with the other fields filled; the
        // alert appears at once, with no wait.
        submit.performClick();
        assertEquals("Please Select Bank", dialogMessage());

        AutoCompleteTextView picker = screen.findViewById(R.id.np_edtbankList);
        picker.getOnItemClickListener().onItemClick(null, picker, 2, 0);
        assertEquals("Central Bank", picker.getText().toString());
        // With a bank picked, clearing the account makes the account check fire next, and then the
        // IFSC check.
        account.setText("");
        submit.performClick();
        assertEquals("Please Enter Account Number", dialogMessage());

        account.setText("123456789012");
        ifsc.setText("");
        submit.performClick();
        assertEquals("Please Enter IFSC Code", dialogMessage());

        // the gateway refuses the IFSC: Success is null, its Error is shown and the form stays
        ifsc.setText("SBIN1234");
        // This IFSC is not empty, so the request reaches the gateway; the gateway's error is shown
        // and the typed values and empty list remain.
        submit.performClick();
        waitForDialog("Invalid IFSC code 'SBIN1234'");
        assertEquals("123456789012", account.getText().toString());
        assertEquals("SBIN1234", ifsc.getText().toString());
        assertTrue(savedBanks(screen).isEmpty());
    }
}
