// Stand-in for the SublimePicker library (not served by any registry): the option and result
// types that the project's SublimePickerFragment passes around.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {

    /** The app sets repeats in its own dialog, so a picker only ever reports DOES_NOT_REPEAT. */
    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }
}
