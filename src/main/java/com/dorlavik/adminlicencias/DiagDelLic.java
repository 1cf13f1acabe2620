/*
 * Non-cancelable confirmation dialog built from a custom layout with one text field and two
 * buttons. The caller attaches both click listeners, calls show, and in the positive listener
 * checks ValidoBorrar, which passes only when the field holds exactly "b". Because the buttons
 * belong to the layout rather than the dialog, the caller must call dismiss itself.
 */
package com.dorlavik.adminlicencias;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class DiagDelLic {
    private Context vContext;
    private AlertDialog.Builder diag;
    private AlertDialog dialog;
    private View view;

    private MiAplicacion app;

    private EditText edtDelLic;
    private Button btnPos, btnNeg;

    public DiagDelLic(Context context) {
        vContext = context;
        diag = new AlertDialog.Builder(vContext);
        view = LayoutInflater.from(vContext).inflate(R.layout.dialog_del_lic, null);
        diag.setView(view);
        diag.setCancelable(false);
        // Returning false leaves every key event to the default handling; with
        // setCancelable(false), the back key does not close the dialog.
        diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });

        edtDelLic = (EditText) view.findViewById(R.id.EdtDelLic);
        btnPos = (Button) view.findViewById(R.id.BtnDiaDellic_pos);
        btnNeg = (Button) view.findViewById(R.id.BtnDiaDellic_neg);

        app = (MiAplicacion) vContext.getApplicationContext();
    }

    /**
     * The check is exact and case-sensitive: "B", " b" or "bb" all return false.
     */
    public boolean ValidoBorrar() {
        return edtDelLic.getText().toString().equals("b");
    }

    /**
     * The listener replaces any earlier one. Clicking does not close the dialog.
     */
    public void setPositivo(View.OnClickListener listener) {
        btnPos.setOnClickListener(listener);
    }

    public void setNegativo(View.OnClickListener listener) {
        btnNeg.setOnClickListener(listener);
    }

    /**
     * dialog is null until show has run, so call this only afterwards.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        try {
            // Each call builds and shows a new dialog from the same builder and view, so the text
            // field keeps what was typed earlier.
            dialog = diag.show();
            // Keeps the soft keyboard open so the user can type straight away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            app.Mensaje(vContext, "en show", e.getMessage());
        }
    }


}
