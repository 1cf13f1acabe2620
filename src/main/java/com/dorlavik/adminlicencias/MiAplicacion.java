/*
 * Application object shared by the activities and dialogs through getApplicationContext. It keeps
 * the in-memory estaConfigurado flag. It stores three service addresses as text files in the app's
 * external files directory. Each getter reads its file on every call, and when the file is missing
 * or empty it falls back to a built-in default and writes that default back. The remaining methods
 * are helpers: a modal message box, hour-stamped log files, decimal rounding, a device identifier
 * fallback chain, and LicenciaLocal, which turns a licence string and a date into a dash-separated
 * code.
 */
package com.dorlavik.adminlicencias;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MiAplicacion extends Application {
    /**
     * Set to true by DiagPassword when the server answers "NO" or "SI". It is not persisted, so it
     * resets when the process restarts.
     */
    public boolean estaConfigurado = false;

    /**
     * Builds a code from the licence string, skipping its first three characters, and from the
     * calendar date. For example, "XYZA12" keeps "A12", which becomes "112". If day-of-year minus
     * one is 31 and year minus 2000 is 24, traba is "3124", whose hex is C34. 112/3124 is
     * 0.035851; rounded to 4 decimals that is 0.0359, and 0.0359*3124 rounds back to 112, so the
     * result is "0 - 0359 - C34". Fewer than four characters leave resul empty, and
     * Integer.valueOf then throws.
     */
    public String LicenciaLocal(String Vlic, Calendar vCalendar) {
        String entrada;
        String resul = "";
        String traba = "";
        Integer _traba;

        Format formatter1 = new SimpleDateFormat("dd-MM-yyyy");

        // Letters become their alphabet position, digits stay as they are
        for (int i = 3; i < Vlic.length(); i += 1) {
            entrada = Vlic.substring(i, i + 1);

            if ("0123456789".indexOf(entrada) == -1) {
                // A lowercase letter maps to its code point minus 64, for example 'a' gives 33.
                resul = resul + Integer.toString(entrada.codePointAt(0) - 64);
            } else {
                resul = resul + entrada;
            }
        }

        _traba = Integer.valueOf(resul);
        // The two parts are joined as text, so a day of 5 and a year part of 24 give "524", not a
        // sum.
        traba = Integer.toString(vCalendar.get(Calendar.DAY_OF_YEAR) - 1) + Integer.toString(vCalendar.get(Calendar.YEAR) - 2000);
        String trabaHex = Integer.toHexString(Integer.valueOf(traba)).toUpperCase();
        // The Integer is unboxed and divided by a double, so the result is fractional, not integer
        // division.
        Double rTraba = _traba / Double.valueOf(traba);
        Integer rdec = 4;

        // Smallest number of decimals (4 to 8) that still gives back the licence number
        Integer totdec = 0;
        // The decimal count stays at the first value from 4 to 8 that passes. If all fail, rdec
        // ends at 9 and the unrounded quotient is used below.
        if (Redon(Redon(rTraba, rdec) * Double.valueOf(traba), totdec).intValue() != _traba.intValue()) {
            rdec++;
            if (Redon(Redon(rTraba, rdec) * Double.valueOf(traba), totdec).intValue() != _traba.intValue()) {
                rdec++;
                if (Redon(Redon(rTraba, rdec) * Double.valueOf(traba), totdec).intValue() != _traba.intValue()) {
                    rdec++;
                    if (Redon(Redon(rTraba, rdec) * Double.valueOf(traba), totdec).intValue() != _traba.intValue()) {
                        rdec++;
                        if (Redon(Redon(rTraba, rdec) * Double.valueOf(traba), totdec).intValue() != _traba.intValue()) {
                            rdec++;
                        }
                    }
                }
            }
        }

        if (rdec < 9) {
            resul = Double.toString(Redon(rTraba, rdec));
        } else {
            resul = Double.toString(rTraba);
        }

        // The decimal point splits the quotient into its integer and fraction parts.
        resul = resul.replace(".", " - ") + " - " + trabaHex;

        return resul;
    }

    /**
     * The file name starts with the current hour, for example "[14]" + archivo + ".txt", so each
     * name has at most 24 files. For a missing file, lastModified returns 0, which never matches
     * today, so the file is created fresh. A file last written on an earlier day is overwritten.
     * Any failure is silently ignored.
     */
    public void Log(String archivo, boolean addLinea, boolean horameli, String Texto) {
        SimpleDateFormat logHoraCompleta = new SimpleDateFormat("[HH:mm:ss]");
        SimpleDateFormat loghora = new SimpleDateFormat("[HH]");
        SimpleDateFormat logDDMM = new SimpleDateFormat("ddMMyyyy");

        try {
            long horaCompleta = System.currentTimeMillis();
            String addLin = "";
            if (addLinea)
                addLin = "\n";
            String dato = "";
            if (horameli)
                dato = addLin + logHoraCompleta.format(horaCompleta) + Texto;
            else dato = addLin + Texto;
            String file = loghora.format(horaCompleta) + archivo + ".txt";
            File ruta = new File(getExternalFilesDir(null), file);

            // Append only if the file was last written today
            Boolean fecha = logDDMM.format(ruta.lastModified()).contentEquals(logDDMM.format(horaCompleta));
            FileWriter Escribir = new FileWriter(ruta, fecha);
            Escribir.write(dato);
            Escribir.flush();
            Escribir.close();
        } catch (Exception ew) {
        }
    }

    /**
     * String.format rounds half-up, so Redon(0.03585, 4) gives 0.0359. The result goes through
     * text and is parsed back into a Double.
     */
    public Double Redon(Double valor, Integer numDeci) {
        // Locale forcea a numeros con puntos
        return Double.valueOf(String.format(Locale.ENGLISH, "%." + numDeci.toString() + "f", valor));
    }

    /**
     * The context must be one that can host a window, such as an Activity. The call returns at
     * once, and the Ok button only closes the box.
     */
    public void Mensaje(Context vContext, String Titulo, String Mensaje) {
        AlertDialog.Builder alerta = new AlertDialog.Builder(vContext);

        alerta.setTitle(Titulo);
        alerta.setMessage(Mensaje);
        alerta.setCancelable(false);

        alerta.setPositiveButton("Ok", null);
        alerta.show();
    }

    /**
     * Overwrites the whole file. A failed write is only printed, so the next getter returns the
     * old value or the default.
     */
    public void setServicioweb(String servicioweb) {

        File ruta = new File(getExternalFilesDir(null), "sw.txt");

        try {
            FileWriter Escribir = new FileWriter(ruta, false);
            Escribir.write(servicioweb);
            Escribir.flush();
            Escribir.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setServicioIytcam(String servicioIytcam) {

        File ruta = new File(getExternalFilesDir(null), "cam.txt");

        try {
            FileWriter Escribir = new FileWriter(ruta, false);
            Escribir.write(servicioIytcam);
            Escribir.flush();
            Escribir.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setServiciogps(String serviciogps) {

        File ruta = new File(getExternalFilesDir(null), "gps.txt");

        try {
            FileWriter Escribir = new FileWriter(ruta, false);
            Escribir.write(serviciogps);
            Escribir.flush();
            Escribir.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file throws FileNotFoundException, which is caught here and leaves Texto empty, so
     * the default is returned and saved.
     */
    public String getServiciogps() {
        File ruta = new File(getExternalFilesDir(null), "gps.txt");

        int i;
        String Texto = "";
        try {
            FileReader lector = new FileReader(ruta);
            i = lector.read();
            while (i != -1) {
                Texto += (char) i;
                i = lector.read();
            }
            lector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Texto.equals("")) {
            Texto = "http://203.0.113.18:99/swgps/";
            setServiciogps("http://203.0.113.18:99/swgps/");
        }

        return Texto;
    }

    /**
     * Same read, fallback and write-back pattern as getServiciogps, using cam.txt.
     */
    public String getServicioIytcam() {
        File ruta = new File(getExternalFilesDir(null), "cam.txt");

        int i;
        String Texto = "";
        try {
            FileReader lector = new FileReader(ruta);
            i = lector.read();
            while (i != -1) {
                Texto += (char) i;
                i = lector.read();
            }
            lector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Texto.equals("")) {
            Texto = "http://203.0.113.18:98/swiytcam/";
            setServicioIytcam("http://203.0.113.18:98/swiytcam/");
        }

        return Texto;
    }

    /**
     * Called by every request in the activity and dialogs, so a change saved through
     * setServicioweb applies to the next request without a restart.
     */
    public String getServicioweb() {
        File ruta = new File(getExternalFilesDir(null), "sw.txt");


        int i;
        String Texto = "";
        try {
            FileReader lector = new FileReader(ruta);
            i = lector.read();
            while (i != -1) {
                Texto += (char) i;
                i = lector.read();
            }
            lector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Texto.equals("")) {
            Texto = "http://www.servicio.example/Taquilla/";
            setServicioweb("http://www.servicio.example/Taquilla/");
        }
        return Texto;
    }

    /**
     * Tries three sources in order: the telephony device id, then Build.SERIAL, unless it is null
     * or "unknown", then Settings.Secure.ANDROID_ID.
     */
    public String getImacDispo() {

        String deviceid = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).getDeviceId();


        if (deviceid == null) {
            deviceid = Build.SERIAL;
            if (deviceid == null || deviceid.contentEquals("unknown")) {
                deviceid = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }


        return deviceid;

    }

    /**
     * A fixed address that does not depend on the value stored in sw.txt.
     */
    public String getTaquilla() {
        return "http://www.servicio.example/Taquilla/LicApp.php";
    }
}
