package com.nornenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs each test against a fresh gateway stand-in on this machine, with the helpers the screen
 * tests share: waiting for answers, reading and pressing dialogs, answering the RD service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayTest.ReceiptWebView.class)
public abstract class GatewayTest {
    protected GatewayServer gateway;

    @Before
    public void startGateway() {
        // Port 0 lets the server pick any free port, so the real port is always read back through
        // gateway.port().
        gateway = GatewayServer.start(0);
        // Set before every test, so a redirectTo from an earlier test never carries over into the
        // next one.
        System.setProperty("androidnetworking.redirect", "http://127.0.0.1:" + gateway.port());
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * Test input: a server on this machine that answers every request with answer[0] (a caller may
     * change it between requests); the app's requests go to it until the next test. Stop it after.
     */
    public static HttpServer redirectTo(String... answer) throws IOException {
        // Port 0 means any free port, and a backlog of 0 means the system default. Binding to
        // loopback keeps the server on this machine.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // answer[0] is read on each request, not once at creation, which is why a test can
            // change it between requests.
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes, not characters. An empty answer gives 0, which
            // HttpServer treats as a chunked body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        System.setProperty("androidnetworking.redirect", "http://127.0.0.1:" + other.getAddress().getPort());
        return other;
    }

    /** Idles the main looper until the condition holds; answers arrive from OkHttp's threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up 15 seconds after the first check.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs the callbacks that OkHttp's threads posted to the main looper. Without
            // it the condition would never see their answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Includes the last dialog's message, because a failed wait usually means an
                // unexpected alert is showing.
                fail("timed out; last dialog: " + dialogMessage());
            }
            try {
                // A short sleep lets the network threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        return messageOf(ShadowDialog.getLatestDialog());
    }

    static String messageOf(Dialog dialog) {
        // android.R.id.message is the message view of AlertDialog and ProgressDialog. A dialog
        // without one gives null.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Whether a dialog shown so far in this test had exactly this message. */
    public static boolean shownDialog(String text) {
        // Counts every dialog shown in the test, including ones later dismissed or covered.
        // Calling text.equals keeps a null message from throwing.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> text.equals(messageOf(dialog)));
    }

    /** Whether the wait dialog (ProgressDialog) opened last is still on screen. */
    public static boolean waiting() {
        // Takes the last ProgressDialog shown. It is false if no ProgressDialog was ever shown.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog)
                .reduce((first, second) -> second).map(Dialog::isShowing).orElse(false);
    }

    /** Waits until the shown dialog's message contains text, and returns that message. */
    public static String waitForDialog(String text) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The isShowing check keeps an older, dismissed dialog with the same text from ending
            // the wait.
            return dialog != null && dialog.isShowing() && dialogMessage() != null && dialogMessage().contains(text);
        });
        return dialogMessage();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown last. */
    public static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only AppCompat and framework AlertDialogs are handled. Any other latest dialog throws
        // ClassCastException, and no dialog at all throws NullPointerException.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Runs whatever the button's listener posted before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pressYes() {
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers the activity the screen started last for a result (the RD service) with extras. */
    public static Intent answerStarted(Activity activity, String... keysAndValues) {
        // Consumes the pending request. It throws if the screen started nothing for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // keysAndValues holds key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the request carried no EXTRA_INTENT.
        return request.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Keeps the WebView that loaded data last, so a test can read the receipt it was given. */
    @Implements(WebView.class)
    public static class ReceiptWebView extends ShadowWebView {
        /**
         * Static and never reset, so it still holds the previous test's HTML until a WebView loads
         * data again.
         */
        public static String lastHtml;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl) {
            // The super call keeps the normal ShadowWebView recording; this override only adds
            // lastHtml.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            lastHtml = data;
        }
    }
}
