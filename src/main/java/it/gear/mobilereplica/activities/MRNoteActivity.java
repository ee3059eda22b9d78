/*
 * Opens a note editor as a dialog over an otherwise empty activity and hands the edited text back
 * to the caller. The previous note arrives in the OldNote extra and prefills the input. The
 * editor's fixed line count is picked from the screen's diagonal size and orientation, and is
 * picked again on configuration changes. Saving, pressing back or touching outside all store the
 * text through saveNote with RESULT_OK, while the delete button returns RESULT_CANCELED.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.utils.MRConstants;
import it.gear.wki.edicolapro.R;

public class MRNoteActivity extends Activity {

    /**
     * Built once in onCreate; the focus listener reads it later to change the keyboard mode.
     */
    MaterialDialog noteDialog;
    /**
     * Kept so onConfigurationChanged can resize it. It is the root view of the inflated edit_text
     * layout, so that layout's root must be an EditText.
     */
    EditText noteInput;
    /**
     * The note passed in by the caller, echoed back unchanged in saveNote alongside the new text.
     */
    private String oldNote;


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Check if there is a need to re-orient EditText dims
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The diagonal in inches is the pixel diagonal divided by densityDpi. For example,
        // 1080x1920 at 480 dpi gives about 2203 / 480 = 4.59 inches, which handleEditDims places
        // in the 4.35 to 6.77 range.
        double screenDiagonalInches = Math.sqrt( (metrics.widthPixels * metrics.widthPixels) +
                (metrics.heightPixels * metrics.heightPixels) ) / (double) metrics.densityDpi;
        handleEditDims(noteInput, screenDiagonalInches);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent noteIntent = getIntent();
        // The caller must pass this extra; an empty string leaves the editor blank.
        oldNote = noteIntent.getStringExtra("OldNote");

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View noteView = inflater.inflate(R.layout.edit_text, null);
        noteInput = (EditText) noteView;

        // Check if there is a need to re-orient EditText dims
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double screenDiagonalInches = Math.sqrt( (metrics.widthPixels * metrics.widthPixels) +
                (metrics.heightPixels * metrics.heightPixels) ) / (double) metrics.densityDpi;

        // This default minimum stays in effect only when handleEditDims matches none of its
        // ranges.
        noteInput.setMinLines(MRConstants.NOTE_EDIT_TEXT_MIN_LINES);
        handleEditDims(noteInput, screenDiagonalInches);
        noteInput.setMovementMethod(new ScrollingMovementMethod());

        if(!oldNote.equals("")){
            noteInput.setText(oldNote);
            // Places the cursor after the existing text, so typing continues the note.
            noteInput.setSelection(oldNote.length());
        }

        MaterialDialog.Builder noteDialogBuilder = new MaterialDialog.Builder(this);

        noteDialogBuilder.title(R.string.note_title);
        noteDialogBuilder.customView(noteView, true);
        noteDialogBuilder.positiveText(R.string.button_save);
        // The negative button is labelled delete: it returns RESULT_CANCELED with an empty intent
        // and never calls saveNote.
        noteDialogBuilder.negativeText(R.string.button_delete);

        noteDialogBuilder.callback(new MaterialDialog.ButtonCallback(){

            @Override
            public void onPositive(MaterialDialog dialog) {
                saveNote();
                finish();

                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {

                Intent noteIntent = new Intent();
                setResult(RESULT_CANCELED, noteIntent);
                finish();

                super.onNegative(dialog);
            }

        });

        noteDialog = noteDialogBuilder.build();
        noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Cancelling, by the back key or by a touch outside once setCanceledOnTouchOutside is on,
        // saves the note rather than deleting it.
        noteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                saveNote();
                finish();
            }
        });
        noteDialog.show();

        noteDialog.setCanceledOnTouchOutside(true);

        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Once the input gains focus, the dialog window asks for the keyboard to stay
                // visible.
                if (hasFocus) {
                    noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

    }

    /**
     * Sets min and max lines to the same value, so the input keeps a fixed height and scrolls
     * through ScrollingMovementMethod instead of growing. The portrait/landscape counts are 5/2
     * below 4.35 inches, 8/2 up to 6.77, 14/3 up to 9 and 18/6 above 9. A diagonal of exactly
     * 4.35, 6.77 or 9 matches no branch and leaves the earlier counts in place.
     */
    private void handleEditDims(EditText tempEditText, double screenDiagonalInches){

        if((screenDiagonalInches > 6.77) && (screenDiagonalInches < 9)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempEditText.setMaxLines(3);
                tempEditText.setMinLines(3);
            } else {
                tempEditText.setMaxLines(14);
                tempEditText.setMinLines(14);
            }
        } else if(screenDiagonalInches > 9){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempEditText.setMaxLines(6);
                tempEditText.setMinLines(6);
            } else {
                tempEditText.setMaxLines(18);
                tempEditText.setMinLines(18);
            }

        } else if((screenDiagonalInches < 6.77) && (screenDiagonalInches > 4.35)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempEditText.setMaxLines(2);
                tempEditText.setMinLines(2);
            } else {
                tempEditText.setMaxLines(8);
                tempEditText.setMinLines(8);
            }
        } else if(screenDiagonalInches < 4.35) {//Smartphone
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempEditText.setMaxLines(2);
                tempEditText.setMinLines(2);
            } else {
                tempEditText.setMaxLines(5);
                tempEditText.setMinLines(5);
            }
        }
    }

    private void saveNote(){

        Intent noteIntent = new Intent();
        // The note text travels as the result intent's data URI, parsed from the raw text, rather
        // than as an extra.
        noteIntent.setData(Uri.parse(noteInput.getText().toString()));
        noteIntent.putExtra("OldNote", oldNote);
        setResult(RESULT_OK, noteIntent);
    }
}
