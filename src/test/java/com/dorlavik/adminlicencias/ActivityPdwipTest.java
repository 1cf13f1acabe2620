/*
 * Tests the PDW IP screen against the services that ConServicios starts afresh for each test.
 * Filling the four fields and choosing save from the menu closes the screen, and a newly started
 * screen then shows the stored values. Choosing save with the fields left empty shows an error
 * dialog and keeps the screen open.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ActivityPdwipTest extends ConServicios {

    @Test
    public void guardaYVuelveACargar() {
        ActivityPdwip a = Robolectric.setupActivity(ActivityPdwip.class);
        assertEquals("", ((EditText) a.findViewById(R.id.EdtPdwip_ip)).getText().toString());
        ((EditText) a.findViewById(R.id.EdtPdwip_ip)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.EdtPdwip_puerto)).setText("8080");
        ((EditText) a.findViewById(R.id.EdtPdwip_sw)).setText("pdw");
        ((EditText) a.findViewById(R.id.EdtPdwip_orden)).setText("REINICIAR");
        shadowOf(a).clickMenuItem(R.id.menuPdwip_guardar);
        // Runs the service reply queued on the main looper. Until then the save has no answer, so
        // isFinishing could not yet be true.
        esperar();
        assertTrue(a.isFinishing());

        // The second screen loads from the same in-memory services, so these checks fail if the
        // save never reached them.
        ActivityPdwip b = Robolectric.setupActivity(ActivityPdwip.class);
        assertEquals("127.0.0.1", ((EditText) b.findViewById(R.id.EdtPdwip_ip)).getText().toString());
        assertEquals("8080", ((EditText) b.findViewById(R.id.EdtPdwip_puerto)).getText().toString());
        assertEquals("pdw", ((EditText) b.findViewById(R.id.EdtPdwip_sw)).getText().toString());
        assertEquals("REINICIAR", ((EditText) b.findViewById(R.id.EdtPdwip_orden)).getText().toString());
    }

    @Test
    public void puertoVacioNoGuarda() {
        ActivityPdwip a = Robolectric.setupActivity(ActivityPdwip.class);
        shadowOf(a).clickMenuItem(R.id.menuPdwip_guardar);
        esperar();
        assertTrue(mensaje().startsWith("ERROR guardar"));
        assertFalse(a.isFinishing());
    }
}
