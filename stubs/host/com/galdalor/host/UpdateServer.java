// Stands in for the update server: the file server (https://files.example, port 443) with the app and
// device update JSON, the APK and the firmware packages from stubs/data, and the update-log call
// (https://shop.example:8342/gamectrllist/data?json=...) answered from stubs/data/update-log.tsv.
// Run: java stubs/host/com/galdalor/host/UpdateServer.java [dataDir] [filesPort] [httpsPort]
// It makes a self-signed certificate (target/update-server/server.p12) and a trust store for it
// (target/update-server/trust.p12, password changeit) for -Djavax.net.ssl.trustStore.
package com.galdalor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static final char[] PASS = "changeit".toCharArray();
    public static final File KEY_DIR = new File("target/update-server");
    public static final File TRUST_STORE = new File(KEY_DIR, "trust.p12");
    private static HttpsServer files;
    private static HttpsServer https;

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 443, args.length > 2 ? Integer.parseInt(args[2]) : 8342);
        System.out.println("update server up; trust store " + TRUST_STORE.getAbsolutePath() + " (password changeit)");
    }

    /** Starts both servers once per JVM; a second call (or ports already served) does nothing. */
    public static synchronized void start(File dataDir, int filesPort, int httpsPort) throws Exception {
        if (files != null) return;
        SSLContext ssl = sslContext();
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        }
        try {
            files = HttpsServer.create(new InetSocketAddress("127.0.0.1", filesPort), 16);
        } catch (java.net.BindException e) {
            System.out.println("port " + filesPort + " already served: " + e.getMessage());
            return;
        }
        files.setHttpsConfigurator(new HttpsConfigurator(ssl));
        files.createContext("/", ex -> serveFile(ex, dataDir));
        files.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/gamectrllist/data", ex -> updateLog(ex, new File(dataDir, "update-log.tsv")));
        https.createContext("/", ex -> send(ex, 404, "{\"code\":4040,\"errmsg\":\"not found\"}".getBytes(StandardCharsets.UTF_8)));
        https.start();
    }

    /** The key pair is made once (keytool) and reused, so a trust store already loaded stays valid. */
    private static SSLContext sslContext() throws Exception {
        File keys = new File(KEY_DIR, "server.p12");
        if (!keys.isFile() || !TRUST_STORE.isFile()) {
            KEY_DIR.mkdirs();
            keys.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=shop.example", "-ext", "SAN=dns:files.example,dns:shop.example,dns:shop-backup.example,dns:api-debug.example,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = load(keys);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASS);
            trust.setCertificateEntry("update-server", ks.getCertificate("server"));
            try (FileOutputStream out = new FileOutputStream(TRUST_STORE)) {
                trust.store(out, PASS);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASS);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables fail to load, and its x25519 key shares fail, while Conscrypt (which
        // Robolectric installs first) serves "EC" and "XDH": load the tables with the JDK's own
        // providers and keep to the NIST curves.
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        java.security.Provider first = java.security.Security.getProviders()[0];
        boolean conscrypt = first.getName().equals("Conscrypt");
        if (conscrypt) java.security.Security.removeProvider(first.getName());
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt) java.security.Security.insertProviderAt(first, 1);
        }
        return ctx;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    private static void serveFile(HttpExchange ex, File dataDir) throws IOException {
        File f = new File(dataDir, URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"));
        if (!f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) || !f.isFile()) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    /** Rows of the log file (platform, lang, type, version, date, status, description) paged by limit and page. */
    private static void updateLog(HttpExchange ex, File logFile) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String json = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*?json=", "").replaceFirst("&.*$", ""), "UTF-8");
        String platform = field(json, "platform", "android"), lang = field(json, "lang", "en_US");
        int limit = Integer.parseInt(field(json, "limit", "20")), page = Integer.parseInt(field(json, "page", "1"));
        List<String[]> apps = new ArrayList<>(), devices = new ArrayList<>();
        for (String line : Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8)) {
            String[] c = line.split("\t");
            if (line.startsWith("#") || c.length < 7 || !c[0].equals(platform) || !c[1].equals(lang)) continue;
            (c[2].equals("app") ? apps : devices).add(c);
        }
        String body = "{\"code\":2000,\"errmsg\":\"ok\",\"apps\":" + list(apps, limit, page)
                + ",\"devices\":" + list(devices, limit, page) + "}";
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String list(List<String[]> rows, int limit, int page) {
        StringBuilder sb = new StringBuilder("{\"count\":" + rows.size() + ",\"data\":[");
        int from = Math.max(0, (page - 1) * limit);
        for (int i = from; i < Math.min(rows.size(), from + limit); i++) {
            String[] c = rows.get(i);
            sb.append(i > from ? "," : "").append("{\"fileType\":").append(q(c[2])).append(",\"fileVersion\":").append(q(c[3]))
                    .append(",\"updateTime\":").append(q(c[4])).append(",\"fileStatus\":").append(q(c[5]))
                    .append(",\"versionDescribe\":").append(q(c[6])).append('}');
        }
        return sb.append("]}").toString();
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String field(String json, String key, String def) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : def;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
