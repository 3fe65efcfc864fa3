/*
 * Stand-in for the alarm center, a server that can't be had here. Run from the project root:
 * java stubs/AlarmCenter.java
 * - TLS alert listener on port 7005 (key stubs/center.p12; it asks for the client certificate
 *   and trusts the app's, src/main/res/raw/client.p12). Per connection it reads one line
 *   "deviceid|cuenta|tipo|silencioso", records the alert, prints it, answers the device id with
 *   no newline and closes.
 * - JSON web service on port 7001: GET /alertapp/json/wsc.php?tag=getmispanicos&iddispositivo=ID
 *   lists that device's recorded alerts, oldest first, every value a JSON string. Fields that no
 *   request carries (observacion, nrotelefono, devicename) are empty strings.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS loop appends to the shared in-memory alert list and the web handler reads it, both
 * locking on that list. Each alert's id is its position in the list counting from one across all
 * devices, so one device's ids can skip numbers. A line that does not split into exactly four
 * fields is printed and dropped, and any failed connection is printed and skipped, without ending
 * the loop.
 */
public class AlarmCenter {

    static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    /** Each alert as deviceid, cuenta, tipo, silencioso, time received. */
    static final List<String[]> alerts = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer web = HttpServer.create(new InetSocketAddress(loopback, 7001), 0);
        web.createContext("/alertapp/json/wsc.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String body;
            if ("getmispanicos".equals(query.get("tag"))) {
                StringBuilder list = new StringBuilder();
                synchronized (alerts) {
                    for (int i = 0; i < alerts.size(); i++) {
                        String[] alert = alerts.get(i);
                        if (!alert[0].equals(query.get("iddispositivo"))) {
                            continue;
                        }
                        list.append(list.length() > 0 ? "," : "")
                                .append("{\"id\":").append(quote(String.valueOf(i + 1)))
                                .append(",\"fecha_creacion\":").append(quote(alert[4]))
                                .append(",\"observacion\":\"\",\"nrocuenta\":").append(quote(alert[1]))
                                .append(",\"nrotelefono\":\"\",\"devicename\":\"\",\"tipo_panico_id\":")
                                .append(quote(alert[2])).append('}');
                    }
                }
                body = "{\"success\":1,\"mispanicos\":[" + list + "]}";
            } else {
                body = "{\"success\":0}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        web.start();

        SSLContext tls = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("stubs/center.p12"), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("src/main/res/raw/client.p12"));
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(7005, 50, loopback);
        listener.setNeedClientAuth(true);
        System.out.println("AlarmCenter listening: alerts on 7005, web service on 7001");

        while (true) {
            try (Socket socket = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String[] fields = line == null ? new String[0] : line.split("\\|", -1);
                if (fields.length != 4) {
                    System.out.println("Rejected: " + line);
                    continue;
                }
                String received = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                synchronized (alerts) {
                    alerts.add(new String[] {fields[0], fields[1], fields[2], fields[3], received});
                }
                System.out.println("Alert: " + line);
                socket.getOutputStream().write(fields[0].getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.println("Connection failed: " + e);
            }
        }
    }

    static KeyStore load(String path) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
