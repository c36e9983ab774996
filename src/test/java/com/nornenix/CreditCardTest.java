/*
 * Robolectric tests of the credit card bill payment screen, which sends a device location with
 * each payment. controllerWithLocation clears the stored coordinates, grants location permissions,
 * enables both providers and plants a last known network fix before building the screen, so the
 * screen starts with that fix. submit fills in the four fields, presses submit and returns the
 * dialog text. The tests cover a confirmed payment, the order of the form checks, a gateway
 * refusal, and location updates up to the point where the screen is destroyed.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.nornenix.data.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CreditCardTest extends GatewayTest {

    static Location at(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The time is a caller-given millisecond value; the update test passes one five minutes
        // after the planted fix.
        location.setAltitude(900);
        location.setTime(time);
        return location;
    }

    /** Grants location, sets a last known location and opens the screen with no stored location. */
    static NPIPCreditCardActivity openWithLocation() {
        return controllerWithLocation().get();
    }

    static ActivityController<NPIPCreditCardActivity> controllerWithLocation() {
        // With the stored coordinates emptied, the only location the screen can store is the fix
        // planted below.
        SessionStore.setNplatitude("");
        SessionStore.setNplongitue("");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // This fix, 12.97 and 77.59 at time 1000, is what the payment test later expects in
        // SessionStore.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(12.97, 77.59, 1000));
        return Robolectric.buildActivity(NPIPCreditCardActivity.class).setup();
    }

    static String submit(NPIPCreditCardActivity screen, String card, String name, String mobile, String amount) {
        ((EditText) screen.findViewById(R.id.np_etcreditcardno)).setText(card);
        ((EditText) screen.findViewById(R.id.np_etcredithname)).setText(name);
        ((EditText) screen.findViewById(R.id.np_etmobno)).setText(mobile);
        ((EditText) screen.findViewById(R.id.np_etamount)).setText(amount);
        screen.findViewById(R.id.npcreditsubmit_btn).performClick();
        // Returns the dialog message: a form error, or the confirmation text when every check
        // passes.
        return dialogMessage();
    }

    static String field(NPIPCreditCardActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmedBillPaymentIsAcceptedAndClearsTheForm() {
        NPIPCreditCardActivity screen = openWithLocation();
        // the location the payment sends as LAT and LNG
        assertEquals("12.97", SessionStore.getNplatitude());
        assertEquals("77.59", SessionStore.getNplongitue());

        // The confirmation lists the card, name, mobile number and amount exactly as typed.
        assertEquals("Card No : 1234567890123456\nName : Card Holder\nMobile No : 9876543210\nAmount : 250",
                submit(screen, "1234567890123456", "Card Holder", "9876543210", "250"));
        pressYes();
        // The gateway's acceptance masks all but the last four card digits and formats the amount
        // as 250.00.
        waitForDialog("Card bill payment of Rs 250.00 for XXXXXXXXXXXX3456 accepted, reference CC1");
        for (int id : new int[] {R.id.np_etcreditcardno, R.id.np_etcredithname, R.id.np_etmobno, R.id.np_etamount}) {
            assertEquals("", field(screen, id));
        }
    }

    @Test
    public void formChecksRunInOrderAndARefusedPaymentKeepsTheForm() {
        NPIPCreditCardActivity screen = openWithLocation();
        assertEquals(screen.getString(R.string.npplsentercradno), submit(screen, "", "", "", ""));
        // 14 characters are refused as too short, while 15 characters pass the length check even
        // with dashes in them.
        assertEquals(screen.getString(R.string.npplsentercradnolength), submit(screen, "12345678901234", "", "", ""));
        assertEquals(screen.getString(R.string.np_plsentercradholdername), submit(screen, "1234-5678-9012-", "", "", ""));
        assertEquals(screen.getString(R.string.plsentermobileno), submit(screen, "1234-5678-9012-", "Card Holder", "", ""));
        // Nine mobile digits pass here, because this screen checks the mobile number only for
        // presence, unlike the AEPS form.
        assertEquals(screen.getString(R.string.nppls_amt), submit(screen, "1234-5678-9012-", "Card Holder", "987654321", ""));
        // After the empty-amount check, an amount of 0 is refused as not a correct amount.
        assertEquals(screen.getString(R.string.np_plsentercrectamnt), submit(screen, "1234-5678-9012-", "Card Holder", "987654321", "0"));

        // 15 characters pass the screen, but the gateway wants digits: its message shows, the form stays
        submit(screen, "1234-5678-9012-", "Card Holder", "987654321", "100");
        // This press confirms the submission and sends it to the gateway.
        pressYes();
        waitForDialog("Card number must be 15 or 16 digits");
        assertEquals("1234-5678-9012-", field(screen, R.id.np_etcreditcardno));
        assertEquals("Card Holder", field(screen, R.id.np_etcredithname));
        assertEquals("100", field(screen, R.id.np_etamount));
    }

    @Test
    public void locationUpdateStoresLatitudeAndLongitudeUntilTheScreenIsGone() {
        ActivityController<NPIPCreditCardActivity> controller = controllerWithLocation();
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix comes five minutes, 300000 ms, after the last known fix at 1000 ms.
        shadowOf(manager).simulateLocation(at(28.61, 77.21, 1000 + 5 * 60_000));
        // The listener runs on the main looper, so the looper must be idled before SessionStore is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("28.61", SessionStore.getNplatitude());
        assertEquals("77.21", SessionStore.getNplongitue());

        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // After destroy, the screen is no longer registered for location updates.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));
    }
}
