/*
 * Robolectric tests of the app's start screens and of how it handles failed gateway requests. The
 * first test clicks each HomePage and NPHomePage button through open, which checks the class the
 * started intent names, and then checks the extras some intents carry. Its AEPS and Aadhaar Pay
 * checks depend on order, because agent2fa must complete step 10 and then step 11 before those
 * buttons skip NPAepsFAAuthentication. The second test makes requests fail and checks the message,
 * the wait dialog and that no screen opens.
 */
package com.nortalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.nornenix.GatewayTest;
import com.nornenix.NPAEPSReport;
import com.nornenix.NPAdharpay;
import com.nornenix.NPAeps;
import com.nornenix.NPAepsFAAuthentication;
import com.nornenix.NPAepsFundsettlemnt;
import com.nornenix.NPHomePage;
import com.nornenix.NPIPCreditCardActivity;
import com.nornenix.NPOtherUtilitytransactionReport;
import com.nornenix.NPSelfBank;
import com.nornenix.NP_IPCreditcardReport;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start: HomePage and NPHomePage open every screen; failed gateway requests end in a message. */
public class StartTest extends GatewayTest {

    /** Clicks a button and returns the intent of the screen it starts, checking which screen that is. */
    static Intent open(Activity screen, int button, Class<? extends Activity> expected) {
        // Drops intents left by earlier clicks, so the intent read below can only come from this
        // click.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(button).performClick();
        // Some buttons start their screen only after a gateway answer arrives on another thread,
        // so the test polls for the intent instead of reading it right after the click.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Test input: the agent completes a 2FA step (10 registration, 11 authentication) at the stand-in. */
    void agent2fa(String method) throws Exception {
        // UID and CNO must equal the agent numbers that assert2fa also expects, and RDCI only has
        // to be non-blank.
        String cdata = Base64.getEncoder().encodeToString(("{\"UID\":\"999912345678\",\"CNO\":\"9876543210\",\"RDCI\":\"x\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The Base64 JSON is sent as the raw POST body rather than as a CData form field, and
        // Method is the only query parameter.
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.port()
                + "/NPWAPIWH/AEPS1Service.ashx?Method=" + method)).POST(HttpRequest.BodyPublishers.ofString(cdata)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The answer text doubles as the assertion message, so a rejected step shows the gateway's
        // reason.
        assertTrue(answer, answer.contains("successful"));
    }

    /**
     * Checks the extras on the NPAepsFAAuthentication intent: the pending step, the title of the
     * screen to open after it, and the agent's Aadhaar number and mobile.
     */
    static void assert2fa(Intent intent, String method, String nextPage) {
        assertEquals(method, intent.getStringExtra("Method"));
        assertEquals(nextPage, intent.getStringExtra("nextpagenm"));
        assertEquals("999912345678", intent.getStringExtra("AANO"));
        assertEquals("9876543210", intent.getStringExtra("Mob"));
    }

    static ProgressDialog waitDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back, so after several clicks it returns the wait dialog of
        // the latest request.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ProgressDialog) {
                return (ProgressDialog) shown.get(i);
            }
        }
        throw new AssertionError("no wait dialog was shown");
    }

    @Test
    public void homePageLeadsToEveryScreen() throws Exception {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Building PendingTranscation from the captured intent only checks that it starts with it;
        // nothing on it is asserted.
        Robolectric.buildActivity(PendingTranscation.class, open(home, R.id.btn_pendingtrn, PendingTranscation.class)).setup();
        NPHomePage services = Robolectric.buildActivity(NPHomePage.class, open(home, R.id.btn_aepsservices, NPHomePage.class))
                .setup().get();

        open(services, R.id.btn_fundsettlement, NPAepsFundsettlemnt.class);
        open(services, R.id.btn_selfbank, NPSelfBank.class);
        open(services, R.id.btn_creditcard, NPIPCreditCardActivity.class);
        assertEquals("aeps", open(services, R.id.btn_aepsreport, NPAEPSReport.class).getStringExtra("page_type"));
        open(services, R.id.btn_creditreport, NP_IPCreditcardReport.class);
        assertEquals(services.getString(R.string.npotherutilityreport),
                open(services, R.id.btn_utilityreport, NPOtherUtilitytransactionReport.class).getStringExtra("pagenm"));

        // AEPS and Aadhaar Pay go through 2FA while the stand-in reports a step pending, then straight in.
        assert2fa(open(services, R.id.btn_aeps, NPAepsFAAuthentication.class), "10", services.getString(R.string.aeps));
        // Once registration (10) succeeds, the Aadhaar Pay click below is expected to find step 11
        // pending.
        agent2fa("10");
        assert2fa(open(services, R.id.btn_aadharpay, NPAepsFAAuthentication.class), "11", services.getString(R.string.aadharpay));
        agent2fa("11");
        // With both steps done, the same two buttons go straight to their transaction screens.
        open(services, R.id.btn_aeps, NPAeps.class);
        open(services, R.id.btn_aadharpay, NPAdharpay.class);
    }

    @Test
    public void failedGatewayRequestsEndInAMessageWithTheWaitDialogClosed() throws Exception {
        NPAEPSReport report = Robolectric.buildActivity(NPAEPSReport.class).setup().get();
        // With the gateway down, the request cannot connect, so the expected message is the
        // connectionError detail.
        gateway.stop();
        report.findViewById(R.id.btn_showreport).performClick();
        assertTrue(waitDialog().isShowing());
        waitForDialog("connectionError");
        assertFalse(waitDialog().isShowing());

        // The reply is held in a one-element array so that assigning answer[0] later changes what
        // the running server sends without restarting it.
        String[] answer = {"<html><body>Service unavailable</body></html>"};
        // A reply that is HTML instead of the expected data leads to the app's generic error
        // string, not to connectionError.
        HttpServer plain = redirectTo(answer);
        try {
            report.findViewById(R.id.btn_showreport).performClick();
            assertTrue(waitDialog().isShowing());
            waitForDialog(report.getString(R.string.nperror_occured));
            assertFalse(waitDialog().isShowing());
            assertNull(shadowOf(report).getNextStartedActivity());

            // A 2FA state answer with a non-zero STCODE shows its message and opens nothing.
            answer[0] = "<r>{\"MRRESP\":{\"STCODE\":1,\"STMSG\":\"Agent is not active\"}}</r>";
            NPHomePage services = Robolectric.buildActivity(NPHomePage.class).setup().get();
            services.findViewById(R.id.btn_aeps).performClick();
            waitForDialog("Agent is not active");
            assertNull(shadowOf(services).getNextStartedActivity());
        } finally {
            // Stopped in finally so the server's port is released even when an assertion above
            // fails.
            plain.stop(0);
        }
    }
}
