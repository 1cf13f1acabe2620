/*
 * Shows a form with four text fields (IP, port, SW, command), fills it from the server when the
 * screen opens, and sends it back when the save menu item is picked. Both requests run through the
 * inner WebOrdenes task. Each posts a JSON object to adminpass.php under the base address from
 * MiAplicacion.getServicioweb, with an ORDEN value naming the action. When a reply reports
 * success, its own ORDEN value decides the next step: DAMEDATOSPDWIP fills the fields and
 * GUARDOPDWIP closes the screen.
 */
package com.dorlavik.adminlicencias;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.json.JSONObject;

public class ActivityPdwip extends AppCompatActivity {
    private Context vContext;
    private MiAplicacion app;
    private EditText edtIp, edtPuerto, edtSw, edtOrden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdwip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPdwip);
        setSupportActionBar(toolbar);

        vContext = this;
        // The cast works only when the manifest declares MiAplicacion as the application class;
        // every request below relies on it for the service address and message dialogs.
        app = ((MiAplicacion) vContext.getApplicationContext());

        // The fields must be bound before CargarDatos runs, because the asynchronous reply writes
        // straight into them.
        try {
            edtIp = (EditText) findViewById(R.id.EdtPdwip_ip);
            edtPuerto = (EditText) findViewById(R.id.EdtPdwip_puerto);
            edtSw = (EditText) findViewById(R.id.EdtPdwip_sw);
            edtOrden = (EditText) findViewById(R.id.EdtPdwip_orden);
            // This only starts the request, so the fields stay empty until onPostExecute fills
            // them.
            CargarDatos();
        } catch (Exception ed) {
            app.Mensaje(vContext, "Error", ed.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_pdwip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuPdwip_guardar) {
            try {
                WebOrdenes web = new WebOrdenes();
                JSONObject dato = new JSONObject();
                dato.put("ORDEN", "GUARDOPDWIP");
                dato.put("IP", edtIp.getText().toString());
                // An empty or non-numeric port makes Integer.valueOf throw NumberFormatException.
                // The catch below shows it, and no request is sent.
                dato.put("PUERTO", Integer.valueOf(edtPuerto.getText().toString()));
                dato.put("SW", edtSw.getText().toString());
                dato.put("COMANDO", edtOrden.getText().toString());
                web.setDato(dato);
                // Zero means doInBackground starts the request without sleeping first.
                web.Retardo = 0;
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                web.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
            } catch (Exception ew) {
                app.Mensaje(vContext, "ERROR guardar", ew.getMessage());
            }
            // The event counts as handled even when building the request failed.
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server for the stored values; the reply is handled by WebOrdenes.onPostExecute
     * under the DAMEDATOSPDWIP branch.
     */
    private void CargarDatos() {
        try {
            WebOrdenes webOrdenes = new WebOrdenes();
            JSONObject dato = new JSONObject();
            dato.put("ORDEN", "DAMEDATOSPDWIP");
            webOrdenes.setDato(dato);
            webOrdenes.Retardo = 0;
            webOrdenes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
        } catch (Exception e) {
            app.Mensaje(vContext, "Error", e.getMessage());
        }

    }

    /**
     * Inner class so the callbacks can reach vContext, app and the edit fields. A new instance is
     * made per request, since an AsyncTask can execute only once.
     */
    private class WebOrdenes extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled and stays up until the end of onPostExecute.
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Enlazando con servidor...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Reached only for errors that WebConexion.doInBackground does not classify as
            // connection refused, timed out or failed.
            app.Mensaje(vContext, "ERROR progress", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // CORRECTO "0" means a transport or parse failure, and respStr holds the text to
                // show. "MSG" carries a server message, and "SI" means success.
                if (correcto.contentEquals("0")) {
                    app.Mensaje(vContext, "ERROR post 0", respStr);
                } else {
                    if (correcto.contentEquals("MSG")) {
                        app.Mensaje(vContext, "MENSAJE SERVIDOR", respJSON.getString("MSG"));
                    } else {
                        if (correcto.contentEquals("SI")) {
                            // A successful load copies the four values into the form, and the
                            // server's PUERTO string goes in unparsed.
                            if (respJSON.getString("ORDEN").equals("DAMEDATOSPDWIP")) {
                                edtIp.setText(respJSON.getString("IP"));
                                edtPuerto.setText(respJSON.getString("PUERTO"));
                                edtSw.setText(respJSON.getString("SW"));
                                edtOrden.setText(respJSON.getString("COMANDO"));
                            } else {
                                if (respJSON.getString("ORDEN").equals("GUARDOPDWIP")) {
                                    // A confirmed save closes the screen, so the user returns to
                                    // the previous activity.
                                    finish();
                                } else {
                                    app.Mensaje(vContext, "RESPUESTA SI DE ", respJSON.getString("ORDEN"));
                                }
                            }
                        } else {
                            // Any other CORRECTO value, including the initial "." left by an
                            // unclassified network error, ends up here.
                            app.Mensaje(vContext, "ONPOST", "ELSE");
                        }
                    }
                }
            } catch (Exception e) {
                app.Mensaje(vContext, "ONPOST(ERROR)", e.getMessage());
            }
            // This sits outside the try, so the spinner is dismissed even when reading the reply
            // throws.
            pDialog.dismiss();
        }
    }
}
