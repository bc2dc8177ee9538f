/*
 * Shows a remote promotional card. A background thread fetches a small JSON config over HTTPS,
 * picks the ad whose id matches selected_id, downloads and downsamples its image, then posts the
 * ad to the UI thread, which makes the view visible and draws the card with thumbnail, description
 * and a button. A generation counter ties each fetch to the latest request, so a later refresh,
 * hideAndCancel or dispose makes any result still in flight be dropped. A tap released inside the
 * drawn button opens the ad's web link, and any failure while fetching leaves the view hidden.
 */
package com.belvimex.himnospoliciales;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PromoBanner extends View {
    private static final String CONFIG_URL =
        "https://raw.githubusercontent.com/example-owner/example-repo/main/projects/himnos-policiales/pub.pub";
    /**
     * The config may hold at most 64 KiB; fetchBytes enforces this through both the Content-Length
     * check and the streaming read.
     */
    private static final int MAX_JSON_BYTES = 64 * 1024;
    /**
     * The image may hold at most 1,228,800 bytes (1200 × 1024) before decoding.
     */
    private static final int MAX_IMAGE_BYTES = 1_200 * 1_024;

    /**
     * A single Paint is reused for the whole frame; onDraw resets it first so state from the last
     * frame does not carry over.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The button's screen rectangle is recomputed on every draw and tested by onTouchEvent; it is
     * emptied whenever no ad is shown, so touches cannot hit it.
     */
    private final RectF buttonArea = new RectF();
    /**
     * Every refresh and cancel increments this counter; a worker publishes its ad only if the
     * value it captured is still the current one.
     */
    private final AtomicInteger requestGeneration = new AtomicInteger();
    private Ad current;
    private boolean pressed;
    /**
     * Volatile because the worker thread reads it while the UI thread sets it.
     */
    private volatile boolean disposed;

    PromoBanner(Context context) {
        super(context);
        // Software rendering is used so that the card's setShadowLayer shadow is drawn on shapes,
        // which hardware-accelerated canvases do not support on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Starts hidden and becomes visible only once an ad and its image have loaded.
        setVisibility(GONE);
    }

    void refreshFromGithub() {
        if (disposed) return;
        // The generation is claimed before hiding, so an older worker finishing later sees a
        // mismatch and discards its ad.
        final int request = requestGeneration.incrementAndGet();
        hideNow();
        Thread worker = new Thread(() -> {
            try {
                // The timestamp query makes each URL distinct, so intermediate caches cannot
                // return a stale config.
                String nocache = CONFIG_URL + "?refresh=" + System.currentTimeMillis();
                byte[] configBytes = fetchBytes(nocache, MAX_JSON_BYTES);
                Ad ad = parse(new String(configBytes, StandardCharsets.UTF_8));
                // If the ad is missing, its button link is not http(s), or its image URL is empty,
                // nothing is posted and the view stays hidden.
                if (ad == null || ad.imageUrl.isEmpty()) return;
                ad.thumbnail = downloadImage(ad.imageUrl);
                if (ad.thumbnail == null) return;
                // Checking before posting avoids queueing stale work; the same check is repeated
                // inside the Runnable because a cancel may run on the UI thread between the post
                // and its execution.
                if (!disposed && request == requestGeneration.get()) {
                    post(() -> {
                        if (!disposed && request == requestGeneration.get()) {
                            current = ad;
                            pressed = false;
                            setVisibility(VISIBLE);
                            invalidate();
                        }
                    });
                }
            } catch (Exception ignored) {
                // Si Github, la red o el JSON fallan, el banner queda invisible.
            }
        }, "Himnos-Publicidad-Remota");
        // A daemon thread does not keep the process alive while a slow download is still running.
        worker.setDaemon(true);
        worker.start();
    }

    void hideAndCancel() {
        // Bumping the counter is enough to cancel a running worker, because its final comparison
        // will fail.
        requestGeneration.incrementAndGet();
        hideNow();
    }

    void dispose() {
        // Setting the flag first also makes any later refreshFromGithub call return immediately.
        disposed = true;
        hideAndCancel();
    }

    private void hideNow() {
        current = null;
        pressed = false;
        // Touches miss the button until a new ad is drawn and sets this area again.
        buttonArea.setEmpty();
        setVisibility(GONE);
        invalidate();
    }

    /**
     * Returns the first entry whose id equals selected_id; entries without an id count as -1. If
     * that entry's button_url is not a web link, it returns null without searching further. A
     * missing selected_id or ads key throws JSONException, which the worker swallows.
     */
    private static Ad parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        int selected = root.getInt("selected_id");
        JSONArray ads = root.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject item = ads.getJSONObject(i);
            // For example, with selected_id 3 and ids [1, 3, 3], the first entry with id 3 is
            // used.
            if (item.optInt("id", -1) != selected) continue;
            String buttonUrl = item.optString("button_url", "").trim();
            if (!isWebUrl(buttonUrl)) return null;
            return new Ad(
                selected,
                item.optString("image", "").trim(),
                item.optString("description", "").trim(),
                item.optString("button_text", "").trim(),
                buttonUrl
            );
        }
        return null;
    }

    private static boolean isWebUrl(String value) {
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) &&
                uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The size is checked before each write, so exactly maxBytes is accepted but one more byte
     * throws. With a 64 KiB cap, sixteen full 4096-byte reads reach 65536, and any further bytes
     * fail.
     */
    private static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (out.size() + read > maxBytes) throw new IOException("Resource too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] fetchBytes(String url, int maxBytes) throws IOException {
        URL parsed = new URL(url);
        // Only HTTPS is fetched, so an http image URL that passes isWebUrl ends here with an
        // IOException and the banner stays hidden.
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new IOException("HTTPS required for remote images/config");
        }
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(5500);
        connection.setReadTimeout(5500);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "HimnosPolicialesAndroid/1.3.4");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // An unknown length is reported as -1 and passes this check; readLimited still
            // enforces the cap while streaming.
            if (connection.getContentLength() > maxBytes) {
                throw new IOException("Resource too large");
            }
            try (InputStream input = connection.getInputStream()) {
                return readLimited(input, maxBytes);
            }
        } finally {
            // The connection is disconnected in the finally block, on both success and error
            // paths.
            connection.disconnect();
        }
    }

    /**
     * A first decode reads only the bounds; zero or negative dimensions mean the bytes are not a
     * decodable image, and null is returned. The sample size then doubles until both sides are at
     * most 512. For example, 2000×1200 goes from 1 (2000) to 2 (1000) to 4 (500×300), which fits.
     */
    private static Bitmap downloadImage(String url) throws IOException {
        if (!isWebUrl(url)) return null;
        byte[] bytes = fetchBytes(url, MAX_IMAGE_BYTES);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        if (size.outWidth <= 0 || size.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int maxSize = 512;
        while (size.outWidth / options.inSampleSize > maxSize ||
            size.outHeight / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        // The decoder can still return null here, and refreshFromGithub treats that as a failure.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads current once, so the whole frame uses a single ad even if a hide runs mid-draw.
        Ad ad = current;
        int w = getWidth();
        int h = getHeight();
        if (ad == null || w <= 0 || h <= 0) {
            buttonArea.setEmpty();
            return;
        }

        // The card sits in the lower-right part of the view. With w=1000 and h=2000: cardH =
        // min(132, 150) = 132, left = 475, right = min(988, 985) = 985, bottom = 1964, top = 1832.
        float cardW = w * 0.51f;
        float cardH = Math.min(w * 0.132f, h * 0.075f);
        float left = w * 0.475f;
        float bottom = h * 0.982f;
        float top = bottom - cardH;
        RectF card = new RectF(left, top, Math.min(w * 0.988f, left + cardW), bottom);
        float cardRadius = cardH * 0.18f;

        // reset also clears the constructor's flags, so anti-aliasing and bitmap filtering are set
        // again.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF0061938);
        paint.setShadowLayer(w * 0.013f, 0f, 0f, 0xBB00152A);
        canvas.drawRoundRect(card, cardRadius, cardRadius, paint);
        // The shadow is cleared so the border and all later shapes are drawn without it.
        paint.clearShadowLayer();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, w * 0.0035f));
        paint.setColor(0xFFFF504B);
        canvas.drawRoundRect(card, cardRadius, cardRadius, paint);

        paint.setStyle(Paint.Style.FILL);
        // The thumbnail is a square 79% of the card height, centred vertically.
        float imageSide = cardH * 0.79f;
        float imageLeft = card.left + cardH * 0.105f;
        float imageTop = card.top + (cardH - imageSide) / 2f;
        RectF imageRect = new RectF(imageLeft, imageTop, imageLeft + imageSide, imageTop + imageSide);
        paint.setColor(0xFFECF4FF);
        canvas.drawRoundRect(imageRect, cardH * 0.13f, cardH * 0.13f, paint);

        Bitmap image = ad.thumbnail;
        if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
            // save and restore confine the rounded clip to the bitmap alone.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(imageRect, cardH * 0.13f, cardH * 0.13f, Path.Direction.CW);
            canvas.clipPath(clip);

            float targetRatio = imageRect.width() / imageRect.height();
            float sourceRatio = image.getWidth() / (float) image.getHeight();
            Rect src;
            // Centre-crops the source to the target ratio. A 400×200 image into a square gives
            // cropW = 200 and x = 100, so the source rectangle is (100, 0, 300, 200).
            if (sourceRatio > targetRatio) {
                int cropW = Math.max(1, Math.round(image.getHeight() * targetRatio));
                int x = (image.getWidth() - cropW) / 2;
                src = new Rect(x, 0, x + cropW, image.getHeight());
            } else {
                int cropH = Math.max(1, Math.round(image.getWidth() / targetRatio));
                int y = (image.getHeight() - cropH) / 2;
                src = new Rect(0, y, image.getWidth(), y + cropH);
            }
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            canvas.drawBitmap(image, src, imageRect, paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, w * 0.0022f));
        paint.setColor(0xFFE8F4FF);
        canvas.drawRoundRect(imageRect, cardH * 0.13f, cardH * 0.13f, paint);
        paint.setStyle(Paint.Style.FILL);

        float textLeft = imageRect.right + cardH * 0.12f;
        float textRight = card.right - cardH * 0.105f;
        // Clamped to at least 1 so the fitting loops below always get a positive width.
        float textWidth = Math.max(1f, textRight - textLeft);

        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        // Starts at min(1.86% of width, 16 px) and shrinks by 0.5 until the text fits or reaches
        // the 1.35%-of-width floor; anything still too long is ellipsized.
        float descriptionSize = Math.min(w * 0.0186f, 16f);
        paint.setTextSize(descriptionSize);
        String description = ad.description;
        while (paint.measureText(description) > textWidth && descriptionSize > w * 0.0135f) {
            descriptionSize -= 0.5f;
            paint.setTextSize(descriptionSize);
        }
        description = ellipsize(description, paint, textWidth);
        canvas.drawText(description, textLeft, card.top + cardH * 0.35f, paint);

        float buttonW = Math.min(textWidth * 0.76f, cardW * 0.49f);
        float buttonLeft = textLeft + (textWidth - buttonW) / 2f;
        // Touches test this area, so the hit region always matches the last drawn frame.
        buttonArea.set(buttonLeft, card.top + cardH * 0.54f, buttonLeft + buttonW, card.top + cardH * 0.89f);
        float buttonRadius = cardH * 0.085f;
        // The pressed state switches to a lighter gradient to show feedback.
        paint.setShader(new LinearGradient(
            0f, buttonArea.top, 0f, buttonArea.bottom,
            pressed ? 0xFFFFB665 : 0xFFFFA343,
            pressed ? 0xFFFF8B18 : 0xFFEF761E,
            Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(buttonArea, buttonRadius, buttonRadius, paint);
        paint.setShader(null);
        paint.setColor(0xB93A1000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, w * 0.0015f));
        canvas.drawRoundRect(buttonArea, buttonRadius, buttonRadius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setColor(0xFF1C1005);
        paint.setTextAlign(Paint.Align.CENTER);
        // Uses the same shrink-then-ellipsize fitting as the description, to 92% of the button
        // width with a floor of 1.7% of the view width.
        float buttonTextSize = Math.min(w * 0.026f, cardH * 0.24f);
        paint.setTextSize(buttonTextSize);
        while (paint.measureText(ad.buttonText) > buttonArea.width() * 0.92f &&
            buttonTextSize > w * 0.0170f) {
            buttonTextSize -= 0.5f;
            paint.setTextSize(buttonTextSize);
        }
        String buttonText = ellipsize(ad.buttonText, paint, buttonArea.width() * 0.92f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on the
        // button's midline.
        float baseline = buttonArea.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(buttonText, buttonArea.centerX(), baseline, paint);
    }

    /**
     * Removes characters from the end until the prefix plus "…" fits; if even "…" alone is too
     * wide, the loop reaches zero and returns just "…".
     */
    private static String ellipsize(String text, Paint textPaint, float maxWidth) {
        if (textPaint.measureText(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && textPaint.measureText(text.substring(0, end) + "…") > maxWidth) {
            end--;
        }
        return text.substring(0, end) + "…";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture is claimed only when it starts inside the button of a shown ad;
                // otherwise touches pass through.
                if (current != null && buttonArea.contains(event.getX(), event.getY())) {
                    pressed = true;
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves are kept while pressed; leaving the button is decided only at release.
                return pressed;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    // Releasing outside the button clears the pressed state without clicking.
                    boolean inside = buttonArea.contains(event.getX(), event.getY());
                    pressed = false;
                    invalidate();
                    if (inside) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        performClick();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    invalidate();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Ad ad = current;
        // The link is checked again; if no activity handles the intent, the exception is caught
        // and false is returned.
        if (ad == null || !isWebUrl(ad.buttonUrl)) return false;
        try {
            Intent opener = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.buttonUrl));
            getContext().startActivity(opener);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Holds one config entry; the worker sets thumbnail before posting, and after that the UI
     * thread only reads it.
     */
    private static final class Ad {
        final int id;
        final String imageUrl;
        final String description;
        final String buttonText;
        final String buttonUrl;
        Bitmap thumbnail;

        Ad(int id, String imageUrl, String description, String buttonText, String buttonUrl) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.description = description;
            this.buttonText = buttonText;
            this.buttonUrl = buttonUrl;
        }
    }
}
