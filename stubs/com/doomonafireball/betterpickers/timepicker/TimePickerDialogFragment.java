// Stand-in for the picker library's time picker fragment: wraps the platform TimePickerDialog.
package com.doomonafireball.betterpickers.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimePickerDialogHandler {
        void onDialogTimeSet(int reference, int hourOfDay, int minute);
    }

    TimePickerBuilder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), builder.styleResId, this, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        for (TimePickerDialogHandler handler : builder.handlers) {
            // -1: the builder sets no reference
            handler.onDialogTimeSet(-1, hourOfDay, minute);
        }
    }
}
