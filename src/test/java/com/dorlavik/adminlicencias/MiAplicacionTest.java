/*
 * Checks MiAplicacion.LicenciaLocal on two fixed calendars, so the results never depend on today's
 * date. Each expected string is the integer part of the quotient, its decimal digits and the
 * divisor in hex. The first case keeps four decimals and the second keeps five.
 */
package com.dorlavik.adminlicencias;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiAplicacionTest {

    @Test
    public void licenciaLocalCambiaLetrasYDivideEntreElDia() {
        MiAplicacion app = (MiAplicacion) RuntimeEnvironment.getApplication();
        // "D12345" -> 412345; 1 Feb 2026 is day 32 -> "31" + "26" = 3126 = 0xC36;
        // 412345 / 3126 = 131.90819.., and 131.9082 * 3126 rounds back to 412345.
        assertEquals("131 - 9082 - C36",
                app.LicenciaLocal("ABCD12345", new GregorianCalendar(2026, Calendar.FEBRUARY, 1)));
        // 31 Dec 2026: "364" + "26" = 36426 = 0x8E4A; 3.3892 * 36426 gives 123455, so five decimals.
        assertEquals("3 - 38923 - 8E4A",
                app.LicenciaLocal("XYZ123456", new GregorianCalendar(2026, Calendar.DECEMBER, 31)));
    }
}
