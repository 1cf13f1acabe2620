package com.dorlavik.adminlicencias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import servicios.ServiciosSimulados;

/** Starts the stand-in services on a free loopback port and points the app at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServicios {
    protected ServiciosSimulados servicios;
    protected MiAplicacion app;

    @Before
    public void arrancarServicios() throws Exception {
        // Each WebConexion runs at once on the calling thread; its reply waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        servicios = new ServiciosSimulados("clave");
        String base = "http://127.0.0.1:" + servicios.arrancar(0);
        app = (MiAplicacion) RuntimeEnvironment.getApplication();
        app.setServicioweb(base + "/Taquilla/");
        app.setServicioIytcam(base + "/swiytcam/");
        app.setServiciogps(base + "/swgps/");
    }

    @After
    public void pararServicios() {
        servicios.parar();
    }

    /** Runs the replies waiting on the main looper, and the requests they chain. */
    protected static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the filter on ActivityBusCli and presses search. */
    protected static void buscar(Activity a, String filtro) {
        ((EditText) a.findViewById(R.id.EtxtBusCli_filtro)).setText(filtro);
        a.findViewById(R.id.BtnBusCli_buscar).performClick();
        esperar();
    }

    /** Title and text of the last app.Mensaje. */
    protected static String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    protected JSONArray orden(String ruta, String json) throws Exception {
        return servicios.atender(ruta, new JSONObject(json));
    }

    /** Stores a licence through GUARDODATOSLIC, as the app does; the first one gets IDLIC 1. */
    protected void licencia(int queApp, String lic, String cod, String nombre, String cadu, int alqLocal) throws Exception {
        orden(ServiciosSimulados.PRINCIPAL, "{ORDEN:GUARDODATOSLIC,IDLIC:-1,NUMDIS:1,NUMDISSP:2,APP:" + queApp
                + ",LIC:'" + lic + "',COD:'" + cod + "',NOM:'" + nombre + "',CADU:'" + cadu + "',TIPO:0,EMAIL:'"
                + cod + "@cliente.example',TLF:'600',SW:'',ALQLOCAL:" + alqLocal + ",GPSLIC:0,NUMEMPLE:''}");
    }
}
