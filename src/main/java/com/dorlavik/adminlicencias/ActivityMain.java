/*
 * Starting screen: it shows a DiagPassword and, at the same time, sends DAMELICENCIAS to the main
 * service on a background task, then fills the list from the reply. Each row carries the licence
 * id and app name, and a tap sends both to ActivityCambiofec. All screens opened from here use
 * request code 1, and any result, whatever its code, clears the list and requests it again. The
 * WebOrdenes task reads the reply fields that WebConexion fills in and turns the reply status into
 * a message or the list adapter.
 */
package com.dorlavik.adminlicencias;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Launcher: asks for the admin password, lists the licences (DAMELICENCIAS) and opens the other
 * screens. A tapped licence opens its expiry change; any return reloads the list.
 */
public class ActivityMain extends AppCompatActivity {
    private Context vContext;
    private MiAplicacion app;
    private ListView lstMain;
    /**
     * Rebuilt from scratch on each successful reply; the adapter holds this same array.
     */
    private ItemMain[] datosList;
    /**
     * Display format; a server date of "2027-03-01" is shown as "01-03-2027".
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Format of CADU as the server sends it, parsed before re-formatting with dt.
     */
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMain);
        setSupportActionBar(toolbar);

        vContext = this;
        app = ((MiAplicacion) vContext.getApplicationContext());
        lstMain = (ListView) findViewById(R.id.LstMain);
        // The item comes from the adapter rather than from datosList, so it is the row actually
        // shown at that position.
        lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ActivityMain.this, ActivityCambiofec.class);
                i.putExtra("IDLIC", ((ItemMain) parent.getItemAtPosition(position)).idlic);
                i.putExtra("QUEAPP", ((ItemMain) parent.getItemAtPosition(position)).queapp);
                // The request code is not checked on return; onActivityResult reloads the list for
                // any finished child.
                startActivityForResult(i, 1);
            }
        });

        // The list request does not wait for the password; both start in onCreate and the list can
        // fill while the dialog is still open.
        PedirPassword();
        CargarLicencias();
    }

    /** Back from ActivityConfig, opened by DiagPassword: asks again against the address now saved. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // When the password was accepted and the app is configured, a restart does nothing.
        // Otherwise, for example after the main address failed, a new dialog and a new list
        // request are issued.
        if (!app.estaConfigurado) {
            PedirPassword();
            CargarLicencias();
        }
    }

    private void PedirPassword() {
        final DiagPassword diag = new DiagPassword(vContext);
        diag.setPositivo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting hands the typed password to the dialog itself; on a wrong password it
                // stays open, and on a right one it closes.
                diag.ValidoPass();
            }
        });
        diag.setNegativo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diag.dismiss();
                // Cancelling the password ends this screen, and with it the launcher.
                finish();
            }
        });
        diag.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent i;
        if (id == R.id.menuMain_nueva) {
            i = new Intent(vContext, ActivityDatosLicApp.class);
        } else if (id == R.id.menuMain_buscar) {
            i = new Intent(vContext, ActivityBusCli.class);
            // FROMDOC 0 makes a tap in the search open the licence data instead of returning the
            // client.
            i.putExtra("FROMDOC", 0);
        } else if (id == R.id.menuMain_pdwip) {
            i = new Intent(vContext, ActivityPdwip.class);
        } else if (id == R.id.menuMain_config) {
            i = new Intent(vContext, ActivityConfig.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every menu screen is opened for a result so that closing it refreshes the licence list.
        startActivityForResult(i, 1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads for every request and result code, including RESULT_CANCELED and a null Intent.
        CargarLicencias();
    }

    private void CargarLicencias() {
        try {
            // Clearing the adapter first removes the old rows while the reply is pending; if the
            // reply fails, the list stays empty.
            lstMain.setAdapter(null);
            WebOrdenes vOrdenes = new WebOrdenes();
            JSONObject jsonparam = new JSONObject();
            jsonparam.put("ORDEN", "DAMELICENCIAS");
            vOrdenes.setDato(jsonparam);
            vOrdenes.Retardo = 0;
            // Runs on the thread pool rather than the default serial executor, so it does not
            // queue behind other AsyncTasks.
            vOrdenes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/adminpass.php");
        } catch (Exception ex) {
            // Only errors raised while building the request or starting the task end up here;
            // errors from the reply are handled in onPostExecute.
            app.Mensaje(vContext, "Error", ex.getMessage());
        }
    }

    /**
     * Request task for DAMELICENCIAS; correcto, respStr, respJSON and respuesta are inherited
     * fields read once the task has finished.
     */
    private class WebOrdenes extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Enlazando con servidor...");
            // Not cancelable, so the screen cannot be used until onPostExecute dismisses the
            // spinner.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first progress value is shown, as an error text.
            app.Mensaje(vContext, "ERROR progress", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Checks go by status. "0" shows the raw reply, "MSG" shows the server message,
                // "NO" shows MOTIVO, and "SI" fills the list only when the reply's ORDEN is
                // DAMELICENCIAS. A null correcto throws here and is reported by the catch below.
                if (correcto.contentEquals("0")) {
                    app.Mensaje(vContext, "ERROR post 0", respStr);
                } else if (correcto.contentEquals("MSG")) {
                    app.Mensaje(vContext, "MENSAJE SERVIDOR", respJSON.getString("MSG"));
                } else if (correcto.contentEquals("NO")) {
                    app.Mensaje(vContext, "RESPUESTA NO", respJSON.getString("MOTIVO"));
                } else if (correcto.contentEquals("SI") && respJSON.getString("ORDEN").equals("DAMELICENCIAS")) {
                    // One ItemMain for each element of the respuesta array, in the server's order;
                    // an empty array gives an empty list with an adapter set.
                    datosList = new ItemMain[respuesta.length()];
                    for (int i = 0; i < respuesta.length(); i++) {
                        JSONObject fila = respuesta.getJSONObject(i);
                        datosList[i] = new ItemMain();
                        datosList[i].idlic = fila.getInt("IDLIC");
                        datosList[i].Nombre = fila.getString("NOMBRE");
                        // A CADU that does not parse as yyyy-MM-dd throws and stops the whole
                        // loop, so no adapter is set and the error is shown instead.
                        datosList[i].fecha = dt.format(dtdb.parse(fila.getString("CADU")));
                        datosList[i].queapp = fila.getString("APP");
                    }
                    // Setting a non-null adapter is also the sign, used by the example start, that
                    // the reply has arrived.
                    lstMain.setAdapter(new AdaptadorItemMain(ActivityMain.this, datosList));
                } else {
                    app.Mensaje(vContext, "ONPOST", "ELSE");
                }
            } catch (Exception e) {
                app.Mensaje(vContext, "ONPOST(ERROR)", e.getMessage());
            }
            // Runs after both success and a caught error, so the spinner is always closed once a
            // reply is handled.
            pDialog.dismiss();
        }
    }

    /**
     * Holds the three labels of one row view, kept in the view's tag so a reused row skips
     * findViewById.
     */
    static class ViewHolder {
        TextView Nombre;
        TextView fecha;
        TextView queapp;
    }

    /**
     * Row adapter over the ItemMain array; getView fills name, formatted expiry and app name.
     */
    class AdaptadorItemMain extends ArrayAdapter<ItemMain> {
        private ItemMain[] vItemMain;

        public AdaptadorItemMain(Context context, ItemMain[] datosItem) {
            super(context, R.layout.item_main, datosItem);
            vItemMain = datosItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view; a recycled one must
            // carry the ViewHolder set here in its tag.
            if (item == null) {
                item = LayoutInflater.from(getContext()).inflate(R.layout.item_main, null);
                holder = new ViewHolder();
                holder.Nombre = (TextView) item.findViewById(R.id.LblItemMain_nombre);
                holder.fecha = (TextView) item.findViewById(R.id.LblItemMain_fecha);
                holder.queapp = (TextView) item.findViewById(R.id.LblItemMain_app);
                item.setTag(holder);
            } else {
                holder = (ViewHolder) item.getTag();
            }
            holder.Nombre.setText(vItemMain[position].Nombre);
            holder.fecha.setText(vItemMain[position].fecha);
            holder.queapp.setText(vItemMain[position].queapp);
            return item;
        }
    }
}
