/*
 * Shows the preference screen built from R.xml.settings and, in onResume, attaches listeners to
 * it. When the unit or transport mode changes, the new choice is shown as that entry's summary,
 * and some changes and clicks log an analytics event. Clicking feedback opens a mail chooser, and
 * taps on the version entry are counted. On the eleventh tap a dialog offers to import a fixed
 * list of locations through Data.insertAll, with this fragment as the DataChangedListener.
 * onDataChanged then finishes the hosting activity.
 */
package at.trycatch.distance.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import at.trycatch.distance.R;
import at.trycatch.distance.callback.DataChangedListener;
import at.trycatch.distance.db.Data;
import at.trycatch.distance.model.UserLocation;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsFragment extends PreferenceFragment implements DataChangedListener{

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Preferences are added here so that the findPreference calls in onResume, which runs
        // later, can find them.
        addPreferencesFromResource(R.xml.settings);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached again on every resume, each replacing the previous one. A key
        // missing from R.xml.settings makes findPreference return null.
        findPreference("unit").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("unit_changed", null);
                // o is the value about to be stored, so the summary shows the new choice;
                // returning true lets it be saved.
                preference.setSummary(getUnitDescription(o.toString()));
                return true;
            }
        });

        findPreference("transport_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                preference.setSummary(getTransportModeDescription(o.toString()));
                return true;
            }
        });

        // The summary is a fixed string, not read from the package.
        findPreference("version").setSummary("1.5 (12)");

        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("feedback", null);
                startFeedbackIntent();
                // Returning false leaves the click unmarked as handled.
                return false;
            }
        });
        findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The count lives in a field that is never reset, so only exactly the eleventh tap
                // opens the import dialog and later taps do nothing.
                clickCount++;
                if (clickCount == 11){
                    prefillData();
                }
                return false;
            }
        });
    }

    int clickCount;
    private void startFeedbackIntent(){
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","feedback@app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Distance Feedback");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        startActivity(Intent.createChooser(intent, getString(R.string.feedback_send_as_mail)));
    }

    /**
     * Maps a stored unit value to its display text through two parallel arrays. For example, a
     * value equal to values[1] returns entries[1]. With duplicate values, the last match wins
     * because the loop does not stop. An unmatched value is returned unchanged, and null returns
     * an empty string.
     */
    private String getUnitDescription(String value){
        if (value == null)
            return "";

        String[] values = getResources().getStringArray(R.array.pref_unit_values);
        int unitIndex = -1;
        for (int i=0; i<values.length; i++){
            if (value.equals(values[i])){
                unitIndex = i;
            }
        }
        if (unitIndex < 0)
            return value;

        return getResources().getStringArray(R.array.pref_unit_entries)[unitIndex];
    }

    /**
     * Same lookup as getUnitDescription, but over the transport-mode arrays.
     */
    private String getTransportModeDescription(String value) {
        if (value == null)
            return "";

        String[] values = getResources().getStringArray(R.array.pref_transport_values);
        int modeIndex = -1;
        for (int i=0; i<values.length; i++){
            if (value.equals(values[i])){
                modeIndex = i;
            }
        }
        if (modeIndex < 0)
            return value;

        return getResources().getStringArray(R.array.pref_transport_entries)[modeIndex];
    }

    /**
     * Logs the click, then asks for confirmation; the negative button only closes the dialog.
     */
    private void prefillData(){
        FirebaseAnalytics.getInstance(getActivity()).logEvent("import_clicked", null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.import_title)
                .setMessage(R.string.import_message)
                .setNegativeButton(R.string.all_dialog_na, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .setPositiveButton(R.string.all_dialog_jo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("import_started", null);
                        // The fragment passes itself as the listener, so onDataChanged can close
                        // the screen once the data changes.
                        Data.getInstance(getActivity()).insertAll(SettingsFragment.this, getStyrianHospitals());
                    }
                })
                .show();
    }

    /**
     * Builds a new array of eleven UserLocation objects, each from a latitude, a longitude, a
     * title and an address.
     */
    private UserLocation[] getStyrianHospitals() {
        return new UserLocation[]{
                new UserLocation(47.272856, 15.966554000000002, "Landeskrankenhaus Hartberg", "Krankenhauspl. 1, 8230 Hartberg, Österreich"),
                new UserLocation(46.769729, 15.557652999999997, "Landeskrankenhaus Südsteiermark, Standort Wagna", "Pelzmannstraße 18, 8435 Wagna, Österreich"),
                new UserLocation(46.812073, 15.231109100000001, "Landeskrankenhaus Weststeiermark, Standort Deutschlandsberg", "Radlpass Str. 29, 8530 Deutschlandsberg, Österreich"),
                new UserLocation(47.046246, 16.085794, "Landeskrankenhaus Fürstenfeld", "Krankenhausgasse 1, 8280 Fürstenfeld, Österreich"),
                new UserLocation(47.380311999999996, 15.0849876, "Landeskrankenhaus Hochsteiermark, Standort Leoben", "Vordernberger Str. 42, 8700 Leoben, Österreich"),
                new UserLocation(46.9508186, 15.881191600000003, "Landeskrankenhaus Feldbach", "Ottokar-Kernstock-Straße 18, 8330 Feldbach, Österreich"),
                new UserLocation(47.0698612, 15.426587999999999, "Krankenhaus der Elisabethinen Graz", "Elisabethinergasse 14, 8020 Graz, Österreich"),
                new UserLocation(47.038613299999994, 15.417859100000001, "Landeskrankenhaus Graz Süd-West, Standort Süd", "Wagner-Jauregg-Platz 1, 8053 Graz, Österreich"),
                new UserLocation(47.0780277, 15.3997259, "Landeskrankenhaus Graz Süd-West, Standort West", "Göstinger Str. 22, 8020 Graz, Österreich"),
                new UserLocation(47.0810454, 15.465831099999999, "LKH-Univ. Klinikum Graz", "Auenbruggerpl. 1, 8036 Graz, Österreich"),
                new UserLocation(47.0785147, 15.3985404, "AUVA-Unfallkrankenhaus Graz", "Göstinger Str. 24, 8020 Graz, Österreich"),
        };
    }

    @Override
    public void onDataChanged() {
        // getActivity() is null once the fragment is detached, so the check avoids a
        // NullPointerException when the callback arrives late.
        if (getActivity() != null)
            getActivity().finish();
    }
}
