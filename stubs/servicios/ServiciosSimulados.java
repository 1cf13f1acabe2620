/*
 * STAND-IN for the maker's web services, which cannot be had here: the main service
 * (/Taquilla/adminpass.php), the camera service (/swiytcam/admin.php) and the GPS service
 * (/swgps/admin.php) in one HTTP server on a loopback port. It keeps licences, the PDW IP record
 * and each service's users in memory and answers the orders of ../shared/protocol.md from them.
 * Start it alone (README): mvn -q -B test-compile exec:java -Dexec.args="PORT ADMIN_PASSWORD"
 */
package servicios;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ServiciosSimulados {
    public static final String PRINCIPAL = "/Taquilla/adminpass.php";
    public static final String CAMARAS = "/swiytcam/admin.php";
    public static final String GPS = "/swgps/admin.php";
    /** Start of the reason for an order a service does not know; such a reason is answered as MSG. */
    private static final String DESCONOCIDA = "Orden desconocida: ";
    private static final String[] APPS = {"GESMOVIL", "IYTCAM", "IYTBUSCA", "IYTGES", "App 4", "App 5", "App 6", "App 7"};

    private final String password;
    private final List<JSONObject> licencias = new ArrayList<>();
    private int ultimoIdlic = 0;
    private final JSONObject pdwip = new JSONObject();
    /** Per service path: licence key to its users (user number to password) and its points. */
    private final Map<String, Map<String, Map<String, String>>> usuarios = new HashMap<>();
    private final Map<String, Map<String, String>> puntos = new HashMap<>();
    private final Random azar = new Random();
    private HttpServer servidor;

    public ServiciosSimulados(String password) {
        this.password = password;
        try {
            pdwip.put("IP", "").put("PUERTO", "").put("SW", "").put("COMANDO", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (String s : new String[]{CAMARAS, GPS}) {
            usuarios.put(s, new HashMap<String, Map<String, String>>());
            puntos.put(s, new HashMap<String, String>());
        }
    }

    public static void main(String[] args) throws IOException {
        ServiciosSimulados s = new ServiciosSimulados(args.length > 1 ? args[1] : "");
        int puerto = s.arrancar(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Servicios simulados en http://127.0.0.1:" + puerto + "/Taquilla/, /swiytcam/, /swgps/");
    }

    /** Starts the server on 127.0.0.1 (0 picks a free port) and gives back the port. */
    public int arrancar(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", this::responder);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void responder(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) bo.write(buf, 0, n);
        String ruta = ex.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] cuerpo;
        try {
            cuerpo = atender(ruta, new JSONObject(bo.toString("UTF-8"))).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            cuerpo = ("Pedido no valido: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, cuerpo.length);
        OutputStream out = ex.getResponseBody();
        out.write(cuerpo);
        out.close();
    }

    /** Answers one order sent to the service at ruta: a JSON array whose first row carries CORRECTO and ORDEN. */
    public synchronized JSONArray atender(String ruta, JSONObject pedido) throws JSONException {
        String orden = pedido.optString("ORDEN");
        JSONArray filas = new JSONArray();
        String motivo;
        if (ruta.equals(PRINCIPAL)) {
            motivo = principal(orden, pedido, filas);
        } else if (usuarios.containsKey(ruta)) {
            motivo = usuarios(ruta, orden, pedido, filas);
        } else {
            return filas.put(new JSONObject().put("CORRECTO", "MSG").put("ORDEN", orden).put("MSG", "Servicio desconocido: " + ruta));
        }
        if (filas.length() == 0) filas.put(new JSONObject());
        JSONObject primera = filas.getJSONObject(0).put("ORDEN", orden);
        if (motivo == null) {
            primera.put("CORRECTO", "SI");
        } else if (motivo.startsWith(DESCONOCIDA)) {
            primera.put("CORRECTO", "MSG").put("MSG", motivo);
        } else {
            primera.put("CORRECTO", "NO").put("MOTIVO", motivo);
        }
        return filas;
    }

    /** Main service: fills filas and gives back null when done, or the reason it refused. */
    private String principal(String orden, JSONObject p, JSONArray filas) throws JSONException {
        switch (orden) {
            case "CHECKPASS":
                if (!password.isEmpty() && password.equals(p.optString("PASS"))) return null;
                filas.put(new JSONObject().put("TOT", password.isEmpty() ? 0 : 1));
                return "Password incorrecto";
            case "DAMELICENCIAS": {
                List<JSONObject> porCadu = new ArrayList<>(licencias);
                Collections.sort(porCadu, (a, b) -> a.optString("CADU").compareTo(b.optString("CADU")));
                for (JSONObject l : porCadu) {
                    filas.put(new JSONObject().put("IDLIC", l.getInt("IDLIC")).put("NOMBRE", l.getString("NOMBRE"))
                            .put("CADU", l.getString("CADU")).put("APP", nombreApp(l)));
                }
                return filas.length() > 0 ? null : "No hay licencias";
            }
            case "BUSCLIENTE": {
                String filtro = p.optString("FILTRO");
                boolean porCodigo = "CODIGO".equals(p.optString("SOBRE"));
                for (JSONObject l : licencias) {
                    boolean vale = filtro.isEmpty() || (porCodigo ? l.getString("CODCLI").equals(filtro)
                            : l.getString("NOMBRE").toLowerCase().contains(filtro.toLowerCase()));
                    if (vale) {
                        JSONObject f = new JSONObject();
                        for (String k : new String[]{"IDLIC", "CODCLI", "NOMBRE", "LIC", "EMAIL", "TLF"}) f.put(k, l.get(k));
                        filas.put(f.put("APP", nombreApp(l)));
                    }
                }
                return filas.length() > 0 ? null : "Ningún cliente con el filtro " + filtro;
            }
            case "DAMEDATOSLIC": {
                JSONObject l = buscar(p.optInt("IDLIC", -1));
                if (l == null) return "Licencia desconocida";
                filas.put(new JSONObject(l.toString()));
                return null;
            }
            case "GUARDODATOSLIC": {
                int idlic = p.optInt("IDLIC", -1);
                JSONObject l = idlic == -1 ? new JSONObject().put("IDLIC", ++ultimoIdlic) : buscar(idlic);
                if (l == null) return "Licencia desconocida";
                String[][] campos = {{"NUMDIS", "NUMDIS"}, {"NUMDISSP", "NUMDISSP"}, {"APP", "APP"}, {"LIC", "LIC"},
                        {"COD", "CODCLI"}, {"NOM", "NOMBRE"}, {"CADU", "CADU"}, {"TIPO", "COMPRADO"}, {"EMAIL", "EMAIL"},
                        {"TLF", "TLF"}, {"SW", "SW"}, {"ALQLOCAL", "ALQLOCAL"}, {"GPSLIC", "GPSLIC"}, {"NUMEMPLE", "NEMPLE"}};
                for (String[] c : campos) l.put(c[1], p.opt(c[0]) == null ? "" : p.get(c[0]));
                if (idlic == -1) licencias.add(l);
                return null;
            }
            case "DAMELIC": {
                StringBuilder lic = new StringBuilder();
                for (int i = 0; i < 3; i++) lic.append((char) ('A' + azar.nextInt(26)));
                lic.append(String.format("%06d", azar.nextInt(1000000)));
                if (conClave(lic.toString())) return "Licencia ya usada";
                filas.put(new JSONObject().put("LIC", lic.toString()));
                return null;
            }
            case "CAMBIO_CADU": {
                JSONObject l = buscar(p.optInt("IDLIC", -1));
                if (l == null) return "Licencia desconocida";
                l.put("CADU", p.getString("CADU"));
                return null;
            }
            case "BORROLICENCIA": {
                boolean iytges = p.optInt("ESIYTGES") == 1;
                boolean borrada = false;
                for (Iterator<JSONObject> it = licencias.iterator(); it.hasNext(); ) {
                    JSONObject l = it.next();
                    if (l.getString("LIC").equals(p.optString("LIC")) && (l.optInt("APP") == 3) == iytges) {
                        it.remove();
                        borrada = true;
                    }
                }
                return borrada ? null : "No existe la licencia";
            }
            case "LIMPIARMACS":
                // No order registers devices here, so a known key has none left to clear.
                return conClave(p.optString("LIC")) ? null : "No existe la licencia";
            case "DAMEDATOSPDWIP":
                filas.put(new JSONObject(pdwip.toString()));
                return null;
            case "GUARDOPDWIP":
                for (String k : new String[]{"IP", "PUERTO", "SW", "COMANDO"}) pdwip.put(k, p.opt(k) == null ? "" : p.get(k));
                return null;
            default:
                return DESCONOCIDA + orden;
        }
    }

    /** Camera or GPS service: each licence key's users 001..n and its points. */
    private String usuarios(String ruta, String orden, JSONObject p, JSONArray filas) throws JSONException {
        Map<String, Map<String, String>> porClave = usuarios.get(ruta);
        String lic = p.optString("LIC");
        switch (orden) {
            case "GUARDAUSU": {
                int n = Integer.parseInt(p.optString("NUMDISSP", "0").trim());
                Map<String, String> usus = porClave.get(lic);
                if (usus == null) porClave.put(lic, usus = new HashMap<>());
                for (int i = 1; i <= n; i++) {
                    if (!usus.containsKey(String.format("%03d", i))) usus.put(String.format("%03d", i), "0000");
                }
                for (Iterator<String> it = usus.keySet().iterator(); it.hasNext(); ) {
                    if (Integer.parseInt(it.next()) > n) it.remove();
                }
                if (ruta.equals(GPS)) puntos.get(ruta).put(lic, p.optString("PUNTOS"));
                return null;
            }
            case "DAMEUSU":
                if (!porClave.containsKey(lic)) return "Clave desconocida";
                filas.put(new JSONObject().put("PUNTOS", puntos.get(ruta).containsKey(lic) ? puntos.get(ruta).get(lic) : ""));
                return null;
            case "MACHACAPASS": {
                Map<String, String> usus = porClave.get(lic);
                if (usus == null) return "Clave desconocida";
                String usu;
                try {
                    usu = String.format("%03d", Integer.parseInt(p.optString("NUMUSU").trim()));
                } catch (NumberFormatException e) {
                    usu = p.optString("NUMUSU");
                }
                if (!usus.containsKey(usu)) return "Usuario desconocido";
                usus.put(usu, "0000");
                return null;
            }
            case "BORROSW":
                porClave.remove(lic);
                puntos.get(ruta).remove(lic);
                return null;
            default:
                return DESCONOCIDA + orden;
        }
    }

    private JSONObject buscar(int idlic) {
        for (JSONObject l : licencias) if (l.optInt("IDLIC") == idlic) return l;
        return null;
    }

    private boolean conClave(String lic) {
        for (JSONObject l : licencias) if (l.optString("LIC").equals(lic)) return true;
        return false;
    }

    private static String nombreApp(JSONObject l) {
        int app = l.optInt("APP", -1);
        return app >= 0 && app < APPS.length ? APPS[app] : String.valueOf(app);
    }
}
