/*
 * Tests for the licence data screen against the main, camera and GPS simulated services. They
 * cover a new licence with its defaults, copying a client through ActivityBusCli, generating a
 * licence code, and saving to the main record and the camera users. They also cover editing a GPS
 * licence with its points, deleting with the "b" confirmation, clearing MACs, resetting a user's
 * password, and the two mail forms. Licence ids follow creation order, and each test checks the
 * services by sending orders after the screen has acted.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static servicios.ServiciosSimulados.CAMARAS;
import static servicios.ServiciosSimulados.GPS;
import static servicios.ServiciosSimulados.PRINCIPAL;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivityDatosLicAppTest extends ConServicios {

    private static String texto(ActivityDatosLicApp a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void escribir(ActivityDatosLicApp a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * IDLIC and QUEAPP open an existing licence; opening without extras, as setupActivity does,
     * starts a new one.
     */
    private static ActivityDatosLicApp abrir(int idlic, String queApp) {
        return Robolectric.buildActivity(ActivityDatosLicApp.class,
                new Intent().putExtra("IDLIC", idlic).putExtra("QUEAPP", queApp)).setup().get();
    }

    private JSONObject datos(int idlic) throws Exception {
        // The first element of the DAMEDATOSLIC reply; for a missing licence its CORRECTO is "NO".
        return orden(PRINCIPAL, "{ORDEN:DAMEDATOSLIC,IDLIC:" + idlic + "}").getJSONObject(0);
    }

    @Test
    public void nuevaLicenciaConClienteCopiadoYUsuariosDeCamaras() throws Exception {
        licencia(3, "ABC123456", "7", "Bar Pepe", "2026-12-31", 0);
        ActivityDatosLicApp a = Robolectric.setupActivity(ActivityDatosLicApp.class);
        // The default expiry depends on the year the test runs, so the expected values are built
        // from the current year.
        int anio = Calendar.getInstance().get(Calendar.YEAR);
        // Spinner position 1 is saved as APP 1 below, and IYTBUSCA licences open at position 2, so
        // the position follows the app code.
        assertEquals(1, ((Spinner) a.findViewById(R.id.SpiDatosLicApp_app)).getSelectedItemPosition());
        assertEquals("31-12-" + anio, texto(a, R.id.EdtDatosLicApp_cadu));
        assertEquals("1", texto(a, R.id.EdtDatosLicApp_numdissp));
        assertEquals("1000", texto(a, R.id.EdtDatosLicApp_puntos));
        assertTrue(((RadioButton) a.findViewById(R.id.RbtDatosLicApp_alq)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.CbDatosLicApp_gpslic)).isChecked());

        a.findViewById(R.id.BtnDatosLicApp_copy).performClick();
        Intent pedido = shadowOf(a).getNextStartedActivity();
        // The search is started from the very Intent the copy button sent, so it keeps the extras
        // the licence screen set.
        ActivityBusCli bus = Robolectric.buildActivity(ActivityBusCli.class, pedido).setup().get();
        buscar(bus, "pepe");
        shadowOf((ListView) bus.findViewById(R.id.LstBusCli)).performItemClick(0);
        // Passes the search screen's result back by hand, so the copied client fills the name and
        // licence fields.
        shadowOf(a).receiveResult(pedido, shadowOf(bus).getResultCode(), shadowOf(bus).getResultIntent());
        assertEquals("Bar Pepe", texto(a, R.id.EdtDatosLicApp_nombre));
        assertEquals("ABC123456", texto(a, R.id.EdtDatosLicApp_lic));

        a.findViewById(R.id.BtnDatosLicApp_lic).performClick();
        esperar();
        String lic = texto(a, R.id.EdtDatosLicApp_lic);
        // A generated code is three capital letters and six digits, and it replaces the copied
        // one.
        assertTrue(lic.matches("[A-Z]{3}[0-9]{6}"));
        assertNotEquals("ABC123456", lic);

        escribir(a, R.id.EdtDatosLicApp_numdissp, "2");
        shadowOf(a).clickMenuItem(R.id.menuDatosLicApp_guardar);
        esperar();
        assertTrue(a.isFinishing());
        // The new licence is id 2, because Bar Pepe's licence was created first as id 1.
        JSONObject l = datos(2);
        assertEquals(lic, l.getString("LIC"));
        assertEquals("7", l.getString("CODCLI"));
        assertEquals(1, l.getInt("APP"));
        // COMPRADO 0 follows from the rental option that was checked by default.
        assertEquals(0, l.getInt("COMPRADO"));
        assertEquals(anio + "-12-31", l.getString("CADU"));
        // Two camera users exist after saving with NUMDISSP 2, so resetting user 2 succeeds.
        assertEquals("SI", orden(CAMARAS, "{ORDEN:MACHACAPASS,LIC:" + lic + ",NUMUSU:2}").getJSONObject(0).getString("CORRECTO"));
    }

    @Test
    public void sinNumeroDeDispositivosNoGuarda() throws Exception {
        ActivityDatosLicApp a = Robolectric.setupActivity(ActivityDatosLicApp.class);
        escribir(a, R.id.EdtDatosLicApp_numdis, "");
        shadowOf(a).clickMenuItem(R.id.menuDatosLicApp_guardar);
        esperar();
        // An empty device count stops the save with an error message and leaves the screen open.
        assertTrue(mensaje().startsWith("ERROR guardar"));
        assertFalse(a.isFinishing());
        // The main service still has no licences, so nothing was stored.
        assertEquals("NO", orden(PRINCIPAL, "{ORDEN:DAMELICENCIAS}").getJSONObject(0).getString("CORRECTO"));
    }

    @Test
    public void editaLicenciaGpsConSusPuntos() throws Exception {
        licencia(2, "GPS000111", "9", "Flota Luis", "2026-06-30", 0);
        orden(GPS, "{ORDEN:GUARDAUSU,LIC:GPS000111,NUMDISSP:'2',PUNTOS:'500'}");
        // Licence 1 with QUEAPP IYTBUSCA reads its device count and points from the GPS service.
        ActivityDatosLicApp a = abrir(1, "IYTBUSCA");
        assertEquals(2, ((Spinner) a.findViewById(R.id.SpiDatosLicApp_app)).getSelectedItemPosition());
        assertEquals("Flota Luis", texto(a, R.id.EdtDatosLicApp_nombre));
        assertEquals("30-06-2026", texto(a, R.id.EdtDatosLicApp_cadu));
        // The GPS user count is shown as "SP." followed by the NUMDISSP stored there.
        assertEquals("SP.2", texto(a, R.id.LblDatosLicApp_numdissp));
        assertEquals("500", texto(a, R.id.EdtDatosLicApp_puntos));

        escribir(a, R.id.EdtDatosLicApp_nombre, "Flota Luis SL");
        escribir(a, R.id.EdtDatosLicApp_puntos, "750");
        ((RadioButton) a.findViewById(R.id.RbtDatosLicApp_buy)).setChecked(true);
        ((RadioButton) a.findViewById(R.id.RbtDatosLicApp_alq)).setChecked(false);
        shadowOf(a).clickMenuItem(R.id.menuDatosLicApp_guardar);
        esperar();
        assertTrue(a.isFinishing());
        assertEquals("Flota Luis SL", datos(1).getString("NOMBRE"));
        assertEquals(1, datos(1).getInt("COMPRADO"));
        assertEquals("750", orden(GPS, "{ORDEN:DAMEUSU,LIC:GPS000111}").getJSONObject(0).getString("PUNTOS"));
    }

    @Test
    public void borraSoloConBYQuitaLosUsuarios() throws Exception {
        licencia(1, "CAM000111", "1", "Casa Eva", "2026-05-01", 0);
        orden(CAMARAS, "{ORDEN:GUARDAUSU,LIC:CAM000111,NUMDISSP:'1'}");
        licencia(2, "GPS000222", "2", "Taxis Leo", "2026-05-02", 0);
        orden(GPS, "{ORDEN:GUARDAUSU,LIC:GPS000222,NUMDISSP:'1',PUNTOS:'10'}");
        // Each case holds the licence id, QUEAPP, the service that holds its users, and the
        // licence code.
        String[][] casos = {{"1", "IYTCAM", CAMARAS, "CAM000111"}, {"2", "IYTBUSCA", GPS, "GPS000222"}};
        for (String[] c : casos) {
            ActivityDatosLicApp a = abrir(Integer.parseInt(c[0]), c[1]);
            shadowOf(a).clickMenuItem(R.id.menuDatosLicApp_borrar);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.EdtDelLic)).setText("B");
            d.findViewById(R.id.BtnDiaDellic_pos).performClick();
            assertTrue(d.isShowing());
            ((EditText) d.findViewById(R.id.EdtDelLic)).setText("b");
            d.findViewById(R.id.BtnDiaDellic_pos).performClick();
            esperar();
            assertFalse(d.isShowing());
            assertTrue(a.isFinishing());
            assertEquals("NO", datos(Integer.parseInt(c[0])).getString("CORRECTO"));
            // The delete removes both the main record and the users in the app's own service.
            assertEquals("NO", orden(c[2], "{ORDEN:DAMEUSU,LIC:" + c[3] + "}").getJSONObject(0).getString("CORRECTO"));
        }
    }

    @Test
    public void limpiaMacsYReiniciaPasswordDeUnUsuario() throws Exception {
        licencia(1, "CAM000111", "1", "Casa Eva", "2026-05-01", 0);
        orden(CAMARAS, "{ORDEN:GUARDAUSU,LIC:CAM000111,NUMDISSP:'2'}");
        ActivityDatosLicApp a = abrir(1, "IYTCAM");
        a.findViewById(R.id.BtnDatosLicApp_vacmac).performClick();
        esperar();
        // The result of each order is shown as "RESPUESTA SI DE : " and the order name.
        assertEquals("RESPUESTA SI DE : LIMPIARMACS", mensaje());
        escribir(a, R.id.EdtDatosLicApp_numusu, "2");
        a.findViewById(R.id.BtnDatosLicApp_pass).performClick();
        esperar();
        assertEquals("RESPUESTA SI DE : MACHACAPASS", mensaje());
        escribir(a, R.id.EdtDatosLicApp_numusu, "3");
        a.findViewById(R.id.BtnDatosLicApp_pass).performClick();
        esperar();
        // Only two camera users were created, so user 3 is unknown to the service.
        assertEquals("RESPUESTA NO: Usuario desconocido", mensaje());
    }

    @Test
    public void emailConLicenciaLocalOConLaInstalacion() throws Exception {
        licencia(3, "GES000123", "5", "Tienda Sol", "2026-02-01", 1);
        licencia(1, "CAM000111", "1", "Casa Eva", "2026-05-01", 0);
        ActivityDatosLicApp ges = abrir(1, "IYTGES");
        ges.findViewById(R.id.BtnDatosLicApp_email).performClick();
        Intent mail = shadowOf(ges).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient is the address the simulated services give for client code 5.
        assertEquals("5@cliente.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String clave = app.LicenciaLocal("GES000123", new GregorianCalendar(2026, Calendar.FEBRUARY, 1));
        // For this local-rental IYTGES licence, the key computed for its expiry of 1 February 2026
        // is shown on screen and ends the mail.
        assertEquals(clave, texto(ges, R.id.LblDatosLicApp_liclocal));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("caduca : 01-02-2026\n\nSu licencia es : " + clave));

        // Casa Eva was created second, so it is licence 2.
        ActivityDatosLicApp cam = abrir(2, "IYTCAM");
        cam.findViewById(R.id.BtnDatosLicApp_email).performClick();
        mail = shadowOf(cam).getNextStartedActivity();
        assertEquals("LICENCIA APP IYTCAM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Licencia:   CAM000111"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Usted ha adquerido 2 licencias de IytCamSP"));
    }
}
