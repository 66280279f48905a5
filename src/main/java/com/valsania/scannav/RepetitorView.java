/*
 * Custom view that turns one number into text and draws it in two rows: the type label with its
 * unit on top, and the value right-aligned below. setType and setValue store the new state,
 * reformat the text at once and request a redraw, so onDraw only paints. The size is fixed by
 * template strings and the display scale. It does not depend on the current value.
 */
package com.valsania.scannav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valsania.scannav.geo.TimeFormats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Repeater display: a small panel showing one navigation value (COG, SOG, DTW...) with its label
 * and unit. Values may be set from any thread.
 */
public class RepetitorView extends View {
  // Base text sizes in sp, multiplied by the display scale.
  private static final float LABEL_SP = 12;
  private static final float VALUE_SP = 26;
  // Widest texts, so the size does not change with the value or the type.
  private static final String VALUE_TEMPLATE = "000.00";
  private static final String LABEL_TEMPLATE = "XTE  kn";

  private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint backPaint = new Paint();
  /**
   * Multiplies both the sp text sizes and the padding; setDisplayScale accepts only positive
   * values.
   */
  private float displayScale = 1.0f;
  /**
   * These three are volatile because setters may run off the UI thread while onDraw reads them on
   * it.
   */
  private volatile ReportType type = ReportType.REPTYPE_GEN;
  private volatile double value = Double.NaN;
  private volatile String text = "---";

  public RepetitorView(Context context) {
    super(context);
    init();
  }

  public RepetitorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    labelPaint.setColor(Color.LTGRAY);
    valuePaint.setColor(Color.WHITE);
    // Right alignment makes drawText's x the right edge, so values of any width end at the same
    // place.
    valuePaint.setTextAlign(Paint.Align.RIGHT);
    valuePaint.setFakeBoldText(true);
    backPaint.setColor(0xC0102040);
    applyTextSizes();
  }

  /**
   * Converts sp to pixels with the current display metrics; for example, a scale of 1.5 makes the
   * value text 39 sp.
   */
  private void applyTextSizes() {
    labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SP * displayScale,
        getResources().getDisplayMetrics()));
    valuePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, VALUE_SP * displayScale,
        getResources().getDisplayMetrics()));
  }

  public void setType(ReportType type) {
    this.type = type;
    // The value text depends on the type's unit.
    text = format(type, value);
    // postInvalidate rather than invalidate, so this works from a non-UI thread.
    postInvalidate();
  }

  public void setValue(double value) {
    this.value = value;
    text = format(type, value);
    postInvalidate();
  }

  /**
   * Text size factor, 1.0 = 100%.
   */
  public void setDisplayScale(float scale) {
    // Zero, negative or unchanged scales are ignored; a change needs requestLayout because the
    // measured template widths grow with the text size.
    if (scale > 0 && scale != displayScale) {
      displayScale = scale;
      applyTextSizes();
      requestLayout();
      invalidate();
    }
  }

  static String label(ReportType type) {
    // Strips the prefix, so REPTYPE_COG is labelled COG; this relies on every constant name
    // starting with REPTYPE_.
    return type.name().substring("REPTYPE_".length());
  }

  /**
   * Types not listed, ETA and GEN included, get an empty unit, so nothing is drawn on the right of
   * the label row.
   */
  static String unit(ReportType type) {
    switch (type) {
      case REPTYPE_COG:
      case REPTYPE_BTW:
      case REPTYPE_XTE:
        return "°";
      case REPTYPE_SOG:
      case REPTYPE_VMG:
        return "kn";
      case REPTYPE_DTW:
        return "NM";
      case REPTYPE_ETE:
        return "h";
      case REPTYPE_DPT:
        return "m";
      default:
        return "";
    }
  }

  static String format(ReportType type, double v) {
    // Non-finite values show the same "---" as the initial text.
    if (Double.isNaN(v) || Double.isInfinite(v)) {
      return "---";
    }
    switch (type) {
      case REPTYPE_COG:
      case REPTYPE_BTW:
        // Degrees 0-360
        return String.format(Locale.getDefault(), "%03.0f", ((v % 360) + 360) % 360);
      case REPTYPE_XTE: {
        // Signed difference of bearings, brought into -180..180
        double d = ((v % 360) + 360) % 360;
        if (d > 180) {
          d -= 360;
        }
        return String.format(Locale.getDefault(), "%+.0f", d);
      }
      case REPTYPE_SOG:
      case REPTYPE_VMG:
      case REPTYPE_DPT:
        return String.format(Locale.getDefault(), "%.1f", v);
      case REPTYPE_DTW:
        return String.format(Locale.getDefault(), "%.2f", v);
      case REPTYPE_ETE:
        // A duration in ms
        return TimeFormats.formatDuration((long) v);
      case REPTYPE_ETA:
        // Epoch ms, shown as local time
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date((long) v));
      default:
        return String.format(Locale.getDefault(), "%.2f", v);
    }
  }

  /**
   * 4 dp scaled and converted to pixels; for example, density 2 at scale 1 gives 8 px.
   */
  private int pad() {
    return Math.round(4 * displayScale * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int p = pad();
    // Width comes from the templates, not the current text, so the view keeps one size while
    // values change.
    float w = Math.max(labelPaint.measureText(LABEL_TEMPLATE), valuePaint.measureText(VALUE_TEMPLATE));
    float h = labelPaint.getFontSpacing() + valuePaint.getFontSpacing();
    // resolveSize lets an exact or at-most size from the parent override the wanted size.
    setMeasuredDimension(resolveSize(Math.round(w) + 2 * p + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(Math.round(h) + 2 * p + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int p = pad();
    canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
    // Type is read once, so the label and the unit come from the same value.
    ReportType t = type;
    float left = getPaddingLeft() + p;
    float right = getWidth() - getPaddingRight() - p;
    float top = getPaddingTop() + p;
    // ascent is negative, so the baseline sits one ascent below the padded top and the label's top
    // touches the padding.
    float labelBase = top - labelPaint.ascent();
    canvas.drawText(label(t), left, labelBase, labelPaint);
    String u = unit(t);
    // labelPaint is left-aligned, so the unit is moved left by its own width to end at the right
    // edge.
    canvas.drawText(u, right - labelPaint.measureText(u), labelBase, labelPaint);
    // The value row starts one label line below the top.
    float valueBase = top + labelPaint.getFontSpacing() - valuePaint.ascent();
    canvas.drawText(text, right, valueBase, valuePaint);
  }
}
