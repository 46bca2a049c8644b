/*
 * Draws a scale bar under a text view: a bracket-shaped bar whose length stands for a round
 * distance, with a label such as "500 m" centred above it. updateScale takes the current meters
 * per pixel and picks the first value of 1, 2 or 5 times a power of ten whose bar is wider than
 * the text "2000 km" as measured in initPaints. It then builds the bar path and label and
 * invalidates; onDraw only replays that cached outline and label. A scale of 0 stops drawing.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class ScaleView extends AppCompatTextView {
    /**
     * Bracket shape built by updateScale at y values of 0 and below; onDraw translates it to the
     * bottom row of the view.
     */
    private final Path outline = new Path();
    private Paint p;
    private TextPaint textPaint;
    /**
     * Meters per pixel from the last updateScale; 0 means onDraw draws nothing.
     */
    private double scaleMeters;
    private int barWidth;
    private String label;
    private float labelWidth;
    /**
     * Width of "2000 km" in textPaint, the length that a chosen bar must exceed.
     */
    private float textWidth;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Bar thickness in pixels, e.g. density 2 gives (int)3.0 + 1 = 4 and density 1.5 gives
     * (int)2.25 + 1 = 3.
     */
    private int getLineWidth() {
        return (int)(1.5f * DisplayUtil.getDensity(getContext())) + 1;
    }

    private void initPaints() {
        p = new Paint();
        p.setColor(0xff000000);
        p.setStrokeWidth(DisplayUtil.getDensity(getContext()) * 2);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setAntiAlias(false);

        textPaint = new TextPaint();
        // Takes the view's own text size so the drawn label matches the TextView's font size.
        textPaint.setTextSize(getPaint().getTextSize());
        textPaint.setColor(0xff000000);
        textPaint.setAntiAlias(true);
        textWidth = textPaint.measureText("2000 km");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (scaleMeters == 0) {
            return;
        }

        int lineWidth = getLineWidth();

        // With right horizontal gravity the whole drawing shifts so the bar ends one pixel from
        // the right edge.
        if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            canvas.translate(getWidth() - barWidth - 1, 0);
        }

        // The label is centred over the bar, with its baseline two line widths plus one pixel
        // above the bottom, just over the bar.
        float labelX = (barWidth - labelWidth) / 2;
        float labelY = getHeight() - lineWidth * 2 - 1;

        // Drawing the label in white at four one-pixel diagonal offsets and then in black on top
        // gives a white halo that keeps it readable on any background.
        textPaint.setColor(0xffffffff);
        canvas.drawText(label, labelX + 1, labelY + 1, textPaint);
        canvas.drawText(label, labelX + 1, labelY - 1, textPaint);
        canvas.drawText(label, labelX - 1, labelY + 1, textPaint);
        canvas.drawText(label, labelX - 1, labelY - 1, textPaint);
        textPaint.setColor(0xff000000);
        canvas.drawText(label, labelX, labelY, textPaint);

        // The path lies at y values of 0 and below, so moving the origin to the last pixel row
        // puts the bracket on the bottom edge; it is filled black and then stroked white as a
        // one-pixel border.
        canvas.translate(0, getHeight() - 1);
        p.setColor(0xff000000);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPath(outline, p);
        p.setColor(0xffffffff);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawPath(outline, p);
    }

    public void updateScale(double meters, boolean inaccurate) {
        this.scaleMeters = meters;

        // A zero scale is stored so onDraw skips drawing; the cached bar and label are left as
        // they were.
        if (meters == 0) {
            return;
        }

        // Each search picks the first 1-2-5 step whose bar is wider than the reference text
        int DISPLAY_INT_UNITS = 1000000000;
        // Each search stops before a multiplier of 1000000000, so the largest candidate is 5 ×
        // 100000000, which still fits in an int.
        int newScaleBarWidth;
        String newLabel;
        if (AppState.INSTANCE.getUserInfo().getUnitSystem() == 8 && AppState.INSTANCE.getUserInfo().getDistanceUnitsLong() == 2) {
            // Example in meters: at 3 meters per pixel and a textWidth of 100, the candidates 1
            // through 200 give bars under 100 px and 500 gives 166 px, so the bar is 166 px wide
            // and labelled "500 m".
            int scaleInt = 1;
            for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                scaleInt = multiplier;
                if (scaleInt / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 2;
                if (scaleInt / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 5;
                if (scaleInt / meters > textWidth) {
                    break;
                }
            }
            newScaleBarWidth = (int) (scaleInt / meters);
            // Kilometres use integer division, e.g. 5000 becomes "5 km"; every 1-2-5 step at or
            // above 1000 is a multiple of 1000, so nothing is lost.
            if (scaleInt >= 1000) {
                newLabel = scaleInt / 1000 + " " + UiStrings.kilometerUnit;
            } else {
                newLabel = scaleInt + " " + UiStrings.meterUnit;
            }
        } else if (AppState.INSTANCE.getUserInfo().getUnitSystem() == 4 && AppState.INSTANCE.getUserInfo().getDistanceUnitsLong() == 1) {
            int scaleInt = 1;
            for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                scaleInt = multiplier;
                // This branch searches in feet, converting each candidate to meters with 0.3048
                // before dividing by meters per pixel.
                if (scaleInt * 0.3048f / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 2;
                if (scaleInt * 0.3048f / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 5;
                if (scaleInt * 0.3048f / meters > textWidth) {
                    break;
                }
            }
            // Past 5280 feet the feet result is dropped, and a fresh search in whole miles of
            // 1609.34 m sets the bar and label.
            if (scaleInt > 5280) {
                int scaleInMiles = 1;
                for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                    scaleInMiles = multiplier;
                    if (scaleInMiles * 1609.34f / meters > textWidth) {
                        break;
                    }
                    scaleInMiles = multiplier * 2;
                    if (scaleInMiles * 1609.34f / meters > textWidth) {
                        break;
                    }
                    scaleInMiles = multiplier * 5;
                    if (scaleInMiles * 1609.34f / meters > textWidth) {
                        break;
                    }
                }
                newScaleBarWidth = (int) (scaleInMiles * 1609.34f / meters);
                newLabel = scaleInMiles + " " + UiStrings.milesUnit;
            } else {
                newScaleBarWidth = (int) (scaleInt * 0.3048f / meters);
                newLabel = scaleInt + " " + UiStrings.feetUnit;
            }
        } else {
            int scaleInt = 1;
            for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                scaleInt = multiplier;
                if (scaleInt / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 2;
                if (scaleInt / meters > textWidth) {
                    break;
                }
                scaleInt = multiplier * 5;
                if (scaleInt / meters > textWidth) {
                    break;
                }
            }
            // A distance-units value of 3 switches to nautical miles of 1852 m once the meter
            // result exceeds 1852; any other value switches to statute miles past 1609.34 m. Below
            // those limits the result is labelled in meters and never in kilometres, e.g. "1000
            // m".
            if(AppState.INSTANCE.getUserInfo().getDistanceUnitsLong() == 3) {
                if (scaleInt > 1852) {
                    int scaleInMiles = 1;
                    for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                        scaleInMiles = multiplier;
                        if (scaleInMiles * 1852.0f / meters > textWidth) {
                            break;
                        }
                        scaleInMiles = multiplier * 2;
                        if (scaleInMiles * 1852.0f / meters > textWidth) {
                            break;
                        }
                        scaleInMiles = multiplier * 5;
                        if (scaleInMiles * 1852.0f / meters > textWidth) {
                            break;
                        }
                    }
                    newScaleBarWidth = (int) (scaleInMiles * 1852.0f / meters);
                    newLabel = scaleInMiles + " " + UiStrings.nauticalMilesUnit;
                } else {
                    newScaleBarWidth = (int) (scaleInt / meters);
                    newLabel = scaleInt + " " + UiStrings.meterUnit;
                }
            } else {
                if (scaleInt > 1609.34f) {
                    int scaleInMiles = 1;
                    for (int multiplier = 1; multiplier < DISPLAY_INT_UNITS; multiplier *= 10) {
                        scaleInMiles = multiplier;
                        if (scaleInMiles * 1609.34f / meters > textWidth) {
                            break;
                        }
                        scaleInMiles = multiplier * 2;
                        if (scaleInMiles * 1609.34f / meters > textWidth) {
                            break;
                        }
                        scaleInMiles = multiplier * 5;
                        if (scaleInMiles * 1609.34f / meters > textWidth) {
                            break;
                        }
                    }
                    newScaleBarWidth = (int) (scaleInMiles * 1609.34f / meters);
                    newLabel = scaleInMiles + " " + UiStrings.milesUnit;
                } else {
                    newScaleBarWidth = (int) (scaleInt / meters);
                    newLabel = scaleInt + " " + UiStrings.meterUnit;
                }
            }
        }

        // The ~ prefix is part of the label, so toggling inaccurate alone still rebuilds the path
        // and redraws.
        if (inaccurate) {
            newLabel = "~" + newLabel;
        }

        // Skipping an unchanged bar and label avoids rebuilding the path and redrawing on every
        // scale update.
        if (this.barWidth == newScaleBarWidth && newLabel.equals(this.label)) {
            return;
        }

        this.barWidth = newScaleBarWidth;
        this.label = newLabel;
        // onDraw uses labelWidth to centre the label over the bar.
        labelWidth = getPaint().measureText(label);

        int lineWidth = getLineWidth();
        // Ticks are 8 dp tall, e.g. 16 px at density 2.
        int lineHeight = (int)(8 * DisplayUtil.getDensity(getContext()));

        outline.reset();

        // The path runs from the top of the left tick down to the origin, along the bottom to the
        // right end, up the right tick, then back along the inner edges one lineWidth in, so
        // filling it gives two ticks joined by a bar lineWidth thick.
        outline.moveTo(0, 0 - lineHeight);
        outline.lineTo(0, 0);
        outline.lineTo(barWidth, 0);
        outline.lineTo(barWidth, 0 - lineHeight);
        outline.lineTo(barWidth - lineWidth, 0 - lineHeight);
        outline.lineTo(barWidth - lineWidth, 0 - lineWidth);
        outline.lineTo(lineWidth, 0 - lineWidth);
        outline.lineTo(lineWidth, 0 - lineHeight);
        outline.close();
        outline.setFillType(Path.FillType.WINDING);

        invalidate();
    }
}
