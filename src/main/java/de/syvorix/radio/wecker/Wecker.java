/*
 * Wakes the radio at a set daily time by scheduling an AlarmManager alarm that opens ActMain with
 * a play flag. The on/off state, hour and minute live in static fields shared by all instances and
 * are mirrored in the default SharedPreferences. The constructor loads them, each preference
 * change reloads them, and setAlarmOnOff writes them back after scheduling.
 */
package de.syvorix.radio.wecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import de.syvorix.R;
import de.syvorix.radio.gui.ActMain;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Wecker implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context mContext;
    private static boolean mOnOff;
    /**
     * These are static, so a value loaded or set by one instance is seen by every other; 7 is only
     * used before the first load.
     */
    private static int mHour = 7, mMinute;

    private SharedPreferences sharedPref;

    public Wecker(Context con) {

        mContext = con;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
        // Registering here keeps the fields in step with edits made elsewhere. Saving from
        // setAlarmOnOff also notifies this listener for each key it changed, which reloads the
        // values just written.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        loadPreferences();
    }

    private void loadPreferences() {

        mOnOff = sharedPref.getBoolean(mContext.getResources().getString(R.string.pref_wecker_bool_einaus), false);
        mHour = sharedPref.getInt(mContext.getResources().getString(R.string.pref_wecker_int_hour), 7);
        mMinute = sharedPref.getInt(mContext.getResources().getString(R.string.pref_wecker_int_minute), 0);
    }

    private void savePreferences() {

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(mContext.getResources().getString(R.string.pref_wecker_bool_einaus),mOnOff);
        editor.putInt(mContext.getResources().getString(R.string.pref_wecker_int_hour), mHour);
        editor.putInt(mContext.getResources().getString(R.string.pref_wecker_int_minute), mMinute);

        editor.apply();
    }

    /**
     * "HH" counts hours 0 to 23, so hour 0, minute 5 shows as "00:05 Uhr".
     */
    public String getStringUhrzeit() {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinute);

        String h24 = "HH:mm";
        return DateFormat.format(h24, cal).toString() + " Uhr";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        loadPreferences();
    }

    public boolean getEinaus() {
        return mOnOff;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setAlarmOnOff(boolean _onOff, int _hour, int _minute) {

        mOnOff = _onOff;
        mHour = _hour;
        mMinute = _minute;

        Intent intent = new Intent(mContext, ActMain.class);
        intent.putExtra(mContext.getString(R.string.intent_radio_play), true);
        // The same request code, target and FLAG_UPDATE_CURRENT make every call produce a matching
        // PendingIntent, which is what lets cancel below find the alarm set earlier.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mContext.getResources().getInteger(R.integer.request_code_radio_play), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        if (mOnOff) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, mHour);
            cal.set(Calendar.MINUTE, mMinute);
            cal.set(Calendar.SECOND, 0);
            // A time already past today moves to tomorrow. At 22:00 with the alarm at 7:30,
            // today's 7:30 is before now, so it fires tomorrow at 7:30.
            if (cal.before(Calendar.getInstance())) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Wall-clock time that wakes the device. From API 23 the alarm is exact and fires in
                // Doze, but only once.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                // Before API 23 the alarm repeats every day from the first trigger.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        } else
            alarmManager.cancel(pendingIntent);

        savePreferences();
    }
}
