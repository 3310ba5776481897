/*
 * Keeps the stored int and the seek bar in step. The bar runs from 0 to max - min, so bar position
 * p means value p + min. The bar is built in onCreateView and given the current value in
 * onBindView. Only a drag by the user writes back, through setValue, which stores the value,
 * persists it and rewrites the summary.
 */
package wan.util.barclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.text.DecimalFormat;

/**
 * A seek-bar preference that stores an int under its key. The XML attributes min and max bound the
 * stored value, and step is what one unit is worth in the summary: with step 0.5, a stored 3 shows
 * as 1.5.
 */
public class BarClockProgressFloat extends Preference implements SeekBar.OnSeekBarChangeListener {
	int min;
	int max;
	float step;
	int value;

	public BarClockProgressFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attributes are read with a null namespace, so they are the unprefixed min, max and
		// step of the preference's XML; without them the defaults are 0, 10 and 1.
		min = attrs.getAttributeIntValue(null, "min", 0);
		max = attrs.getAttributeIntValue(null, "max", 10);
		step = attrs.getAttributeFloatValue(null, "step", 1);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the current field is the fallback if nothing is persisted, which is 0
		// before any setValue; otherwise the XML default, read as an int by onGetDefaultValue, is
		// stored.
		setValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar seekBar = new SeekBar(getContext());
		// The framework id lets onBindView find this bar again in the view returned here.
		seekBar.setId(android.R.id.progress);
		seekBar.setMax(max - min);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
		// With min -20, a stored 3 puts the bar at 23.
		seekBar.setProgress(value - min);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code, such as setProgress in onBindView, are not stored a second time.
		if (fromUser)
			setValue(progress + min);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Takes a stored value, not a bar position: no min is added here.
	 */
	public void setProgress(int progress) {
		setValue(progress);
	}

	public void setValue(int value) {
		this.value = value;
		persistInt(value);
		// The value is not clamped to min or max. "0.#" keeps at most one decimal and drops a
		// trailing zero, so 4 × 0.5 shows "2" and 3 × 0.5 shows "1.5".
		setSummary(new DecimalFormat("0.#").format(value * step));
	}
}
