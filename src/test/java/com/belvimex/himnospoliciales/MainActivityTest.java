/*
 * Starts MainActivity under Robolectric and checks what the package manager reports: MainActivity
 * resolves as the launcher entry, with the ic_launcher icon and the label "Himnos Policiales", and
 * both anthems open as non-empty raw files. It then runs a second of main-looper time and samples
 * drawn pixels of the artwork through Screen, taking the button rectangles from the artwork's
 * touchRects field.
 */
package com.belvimex.himnospoliciales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appOpensOnItsPlayerScreen() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageManager packages = app.getPackageManager();
        ResolveInfo launcher = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
        assertEquals("Himnos Policiales", app.getApplicationInfo().loadLabel(packages).toString());
        for (int anthem : new int[] {R.raw.himno_ecuador, R.raw.himno_policia}) {
            try (AssetFileDescriptor fd = app.getResources().openRawResourceFd(anthem)) {
                assertTrue(fd.getLength() > 0);
            }
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View artwork = Screen.layers(app).getChildAt(0);
        Screen.draw(app);
        // The screen is drawn first and the field is read after, as PlayerTest's button helper
        // also does; indices 0, 1 and 2 are the left, stop and right buttons there.
        RectF[] buttons = ReflectionHelpers.getField(artwork, "touchRects");
        int[] colours = {0xFFF2C200, 0xFFD32F2F, 0xFF1F5FBF};
        for (int i = 0; i < 3; i++) {
            RectF button = buttons[i];
            // The sample sits at the button's centre, 15% of its height below the top, the point
            // PlayerTest calls above the button's word.
            assertEquals(colours[i], Screen.pixel(app, artwork, button.centerX(), button.top + button.height() * .15f));
        }
        float w = artwork.getWidth(), h = artwork.getHeight();
        assertEquals(0xFF06213F, Screen.pixel(app, artwork, w / 2, h * .3f));
        // At 82% of the height, x = 10% of the width lies on the progress bar, which PlayerTest's
        // bar helper spans from 7% to 93% of the width; with nothing playing it shows the track
        // colour.
        assertEquals(0xFF7696B6, Screen.pixel(app, artwork, w * .1f, h * .82f));
    }
}
