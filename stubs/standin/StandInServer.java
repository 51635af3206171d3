/*
 * Stand-in for the servers the app talks to (runs and tests only): the platform web service
 * (SOAP checkLoginInfo and the connection test), the office JSON service with its file upload and
 * download, the IM server's HTTP API, and an MQTT broker (embedded Moquette). One HTTP port on
 * 127.0.0.1 serves
 *   {base}/platform      the platform address (MOA_PLATFORM_ADDRESS),
 *   {base}/OAWebService  the office service (BusinessWebServiceUrl -> MOA_Interface_Address),
 *   {base}/imserver      the IM server's HTTP base (the app derives it from the platform address),
 *   any other path       404 (not found),
 * and the broker listens on its own loopback port (mqttServer -> MOA_MQTT_URI). The app reaches it
 * only through those settings. Run on its own: java standin.StandInServer [port] (0 = a free port).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private final Store store;
    private HttpServer http;
    private ExecutorService executor;
    private Server broker;
    private OfficeService office;
    private ImService im;
    private int port;
    private int mqttPort;

    /** A server on the seed file (see Store.load()). */
    public StandInServer() throws IOException {
        this(Store.load());
    }

    public StandInServer(Store store) {
        this.store = store;
    }

    /** Starts the broker and the HTTP server on 127.0.0.1; port 0 picks a free port. */
    public synchronized void start(int port) throws IOException {
        im = new ImService(store);
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        // a free loopback port for the broker, known before it starts
        java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        mqttPort = probe.getLocalPort();
        probe.close();
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.mqtt.message_size", "65536");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(im));
        im.setBroker(broker);
        // the broker binds on its own thread, just after startServer returns: wait until it accepts
        for (int i = 0; ; i++) {
            try {
                new java.net.Socket(InetAddress.getLoopbackAddress(), mqttPort).close();
                break;
            } catch (IOException e) {
                if (i == 500) {
                    throw e;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
        this.port = http.getAddress().getPort();
        office = new OfficeService(store, getOfficeUrl());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    public int getPort() {
        return port;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** the platform address (MOA_PLATFORM_ADDRESS): connection test and SOAP checkLoginInfo */
    public String getPlatformUrl() {
        return getBaseUrl() + "/platform";
    }

    /** the office service base the platform hands out as BusinessWebServiceUrl (MOA_Interface_Address) */
    public String getOfficeUrl() {
        return getBaseUrl() + "/OAWebService";
    }

    /** the IM server's HTTP base (no trailing "/") */
    public String getImUrl() {
        return getBaseUrl() + "/imserver";
    }

    /** the broker the platform hands out as mqttServer (MOA_MQTT_URI) */
    public String getMqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    public Store getStore() {
        return store;
    }

    // ---------------------------------------------------------------- routing

    private void dispatch(HttpExchange ex) throws IOException {
        List<String> path = new ArrayList<String>();
        for (String seg : ex.getRequestURI().getRawPath().split("/")) {
            if (seg.length() > 0) {
                path.add(decode(seg.replace("+", "%2B")));
            }
        }
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        boolean get = "GET".equalsIgnoreCase(ex.getRequestMethod());
        String first = path.isEmpty() ? "" : path.get(0);

        if ("imserver".equals(first)) {
            serveIm(ex, path.subList(1, path.size()), query, body, get);
            return;
        }
        int files = path.indexOf("files");
        if (get && "OAWebService".equals(first) && files >= 0 && files + 1 < path.size()) {
            Store.StoredFile f = office.file(path.get(files + 1));
            sendFile(ex, f == null ? null : f.data, f == null ? null : f.Name);
            return;
        }
        if ("OAWebService".equals(first)) {
            serveOffice(ex, path, query, body, get, ex.getRequestHeaders().getFirst("Content-Type"));
            return;
        }
        if ("platform".equals(first)) {
            servePlatform(ex, path, query, body, get);
            return;
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void serveOffice(HttpExchange ex, List<String> path, Map<String, String> query, byte[] body, boolean get,
            String contentType) throws IOException {
        String method = path.get(path.size() - 1);
        if (path.size() >= 2 && "form".equals(path.get(path.size() - 2))) {
            String html = office.formHtml(method);
            if (html == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if ("GetUserPhoto_V6".equals(method)) {
            Store.StoredFile f = office.photo(query.get("UserGuid") == null ? "" : query.get("UserGuid"));
            sendFile(ex, f == null ? null : f.data, f == null ? null : f.Name);
            return;
        }
        JsonObject reply;
        if ("UpdateAttachFile_V6".equals(method)) {
            Part file = null;
            if (!get) {
                for (Part part : multipart(contentType, body)) {
                    if (part.fileName != null) {
                        file = part;
                    }
                }
            }
            reply = office.upload(query, file == null ? "" : file.fileName, file == null ? null : file.data);
        } else if (get) {
            reply = OfficeService.serverError("请用POST调用 " + method);
        } else {
            JsonObject req;
            try {
                req = JsonParser.parseString(requestText(body)).getAsJsonObject();
            } catch (RuntimeException e) {
                req = null;
            }
            reply = req == null ? OfficeService.serverError("请求不是JSON对象") : office.call(method, req);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** the JSON body, sent raw or as the single value of a form field */
    private static String requestText(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{") && text.indexOf('=') > 0) {
            text = decode(text.substring(text.indexOf('=') + 1)).trim();
        }
        return text;
    }

    private void serveIm(HttpExchange ex, List<String> path, Map<String, String> query, byte[] body, boolean get)
            throws IOException {
        if (query.containsKey("method")) {
            send(ex, 200, "text/xml; charset=utf-8", im.api(query).getBytes(StandardCharsets.UTF_8));
        } else if (!get) {
            Map<String, String> fields = new HashMap<String, String>(query);
            Part file = null;
            for (Part part : multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
                if (part.fileName != null) {
                    file = part;
                } else {
                    fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            String result = im.upload(fields, file == null ? null : file.fileName, file == null ? null : file.data);
            send(ex, 200, "text/plain; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] data = im.download(path);
            sendFile(ex, data, path.isEmpty() ? null : path.get(path.size() - 1));
        }
    }

    // ---------------------------------------------------------------- platform

    private static final Pattern PARAM = Pattern.compile("<(?:[\\w.-]+:)?(\\w+)>([^<]*)</(?:[\\w.-]+:)?\\1>");

    private void servePlatform(HttpExchange ex, List<String> path, Map<String, String> query, byte[] body, boolean get)
            throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        boolean check = get ? (query.containsKey("LoginId") || path.contains("checkLoginInfo")) : text.contains("checkLoginInfo");
        if (get && !check) {
            // the connection test of the platform address
            send(ex, 200, "text/plain; charset=utf-8", "Success".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!check) {
            send(ex, 500, "text/xml; charset=utf-8", soap("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                    + "<faultstring>unknown operation</faultstring></soapenv:Fault>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = new HashMap<String, String>(query);
        Matcher m = PARAM.matcher(text);
        while (m.find()) {
            params.put(m.group(1), m.group(2));
        }
        String loginId = params.get("LoginId") == null ? "" : params.get("LoginId").trim();
        String data;
        synchronized (store) {
            Store.User u = store.userByLogin(loginId);
            if (u == null) {
                data = "<ReturnInfo><Status>false</Status><Description>用户" + ImService.xml(loginId)
                        + "未在平台注册</Description></ReturnInfo>";
            } else {
                data = "<ReturnInfo><Status>true</Status><Description></Description></ReturnInfo><UserArea>"
                        + "<BusinessWebServiceUrl>" + getOfficeUrl() + "</BusinessWebServiceUrl>"
                        + "<needHandwrite>" + store.needHandwrite(u.UserGuid) + "</needHandwrite>"
                        + "<mqttServer>" + getMqttUrl() + "</mqttServer></UserArea>";
            }
        }
        String result = "<EpointDataBody><DATA>" + data + "</DATA></EpointDataBody>";
        send(ex, 200, "text/xml; charset=utf-8", soap("<ns:checkLoginInfoResponse xmlns:ns=\"http://server.service.axis2\">"
                + "<ns:return>" + ImService.xml(result) + "</ns:return></ns:checkLoginInfoResponse>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String soap(String body) {
        return "<?xml version='1.0' encoding='utf-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static void sendFile(HttpExchange ex, byte[] data, String name) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "application/octet-stream";
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            type = "image/jpeg";
        } else if (lower.endsWith(".png")) {
            type = "image/png";
        } else if (lower.endsWith(".pdf")) {
            type = "application/pdf";
        } else if (lower.endsWith(".txt")) {
            type = "text/plain; charset=utf-8";
        }
        send(ex, 200, type, data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            } else if (pair.length() > 0) {
                q.put(decode(pair), "");
            }
        }
        return q;
    }

    /** one part of a multipart/form-data body */
    static class Part {
        String name, fileName;
        byte[] data;
    }

    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (bm == null || !bm.find()) {
            return parts;
        }
        byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            Part part = new Part();
            Matcher nm = Pattern.compile("[^e]name=\"([^\"]*)\"").matcher(head);
            part.name = nm.find() ? nm.group(1) : "";
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            part.fileName = fm.find() ? fm.group(1) : null;
            int from = headEnd + 4;
            part.data = new byte[Math.max(0, end - from)];
            System.arraycopy(body, from, part.data, 0, part.data.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** java standin.StandInServer [port] — runs until stopped; the seed is read as in Store.load(). */
    public static void main(String[] args) throws Exception {
        final StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("platform (MOA_PLATFORM_ADDRESS): " + server.getPlatformUrl());
        System.out.println("office (MOA_Interface_Address):  " + server.getOfficeUrl());
        System.out.println("IM HTTP base:                     " + server.getImUrl());
        System.out.println("MQTT (MOA_MQTT_URI):              " + server.getMqttUrl());
        Thread.currentThread().join();
    }
}
