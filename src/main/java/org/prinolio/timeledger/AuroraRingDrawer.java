/*
 * Draws a circular progress ring as a square bitmap in three layers: a faint full-circle track, a
 * wider tinted arc and a gradient arc, both arcs starting at twelve o'clock and running clockwise.
 * The palette follows the goal flag first and then the state tag. Static helpers format clock
 * times, durations and remaining or overtime amounts as short strings.
 */
package org.prinolio.timeledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuroraRingDrawer {

    /**
     * progress is clamped to 0..1, and goalReached forces a full ring. A non-positive size falls
     * back to 180.
     */
    public static Bitmap drawRing(int size, float progress, String stateTag, boolean goalReached) {
        if (size <= 0) size = 180;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float strokeWidth = size * 0.11f;
        // Half the stroke plus a margin keeps strokes inside the bitmap. Example: size 180 gives
        // stroke 19.8 and padding 9.9 + 6.3 = 16.2, enough for the 1.35× wash stroke, whose
        // half-width is about 13.4.
        float padding = strokeWidth / 2f + size * 0.035f;
        RectF rect = new RectF(padding, padding, size - padding, size - padding);

        // 1. Draw unfilled background track
        Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.argb(23, 255, 255, 255)); // Very subtle white track
        canvas.drawOval(rect, trackPaint);

        // 2. Prepare gradient palettes
        int colorStart;
        int colorEnd;

        // goalReached is tested first, so the gold palette wins over any state tag.
        if (goalReached || "goal".equalsIgnoreCase(stateTag)) {
            // Gold/Amber
            colorStart = Color.parseColor("#fde68a");
            colorEnd = Color.parseColor("#f59e0b");
        } else if ("in".equalsIgnoreCase(stateTag)) {
            // Mint to emerald green
            colorStart = Color.parseColor("#5eead4");
            colorEnd = Color.parseColor("#10b981");
        } else if ("parking".equalsIgnoreCase(stateTag)) {
            // Green to emerald
            colorStart = Color.parseColor("#34d399");
            colorEnd = Color.parseColor("#10b981");
        } else {
            // Muted slate for any other state
            colorStart = Color.parseColor("#64748b");
            colorEnd = Color.parseColor("#94a3b8");
        }

        // Normalize progress
        float adjustedProgress = Math.max(0f, Math.min(1f, progress));
        if (goalReached) adjustedProgress = 1.0f;
        // With no progress only the background track is drawn.
        if (adjustedProgress <= 0f) return bitmap;

        // Example: progress 0.25 sweeps 90°, while 0.005 gives 1.8°, which is raised to 4° below.
        float sweepAngle = 360f * adjustedProgress;
        // Prevent zero-length strokes if tiny progress > 0
        if (sweepAngle < 4f) sweepAngle = 4f;

        // 3. Add tinted wash ring behind the progress arc
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth * 1.35f); // thicker base
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setColor(Color.argb(46, 
            Color.red(colorStart), 
            Color.green(colorStart), 
            Color.blue(colorStart)
        )); // Low alpha (18%) colored base track fill
        canvas.drawArc(rect, -90f, sweepAngle, false, bgPaint);

        // 4. Draw main active segment overlay with gradient
        Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setStrokeWidth(strokeWidth);
        fgPaint.setStrokeCap(Paint.Cap.ROUND);

        // Sweep gradient starting from 0 (rotated -90 to start at top)
        float cx = size / 2f;
        float cy = size / 2f;
        // The colours reach colorEnd at the progress fraction and then stay flat, so the drawn arc
        // always spans the full gradient.
        SweepGradient sweepGrad = new SweepGradient(cx, cy,
            new int[]{colorStart, colorEnd, colorEnd},
            new float[]{0f, adjustedProgress, 1.0f});
        
        // Rotate gradient to match starting top arc (-90 degrees)
        Matrix matrix = new Matrix();
        // A sweep gradient starts at three o'clock; rotating it −90° lines its zero point up with
        // the arc's start at the top.
        matrix.setRotate(-90f, cx, cy);
        sweepGrad.setLocalMatrix(matrix);
        
        fgPaint.setShader(sweepGrad);
        canvas.drawArc(rect, -90f, sweepAngle, false, fgPaint);

        return bitmap;
    }

    /**
     * Non-positive times give an empty string; otherwise a 12-hour time with an AM/PM marker in
     * the default locale.
     */
    public static String formatTime(long timeMs) {
        if (timeMs <= 0) return "";
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(timeMs));
    }

    public static String formatTimeShort(long timeMs) {
        if (timeMs <= 0) return "";
        return new SimpleDateFormat("h:mm", Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * Negative durations clamp to "0h 00m", and hours are not capped. Example: 5,430,000 ms is
     * 5,430 s, which prints "1h 30m".
     */
    public static String formatDuration(long durationMs) {
        long s = Math.max(0, durationMs / 1000L);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        return h + "h " + String.format(Locale.US, "%02d", m) + "m";
    }
    
    /**
     * Sub-minute amounts are truncated, and a negative amount gets a "+" prefix. Example:
     * −5,400,000 ms is 90 minutes, which prints "+1h 30m".
     */
    public static String formatRemaining(long remainingMs) {
        long totalMinutes = Math.abs(remainingMs) / 60000L;
        long h = totalMinutes / 60;
        long m = totalMinutes % 60;
        String sign = (remainingMs < 0) ? "+" : "";
        return sign + h + "h " + String.format(Locale.US, "%02d", m) + "m";
    }
}
