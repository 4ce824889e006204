/*
 * OK handler of the notes dialog: saves the trimmed text on the booking, shows it on the notes
 * button and hides the keyboard.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.dorsavia.android.passenger.R;

/**
 * Stores the notes of the notes dialog on the booking.
 */
class NotesConfirmListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;
    final EditText notesField;

    NotesConfirmListener(ConfirmBookingActivity activity, EditText notesField) {
        this.activity = activity;
        this.notesField = notesField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimmed, so input made only of spaces is saved as empty notes and the button falls back
        // to the editor title.
        String notes = notesField.getText().toString().trim();
        synchronized (activity.booking) {
            activity.booking.setNotes(notes);
        }
        activity.notesButton.setText(TextUtils.isEmpty(notes)
                ? activity.getLocalizedString(R.string.new_booking_dialog_notes_editor_title) : notes);
        activity.hideKeyboard(notesField);
        // Resets the activity's flag that marks the notes dialog as open.
        activity.notesDialogVisible = false;
    }
}
