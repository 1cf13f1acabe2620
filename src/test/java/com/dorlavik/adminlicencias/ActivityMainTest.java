/*
 * Tests for the start screen: the password dialog, the list ordered by expiry, a tap opening the
 * expiry change, the menu entries, and the stored addresses. They also cover the case where the
 * main address is unreachable: the password closes its dialog but the app stays unconfigured,
 * ActivityConfig is opened, and after its save a restart asks again and the list loads.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static servicios.ServiciosSimulados.PRINCIPAL;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ActivityMainTest extends ConServicios {

    /** The last DiagPassword shown. */
    private static Dialog dialogoPassword() {
        // Keeps the last password dialog in show order, so after a restart the newer dialog is
        // returned.
        Dialog ultimo = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.EdtPassword) != null) ultimo = d;
        }
        if (ultimo == null) throw new AssertionError("sin DiagPassword");
        return ultimo;
    }

    private static void pulsar(Dialog d, String password) {
        ((EditText) d.findViewById(R.id.EdtPassword)).setText(password);
        d.findViewById(R.id.BtnPassword_pos).performClick();
        // Waits so the password check that follows the tap can finish before the test looks at the
        // dialog.
        esperar();
    }

    private static String fila(Activity a, int i) {
        ListView lista = a.findViewById(R.id.LstMain);
        View v = lista.getAdapter().getView(i, null, lista);
        // Row text is the name, shown expiry and app name joined by spaces, for example "Casa Eva
        // 01-03-2027 IYTCAM".
        return ((TextView) v.findViewById(R.id.LblItemMain_nombre)).getText() + " "
                + ((TextView) v.findViewById(R.id.LblItemMain_fecha)).getText() + " "
                + ((TextView) v.findViewById(R.id.LblItemMain_app)).getText();
    }

    @Test
    public void arrancaPidiendoPassword() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        Dialog d = dialogoPassword();
        pulsar(d, "mala");
        assertEquals("Password Incorrecto", ((TextView) d.findViewById(R.id.LblPassword)).getText().toString());
        assertTrue(d.isShowing());
        // "clave" is accepted, closes the dialog and marks the app as configured.
        pulsar(d, "clave");
        assertFalse(d.isShowing());
        assertTrue(app.estaConfigurado);
        main.pause().stop().restart().start().resume();
        // Once configured, a restart shows no new dialog, so the latest one is still the first.
        assertSame(d, dialogoPassword());
    }

    @Test
    public void sinServicioPrincipalPideLaPasswordOtraVezTrasGuardarLasDirecciones() throws Exception {
        licencia(1, "CAM000111", "1", "Casa Eva", "2027-03-01", 0);
        String taquilla = app.getServicioweb();
        // Port 99999 is above the TCP limit of 65535, so no connection to the main service can be
        // made.
        app.setServicioweb("http://127.0.0.1:99999/Taquilla/");
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        Dialog primero = dialogoPassword();
        pulsar(primero, "clave");
        assertFalse(primero.isShowing());
        // The dialog closes but the app is not configured, and ActivityConfig is opened instead.
        assertFalse(app.estaConfigurado);
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActivityConfig.class.getName(), i.getComponent().getClassName());

        ActivityConfig c = Robolectric.buildActivity(ActivityConfig.class, i).setup().get();
        ((EditText) c.findViewById(R.id.EdtConfig_sw)).setText(taquilla);
        shadowOf(c).clickMenuItem(R.id.menuConfig_guardar);
        // The restart after ActivityConfig closes triggers onRestart, which shows a new dialog and
        // reloads the list.
        main.pause().stop().restart().start().resume();
        Dialog segundo = dialogoPassword();
        assertNotSame(primero, segundo);
        assertTrue(segundo.isShowing());
        pulsar(segundo, "clave");
        assertFalse(segundo.isShowing());
        assertEquals("Casa Eva 01-03-2027 IYTCAM", fila(main.get(), 0));
    }

    @Test
    public void salirCierraLaApp() {
        ActivityMain a = Robolectric.setupActivity(ActivityMain.class);
        // Tapping the cancel button finishes the start screen.
        dialogoPassword().findViewById(R.id.BtnPassword_neg).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listaPorCaducidadYToqueAbreElCambioDeFecha() throws Exception {
        licencia(1, "CAM000111", "1", "Casa Eva", "2027-03-01", 0);
        licencia(3, "GES000123", "5", "Tienda Sol", "2026-02-01", 0);
        ActivityMain a = Robolectric.setupActivity(ActivityMain.class);
        // Rows are ordered by expiry: Tienda Sol's 2026 date comes before Casa Eva's 2027 one,
        // even though Tienda Sol was created second.
        assertEquals("Tienda Sol 01-02-2026 IYTGES", fila(a, 0));
        assertEquals("Casa Eva 01-03-2027 IYTCAM", fila(a, 1));

        shadowOf((ListView) a.findViewById(R.id.LstMain)).performItemClick(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCambiofec.class.getName(), i.getComponent().getClassName());
        // Tienda Sol was created second, so it is licence 2.
        assertEquals(2, i.getIntExtra("IDLIC", -1));
        assertEquals("IYTGES", i.getStringExtra("QUEAPP"));

        orden(PRINCIPAL, "{ORDEN:CAMBIO_CADU,IDLIC:2,APP:3,CADU:'2028-01-01'}");
        // Even a cancelled result reloads the list, so the changed expiry shows up.
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        esperar();
        // With its new expiry in 2028, Tienda Sol moves below Casa Eva.
        assertEquals("Tienda Sol 01-01-2028 IYTGES", fila(a, 1));
    }

    @Test
    public void elMenuAbreCadaPantalla() {
        ActivityMain a = Robolectric.setupActivity(ActivityMain.class);
        int[] menus = {R.id.menuMain_nueva, R.id.menuMain_buscar, R.id.menuMain_pdwip, R.id.menuMain_config};
        Class<?>[] pantallas = {ActivityDatosLicApp.class, ActivityBusCli.class, ActivityPdwip.class, ActivityConfig.class};
        for (int m = 0; m < menus.length; m++) {
            shadowOf(a).clickMenuItem(menus[m]);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(pantallas[m].getName(), i.getComponent().getClassName());
            // Only the search entry sets FROMDOC, to 0; for the others the default -1 comes back.
            assertEquals(m == 1 ? 0 : -1, i.getIntExtra("FROMDOC", -1));
            assertFalse(i.hasExtra("IDLIC"));
        }
    }

    @Test
    public void losServiciosSeGuardanEnMiAplicacion() {
        ActivityConfig c = Robolectric.setupActivity(ActivityConfig.class);
        EditText sw = c.findViewById(R.id.EdtConfig_sw);
        assertEquals(app.getServicioweb(), sw.getText().toString());
        sw.setText("http://127.0.0.1:1/Taquilla/");
        ((EditText) c.findViewById(R.id.EdtConfig_cam)).setText("http://127.0.0.1:2/swiytcam/");
        ((EditText) c.findViewById(R.id.EdtConfig_gps)).setText("http://127.0.0.1:3/swgps/");
        shadowOf(c).clickMenuItem(R.id.menuConfig_guardar);
        assertTrue(c.isFinishing());
        // Each address is stored exactly as typed.
        assertEquals("http://127.0.0.1:1/Taquilla/", app.getServicioweb());
        assertEquals("http://127.0.0.1:2/swiytcam/", app.getServicioIytcam());
        assertEquals("http://127.0.0.1:3/swgps/", app.getServiciogps());
    }
}
