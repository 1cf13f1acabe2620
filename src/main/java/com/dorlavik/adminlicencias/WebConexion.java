/*
 * Base AsyncTask for JSON-over-HTTP requests. A subclass instance gets its request through
 * setDato, may set Retardo, and is executed with the target URL as its first parameter.
 * doInBackground posts the JSON text as the request body, and getResponseText reads the whole
 * reply and parses it as a JSON array. The outcome is left in protected fields for the subclass's
 * onPostExecute on the UI thread. correcto is "0" on failure, with respStr holding the text, or
 * else the first element's CORRECTO string, with respJSON set to that element.
 */
package com.dorlavik.adminlicencias;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebConexion extends AsyncTask<String, String, Boolean> {
    protected JSONObject vdato;
    protected HttpURLConnection conn;
    protected InputStream in;
    protected String respStr;
    /**
     * Stays "." only when doInBackground fails with an error that is not one of the connection
     * cases classified below.
     */
    protected String correcto = ".";
    protected JSONArray respuesta;
    protected JSONObject respJSON;
    /**
     * Delay in milliseconds before connecting. -1 skips the delay and also suppresses the
     * publishProgress error report.
     */
    public long Retardo = 0;


    /**
     * Requires conn and in to be open; doInBackground calls it only after getInputStream succeeds.
     */
    protected void getResponseText() {
        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            int BufSize = 16 * 1024;
            byte[] buffer = new byte[BufSize];

            while ((i = in.read(buffer, 0, BufSize)) != -1)
                bo.write(buffer, 0, i);

            bo.flush();

            // The bytes are decoded with the platform default charset.
            respStr = bo.toString();
        } catch (Exception e) {
            respStr = e.getMessage();
            correcto = "0";
        }

        conn.disconnect();

        // respStr is null here only when the read failed with an exception whose message was null.
        if (respStr == null) {
            respStr = "no se ha obtenido respuesta del servidor";
        } else {
            try {
                respuesta = new JSONArray(respStr);
                // An empty array "[]" counts as a failure, and respStr keeps the raw "[]".
                if (respuesta.length() > 0) {
                    respJSON = respuesta.getJSONObject(0);
                    // A first element without a CORRECTO key throws, and the catch below then
                    // reports the reply as not understood.
                    correcto = respJSON.getString("CORRECTO");
                } else correcto = "0";

            } catch (Exception e) {
                respStr = "Respuesta no se entiende:\n" + respStr;
                correcto = "0";
            }
        }
    }

    public void setDato(JSONObject vdato) {
        this.vdato = vdato;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        boolean exito = true;
        try {
            if (Retardo > 0)
                Thread.sleep(Retardo);
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout of 10 seconds. setDoOutput makes HttpURLConnection send a POST.
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            // The byte length, not the character count, is passed to setFixedLengthStreamingMode,
            // which needs the exact body size.
            byte[] postData = vdato.toString().getBytes();
            int postDataLength = postData.length;
            conn.setFixedLengthStreamingMode(postDataLength);
            OutputStream output = conn.getOutputStream();
            output.write(postData);
            output.flush();
            output.close();
            in = conn.getInputStream();
            getResponseText();

        } catch (Exception e) {
            exito = false;
            if (conn != null)
                conn.disconnect();
            String error = String.valueOf(e.getMessage());

            // Errors are classified by message text. Refused, timed-out and failed connections set
            // correcto to "0" without a progress report.
            if ((error.contains("Connection") && error.contains("refused"))
                    || (error.contains("Connect") && error.contains("timed") && error.contains("out")) ||
                    (error.contains("connect") && error.contains("fail"))) {
                correcto = "0";
            } else {
                // Other errors go to onProgressUpdate on the UI thread unless the task was
                // cancelled or Retardo is -1, and correcto keeps its initial ".".
                if (!isCancelled() && Retardo != -1) {
                    publishProgress(e.getMessage());
                }
            }
        }

        // False after any exception; the outcome that subclasses use is carried in correcto.
        return exito;
    }
}
