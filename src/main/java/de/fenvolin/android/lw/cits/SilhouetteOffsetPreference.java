/*
 * Dialog preference that sets how far the silhouette is lifted from the screen bottom, in pixels,
 * using a slider from 0 to 200 with the current value shown as text. The value is persisted only
 * when the dialog closes with the positive button, both through persistInt and by writing the int
 * directly under the preference key.
 */
package de.fenvolin.android.lw.cits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SilhouetteOffsetPreference extends DialogPreference {

	private Context context;
	private TextView tvOffset;
	private SeekBar level;
	/**
	 * Initial value from onSetInitialValue, then the value last stored on OK; while it is null, the
	 * slider reads the persisted value instead.
	 */
	private Integer start;

	public SilhouetteOffsetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(400);
		layout.setPadding(20, 20, 20, 20);

		tvOffset = new TextView(context);
		tvOffset.setTextColor(Color.WHITE);
		tvOffset.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(tvOffset);

		level = new SeekBar(context);
		level.setMax(200);
		// Uses start when it is set, otherwise the persisted int, which defaults to 0.
		level.setProgress(start == null ? getPersistedInt(0) : start);
		level.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateOffset();
				// Listeners hear every slider step, but the return value is ignored and nothing is
				// stored until the dialog is confirmed.
				callChangeListener(progress);
			}
		});
		layout.addView(level);

		builder.setView(layout);
		// Fills the label once before the dialog shows; later slider changes refresh it from
		// onProgressChanged.
		updateOffset();

		super.onPrepareDialogBuilder(builder);

	}

	private void updatePreference(int newValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		super.onSetInitialValue(restore, defaultValue);
		// When this preference does not persist, the restored start is 0.
		if (restore) {
			// restore persisted value
			start = shouldPersist() ? getPersistedInt(0) : 0;
		} else {
			// set default value
			start = (Integer) defaultValue;
		}
	}

	private void updateOffset() {
		// First loads the label resource, then appends the slider value, e.g. the label followed
		// by " 120px".
		tvOffset.setText(R.string.settings_cits_silhouetteOffset_current);
		tvOffset.setText(tvOffset.getText() + " " + level.getProgress()
				+ "px");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling keeps the stored value and drops the slider changes.
		if (positiveResult) {
			start = level.getProgress();
			persistInt(level.getProgress());
			updatePreference(level.getProgress());
			notifyChanged();
		}
	}

}
