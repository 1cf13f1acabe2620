/*
 * EXAMPLE of the start, with Robolectric as the host: starts the stand-in services on loopback,
 * points the app at them, opens the launcher activity as the launcher intent opens it and prints
 * what the main screen shows. Run: mvn -q -B test -Dtest=Arranque
 */
package com.dorlavik.adminlicencias;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servicios.ServiciosSimulados;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    @SuppressWarnings("unchecked")
    public void arrancar() throws Exception {
        ServiciosSimulados servicios = new ServiciosSimulados("clave");
        String base = "http://127.0.0.1:" + servicios.arrancar(0);
        servicios.atender(ServiciosSimulados.PRINCIPAL, new JSONObject("{ORDEN:GUARDODATOSLIC,IDLIC:-1,NUMDIS:1,"
                + "NUMDISSP:1,APP:1,LIC:'CAM000111',COD:'1',NOM:'Casa Eva',CADU:'2027-03-01',TIPO:0,ALQLOCAL:0,GPSLIC:0}"));
        MiAplicacion app = (MiAplicacion) RuntimeEnvironment.getApplication();
        app.setServicioweb(base + "/Taquilla/");
        app.setServicioIytcam(base + "/swiytcam/");
        app.setServiciogps(base + "/swgps/");

        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(lanzador.getComponent().getClassName()), lanzador).setup().get();
        // The list's request runs on a background thread; wait for its reply on the main looper.
        ListView lista = a.findViewById(R.id.LstMain);
        for (int i = 0; i < 100 && lista.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Pantalla: " + a.getTitle());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.LblPassword) != null)
                System.out.println("Dialogo: " + ((TextView) d.findViewById(R.id.LblPassword)).getText()
                        + " [" + ((TextView) d.findViewById(R.id.BtnPassword_pos)).getText()
                        + "] [" + ((TextView) d.findViewById(R.id.BtnPassword_neg)).getText() + "]");
        }
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            System.out.println("Licencia: " + ((TextView) fila.findViewById(R.id.LblItemMain_nombre)).getText()
                    + " | " + ((TextView) fila.findViewById(R.id.LblItemMain_fecha)).getText()
                    + " | " + ((TextView) fila.findViewById(R.id.LblItemMain_app)).getText());
        }
        servicios.parar();
    }
}
