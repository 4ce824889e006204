// Stand-in for the picker library's time picker builder: shows a platform time picker dialog.
package com.doomonafireball.betterpickers.timepicker;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class TimePickerBuilder {
    private FragmentManager manager;
    int styleResId;
    // read when the time is picked, so handlers added after show() are called too
    final List<TimePickerDialogFragment.TimePickerDialogHandler> handlers =
            new ArrayList<TimePickerDialogFragment.TimePickerDialogHandler>();

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public TimePickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public TimePickerBuilder addTimePickerDialogHandler(TimePickerDialogFragment.TimePickerDialogHandler handler) {
        handlers.add(handler);
        return this;
    }

    public void show() {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.builder = this;
        fragment.show(manager, "time_dialog");
    }
}
