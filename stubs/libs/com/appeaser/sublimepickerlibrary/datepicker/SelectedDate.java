// Stand-in for the SublimePicker library (not served by any registry): the option and result
// types that the project's SublimePickerFragment passes around.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/** The picked day. */
public class SelectedDate {
    private final Calendar startDate;

    public SelectedDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
