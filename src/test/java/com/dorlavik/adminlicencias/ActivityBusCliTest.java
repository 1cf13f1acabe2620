/*
 * Tests for the client search screen against the simulated services, with two licences set up
 * before each test. They check matches by name and by client code, the " R:n" count, the empty
 * filter that returns everything, and the "RESPUESTA NO" message when nothing matches. FROMDOC
 * decides what a tap does: 2 returns the client to the caller, and 0 opens its licence.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityBusCliTest extends ConServicios {

    @Before
    public void clientes() throws Exception {
        // Licences get ids in creation order, so Bar Pepe is 1 and Taller Ana is 2; the first
        // argument is the app code, and 3 is shown as IYTGES.
        licencia(1, "ABC123456", "7", "Bar Pepe", "2026-12-31", 0);
        licencia(3, "XYZ654321", "8", "Taller Ana", "2027-01-31", 0);
    }

    private ActivityBusCli abrir(int fromDoc) {
        // FROMDOC is the only extra; it chooses the tap behaviour tested below.
        return Robolectric.buildActivity(ActivityBusCli.class,
                new Intent().putExtra("FROMDOC", fromDoc)).setup().get();
    }

    private static String fila(Activity a, int i) {
        ListView lista = a.findViewById(R.id.LstBusCli);
        // Builds the row view straight from the adapter, so rows off screen can be read too.
        return ((TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.LblItemBusCli_nombre)).getText().toString();
    }

    @Test
    public void buscaPorNombreYPorCodigo() {
        ActivityBusCli a = abrir(0);
        // Lower-case "pepe" finds "Bar Pepe", so the name match does not depend on case.
        buscar(a, "pepe");
        assertEquals(" R:1", ((TextView) a.findViewById(R.id.LblBusCli_cont)).getText().toString());
        assertEquals("Bar Pepe", fila(a, 0));

        // The filter button is pressed between searches before the next search is typed.
        a.findViewById(R.id.BtnBusCli_fil).performClick();
        // "8" is Taller Ana's client code, so this matches by code rather than by name.
        buscar(a, "8");
        assertEquals(" R:1", ((TextView) a.findViewById(R.id.LblBusCli_cont)).getText().toString());
        assertEquals("Taller Ana", fila(a, 0));

        a.findViewById(R.id.BtnBusCli_fil).performClick();
        // An empty filter returns both licences.
        buscar(a, "");
        assertEquals(" R:2", ((TextView) a.findViewById(R.id.LblBusCli_cont)).getText().toString());
    }

    @Test
    public void sinCoincidenciasMuestraMotivo() {
        ActivityBusCli a = abrir(0);
        buscar(a, "nadie");
        // A search with no match shows the server's MOTIVO and leaves the list without an adapter.
        assertEquals("RESPUESTA NO: Ningún cliente con el filtro nadie", mensaje());
        assertEquals(null, ((ListView) a.findViewById(R.id.LstBusCli)).getAdapter());
    }

    @Test
    public void conFromdoc2DevuelveElCliente() {
        ActivityBusCli a = abrir(2);
        buscar(a, "ana");
        shadowOf((ListView) a.findViewById(R.id.LstBusCli)).performItemClick(0);
        // With FROMDOC 2, a tap finishes the screen with RESULT_OK and the client's fields as
        // extras.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("XYZ654321", r.getStringExtra("LIC"));
        assertEquals("8", r.getStringExtra("CODCLI"));
        assertEquals("Taller Ana", r.getStringExtra("NOMCLI"));
        // The address is the one the simulated services give for client code 8.
        assertEquals("8@cliente.example", r.getStringExtra("EMAIL"));
    }

    @Test
    public void conFromdoc0AbreLaLicencia() {
        ActivityBusCli a = abrir(0);
        buscar(a, "ana");
        shadowOf((ListView) a.findViewById(R.id.LstBusCli)).performItemClick(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityDatosLicApp.class.getName(), i.getComponent().getClassName());
        // Taller Ana is licence 2 with app 3, so the licence screen is opened with IDLIC 2 and
        // QUEAPP IYTGES.
        assertEquals(2, i.getIntExtra("IDLIC", -1));
        assertEquals("IYTGES", i.getStringExtra("QUEAPP"));
    }
}
