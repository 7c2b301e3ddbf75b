/*
 * Dialog preference for manual sunrise and sunset times, using four number fields for hour and
 * minute. The value is kept as one string in the form "H:M H:M", with default "6:00 21:00".
 * updateTextfields splits this string into the fields. onDialogClosed parses the fields back,
 * falls back per field to 6, 0, 21 or 0 with a short error toast, and stores the rebuilt string
 * both with persistString and directly under the key.
 */
package de.fenvolin.android.lw.cits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SunSetRisePreference extends DialogPreference {

	private Context context;
	private TextView tvRiseSet;
	private EditText riseh;
	private EditText risem;
	private EditText seth;
	private EditText setm;
	/**
	 * Current value as "hour:minute hour:minute", sunrise first, with a single space between the
	 * two times.
	 */
	private String riseSet = "6:00 21:00";

	public SunSetRisePreference(Context context, AttributeSet attrs) {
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

		tvRiseSet = new TextView(context);
		tvRiseSet.setTextColor(Color.WHITE);
		tvRiseSet.setText(R.string.settings_cits_manualTimes_description);
		tvRiseSet.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(tvRiseSet);

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(ll);
		
		TextView tvLabel = new TextView(context);
		tvLabel.setTextColor(Color.WHITE);
		tvLabel.setText(R.string.settings_cits_manualTimes_sunrise);
		// Weight 1 lets the label take the free width, which pushes the fields to the right end of
		// the row.
		tvLabel.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		ll.addView(tvLabel);

		riseh = new EditText(context);
		riseh.setInputType(InputType.TYPE_CLASS_NUMBER);
		riseh.setSingleLine();
		// At least two ems wide, so two digits fit.
		riseh.setMinEms(2);
		riseh.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll.addView(riseh);
		
		TextView tvLabel1 = new TextView(context);
		tvLabel1.setTextColor(Color.WHITE);
		tvLabel1.setText(":");
		tvLabel1.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll.addView(tvLabel1);

		risem = new EditText(context);
		risem.setInputType(InputType.TYPE_CLASS_NUMBER);
		risem.setSingleLine();
		risem.setMinEms(2);
		risem.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll.addView(risem);
		
		LinearLayout ll1 = new LinearLayout(context);
		ll1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(ll1);

		TextView tvLabel2 = new TextView(context);
		tvLabel2.setTextColor(Color.WHITE);
		tvLabel2.setText(R.string.settings_cits_manualTimes_sunset);
		tvLabel2.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		ll1.addView(tvLabel2);

		seth = new EditText(context);
		seth.setInputType(InputType.TYPE_CLASS_NUMBER);
		seth.setSingleLine();
		seth.setMinEms(2);
		seth.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll1.addView(seth);
		
		TextView tvLabel3 = new TextView(context);
		tvLabel3.setTextColor(Color.WHITE);
		tvLabel3.setText(":");
		tvLabel3.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll1.addView(tvLabel3);

		setm = new EditText(context);
		setm.setInputType(InputType.TYPE_CLASS_NUMBER);
		setm.setSingleLine();
		setm.setMinEms(2);
		setm.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
		ll1.addView(setm);

		// The scroll view keeps the fields reachable when the dialog is taller than the screen.
		ScrollView sv = new ScrollView(context);
		sv.addView(layout);
		builder.setView(sv);
		// Fills the fields from riseSet now that they exist.
		updateTextfields();

		super.onPrepareDialogBuilder(builder);

	}
	
	private void updateTextfields(){
		if(riseSet != null){
			String [] split = riseSet.split(" ");
			// seth is null before the dialog is first built, so calls made earlier do nothing. A
			// value that does not split into exactly two parts on the space is ignored, and the
			// fields stay as they are.
			if(split.length == 2 && seth != null){
				String risehm [] = split[0].trim().split(":");
				String sethm [] = split[1].trim().split(":");
				riseh.setText(risehm[0]);
				risem.setText(risehm[1]);
				seth.setText(sethm[0]);
				setm.setText(sethm[1]);
			}
		}
	}

	private void updatePreference(String newValue) {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(getKey(), newValue);
		editor.commit();
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {

		super.onSetInitialValue(restore, defaultValue);
		// A null default makes updateTextfields skip the fields.
		if (restore) {
			// restore persisted value
			riseSet = shouldPersist() ? getPersistedString("6:00 21:00")
					: "6:00 21:00";
		} else {
			// set default value
			riseSet = (String) defaultValue;
		}
		
		// Does nothing until the dialog has been built at least once, because the fields do not
		// exist yet.
		updateTextfields();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			
			// Fallbacks used for any field that is empty or not a number.
			int iriseh = 6;
			int irisem = 0;
			int iseth = 21;
			int isetm = 0;
			
			// parse
			String textRh = riseh.getText().toString();
			try{
				// Each field is parsed separately, so each bad field shows its own toast and falls
				// back only for itself; e.g. entries "7", "x", "20" and "15" become "7:0 20:15".
				iriseh = Integer.parseInt(textRh);
			}catch (NumberFormatException e) {
				Toast.makeText(context, R.string.settings_cits_manualTimes_error, Toast.LENGTH_SHORT).show();
			}
			// parse
			String textRm = risem.getText().toString();
			try{
				irisem = Integer.parseInt(textRm);
			}catch (NumberFormatException e) {
				Toast.makeText(context, R.string.settings_cits_manualTimes_error, Toast.LENGTH_SHORT).show();
			}
			// parse
			String textSh = seth.getText().toString();
			try{
				iseth = Integer.parseInt(textSh);
			}catch (NumberFormatException e) {
				Toast.makeText(context, R.string.settings_cits_manualTimes_error, Toast.LENGTH_SHORT).show();
			}
			// parse
			String textSm = setm.getText().toString();
			try{
				isetm = Integer.parseInt(textSm);
			}catch (NumberFormatException e) {
				Toast.makeText(context, R.string.settings_cits_manualTimes_error, Toast.LENGTH_SHORT).show();
			}
			
			// Numbers are joined without padding, e.g. 6 and 5 give "6:5"; updateTextfields reads
			// this form back because it only splits on the space and the colons.
			String value = iriseh+":"+irisem+" "+iseth+":"+isetm;
			// store value
			riseSet = value;
			persistString(value);
			updatePreference(value);
			notifyChanged();
		}
	}

}
