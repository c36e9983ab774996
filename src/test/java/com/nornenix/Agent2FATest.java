/*
 * Robolectric test of the agent two-factor path behind the AEPS home button. While registration is
 * pending, the button opens the 2FA screen. That screen registers and authenticates the agent by
 * fingerprint and then opens AEPS. Once this is done, the button opens AEPS directly. The test
 * also checks that the chosen device type is kept for the next visit.
 */
package com.nornenix;

import static com.nornenix.AepsTest.DEVICE;
import static com.nornenix.AepsTest.PID_OK;
import static com.nornenix.AepsTest.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Agent2FATest extends GatewayTest {

    private static Intent nextStarted(NPHomePage home) {
        // The home screen starts its next activity only after asynchronous work, so the test waits
        // for the started intent before taking it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aepsButtonTakesThePendingAgentThrough2FAIntoAeps() {
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class).setup().get();
        home.findViewById(R.id.btn_aeps).performClick();
        Intent started = nextStarted(home);
        assertEquals(NPAepsFAAuthentication.class.getName(), started.getComponent().getClassName());
        // The 2FA screen receives the Method and nextpagenm extras, and nextpagenm names AEPS as
        // the page to open afterwards.
        assertEquals("10", started.getStringExtra("Method"));
        assertEquals("AEPS", started.getStringExtra("nextpagenm"));

        NPAepsFAAuthentication fa = Robolectric.buildActivity(NPAepsFAAuthentication.class, started).setup().get();
        assertEquals("Agent 2FA Registration is pending", dialogMessage());
        // The agent's Aadhaar number and mobile number are already filled in when the screen
        // opens.
        assertEquals("999912345678", ((TextView) fa.findViewById(R.id.npet_uid)).getText().toString());
        assertEquals("9876543210", ((TextView) fa.findViewById(R.id.npet_mobile)).getText().toString());
        fa.findViewById(R.id.buttonConfirm).performClick();
        // Without a device type, Confirm stops before any RD service call.
        assertEquals("Please Select Device Type", dialogMessage());
        ((Spinner) fa.findViewById(R.id.npserviceOption)).setSelection(1);
        // The RD service package is found asynchronously after a device is chosen.
        waitFor(() -> !fa.getRdServicePackage().isEmpty());
        fa.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("in.gov.uidai.rdservice.fp.INFO", answerStarted(fa, "RD_SERVICE_INFO", READY, "DEVICE_INFO", DEVICE).getAction());
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", answerStarted(fa, "PID_DATA", PID_OK).getAction());
        assertTrue(waitForDialog("Please Confirm Authentication").contains("AadhaarNo : 999912345678"));
        pressYes();
        // Registration and authentication each end in their own dialog, and only the last OK opens
        // AEPS and finishes the 2FA screen.
        waitForDialog("Agent 2FA registration successful");
        pressYes();
        waitForDialog("Agent 2FA authentication successful");
        pressYes();
        Intent next = shadowOf(fa).getNextStartedActivity();
        assertEquals(NPAeps.class.getName(), next.getComponent().getClassName());
        assertTrue(fa.isFinishing());
        // the device type picked here is restored on the next visit
        NPAepsFAAuthentication again = Robolectric.buildActivity(NPAepsFAAuthentication.class, started).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.npserviceOption)).getSelectedItemPosition());

        // nothing pending any more: the button opens the AEPS screen itself
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btn_aeps).performClick();
        assertEquals(NPAeps.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
