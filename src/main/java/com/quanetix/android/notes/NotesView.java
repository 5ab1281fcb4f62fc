package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.EditText;

import com.quanetix.android.R;

/**
 * The dialog for writing a note: Save hands the note to the handler (what 1, obj the note),
 * Cancel sends what 0.
 */
public class NotesView {

	private final AlertDialog dialog;

	public NotesView(Activity activity, final Handler handler, final Note note) {
		final EditText et = new EditText(activity);
		et.setId(R.id.note_et);
		et.setText(note.getText());
		dialog = new AlertDialog.Builder(activity).setTitle(R.string.note).setView(et)
				.setPositiveButton(R.string.save, (d, which) -> {
					note.setText(et.getText().toString());
					handler.obtainMessage(1, note).sendToTarget();
				})
				.setNegativeButton(R.string.cancel, (d, which) -> handler.sendEmptyMessage(0)).create();
	}

	public void showNotesDialog(NotesView nv) {
		nv.dialog.show();
	}

	public void closeNotesDialog() {
		dialog.dismiss();
	}
}
