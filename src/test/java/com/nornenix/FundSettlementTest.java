/*
 * Robolectric tests of the AEPS fund settlement screen, which settles to a bank account saved
 * earlier through NPSelfBank. A submit first passes the form checks, then asks the gateway for the
 * charge and shows it for confirmation. Only a yes sends the settlement; after that the amount,
 * account and mode fields reset while the bank choice stays. The tests cover this two-step flow,
 * refusals and odd answers, and the order of the checks.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FundSettlementTest extends GatewayTest {

    /** Opens the settlement screen and waits until the agent's banks fill its spinner. */
    static NPAepsFundsettlemnt open() {
        NPAepsFundsettlemnt screen = Robolectric.buildActivity(NPAepsFundsettlemnt.class).setup().get();
        // The bank spinner gets its adapter only once the saved banks arrive.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.sp_npbanklist)).getAdapter() != null);
        return screen;
    }

    static void fillAndSubmit(NPAepsFundsettlemnt screen, String amount, String account, int mode) {
        ((EditText) screen.findViewById(R.id.edt_npsettamt)).setText(amount);
        ((EditText) screen.findViewById(R.id.edt_npaccountno)).setText(account);
        ((Spinner) screen.findViewById(R.id.sp_nppaymentmode)).setSelection(mode);
        screen.findViewById(R.id.btn_fundnpsettsumbit).performClick();
    }

    @Test
    public void settlementShowsTheChargeThenSettlesAndAsksAgainNextTime() {
        NPSelfBank self = SelfBankTest.open();
        SelfBankTest.addBank(self, 0, "123456789012", "SBIN0001234");
        SelfBankTest.addBank(self, 1, "987654321", "UBIN0005678");
        NPAepsFundsettlemnt screen = open();
        Spinner banks = screen.findViewById(R.id.sp_npbanklist);
        // Two saved accounts give three spinner entries, and position 2 is the second account, the
        // Union Bank one ending 4321.
        assertEquals(3, banks.getCount());
        banks.setSelection(2);
        // Idling the main looper lets the selection's listener run before the submit.
        shadowOf(Looper.getMainLooper()).idle();

        fillAndSubmit(screen, "1000", "987654321", 1);
        // Mode 1 shows as IMPS, and 1000 carries a charge of 6.00; the 500 by mode 2 below carries
        // 2.50.
        String charge = waitForDialog("Charge : 6.00");
        assertTrue(charge, charge.contains("Transaction Mode : IMPS\nBank Name : Union Bank XXXXX4321\n Amount : 1000"));
        pressYes();
        EditText amount = screen.findViewById(R.id.edt_npsettamt);
        waitFor(() -> amount.getText().length() == 0);
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_npaccountno)).getText().toString());
        assertEquals(0, ((Spinner) screen.findViewById(R.id.sp_nppaymentmode)).getSelectedItemPosition());
        // The bank selection survives the reset.
        assertEquals(2, banks.getSelectedItemPosition());

        // the next settlement again asks for its charge first; "no" sends nothing and keeps the form
        fillAndSubmit(screen, "500", "987654321", 2);
        assertTrue(waitForDialog("Amount : 500").contains("Charge : 2.50"));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("500", amount.getText().toString());
    }

    @Test
    public void aRefusedSettlementAsksForTheChargeAgainAndAnAnswerWithoutBraceFreesTheScreen() throws Exception {
        SelfBankTest.addBank(SelfBankTest.open(), 0, "123456789012", "SBIN0001234");
        NPAepsFundsettlemnt screen = open();
        String[] answer = {"{\"Success\":\"6.00\",\"Error\":null}"};
        // The one-element array lets the test change the server's reply between requests.
        HttpServer server = redirectTo(answer);
        try {
            fillAndSubmit(screen, "1000", "123456789012", 1);
            waitForDialog("Charge : 6.00");
            // Once the charge has been answered, this refusal applies to the settlement itself,
            // and its Error text is shown.
            answer[0] = "{\"Success\":null,\"Error\":\"Bank server down\"}";
            pressYes();
            waitForDialog("Bank server down");
            answer[0] = "{\"Success\":\"6.00\",\"Error\":null}";
            // After a refusal, the next submit asks for the charge again instead of settling
            // directly.
            fillAndSubmit(screen, "1000", "123456789012", 1);
            waitForDialog("Charge : 6.00");
            pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

            // A body that is not JSON ends with the screen no longer busy, which waiting reports.
            answer[0] = "Service unavailable";
            fillAndSubmit(screen, "1000", "123456789012", 1);
            waitFor(() -> !waiting());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void formChecksRunInOrderAndAGatewayErrorIsShown() {
        NPAepsFundsettlemnt empty = Robolectric.buildActivity(NPAepsFundsettlemnt.class).setup().get();
        // With no saved account, the screen says so when it opens, and submit then refuses for
        // lack of a bank.
        waitForDialog("No bank account added");
        empty.findViewById(R.id.btn_fundnpsettsumbit).performClick();
        assertEquals("Please Select Bank", dialogMessage());

        SelfBankTest.addBank(SelfBankTest.open(), 0, "123456789012", "SBIN0001234");
        // one saved account: STMSG is one object, and that bank is the spinner's selection
        NPAepsFundsettlemnt screen = open();
        View submit = screen.findViewById(R.id.btn_fundnpsettsumbit);
        // The checks run in this order: amount, account number, payment mode; an amount of 0
        // passes this screen's presence check.
        submit.performClick();
        assertEquals("Please Enter Settlement Amount", dialogMessage());
        ((EditText) screen.findViewById(R.id.edt_npsettamt)).setText("0");
        submit.performClick();
        assertEquals("Please Enter Account No", dialogMessage());
        ((EditText) screen.findViewById(R.id.edt_npaccountno)).setText("123456789012");
        submit.performClick();
        assertEquals("Please Select Payment Mode", dialogMessage());

        // the gateway refuses amount 0: Success is the text "null", so its Error is shown
        fillAndSubmit(screen, "0", "123456789012", 2);
        waitForDialog("Settlement amount must be a number greater than 0");
        // A gateway refusal keeps the typed amount.
        assertEquals("0", ((EditText) screen.findViewById(R.id.edt_npsettamt)).getText().toString());
    }
}
