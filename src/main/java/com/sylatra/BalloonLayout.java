/*
 * Paints a rounded speech-balloon background with a downward tip behind this layout's children,
 * for use as a map marker's info popup. onFinishInflate looks up the title, info, thumb and
 * content children and reads the corner radius and colors from resources. onMeasure adds room for
 * the tip and marker below the children, and dispatchDraw fills and outlines the balloon before
 * the children draw on top. The setters show or hide each child according to its content, and they
 * dereference those children, so they need onFinishInflate to have run first.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Marker info balloon. */
public class BalloonLayout extends LinearLayout {
  /** Height of balloon tip. */
  private int tipHeight = 18;

  /**
   * Read from a dimension resource in onFinishInflate and used as the arc radius at each of the
   * four corners.
   */
  private float cornerRadius;

  /**
   * Picked per draw: pressedColor while the content, info or title view is pressed, normalColor
   * otherwise; borderColor strokes the outline.
   */
  private int pressedColor;
  private int normalColor;
  private int borderColor;

  /** Height of map marker. */
  private int markerHeight = 32;

  private View contentView;
  private TextView titleView;
  private TextView infoView;
  private ImageView thumbView;

  /**
   * Shared by the fill pass and the stroke pass in dispatchDraw, which reset its color and style
   * each time.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF rectF = new RectF();
  private final Path path = new Path();

  /**
   * Scratch bounds for each corner arc, reused for every corner so drawing allocates nothing.
   */
  private final RectF tempRect = new RectF();

  public BalloonLayout(Context context, android.util.AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Hides all three children; setTitle, setInfo and applyThumb make them visible again when given
   * content.
   */
  public void hideContent() {
    titleView.setVisibility(View.GONE);
    infoView.setVisibility(View.GONE);
    thumbView.setVisibility(View.GONE);
  }

  /**
   * A null bitmap hides the thumb. The size is written into the thumb's existing layout params, so
   * the thumb must already have layout params, as an inflated child does.
   */
  public void applyThumb(Bitmap b, int size) {
    thumbView.setImageBitmap(b);
    thumbView.setVisibility(b == null ? View.GONE : View.VISIBLE);
    thumbView.getLayoutParams().width = size;
    thumbView.getLayoutParams().height = size;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    paint.setARGB(0, 0, 0, 0);
    int width = getMeasuredWidth();
    // The tip apex sits above the marker area and bottom padding. Example: measured height 150,
    // markerHeight 32 and padding 0 give 118, and with tipHeight 18 the body's bottom edge is at
    // 100.
    int height = getMeasuredHeight() - markerHeight - getPaddingBottom();
    rectF.set(1, 1, width, height - tipHeight);
    path.reset();
    // Stops 2 px short of the measured width, which leaves room for the 1 px translate and the
    // stroke.
    float endX = width - 2;
    float centerX = endX / 2;
    // The tip's base spans tipHeight*0.577 on each side of centre, about 10.4 px for a tipHeight
    // of 18.
    path.moveTo(centerX - (float) (tipHeight * 0.577), height - tipHeight);
    path.lineTo(centerX, height);
    path.lineTo(centerX + (float) (tipHeight * 0.577), height - tipHeight);
    // Goes from the tip's right base to the bottom-right corner. Each arcTo fits a 2*cornerRadius
    // square into a corner, and its negative sweep continues the outline counter-clockwise on
    // screen. close() then returns to the tip's left base.
    path.lineTo(endX - cornerRadius, height - tipHeight);
    tempRect.set(endX - 2 * cornerRadius, height - tipHeight - 2 * cornerRadius, endX, height - tipHeight);
    path.arcTo(tempRect, 90, -90);
    path.lineTo(endX, cornerRadius);
    tempRect.set(endX - 2 * cornerRadius, 0, endX, 2 * cornerRadius);
    path.arcTo(tempRect, 0, -90);
    path.lineTo(cornerRadius, 0);
    tempRect.set(0, 0, 2 * cornerRadius, 2 * cornerRadius);
    path.arcTo(tempRect, -90, -90);
    path.lineTo(0, height - tipHeight - cornerRadius);
    tempRect.set(0, height - tipHeight - 2 * cornerRadius, 2 * cornerRadius, height - tipHeight);
    path.arcTo(tempRect, -180, -90);
    path.close();
    path.setFillType(Path.FillType.WINDING);
    // A press on any of the three views highlights the whole balloon. Null checks cover children
    // that are missing from the inflated layout.
    if (contentView != null && contentView.isPressed() || infoView != null && infoView.isPressed() || titleView != null && titleView.isPressed()) {
      paint.setColor(pressedColor);
    } else {
      paint.setColor(normalColor);
    }
    // The 1 px shift keeps the left and top stroke from being clipped. It is undone before
    // super.dispatchDraw so the children are not shifted.
    canvas.translate(1, 1);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, paint);
    paint.setStrokeWidth(1);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(borderColor);
    canvas.drawPath(path, paint);
    canvas.translate(-1, -1);
    super.dispatchDraw(canvas);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    contentView = findViewById(R.id.content);
    titleView = (TextView)findViewById(R.id.title);
    infoView = (TextView)findViewById(R.id.info);
    thumbView = (ImageView)findViewById(R.id.thumb);
    cornerRadius = getContext().getResources().getDimension(R.dimen.balloon_corner);
    pressedColor = getContext().getResources().getColor(R.color.map_button_pressed);
    normalColor = getContext().getResources().getColor(R.color.map_button_normal);
    borderColor = getContext().getResources().getColor(R.color.map_button_border);
  }

  @Override
  protected void onMeasure(int width, int height) {
    super.onMeasure(width, height);
    // Children are measured first, and then the tip and marker heights are added below them.
    // dispatchDraw subtracts these again to find where the balloon body ends.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + tipHeight + markerHeight);
  }

  public void setInfo(CharSequence text) {
    infoView.setText(text);
    // TextUtils.isEmpty treats null and "" alike, so either hides the info line.
    infoView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  public void setMaxWidth(int maxWidth) {
    // Only the two text views are limited; the thumb keeps its own size.
    titleView.setMaxWidth(maxWidth);
    infoView.setMaxWidth(maxWidth);
  }

  public void setThumb(Bitmap imageBitmap) {
    // The thumb size comes from a pixel dimension resource, so every thumb set through this method
    // is square at that size.
    applyThumb(imageBitmap, getContext().getResources().getDimensionPixelSize(R.dimen.map_info_balloon_thumb));
  }

  public void setTitle(CharSequence text) {
    this.titleView.setText(text);
    this.titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
  }

  public void setMarkerHeight(int markerHeight) {
    // Neither this setter nor setTipHeight requests layout or invalidates, so the new value
    // applies at the next measure and draw.
    this.markerHeight = markerHeight;
  }

  public void setTipHeight(int tipHeight) {
    this.tipHeight = tipHeight;
  }
}
