/*
 * Plays one of two bundled audio tracks through a single MediaPlayer and draws a full-screen
 * custom player with two track buttons, a stop button, a progress bar and elapsed/total times,
 * with a banner view stacked above it. Touches on the custom view call play or stopImmediately,
 * which share the media field, selectedTrack and the operation counter with the lifecycle
 * callbacks. Starting, stopping, completion, errors, onStop and onDestroy each bump operation, so
 * listeners and fade steps holding an older value return without touching the player. While a
 * player exists the view redraws itself every 100 ms, so the bar and times advance.
 */
package com.belvimex.himnospoliciales;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Length of a volume fade; fade divides elapsed time by it to get the fraction done.
     */
    private static final long FADE_MS = 2_000L;
    /**
     * Track indices stored in selectedTrack; -1 means no track, and play maps ECUADOR to one raw
     * resource and any other value to the other.
     */
    private static final int ECUADOR = 0;
    private static final int POLICIA = 1;

    /**
     * Fade steps are posted here, and stopImmediately and onDestroy clear every pending message on
     * it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayerArtwork view;
    private PromoBanner promotion;
    private MediaPlayer media;

    private int selectedTrack = -1;
    /**
     * Generation token: each callback captures the value current when it was created and acts only
     * if it still matches.
     */
    private int operation = 0;
    private boolean fadingOut = false;
    /**
     * Last volume applied by a fade step, reset to 0 whenever the player is released.
     */
    private float currentVolume = 0f;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(3, 15, 32));
        getWindow().setNavigationBarColor(Color.rgb(2, 9, 22));
        view = new PlayerArtwork();
        promotion = new PromoBanner(this);
        FrameLayout layers = new FrameLayout(this);
        layers.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added second, so the banner draws above the artwork.
        layers.addView(promotion, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layers);
    }

    @Override protected void onResume() {
        super.onResume();
        if (promotion != null) promotion.refreshFromGithub();
    }

    @Override protected void onPause() {
        if (promotion != null) promotion.hideAndCancel();
        super.onPause();
    }

    private void play(int track) {
        // The incremented value both tags this attempt's callbacks and invalidates any fade still
        // running for the previous track.
        int id = ++operation;
        releaseCurrent();
        selectedTrack = track;
        fadingOut = false;
        MediaPlayer candidate = new MediaPlayer();
        // Assigned before preparing so the listeners' media == mp check passes for this player and
        // fails for any earlier one.
        media = candidate;
        try (AssetFileDescriptor fd = getResources().openRawResourceFd(track == ECUADOR ? R.raw.himno_ecuador : R.raw.himno_policia)) {
            if (fd == null) throw new IllegalStateException("Audio no disponible");
            candidate.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Starts silent so the fade after preparation rises from 0 without a jump.
            candidate.setVolume(0f, 0f);
            // On preparation: start, keep the screen on while playing, then fade from 0 to 1 over
            // FADE_MS.
            candidate.setOnPreparedListener(mp -> { if (id != operation || media != mp) return; mp.start(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); fade(id, 0f, 1f, false); view.invalidate(); });
            // Natural end resets to the idle state; bumping operation first stops a fade still in
            // progress.
            candidate.setOnCompletionListener(mp -> { if (id != operation || media != mp) return; operation++; releaseCurrent(); selectedTrack = -1; view.invalidate(); });
            // Returning true marks the error as handled.
            candidate.setOnErrorListener((mp,w,e) -> { if (id != operation || media != mp) return true; operation++; releaseCurrent(); selectedTrack = -1; view.invalidate(); return true; });
            candidate.prepareAsync();
        } catch (Exception ignored) { if (id == operation) { operation++; releaseCurrent(); selectedTrack = -1; view.invalidate(); } }
    }

    private void stopImmediately() {
        operation++;
        // Drops every queued fade step before releasing the player.
        handler.removeCallbacksAndMessages(null);
        if (media != null) try { media.setVolume(0f,0f); } catch (IllegalStateException ignored) {}
        releaseCurrent();
        selectedTrack = -1;
        fadingOut = false;
        if (view != null) view.invalidate();
    }

    private void fade(int id, float from, float to, boolean stopAtEnd) {
        long started = SystemClock.uptimeMillis();
        Runnable step = new Runnable() { @Override public void run() {
            if (id != operation || media == null) return;
            // Fraction of the fade elapsed, capped at 1; e.g. 1000 ms into a 0 to 1 fade gives t =
            // 0.5 and volume 0.5.
            float t = Math.min(1f,(SystemClock.uptimeMillis()-started)/(float)FADE_MS);
            currentVolume = Math.max(0f, Math.min(1f, from + (to-from)*t));
            try { media.setVolume(currentVolume, currentVolume); } catch (IllegalStateException e) { return; }
            // At the end a stopAtEnd fade releases the player; otherwise the step is simply not
            // reposted.
            if (t >= 1f) { if (stopAtEnd) { operation++; releaseCurrent(); selectedTrack=-1; fadingOut=false; } view.invalidate(); }
            else handler.postDelayed(this, 25);
        }};
        handler.post(step);
    }

    private void releaseCurrent() {
        // Listeners are cleared before reset and release so none of them fires for the player
        // being discarded.
        if (media != null) { try { media.setOnCompletionListener(null); media.setOnPreparedListener(null); media.setOnErrorListener(null); media.reset(); media.release(); } catch (Exception ignored) {} media=null; }
        currentVolume=0f; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private int position(){ if(media==null)return 0; try{return Math.max(0,media.getCurrentPosition());}catch(IllegalStateException e){return 0;} }
    /**
     * With no player, falls back to a fixed millisecond total for the selected track, or 0 when
     * nothing is selected.
     */
    private int duration(){ if(media==null) return selectedTrack==ECUADOR?142_000:selectedTrack==POLICIA?94_284:0; try{return Math.max(0,media.getDuration());}catch(IllegalStateException e){return 0;} }
    /**
     * Whole seconds as mm:ss; e.g. 94_284 ms gives 94 s and "01:34".
     */
    private static String time(int ms){ int s=Math.max(0,ms)/1000; return String.format(Locale.ROOT,"%02d:%02d",s/60,s%60); }

    /**
     * Stopping the activity ends playback outright rather than fading.
     */
    @Override protected void onStop(){super.onStop();operation++;releaseCurrent();selectedTrack=-1;fadingOut=false;}
    /**
     * Disposes the banner, invalidates pending callbacks, frees the player and clears the handler
     * before the activity is gone.
     */
    @Override protected void onDestroy(){if(promotion!=null)promotion.dispose();operation++;releaseCurrent();handler.removeCallbacksAndMessages(null);super.onDestroy();}

    private final class PlayerArtwork extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap wallpaper = asset("fondo.webp");
        private final Bitmap ecu = asset("ecuador.webp");
        private final Bitmap ecuSelected = asset("ecuador_activo.webp");
        private final Bitmap stop = asset("stop.webp");
        private final Bitmap police = asset("policia.webp");
        private final Bitmap policeSelected = asset("policia_activo.webp");
        /**
         * Hit areas for Ecuador, stop and police, in that index order; onDraw recomputes them each
         * frame and hit and onTouchEvent read them.
         */
        private final RectF[] touchRects = new RectF[]{new RectF(),new RectF(),new RectF()};
        private int activeTouch = -1;
        /**
         * Time of the last stop tap, used to show a highlight outline for 550 ms.
         */
        private long stopTouchedAt = 0L;

        PlayerArtwork(){super(MainActivity.this); setLayerType(View.LAYER_TYPE_SOFTWARE,null);}
        /**
         * Returns null if the asset cannot be opened or decoded; bitmap then skips drawing it.
         */
        private Bitmap asset(String file){try(InputStream in=getAssets().open(file)){return BitmapFactory.decodeStream(in);}catch(Exception e){return null;}}
        private void bitmap(Canvas c, Bitmap b, RectF r){ if(b==null)return; paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); paint.setAlpha(255); paint.clearShadowLayer(); c.drawBitmap(b,new Rect(0,0,b.getWidth(),b.getHeight()),r,paint); }
        private void rounded(Canvas c, RectF r,float rr,int color){paint.setStyle(Paint.Style.FILL);paint.clearShadowLayer();paint.setColor(color);c.drawRoundRect(r,rr,rr,paint);}

        @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); float w=getWidth(),h=getHeight();
            // Without the wallpaper asset, a vertical gradient fills the screen instead.
            if(wallpaper!=null) bitmap(canvas,wallpaper,new RectF(0,0,w,h)); else { paint.setShader(new LinearGradient(0,0,0,h,0xFF020D20,0xFF052A54,Shader.TileMode.CLAMP)); canvas.drawRect(0,0,w,h,paint); paint.setShader(null);}
            // Example with w=1000, h=2000: row top 1020, buttonH = min(440, 340) = 340, side
            // buttons 340 wide, stop 290 wide and 269.7 tall, centred vertically in the row.
            float buttonsTop=h*.510f, buttonH=Math.min(h*.220f,w*.340f), margin=w*.010f, leftW=w*.340f, middleW=w*.290f;
            touchRects[0].set(margin,buttonsTop,margin+leftW,buttonsTop+buttonH);
            float stopH=middleW*.93f; touchRects[1].set((w-middleW)/2f,buttonsTop+(buttonH-stopH)/2f,(w+middleW)/2f,buttonsTop+(buttonH+stopH)/2f);
            touchRects[2].set(w-margin-leftW,buttonsTop,w-margin,buttonsTop+buttonH);
            // The selected image shows only while a player exists, and falls back to the normal
            // image if it failed to load.
            boolean selectingEcuador = media != null && selectedTrack == ECUADOR;
            boolean selectingPolice = media != null && selectedTrack == POLICIA;
            bitmap(canvas, selectingEcuador && ecuSelected != null ? ecuSelected : ecu, touchRects[0]);
            bitmap(canvas,stop,touchRects[1]);
            bitmap(canvas, selectingPolice && policeSelected != null ? policeSelected : police, touchRects[2]);
            // The delayed redraw runs after the 550 ms window, so the outline disappears without
            // another touch.
            if(SystemClock.uptimeMillis()-stopTouchedAt<550){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(w*.012f);paint.setColor(0xFFFFD8D8);canvas.drawRoundRect(touchRects[1],w*.14f,w*.14f,paint);paint.setStyle(Paint.Style.FILL);postInvalidateDelayed(550);}
            // Fill fraction clamped to 1; e.g. 47 000 of 94 000 ms fills half the bar, and a zero
            // total leaves it empty.
            float barY=h*.820f,barLeft=w*.070f,barRight=w*.930f; rounded(canvas,new RectF(barLeft,barY-h*.004f,barRight,barY+h*.004f),h*.004f,0xFF7696B6); int total=duration(),now=position(); float f=total>0?Math.min(1f,now/(float)total):0f; if(f>0)rounded(canvas,new RectF(barLeft,barY-h*.005f,barLeft+(barRight-barLeft)*f,barY+h*.005f),h*.004f,0xFF00D9FF);
            paint.setColor(Color.WHITE);paint.setTextSize(w*.047f);paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextAlign(Paint.Align.LEFT);canvas.drawText(time(now),barLeft,barY+h*.043f,paint);paint.setTextAlign(Paint.Align.RIGHT);canvas.drawText(time(total),barRight,barY+h*.043f,paint);
            // Keeps redrawing while audio exists so the progress and times update.
            if(media!=null) postInvalidateDelayed(100);
        }
        private int hit(float x,float y){
            // Near-miss tolerance: at least 12 px, e.g. 1080 px wide gives 12.96 px, 600 px wide
            // gives 12 px.
            float slop=Math.max(12f,getWidth()*.012f);
            // Primero permite clic normal dentro del área visual real.
            for(int index=0; index<3; index++) if(touchRects[index].contains(x,y)) return index;
            // Si fue casi acierto, acepta el botón más cercano horizontalmente dentro de la fila.
            int best=-1; float distance=Float.MAX_VALUE;
            // Among buttons whose expanded area contains the point, the one with the nearest
            // horizontal centre wins; -1 if none.
            for(int index=0; index<3; index++) {
                RectF rect=touchRects[index];
                if(!containsExpanded(rect,x,y,slop)) continue;
                float dist=Math.abs(x-rect.centerX());
                if(dist<distance){distance=dist;best=index;}
            }
            return best;
        }
        private boolean containsExpanded(RectF r,float x,float y,float s){return x>=r.left-s&&x<=r.right+s&&y>=r.top-s&&y<=r.bottom+s;}
        /**
         * Acts on ACTION_DOWN rather than on release; UP and CANCEL only clear activeTouch.
         */
        @Override public boolean onTouchEvent(MotionEvent event){float x=event.getX(),y=event.getY();
            // Siempre consume el evento.
            switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN: activeTouch=hit(x,y); if(activeTouch>=0){performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); if(activeTouch==0)play(ECUADOR); else if(activeTouch==1){stopTouchedAt=SystemClock.uptimeMillis();stopImmediately();} else play(POLICIA); invalidate(); performClick();} return true; case MotionEvent.ACTION_MOVE: return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: activeTouch=-1; return true;} return true; }
        /**
         * Calls the base implementation and always reports the click as handled.
         */
        @Override public boolean performClick(){super.performClick(); return true;}
    }
}
