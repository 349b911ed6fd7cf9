/*
 * Renders a bar chart of worked time per day into an ARGB bitmap: a dashed goal line, one rounded
 * bar per DayData entry and a text label under each bar. The vertical scale comes from the daily
 * goal and the largest worked value. Each bar's colour is chosen from its worked time, its own
 * goal and whether it is today. Any error while drawing is logged, and the partly drawn bitmap is
 * still returned.
 */
package org.prinolio.timeledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import java.util.List;

public class AuroraChartDrawer {

    /**
     * goalMs is compared with workedMs only to pick the bar colour; the scale and the guide line
     * use the separate dailyGoalMs argument.
     */
    public static class DayData {
        public final String dayLetter;
        public final long workedMs;
        public final long goalMs;
        public final boolean isToday;

        public DayData(String dayLetter, long workedMs, long goalMs, boolean isToday) {
            this.dayLetter = dayLetter;
            this.workedMs = workedMs;
            this.goalMs = goalMs;
            this.isToday = isToday;
        }
    }

    /**
     * Returns null only when both bitmap allocations fail. A null or empty list gives a blank
     * transparent bitmap.
     */
    public static Bitmap drawChart(int width, int height, List<DayData> days, long dailyGoalMs, String currentState) {
        if (width <= 0) width = 320;
        if (height <= 0) height = 100;

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            try {
                // Fall back to a smaller bitmap; the layout below still uses the requested size
                bitmap = Bitmap.createBitmap(Math.max(50, width / 2), Math.max(30, height / 2), Bitmap.Config.ARGB_8888);
            } catch (Throwable ignored) {
                return null;
            }
        }

        if (bitmap == null) return null;
        Canvas canvas = new Canvas(bitmap);

        if (days == null || days.isEmpty()) {
            return bitmap;
        }

        try {
            int columns = days.size();
            
            // Layout spacing
            float innerPadding = width * 0.038f;
            // The bottom 22% of the height holds labels; bars stand on y = chartHeight, the top of
            // that band.
            float labelHeight = height * 0.22f;
            float chartHeight = height - labelHeight;
            // Gaps of innerPadding sit on both outer edges and between bars. Example: width 320
            // with 7 days gives padding 12.16 and barWidth (320 - 97.28) / 7 ≈ 31.8.
            float barWidth = (width - innerPadding * (columns + 1)) / columns;

            long maxMs = 0;
            for (DayData d : days) {
                if (d.workedMs > maxMs) maxMs = d.workedMs;
            }
            
            // Chart scale: max value should at least exceed daily goal by some margin
            long targetMaxMs = Math.max((long) (dailyGoalMs * 1.35f), maxMs);
            // Only reached when both goal and worked times are zero or negative, and it keeps the
            // divisions below from dividing by zero.
            if (targetMaxMs <= 0) {
                targetMaxMs = 8 * 60 * 60 * 1000L; // default 8 hours
            }

            // Goal guide line coordinate
            float goalY = chartHeight * (1.0f - (float) dailyGoalMs / targetMaxMs);
            
            // Draw dashed goal guide line
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Math.max(1.5f, height * 0.018f));
            linePaint.setColor(Color.argb(140, 245, 196, 81)); // Amber with transparency
            // Dash and gap lengths are 4% and 3% of the height.
            float[] dashPattern = {height * 0.04f, height * 0.03f};
            linePaint.setPathEffect(new DashPathEffect(dashPattern, 0));
            canvas.drawLine(innerPadding, goalY, width - innerPadding, goalY, linePaint);

            Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setStyle(Paint.Style.FILL);

            Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            txtPaint.setTextAlign(Paint.Align.CENTER);
            txtPaint.setTextSize(Math.max(9f, labelHeight * 0.65f));

            float corner = Math.max(3f, barWidth * 0.24f);

            for (int i = 0; i < columns; i++) {
                DayData day = days.get(i);
                // Each bar starts one padding plus i bar-and-gap steps from the left edge.
                float left = innerPadding + i * (barWidth + innerPadding);
                float right = left + barWidth;

                // targetMaxMs is never below the largest workedMs, so top stays at or below y = 0.
                float barHeight = (float) day.workedMs / targetMaxMs * chartHeight;
                float top = chartHeight - barHeight;
                float bottom = chartHeight;

                // Style paint based on day type
                if (day.workedMs <= 0) {
                    top = chartHeight - Math.max(height * 0.05f, 6f);
                    barPaint.setShader(null);
                    barPaint.setColor(Color.parseColor("#2a3242")); // Muted placeholder bar
                } else if (day.isToday) {
                    int colorStart = "in".equalsIgnoreCase(currentState) ? Color.parseColor("#5eead4") : Color.parseColor("#34d399");
                    int colorEnd = Color.parseColor("#10b981");
                    // The gradient runs vertically from the bar's top to the baseline, so short
                    // and tall bars each show the full colour range.
                    LinearGradient lg = new LinearGradient(left, top, left, bottom, colorStart, colorEnd, Shader.TileMode.CLAMP);
                    barPaint.setShader(lg);
                } else if (day.workedMs >= day.goalMs) {
                    int colorStart = Color.parseColor("#5eead4");
                    int colorEnd = Color.parseColor("#10b981");
                    LinearGradient lg = new LinearGradient(left, top, left, bottom, colorStart, colorEnd, Shader.TileMode.CLAMP);
                    barPaint.setShader(lg);
                } else {
                    int colorStart = Color.parseColor("#fcd34d");
                    int colorEnd = Color.parseColor("#f59e0b");
                    LinearGradient lg = new LinearGradient(left, top, left, bottom, colorStart, colorEnd, Shader.TileMode.CLAMP);
                    barPaint.setShader(lg);
                }

                // Draw rounded bar
                RectF rf = new RectF(left, top, right, bottom);
                canvas.drawRoundRect(rf, corner, corner, barPaint);

                // Draw center bottom label text: "Today" or day letter
                float cx = left + barWidth / 2f;
                // The text baseline sits three quarters of the way down the label band.
                float cy = height - (labelHeight * 0.25f);

                if (day.isToday) {
                    txtPaint.setColor(Color.parseColor("#2dd4bf")); // Accent text color
                    txtPaint.setFakeBoldText(true);
                    canvas.drawText("Today", cx, cy, txtPaint);
                } else {
                    txtPaint.setColor(Color.parseColor("#94a3b8")); // Muted text
                    txtPaint.setFakeBoldText(false);
                    canvas.drawText(day.dayLetter != null ? day.dayLetter : "", cx, cy, txtPaint);
                }
            }
        } catch (Throwable t) {
            // Drawing stops at the failing step, and the bitmap holds whatever was drawn before
            // it.
            Log.e("TimeLedger", "Error rendering chart bitmap", t);
        }

        return bitmap;
    }
}
