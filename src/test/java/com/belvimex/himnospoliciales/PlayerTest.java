/*
 * Drives the player screen by tapping the artwork's three button rectangles, then checks
 * Robolectric's shadow media players, the keep-screen-on window flag and drawn pixels. Setup
 * installs three hooks before the activity is built. Data sources are named by their first bytes.
 * Every media info comes from the mutable length and preparing fields. Every created player is
 * appended to players, so player(0) is the first one the app made. Tests set length or preparing
 * before the tap whose player should see them, and advance the main looper with idle to run fades
 * and progress.
 */
package com.belvimex.himnospoliciales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Indices into the artwork's touchRects array, in drawing order.
     */
    private static final int LEFT = 0, STOP = 1, RIGHT = 2;
    /**
     * Button fills: the left button's idle colour, the colour of the button whose anthem plays,
     * and the right button's idle colour.
     */
    private static final int ECUADOR = 0xFFF2C200, ACTIVE = 0xFF2EBD59, POLICE = 0xFF1F5FBF;
    private static final int BAR = 0xFF00D9FF, TRACK = 0xFF7696B6, OUTLINE = 0xFFFFD8D8;

    /**
     * Filled by the create listener in the order the app creates players, and never cleared within
     * a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** What the media engine would report for the next track: its length and its preparing time. */
    private int length = 4_000, preparing = 0;
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private View artwork;

    @Before
    public void openApp() {
        // The media engine's part: each data source is named by the first bytes it plays, so a
        // player can be traced to the raw resource it was given.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileInputStream in = new FileInputStream(fd);
                in.getChannel().position(offset);
                return head(in);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The provider reads the fields each time it is asked, so a change made before a tap
        // reaches the player created by that tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(length, preparing));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        artwork = Screen.layers(app).getChildAt(0);
        // One second of looper time before each test, the same start MainActivityTest draws from.
        idle(1_000);
    }

    /**
     * Returns at most the first 512 bytes, fewer for a shorter stream, as the printed byte list,
     * so two sources match exactly when their heads match.
     */
    private static String head(InputStream in) throws IOException {
        byte[] bytes = new byte[512];
        int read = in.readNBytes(bytes, 0, bytes.length);
        return Arrays.toString(Arrays.copyOf(bytes, read));
    }

    /**
     * Builds the source with the same naming as the transform in setup, so it equals the data
     * source of a player given this raw resource.
     */
    private DataSource anthem(int raw) throws IOException {
        try (InputStream in = app.getResources().openRawResource(raw)) {
            return DataSource.toDataSource(head(in));
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The screen is drawn before touchRects is read, and every call draws again.
     */
    private RectF button(int index) {
        Screen.draw(app);
        return ((RectF[]) ReflectionHelpers.getField(artwork, "touchRects"))[index];
    }

    private void tap(int index) {
        RectF button = button(index);
        Screen.tap(app, button.centerX(), button.centerY());
        // A zero-length idle still runs main-thread work that is already due, such as what the tap
        // posted.
        idle(0);
    }

    /** The fill colour of a button, above its word. */
    private int colour(int index) {
        RectF button = button(index);
        return Screen.pixel(app, artwork, button.centerX(), button.top + button.height() * .15f);
    }

    /** The progress bar's colour at a fraction of its length. */
    private int bar(float fraction) {
        float w = artwork.getWidth();
        // The bar runs from 7% to 93% of the width at 82% of the height; fraction .5 gives x =
        // .07w + .43w = .5w, the middle of the screen.
        return Screen.pixel(app, artwork, w * .07f + w * .86f * fraction, artwork.getHeight() * .82f);
    }

    private ShadowMediaPlayer player(int index) {
        return shadowOf(players.get(index));
    }

    private boolean screenKeptOn() {
        return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void leftButtonPlaysTheEcuadorAnthemFadingIn() throws Exception {
        tap(LEFT);
        assertEquals(State.STARTED, player(0).getState());
        assertEquals(anthem(R.raw.himno_ecuador), player(0).getDataSource());
        assertTrue(screenKeptOn());
        assertEquals(ACTIVE, colour(LEFT));
        assertEquals(POLICE, colour(RIGHT));

        // Volume reaches about half after one second and full by 2.5 s; after one second of a 4 s
        // track, 25% has played, so the bar is filled at .1 and not at .5.
        idle(1_000);
        assertEquals(.5f, player(0).getLeftVolume(), .02f);
        assertEquals(BAR, bar(.1f));
        assertEquals(TRACK, bar(.5f));
        idle(1_500);
        assertEquals(1f, player(0).getLeftVolume(), 0f);
    }

    @Test
    public void rightButtonPlaysThePoliceAnthemInPlaceOfTheOther() throws Exception {
        tap(LEFT);
        tap(RIGHT);
        // Starting the second anthem ends the first player rather than leaving both running.
        assertEquals(State.END, player(0).getState());
        assertEquals(State.STARTED, player(1).getState());
        assertEquals(anthem(R.raw.himno_policia), player(1).getDataSource());
        assertEquals(ECUADOR, colour(LEFT));
        assertEquals(ACTIVE, colour(RIGHT));
    }

    @Test
    public void stopButtonStopsAtOnce() {
        tap(LEFT);
        idle(1_000);
        tap(STOP);
        assertEquals(State.END, player(0).getState());
        assertEquals(0f, player(0).getLeftVolume(), 0f);
        assertFalse(screenKeptOn());
        assertEquals(ECUADOR, colour(LEFT));
        assertEquals(TRACK, bar(.1f));
        RectF stop = button(STOP);
        // Right after a stop tap the stop button shows an outline along its top edge; it is gone
        // 600 ms later.
        assertEquals(OUTLINE, Screen.pixel(app, artwork, stop.centerX(), stop.top));
        idle(600);
        assertNotEquals(OUTLINE, Screen.pixel(app, artwork, stop.centerX(), stop.top));
    }

    @Test
    public void aTrackThatEndsOrFailsIsReleased() {
        // A 1 s track has finished once 1.5 s have passed, so completion alone must release the
        // player and clear the flag.
        length = 1_000;
        tap(LEFT);
        idle(1_500);
        assertEquals(State.END, player(0).getState());
        assertFalse(screenKeptOn());
        assertEquals(ECUADOR, colour(LEFT));

        tap(RIGHT);
        assertTrue(screenKeptOn());
        player(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(State.END, player(1).getState());
        assertFalse(screenKeptOn());
        assertEquals(POLICE, colour(RIGHT));
    }

    @Test
    public void leavingTheAppReleasesThePlayerAndDisposesThePromoCard() {
        tap(LEFT);
        controller.pause().stop();
        assertEquals(State.END, player(0).getState());
        assertFalse(screenKeptOn());
        controller.destroy();
        assertTrue(ReflectionHelpers.<Boolean>getField(Screen.layers(app).getChildAt(1), "disposed"));
    }

    @Test
    public void aNearMissPicksTheButtonWithinTheSlopAndElsewhereNothingHappens() throws Exception {
        RectF left = button(LEFT);
        // Five pixels below the left button still counts as the left button; 40 pixels below
        // reaches no button, so players keeps its single entry.
        Screen.tap(app, left.centerX(), left.bottom + 5);
        assertEquals(anthem(R.raw.himno_ecuador), player(0).getDataSource());
        tap(STOP);
        Screen.tap(app, left.centerX(), left.bottom + 40);
        assertEquals(1, players.size());
    }

    @Test
    public void stepsAndCallbacksOfAnOlderPlayerDoNothingAfterANewerTap() {
        tap(LEFT);
        idle(500);
        // Only the right button's player takes 1 s to prepare; the completion callback of the
        // first player and its pending fade steps must not touch it.
        preparing = 1_000;
        tap(RIGHT);
        player(0).invokeCompletionListener();
        idle(500);
        // Half a second in, the new player is still preparing and its volume has stayed at 0; once
        // preparing ends it starts and the screen stays on.
        assertEquals(State.PREPARING, player(1).getState());
        assertEquals(0f, player(1).getLeftVolume(), 0f);
        idle(1_000);
        assertEquals(State.STARTED, player(1).getState());
        assertTrue(screenKeptOn());
    }
}
