/*
 * Holds the static helpers the tests and RunApp share. layers finds the FrameLayout, draw and
 * pixel render the whole window and read its colours, tap and touch feed events into the layers,
 * and awaitPromo joins the promo thread and runs what it posted. Every pixel call draws the window
 * anew, so it always shows the current state.
 */
package com.belvimex.himnospoliciales;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** What the tests and the start share: the app's layers, its drawn screen, the promo worker. */
final class Screen {
    private Screen() {
    }

    /** The FrameLayout MainActivity sets as content: the player artwork, then the promo card. */
    static ViewGroup layers(Activity activity) {
        // The content view's first child is the FrameLayout; index 0 of that layout is the artwork
        // and index 1 the card.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws the activity's window as the display would show it. */
    static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: a zero width or height makes Bitmap.createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** The colour that the drawn screen shows at x, y of the view. */
    static int pixel(Activity activity, View view, float x, float y) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // View coordinates are shifted by the view's position in the window, and fractions are cut
        // toward zero by the int cast.
        return draw(activity).getPixel(origin[0] + (int) x, origin[1] + (int) y);
    }

    /** Sends a tap, down and up at one point, through the layers as the window hands it on. */
    static void tap(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(Activity activity, int action, float x, float y) {
        // Down and event times are 0 and no meta keys are set; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Events enter at the layers, not the decor, so the layers' children see coordinates that
        // are relative to the layers.
        layers(activity).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the promo card's download thread, then runs what it posted. */
    static void awaitPromo() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most 20 s per thread of that name; with no such thread it goes straight to
            // idling the looper.
            if (thread.getName().equals("Himnos-Publicidad-Remota")) thread.join(20_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
