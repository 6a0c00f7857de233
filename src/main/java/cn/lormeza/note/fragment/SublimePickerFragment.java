/*
 * Shows one of the platform's pickers: the time picker when the arguments ask for TIME_PICKER,
 * otherwise the date picker. The choice is reported through the same Callback method in both
 * cases, always with no recurrence. A cancel is reported through onCancelled.
 */
package cn.lormeza.note.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * The date or time picker (the "SUBLIME_OPTIONS" argument's picker to show), on the platform's
 * picker dialogs; the choice goes to the Callback.
 */
public class SublimePickerFragment extends DialogFragment {
    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments or no options, the date picker is shown.
        SublimeOptions options = getArguments() == null ? null : (SublimeOptions) getArguments().getParcelable("SUBLIME_OPTIONS");
        final Calendar now = Calendar.getInstance();
        if (options != null && options.getPickerToShow() == SublimeOptions.Picker.TIME_PICKER) {
            return new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                if (mCallback != null) {
                    // A chosen time is paired with the date and time the dialog was built, so the
                    // date is today.
                    mCallback.onDateTimeRecurrenceSet(new SelectedDate(now), hourOfDay, minute,
                            SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        }
        return new DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
            Calendar day = Calendar.getInstance();
            // Only the date changes here. The new Calendar keeps the current clock time, so the
            // hour and minute passed on are the time of choosing. The month is zero-based, as
            // Calendar expects.
            day.set(year, month, dayOfMonth);
            if (mCallback != null) {
                mCallback.onDateTimeRecurrenceSet(new SelectedDate(day), day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE),
                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // The callback is not saved with the fragment, so it must be set again before a cancel or
        // a choice can be reported.
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }
}
