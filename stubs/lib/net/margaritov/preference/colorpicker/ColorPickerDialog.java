/*
 * Stand-in for net.margaritov.preference.colorpicker.ColorPickerDialog of the
 * android-ColorPickerPreference library, which no package registry serves here. Written from the
 * app's callers (RouteColorClickListener, TrackColorClickListener, RouteDialog, TrackDialog): only
 * the members they use. The dialog builds its views in code: the old and the new colour side by
 * side, one slider per channel (alpha only when enabled) and a hex field when enabled. Tapping the
 * new colour hands it to the listener and closes; tapping the old one only closes.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, TextWatcher {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final String[] CHANNELS = {"A", "R", "G", "B"};
    private static final int[] SHIFTS = {24, 16, 8, 0};

    private OnColorChangedListener listener;
    private final int oldColor;
    private int color;
    private boolean alphaSliderVisible = false;
    private boolean hexValueEnabled = false;
    private boolean updating = false;

    private final Button oldButton;
    private final Button newButton;
    private final SeekBar[] sliders = new SeekBar[4];
    private final View alphaRow;
    private final EditText hexEdit;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        oldColor = initialColor;
        color = initialColor;
        setTitle("Color");

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        oldButton = new Button(context);
        oldButton.setText("Old");
        newButton = new Button(context);
        newButton.setText("New");
        panels.addView(oldButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panels.addView(newButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(panels);
        oldButton.setOnClickListener(this);
        newButton.setOnClickListener(this);

        View firstRow = null;
        // Four 0-255 channel sliders replace the library's picker view, which picks hue on a bar
        // and saturation and value on a square, with an optional alpha bar.
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            label.setMinWidth(pad * 2);
            row.addView(label);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            sliders[i].setOnSeekBarChangeListener(this);
            row.addView(sliders[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
            if (i == 0) firstRow = row;
        }
        alphaRow = firstRow;
        alphaRow.setVisibility(View.GONE);

        hexEdit = new EditText(context);
        hexEdit.setSingleLine(true);
        hexEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexEdit.setVisibility(View.GONE);
        hexEdit.addTextChangedListener(this);
        root.addView(hexEdit);

        setContentView(root);
        oldButton.setBackgroundColor(oldColor);
        oldButton.setTextColor(textColorOn(oldColor));
        showColor(null);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        showColor(null);
    }

    public void setHexValueEnabled(boolean enable) {
        hexValueEnabled = enable;
        hexEdit.setVisibility(enable ? View.VISIBLE : View.GONE);
        showColor(null);
    }

    /** Black text on light colours, white on dark ones. */
    private static int textColorOn(int c) {
        int luma = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
        return luma >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** Shows the current colour everywhere except in the view the change came from. */
    private void showColor(View source) {
        updating = true;
        newButton.setBackgroundColor(color);
        newButton.setTextColor(textColorOn(color));
        for (int i = 0; i < 4; i++) {
            if (sliders[i] != source) sliders[i].setProgress((color >>> SHIFTS[i]) & 0xff);
        }
        int digits = alphaSliderVisible ? 8 : 6;
        hexEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(digits)});
        if (source != hexEdit) {
            // The text has no leading '#', unlike the library's field, which shows the value as
            // #AARRGGBB, or #RRGGBB when alpha is hidden.
            String hex = String.format(Locale.US, "%08X", color);
            hexEdit.setText(alphaSliderVisible ? hex : hex.substring(2));
        }
        updating = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (updating) return;
        for (int i = 0; i < 4; i++) {
            if (sliders[i] == seekBar) {
                color = (color & ~(0xff << SHIFTS[i])) | ((progress & 0xff) << SHIFTS[i]);
            }
        }
        showColor(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** A complete hex value (8 digits with alpha, 6 without, which keep the alpha) sets the colour. */
    @Override
    public void afterTextChanged(Editable s) {
        // Each complete value takes effect while it is typed; the library reads the field only
        // when the keyboard's done action fires.
        if (updating || !hexValueEnabled) return;
        String text = s.toString().trim();
        int digits = alphaSliderVisible ? 8 : 6;
        if (!text.matches("[0-9A-Fa-f]{" + digits + "}")) return;
        int value = (int) Long.parseLong(text, 16);
        color = alphaSliderVisible ? value : (color & 0xff000000) | (value & 0x00ffffff);
        showColor(hexEdit);
    }

    @Override
    public void onClick(View v) {
        if (v == newButton && listener != null) {
            listener.onColorChanged(color);
        }
        dismiss();
    }
}
