/*
 * Renders the app once as a person would see it. It starts PromoConfigHost over the host folder
 * under the stubs system property, opens MainActivity, waits for the promo download and one second
 * of looper time, then draws the window into target/screen.png. The host is stopped in finally,
 * whether or not drawing succeeds.
 */
package com.belvimex.himnospoliciales;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PromoConfigHost;

/**
 * The app's start: `mvn test -Dtest=RunApp`. With the promo stand-in serving stubs/host, it opens
 * MainActivity as its host does on a phone-sized screen and writes what the screen shows to
 * target/screen.png. Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class RunApp {
    @Test
    public void start() throws Exception {
        // The stubs system property must be set; without it the getProperty call returns null and
        // Paths.get fails before the host starts.
        PromoConfigHost host = PromoConfigHost.start(Paths.get(System.getProperty("stubs"), "host"));
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The promo thread is joined before the clock moves, so the card's posted result is
            // drawn in the same frame.
            Screen.awaitPromo();
            // A second on, as a person would see it: the host's clock starts near zero, inside
            // the 550 ms that the stop outline shows after a tap at time 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Relative to the working directory, which under Maven is the project folder.
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                Screen.draw(app).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
