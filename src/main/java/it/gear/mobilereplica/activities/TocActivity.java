package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.widgets.TreeListAdapter;
import it.gear.wki.edicolapro.R;

public class TocActivity extends AppCompatActivity {

    private AlertDialog mDialog;
    private AlertDialog.Builder mTocDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ListView mListView = new ListView(this);

        // setta una linea divisoria sfumata
        int[] colors = {0, getResources().getColor(R.color.ceruleo), 0};
        // Transparent at both ends with the colour in the middle, so the divider fades towards the
        // edges.
        mListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        mListView.setDividerHeight(2);

        // se l'indice è disponibile configura l'adapter mappando la struttura dati nell'adapter
        if (DataHolder.getIndexData() != null) {

            // imposta l'adapter per associare la struttura dati dell'indice alla ListView
            mListView.setAdapter(new TreeListAdapter(TocActivity.this, DataHolder.getIndexData().getFigli(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // restituisce il numero di pagina salvato nel TAG della riga
                    Intent returnIntent = new Intent();
                    // The row tag must be an Integer, or this cast fails.
                    returnIntent.putExtra("INDEX", (Integer) v.getTag());
                    setResult(Activity.RESULT_OK, returnIntent);
                    // The dialog is dismissed before finishing so its window does not outlive the
                    // activity.
                    mDialog.dismiss();
                    finish();
                }
            }));

            // associa la vista della lista alla finestra di dialogo
            mTocDialog = new AlertDialog.Builder(this).setView(mListView);

            // in caso di cancellazione della selezione
            mTocDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            mDialog = mTocDialog.create();
            WindowManager.LayoutParams wmlp = mDialog.getWindow().getAttributes();

            // Pins the dialog to the top-right corner, 100 pixels below the top.
            wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
            wmlp.y = 100;

            mDialog.getWindow().setAttributes(wmlp);
            // Touching outside cancels the dialog, which triggers onCancel and finishes the
            // activity.
            mDialog.setCanceledOnTouchOutside(true);

            // mostra la vista finestra di dialogo
            mDialog.show();
        }
    }
}
