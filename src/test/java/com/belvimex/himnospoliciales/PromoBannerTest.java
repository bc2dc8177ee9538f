/*
 * Serves a promo config and images from a temporary folder through PromoConfigHost and checks what
 * the promo card, the second layer, shows. Each test writes pub.pub and image files with serve and
 * config, then opens the activity. Each fetch is waited for with Screen.awaitPromo. A pause and
 * resume makes the card fetch again, which is how the tests switch configs within one test. The
 * host is started before and stopped after every test over the same class-wide folder.
 */
package com.belvimex.himnospoliciales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.PromoConfigHost;

@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest {
    /**
     * This path under the folder root matches the path part of HOST, so a URL built from HOST
     * names a file written by serve.
     */
    private static final String FOLDER = "example-owner/example-repo/main/projects/himnos-policiales/";
    private static final String HOST = "https://raw.githubusercontent.com/" + FOLDER;
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /**
     * One folder for the whole class; files left by one test stay for the next unless overwritten.
     */
    @ClassRule public static final TemporaryFolder served = new TemporaryFolder();
    private PromoConfigHost host;

    private ActivityController<MainActivity> controller;
    private View banner;

    @Before
    public void startHost() throws Exception {
        Files.createDirectories(served.getRoot().toPath().resolve(FOLDER));
        host = PromoConfigHost.start(served.getRoot().toPath());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private static void serve(String name, byte[] body) throws Exception {
        Files.write(served.getRoot().toPath().resolve(FOLDER + name), body);
    }

    /**
     * A 40 by 30 PNG filled with one colour, so any pixel drawn from it shows that colour.
     */
    private static byte[] image(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static String ad(int id, String image, String link) {
        return "{\"id\":" + id + ",\"image\":\"" + image + "\",\"description\":\"Promo " + id
            + "\",\"button_text\":\"Ver\",\"button_url\":\"" + link + "\"}";
    }

    /**
     * Writes pub.pub with selected_id and the ads joined into a JSON array; nothing is escaped, so
     * the ad strings must already be valid JSON.
     */
    private static void config(int selected, String... ads) throws Exception {
        serve("pub.pub", ("{\"selected_id\":" + selected + ",\"ads\":[" + String.join(",", ads) + "]}")
            .getBytes(StandardCharsets.UTF_8));
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        banner = Screen.layers(controller.get()).getChildAt(1);
        Screen.awaitPromo();
    }

    /**
     * The pause and resume is what starts a new fetch, and awaitPromo then waits for it to land.
     */
    private void resume() throws Exception {
        controller.pause().resume();
        Screen.awaitPromo();
    }

    /** The colour drawn at the middle of the card's image. */
    private int cardImage() {
        float w = banner.getWidth(), h = banner.getHeight();
        float cardH = Math.min(w * .132f, h * .075f);
        return Screen.pixel(controller.get(), banner, w * .475f + cardH * .5f, h * .982f - cardH * .5f);
    }

    private RectF button() {
        Screen.draw(controller.get());
        // A copy, so later drawing that changes buttonArea leaves the returned rectangle as it
        // was.
        return new RectF(ReflectionHelpers.<RectF>getField(banner, "buttonArea"));
    }

    @Test
    public void theCardShowsTheSelectedAd() throws Exception {
        serve("red.png", image(RED));
        serve("blue.png", image(BLUE));
        config(2, ad(1, HOST + "blue.png", "https://example.com/1"), ad(2, HOST + "red.png", "https://example.com/2"));
        open();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(RED, cardImage());

        config(1, ad(1, HOST + "blue.png", "https://example.com/1"), ad(2, HOST + "red.png", "https://example.com/2"));
        resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(BLUE, cardImage());
    }

    @Test
    public void itsButtonOpensTheLinkOnAReleaseInside() throws Exception {
        serve("red.png", image(RED));
        config(7, ad(7, HOST + "red.png", "https://example.com/promo"));
        open();
        RectF area = button();
        // Pressing inside, dragging 20 pixels below the button and releasing there must open
        // nothing.
        Screen.touch(controller.get(), MotionEvent.ACTION_DOWN, area.centerX(), area.centerY());
        Screen.touch(controller.get(), MotionEvent.ACTION_MOVE, area.centerX(), area.bottom + 20);
        Screen.touch(controller.get(), MotionEvent.ACTION_UP, area.centerX(), area.bottom + 20);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        Screen.tap(controller.get(), area.centerX(), area.centerY());
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/promo"), opened.getData());

        // Outside its button, a touch reaches the player below: the left button starts a player.
        int[] created = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0]++);
        // The point (10% of the width, 60% of the height) is away from the card's button, so the
        // tap reaches the left player button.
        Screen.tap(controller.get(), banner.getWidth() * .1f, banner.getHeight() * .6f);
        assertEquals(1, created[0]);
    }

    @Test
    public void whatItRejectsKeepsTheCardHidden() throws Exception {
        serve("red.png", image(RED));
        serve("text.png", "no image".getBytes(StandardCharsets.UTF_8));
        String valid = ad(1, HOST + "red.png", "https://example.com/1");
        config(1, valid);
        open();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Each case must hide the card: a selected id with no matching ad, a link that is not
        // https, an image over http, a body that is not an image, and a second ad whose image
        // field is 64 KiB long.
        String[][] rejected = {
            {"2", valid},
            {"1", ad(1, HOST + "red.png", "intent://example.com/1")},
            {"1", ad(1, HOST.replace("https:", "http:") + "red.png", "https://example.com/1")},
            {"1", ad(1, HOST + "text.png", "https://example.com/1")},
            {"1", ad(1, HOST + "red.png", "https://example.com/1"), ad(2, "x".repeat(64 * 1024), "https://example.com/2")},
        };
        for (String[] ads : rejected) {
            config(Integer.parseInt(ads[0]), Arrays.copyOfRange(ads, 1, ads.length));
            resume();
            // The message names the failing case by its joined id and ads.
            assertEquals(String.join(",", ads), View.GONE, banner.getVisibility());
        }

        config(1, valid);
        // With the host down the fetch fails, and the card must hide even though the config itself
        // is valid.
        host.stop();
        try {
            resume();
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            // Restarted in finally so the @After stop always has a running server.
            host = PromoConfigHost.start(served.getRoot().toPath());
        }

        // A result that arrives after onPause is dropped.
        controller.pause().resume().pause();
        Screen.awaitPromo();
        assertEquals(View.GONE, banner.getVisibility());
        resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
