/*
 * Non-cancelable password dialog. ValidoPass posts a CHECKPASS order with the typed text to
 * adminpass.php through the inner WebPass task. The reply's CORRECTO value decides the outcome.
 * Errors and refusals are written into the dialog's label, and a match closes the dialog. Any
 * unrecognised answer opens ActivityConfig. Both "NO" and "SI" set app.estaConfigurado, and other
 * code can read that shared flag. The caller wires the buttons through setPositivo and setNegativo
 * and must call show before dismiss can work.
 */
package com.dorlavik.adminlicencias;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class DiagPassword {
    private Context vContext;
    private AlertDialog.Builder diag;
    private AlertDialog dialog;
    private View view;

    private MiAplicacion app;

    private EditText edtPassword;
    private Button btnPos, btnNeg;
    private TextView lblPassword;

    public DiagPassword(Context context) {
        vContext = context;
        diag = new AlertDialog.Builder(vContext);
        view = LayoutInflater.from(vContext).inflate(R.layout.dialog_password, null);
        diag.setView(view);
        diag.setCancelable(false);
        diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });

        btnPos = (Button) view.findViewById(R.id.BtnPassword_pos);
        btnNeg = (Button) view.findViewById(R.id.BtnPassword_neg);
        lblPassword = (TextView) view.findViewById(R.id.LblPassword);
        edtPassword = (EditText) view.findViewById(R.id.EdtPassword);

        app = (MiAplicacion) vContext.getApplicationContext();
    }

    public void setPositivo(View.OnClickListener listener) {
        btnPos.setOnClickListener(listener);
    }

    public void setNegativo(View.OnClickListener listener) {
        btnNeg.setOnClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        try {
            dialog = diag.show();
            // Focus plus select-all makes the next keystroke replace any text left from a previous
            // try.
            edtPassword.requestFocus();
            edtPassword.selectAll();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            app.Mensaje(vContext, "en show", e.getMessage());
        }
    }

    /**
     * Returns at once; the verdict arrives later in WebPass.onPostExecute. A failure while
     * building the request goes to the label rather than to a popup.
     */
    public void ValidoPass() {
        try {

            WebPass webpass = new WebPass();
            JSONObject dato = new JSONObject();
            dato.put("ORDEN", "CHECKPASS");
            dato.put("PASS", edtPassword.getText().toString());
            webpass.setDato(dato);
            webpass.Retardo = 0;
            webpass.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
        } catch (Exception e) {
            lblPassword.setText(e.getMessage());
        }

    }


    /**
     * One instance per check, since an AsyncTask executes only once. It writes results into the
     * dialog's label instead of opening message boxes.
     */
    private class WebPass extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Comprobando password...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Used for network errors that doInBackground does not classify as refused, timed out
            // or failed.
            lblPassword.setText("Error:" + values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Transport or parse failure; respStr carries the explanation.
                if (correcto.contentEquals("0")) {
                    lblPassword.setText(respStr);
                } else {
                    // The server answered, so the service counts as configured even though the
                    // password was refused. A TOT of 0 is shown as the service having no password.
                    if (correcto.contentEquals("NO")) {
                        app.estaConfigurado = true;
                        if (respJSON.getInt("TOT") == 0) {
                            lblPassword.setText("Servicio sin Password");
                        } else {
                            lblPassword.setText("Password Incorrecto");
                        }
                    } else {
                        if (correcto.contentEquals("MSG")) {
                            lblPassword.setText(respJSON.getString("MSG"));
                        } else {
                            // Password accepted: the flag is set and the dialog closes.
                            if (correcto.contentEquals("SI")) {
                                app.estaConfigurado = true;
                                dismiss();
                            } else {
                                // Reached for any other value. This includes the initial "." left
                                // when doInBackground hit an unclassified exception. In that case
                                // onProgressUpdate has already shown the error, and this branch
                                // then opens the configuration screen.
                                Intent intent = new Intent(vContext, ActivityConfig.class);
                                vContext.startActivity(intent);
                                dismiss();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                lblPassword.setText("Error:" + e.getMessage());
            }
            // The spinner closes on every path, including when reading respJSON throws.
            pDialog.dismiss();
        }
    }
}
