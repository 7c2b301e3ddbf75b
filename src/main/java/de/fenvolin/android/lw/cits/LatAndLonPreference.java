/*
 * Edits a latitude and longitude pair that is stored as one space-separated string, such as "52.5
 * 13.5". onPrepareDialogBuilder builds the dialog in code: a description, a location button inside
 * a swappable container, and two signed-decimal fields. Pressing the button swaps in a progress
 * row and registers this object for location updates. onLocationChanged then unregisters, fills
 * the fields with values rounded to two decimals and puts the button back. On OK, onDialogClosed
 * replaces any unparsable field with a default and stores the joined string; updates are also
 * removed when the dialog closes or the preference is removed.
 */
package de.fenvolin.android.lw.cits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements LocationListener so it can pass itself to requestLocationUpdates; only
 * onLocationChanged does any work, and the other callbacks are ignored.
 */
public class LatAndLonPreference extends DialogPreference implements LocationListener {

    private Context context;

    private TextView tvLanLon;
    private EditText etLat;
    private EditText etLon;
    private Button btGPS;
    /**
     * Holds either btGPS or the progress row built by showProgDialog; onLocationChanged swaps the
     * button back in.
     */
    private LinearLayout loadLayout;

    /**
     * Current value in "lat lon" form with exactly one space, the form updateTextfields splits and
     * onDialogClosed builds.
     */
    private String latLong ="52.5 13.5";

    public LatAndLonPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context =context;
    }

    /**
     * Runs each time the dialog is built and creates new views each time, so etLat, etLon, btGPS
     * and loadLayout refer to the latest dialog.
     */
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){

        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        layout.setPadding(20, 20, 20, 20);

        tvLanLon = new TextView(context);
        tvLanLon.setPadding(0,0,0,5);
        tvLanLon.setTextColor(Color.WHITE);
        tvLanLon.setText(R.string.settings_cits_latAndLon_description);
        tvLanLon.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        layout.addView(tvLanLon);

        btGPS = new Button(context);
        btGPS.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        // Stays disabled with the "disabled" label unless checkLocationManager below finds an
        // enabled provider.
        btGPS.setEnabled(false);
        btGPS.setText(R.string.settings_cits_latAndLon_gpsDisabled);
        btGPS.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                Object service = LatAndLonPreference.this.context.getSystemService(Context.LOCATION_SERVICE);
                if (service instanceof LocationManager) {
                    LocationManager locMan = (LocationManager) service;
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    // With enabledOnly set to true, getBestProvider returns null when no matching
                    // provider is enabled; the network provider name is then used instead.
                    String provA = locMan.getBestProvider(criteria, true);
                    String provider =provA != null?provA:LocationManager.NETWORK_PROVIDER;
                    LatAndLonPreference.this.showProgDialog();
                    // The progress row is shown first, then updates are requested every 500 ms /
                    // 10000 m. They keep arriving until stopLocationProvider runs, which the first
                    // onLocationChanged call does.
                    locMan.requestLocationUpdates(provider, 500, 10000, LatAndLonPreference.this);
                }
            }
        }
        );
        loadLayout = new LinearLayout(context);
        loadLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        loadLayout.addView(btGPS);
        layout.addView(loadLayout);

        TextView tvLabel = new TextView(context);
        tvLabel.setText(R.string.settings_cits_latAndLon_latitude);
        tvLabel.setTextColor(Color.WHITE);
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        tvLabel.setLayoutParams(textParams);

        layout.addView(tvLabel);

        etLat = new EditText(context);
        // The input type offers a sign and a decimal point, but text such as "-" or an empty field
        // can still get through, so onDialogClosed checks it again.
        etLat.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etLat.setSingleLine();
        etLat.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        layout.addView(etLat);

        TextView tvLabel2 = new TextView(context);
        tvLabel2.setText(R.string.settings_cits_latAndLon_longitude);
        tvLabel2.setTextColor(Color.WHITE);
        tvLabel2.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        layout.addView(tvLabel2);

        etLon = new EditText(context);
        etLon.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etLon.setSingleLine();
        etLon.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        layout.addView(etLon);

        ScrollView sv = new ScrollView(context);
        sv.addView(layout);

        builder.setView(sv);
        // Runs after the fields exist; the call from onSetInitialValue may come before they do and
        // then changes nothing.
        updateTextfields();

        // Must come after btGPS is created, since it sets the button's state and label.
        checkLocationManager();

        super.onPrepareDialogBuilder(builder);

    }

    /**
     * Removes the listener so location callbacks stop once the preference is removed.
     */
    protected void onPrepareForRemoval(){
        stopLocationProvider();
        super.onPrepareForRemoval();
    }

    public void onStatusChanged(String s, int i, Bundle bundle) {
        // ignore
    }

    /**
     * Replaces the button with a label and spinner; weight 1 lets the right-aligned label take the
     * spare width, so it sits next to the spinner.
     */
    private void showProgDialog() {
        loadLayout.removeAllViews();

        LinearLayout pbLayout=new LinearLayout(context);
        pbLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        TextView pbTV = new TextView(context);
        pbTV.setText(R.string.settings_cits_latAndLon_gpsRequesting);
        LinearLayout.LayoutParams pbTvParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT
        );
        pbTvParams.weight=1;
        pbTV.setLayoutParams(pbTvParams);
        pbTV.setPadding(0,0,20,0);
        pbTV.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        pbLayout.addView(pbTV);

        ProgressBar pb = new ProgressBar(context);
        pb.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT
        ));

        pbLayout.addView(pb);

        loadLayout.addView(pbLayout);
    }

    /**
     * Enables the button if either the network or the GPS provider is on; if the service is not a
     * LocationManager, the button keeps the state it was built with.
     */
    private void checkLocationManager() {
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        if (service instanceof LocationManager) {
            LocationManager locMan = (LocationManager) service;
            boolean networkEnabled = locMan
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gpsEnabled = locMan
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean enabled;

            if (!networkEnabled && !gpsEnabled) {
                enabled = false;
            } else {
                enabled = true;
            }
            btGPS.setEnabled(enabled);
            if (enabled) {
                btGPS.setText(R.string.settings_cits_latAndLon_gpsEnabled);
            } else {
                btGPS.setText(R.string.settings_cits_latAndLon_gpsDisabled);
            }
        }
    }

    private void stopLocationProvider() {
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        if (service instanceof LocationManager) {
            LocationManager locMan = (LocationManager) service;
            locMan.removeUpdates(this);
        }
    }

    /**
     * Example: "52.5 13.5" splits into "52.5" and "13.5". Null, a single part, or a double space
     * (which gives three parts) leave the fields unchanged.
     */
    private void updateTextfields(){
        if(latLong != null){
            String[] splitted = latLong.split(" ");
            if(splitted.length == 2){
                if(etLat != null && etLon != null){
                    etLat.setText(splitted[0].trim());
                    etLon.setText(splitted[1].trim());
                }
            }
        }
    }

    /**
     * Writes the value under this preference's key and commits synchronously.
     */
    private void updatePreference(String newValue) {
       SharedPreferences sharedPreferences = getSharedPreferences();
       SharedPreferences.Editor editor = sharedPreferences.edit();
       editor.putString(getKey(),newValue);
       editor.commit();
    }

    @Override
    protected void onSetInitialValue(boolean restore,Object defaultValue){
        super.onSetInitialValue(restore, defaultValue);
        if(restore){
            latLong = shouldPersist() ? getPersistedString("52.5 13.5") : "52.5 13.5";
        }else{
            latLong = (String) defaultValue;
        }
        updateTextfields();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){

        // Runs on cancel as well as OK, so a pending location request never outlives the dialog.
        stopLocationProvider();

        if(positiveResult){
            String textLat = etLat.getText().toString();
            String textLon = etLon.getText().toString();

            double latD = 52.5;
            double lonD = 13.5;

            // The parse only validates and its result is discarded, so valid text is stored as
            // typed ("52.50" stays "52.50"). Example: "abc" becomes "52.5" and a toast is shown.
            try {
                Double.parseDouble(textLat);
            } catch (NumberFormatException e) {
                textLat = String.valueOf(latD);
                Toast.makeText(this.context, R.string.settings_cits_latAndLon_latitudeError, Toast.LENGTH_SHORT).show();
            }

            try {
                Double.parseDouble(textLon);
            } catch (NumberFormatException e) {
                textLon = String.valueOf(lonD);
                Toast.makeText(this.context, R.string.settings_cits_latAndLon_longitudeError, Toast.LENGTH_SHORT).show();
            }


            // Joined with one space so updateTextfields can split it back into two parts.
            latLong = textLat+" "+textLon;

            etLat.setText(textLat);
            etLon.setText(textLon);

            // persistString and updatePreference both write the same key; notifyChanged then lets
            // views showing this preference refresh.
            persistString(latLong);
            updatePreference(latLong);
            notifyChanged();
        }
    }

    /**
     * Rounds to two decimals with Math.round: 52.51937 gives 5251.937, which rounds to 5252,
     * giving 52.52; -13.456 gives -1345.6, which rounds to -1346, giving -13.46.
     */
    public void onLocationChanged(Location loc) {
        stopLocationProvider();
        etLat.setText(String.valueOf(Math.round(loc.getLatitude() * 100.0D) / 100.0D));
        etLon.setText(String
                .valueOf(Math.round(loc.getLongitude() * 100.0D) / 100.0D));
        loadLayout.removeAllViews();
        loadLayout.addView(btGPS);
    }

    public void onProviderDisabled(String provider) {
        // ignore
    }

    public void onProviderEnabled(String provider) {
        // ignore
    }
}
