/*
 * Lets the user pick hours and minutes in a 24-hour TimePicker dialog and stores the choice as a
 * total number of seconds. onSetInitialValue splits the stored seconds into lastHour and
 * lastMinute, and onBindDialogView loads them into the picker that onCreateDialogView built. When
 * the user presses Set, onDialogClosed reads the picker back, persists the total if the change
 * listener accepts it, and restarts SleepTimerService.
 */
package com.fenvetec.raiseaudiobookplayer.launcher_widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.fenvetec.raiseaudiobookplayer.R;
import com.fenvetec.raiseaudiobookplayer.play_service.sub_service.SleepTimerService;

public class TimePickerPreference extends DialogPreference {
    private static final String TAG = "TimePickerPreference";

    /**
     * The picker state is kept between dialog openings; it starts at 0 h 40 min until
     * onSetInitialValue replaces it.
     */
    private int lastHour = 0;
    private int lastMinute = 40;
    private TimePicker picker = null;

    public TimePickerPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext(), null, R.style.defaultWhiteTheme);

        return picker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // The framework calls onCreateDialogView before this method, so picker is already set
        // here.
        picker.setCurrentHour(lastHour);
        picker.setCurrentMinute(lastMinute);
        picker.setIs24HourView(true);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            lastHour = picker.getCurrentHour();
            lastMinute = picker.getCurrentMinute();

            // For example, 1:30 gives 3600 + 1800 = 5400 seconds.
            int totalSeconds = (lastHour * 60 * 60) + (lastMinute * 60);
            if (callChangeListener(totalSeconds)) {
                persistInt(totalSeconds);
                SleepTimerService.reStart(getContext());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is kept as a string and parsed in onSetInitialValue.
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted value is used; if it is missing, the fallback is the
        // parsed default, or 2400 seconds (40 minutes) when there is no default.
        int total = restoreValue ?
                (defaultValue == null ? getPersistedInt(2400) : getPersistedInt(Integer.parseInt(defaultValue.toString()))) :
                Integer.parseInt(defaultValue.toString());

        // For example, 5400 gives 5400 / 3600 = 1 hour and (5400 % 3600) / 60 = 30 minutes.
        // Leftover seconds are dropped.
        lastHour = total / (60 * 60);
        lastMinute = (total % (60 * 60)) / 60;
    }
}
