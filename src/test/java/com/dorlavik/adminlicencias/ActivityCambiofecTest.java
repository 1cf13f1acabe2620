/*
 * Tests for the expiry change screen: the current expiry and name are loaded from licence 1,
 * months are added, a date is picked with the date dialog, and the date is saved back to the main
 * service. Each test reads the stored CADU afterwards. A plain IYTCAM licence only closes with
 * RESULT_OK, while an IYTGES local-rental licence also starts a mail with its new local key.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static servicios.ServiciosSimulados.PRINCIPAL;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ActivityCambiofecTest extends ConServicios {

    /**
     * The screen expects IDLIC and QUEAPP extras; these tests always use licence 1.
     */
    private static ActivityCambiofec abrir(String queApp) {
        return Robolectric.buildActivity(ActivityCambiofec.class,
                new Intent().putExtra("IDLIC", 1).putExtra("QUEAPP", queApp)).setup().get();
    }

    private static EditText campo(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private String caducidad() throws Exception {
        // The stored expiry, in the server format yyyy-MM-dd.
        return orden(PRINCIPAL, "{ORDEN:DAMEDATOSLIC,IDLIC:1}").getJSONObject(0).getString("CADU");
    }

    @Test
    public void sumaMesesEligeFechaYGuarda() throws Exception {
        licencia(1, "CAM000111", "1", "Casa Eva", "2026-12-31", 0);
        ActivityCambiofec a = abrir("IYTCAM");
        assertEquals("31-12-2026", campo(a, R.id.EdtCambiofec_cadu).getText().toString());
        assertEquals("Casa Eva", campo(a, R.id.EdtCambiofec_nom).getText().toString());

        campo(a, R.id.EdtCambiofec_meses).setText("2");
        a.findViewById(R.id.BtnCambiofec_add).performClick();
        // Adding 2 months to 31-12-2026 gives 28-02-2027, because the day is cut to the last day
        // of February.
        assertEquals("28-02-2027", campo(a, R.id.EdtCambiofec_newcadu).getText().toString());

        campo(a, R.id.EdtCambiofec_newcadu).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, so MARCH is month 2 and the field shows 15-03-2027.
        d.updateDate(2027, Calendar.MARCH, 15);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is written back after the dialog's click has been handled on the main looper.
        esperar();
        assertEquals("15-03-2027", campo(a, R.id.EdtCambiofec_newcadu).getText().toString());

        shadowOf(a).clickMenuItem(R.id.menuCambiofec_guardar);
        esperar();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("2027-03-15", caducidad());
        // An IYTCAM licence does not start a mail when saved.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void iytgesDeAlquilerLocalEnviaLaNuevaCaducidadYSuClave() throws Exception {
        // The last argument is 1 here, unlike the other tests, and it is what makes the saved
        // IYTGES licence send a local key.
        licencia(3, "GES000123", "5", "Tienda Sol", "2026-01-31", 1);
        ActivityCambiofec a = abrir("IYTGES");
        // One month from 31-01-2026 gives 28-02-2026, which is the date sent to the server and put
        // in the mail.
        campo(a, R.id.EdtCambiofec_meses).setText("1");
        a.findViewById(R.id.BtnCambiofec_add).performClick();
        shadowOf(a).clickMenuItem(R.id.menuCambiofec_guardar);
        esperar();
        Intent mail = shadowOf(a).getNextStartedActivity();
        // The expected key is computed by the same app method for 28 February 2026;
        // GregorianCalendar months start at zero.
        String clave = app.LicenciaLocal("GES000123", new GregorianCalendar(2026, Calendar.FEBRUARY, 28));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("caduca : 28-02-2026\n\nSu licencia es : " + clave));
        assertEquals("2026-02-28", caducidad());
    }
}
