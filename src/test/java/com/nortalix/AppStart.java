package com.nortalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nornenix.GatewayTest;
import com.nornenix.NPHomePage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not part of the test suite (surefire's default includes skip this name):
 *   mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * With the gateway stand-in running, launches HomePage, opens the AEPS services screen from it and
 * saves a screenshot of each to target/home-page.png and target/aeps-services.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends GatewayTest {

    @Test
    public void start() throws IOException {
        // HomePage and R here are this package's, not com.nornenix's.
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        save(home, "target/home-page.png");
        home.findViewById(R.id.btn_aepsservices).performClick();
        // The services screen is built from the intent HomePage started, so it gets the same
        // extras the button sends.
        NPHomePage services = Robolectric.buildActivity(NPHomePage.class, shadowOf(home).getNextStartedActivity()).setup().get();
        save(services, "target/aeps-services.png");
    }

    static void save(Activity screen, String path) throws IOException {
        View root = screen.getWindow().getDecorView();
        // Under xhdpi's 2x scale, the 360x640dp screen gives a bitmap of about 720x1280 pixels.
        // NATIVE graphics mode is what makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        // target/ is Maven's build directory and already exists during a test run.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
