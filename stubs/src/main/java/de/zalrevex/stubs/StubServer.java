// Stand-in for the app maker's servers, which can't be had here: server1..3.example:8080 (plan list with news
// and the app version, plan download, licence question, APK), upload1..3.example:8080 (plan upload),
// updates.example:8080 (APK), for the fuel price site mehr-tanken.de (port 80, /list) and for Google's calendar
// export www.google.com (port 80, /calendar/exporticalzip).
// All names resolve to loopback through stubs/hosts. Every answer is worked out from the request and the
// files of the data directory (stubs/data):
//   plaene/alle/          plans for everyone (key="@ALL@"), listed for every email, given for any key;
//                         uploaded (shared) plans are stored here
//   plaene/<email>/       plans of that email (key="@VOID@"), given only for the key in plaene/<email>/key
//   news.txt              news: one line "ver;title;text"
//   app.properties        build (versionCode) and version (versionName) of the newest app
//   Dienstplaner3.apk     the app package served for the self-update
//   tankstellen.txt       fuel stations: "id;name;street;zip;city;lat;lon;yyyy-MM-dd HH:mm;fuel_id=price,..."
//   kalender/             the calendars (.ics) that the calendar export packs into one zip
package de.zalrevex.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plain HTTP/1.1 server on a ServerSocket, one request per connection. (com.sun.net.httpserver can't be
 * used: it reads the app's "host:8080//path" as a URI authority with an empty path and finds no context.)
 */
public class StubServer {

    private static ServerSocket server;     // 8080: server*, upload*, updates
    private static ServerSocket serverFuel; // 80: mehr-tanken.de
    private static final List<Thread> threads = new ArrayList<Thread>();

    private final File data;

    private StubServer(File data) {
        this.data = data;
    }

    /** Starts the stand-in on loopback ports 8080 and 80 with the given data directory. */
    public static synchronized void start(File dataDir) throws IOException {
        stop();
        StubServer handler = new StubServer(dataDir);
        server = handler.listen(8080);
        try {
            serverFuel = handler.listen(80);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        for (ServerSocket ss : new ServerSocket[] { server, serverFuel }) {
            try {
                if (ss != null)
                    ss.close();
            } catch (IOException e) {
                // schon zu
            }
        }
        // the port is free only once the thread blocked in accept() has left it
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
        server = null;
        serverFuel = null;
    }

    private ServerSocket listen(int port) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket so = ss.accept()) {
                    so.setSoTimeout(10000);
                    handle(so);
                } catch (Exception e) {
                    // geschlossen oder kaputte Anfrage
                }
            }
        }, "StubServer-" + port);
        t.setDaemon(true);
        t.start();
        threads.add(t);
        return ss;
    }

    private void handle(Socket so) throws IOException {
        InputStream in = new BufferedInputStream(so.getInputStream());
        OutputStream out = so.getOutputStream();
        String[] anfrage = zeile(in).split(" ");
        int laenge = 0;
        for (String h = zeile(in); h.length() > 0; h = zeile(in)) {
            String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim();
            if (name.equalsIgnoreCase("Content-Length"))
                laenge = Integer.parseInt(h.substring(h.indexOf(':') + 1).trim());
            else if (name.equalsIgnoreCase("Expect"))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = in.readNBytes(laenge);

        String ziel = anfrage.length > 1 ? anfrage[1] : "/";
        String query = ziel.indexOf('?') != -1 ? ziel.substring(ziel.indexOf('?') + 1) : "";
        String pfad = (ziel.indexOf('?') != -1 ? ziel.substring(0, ziel.indexOf('?')) : ziel).replaceAll("^/+", "");
        Map<String, String> q = parse(query, true);

        int code = 200;
        String typ = "text/plain; charset=UTF-8";
        byte[] antwort;
        try {
            if (pfad.equals("dienstplanerupdate.xml")) {
                typ = "text/xml; charset=UTF-8";
                antwort = planliste(q.get("email")).getBytes(StandardCharsets.UTF_8);
            } else if (pfad.equals("getdplan.php")) {
                antwort = plan(q.get("key"), q.get("file"));
            } else if (pfad.equals("uploaddplan.php")) {
                antwort = upload(parse(new String(body, StandardCharsets.UTF_8), true), q).getBytes(StandardCharsets.UTF_8);
            } else if (pfad.equals("checkfeatures.php")) {
                antwort = "false".getBytes(StandardCharsets.UTF_8); // Lizenz: immer abgelehnt
            } else if (pfad.equals("Dienstplaner3.apk")) {
                typ = "application/vnd.android.package-archive";
                antwort = Files.readAllBytes(new File(data, "Dienstplaner3.apk").toPath());
            } else if (pfad.equals("calendar/exporticalzip")) {
                typ = "application/zip";
                antwort = kalenderzip();
            } else if (pfad.equals("list")) {
                typ = "text/xml; charset=UTF-8";
                antwort = tankliste(q).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                antwort = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            antwort = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            antwort = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Fehler") + "\r\nContent-Type: " + typ + "\r\nContent-Length: "
                + antwort.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(antwort);
        out.flush();
    }

    /** One header line without CR LF ("" at the end of the headers or of the stream). */
    private static String zeile(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- Kalender

    /** Google's calendar export: the .ics files of kalender/ packed into one zip. */
    private byte[] kalenderzip() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(b);
        File[] files = new File(data, "kalender").listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().endsWith(".ics")) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        zip.close();
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- Dienstplaene

    /** Plan list, news and newest app version for an email (dienstplanerupdate.xml). */
    private String planliste(String email) throws IOException {
        Properties app = new Properties();
        InputStream in = new FileInputStream(new File(data, "app.properties"));
        app.load(in);
        in.close();

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dienstplaner build=\""
                + esc(app.getProperty("build", "0").trim()) + "\" version=\"" + esc(app.getProperty("version", "").trim()) + "\">\n");
        File news = new File(data, "news.txt");
        if (news.exists()) {
            for (String line : Files.readAllLines(news.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split(";", 3);
                if (!line.startsWith("#") && f.length == 3)
                    sb.append("<news ver=\"").append(esc(f[0].trim())).append("\" title=\"").append(esc(f[1].trim())).append("\">")
                            .append(esc(f[2].trim())).append("</news>\n");
            }
        }
        sb.append("<dplan>\n");
        for (File dir : new File[] { new File(data, "plaene/alle"), benutzer(email) }) {
            for (File f : plaene(dir))
                sb.append("<file name=\"").append(esc(f.getName())).append("\"/>\n");
        }
        return sb.append("</dplan>\n</dienstplaner>\n").toString();
    }

    /** A plan file: plans for everyone to any key, a user's plan only to the key of its folder, else "false". */
    private byte[] plan(String key, String file) throws IOException {
        if (file != null && gueltig(file)) {
            File alle = new File(data, "plaene/alle/" + file);
            if (alle.isFile())
                return Files.readAllBytes(alle.toPath());

            File[] dirs = new File(data, "plaene").listFiles();
            for (int n = 0; key != null && dirs != null && n < dirs.length; n++) {
                File keyfile = new File(dirs[n], "key");
                File f = new File(dirs[n], file);
                if (keyfile.isFile() && f.isFile()
                        && new String(Files.readAllBytes(keyfile.toPath()), StandardCharsets.UTF_8).trim().equalsIgnoreCase(key))
                    return Files.readAllBytes(f.toPath());
            }
        }
        return "false".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores a shared plan for everyone (plaene/alle/<name of its first unit>.xml). Answer "true" or "false N":
     * 1 = md5, email or xmlfile missing, 2 = md5 does not match the data, 3 = not a plan (Base64, XML, root
     * dplan, unit name), 4 = no valid email, 5 = the plan could not be stored.
     */
    private String upload(Map<String, String> form, Map<String, String> q) {
        String md5 = form.containsKey("md5") ? form.get("md5") : q.get("md5");
        String email = form.containsKey("email") ? form.get("email") : q.get("email");
        String xml = form.get("xmlfile");
        if (md5 == null || md5.length() == 0 || email == null || email.length() == 0 || xml == null || xml.length() == 0)
            return "false 1";

        byte[] plan;
        try {
            plan = Base64.getDecoder().decode(xml.trim());
        } catch (IllegalArgumentException e) {
            return "false 3";
        }
        if (!ohneNullen(md5(plan)).equalsIgnoreCase(ohneNullen(md5.trim())))
            return "false 2";

        String name = null;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(plan));
            NodeList dst = doc.getElementsByTagName("dienststelle");
            if (doc.getDocumentElement().getNodeName().equals("dplan") && dst.getLength() > 0) {
                NodeList itm = ((Element) dst.item(0)).getElementsByTagName("itm");
                if (itm.getLength() > 0)
                    name = ((Element) itm.item(0)).getAttribute("name").trim().toLowerCase(Locale.GERMAN)
                            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss").replaceAll("[^a-z0-9_-]", "");
            }
        } catch (Exception e) {
            return "false 3";
        }
        if (name == null || name.length() == 0)
            return "false 3";
        if (benutzer(email) == null)
            return "false 4";

        try {
            File dir = new File(data, "plaene/alle");
            dir.mkdirs();
            Files.write(new File(dir, name + ".xml").toPath(), plan);
        } catch (IOException e) {
            return "false 5";
        }
        return "true";
    }

    /** The folder of an email (it need not exist); null if the value is no email. */
    private File benutzer(String email) {
        if (email == null || email.indexOf('@') < 1 || !gueltig(email))
            return null;
        return new File(data, "plaene/" + email.toLowerCase(Locale.ROOT));
    }

    private static boolean gueltig(String name) {
        return name.length() > 0 && name.indexOf('/') == -1 && name.indexOf('\\') == -1 && !name.startsWith(".");
    }

    private static List<File> plaene(File dir) {
        List<File> res = new ArrayList<File>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && (f.getName().endsWith(".xml") || f.getName().endsWith(".pdf") || f.getName().endsWith(".gui")))
                    res.add(f);
            }
        }
        return res;
    }

    /** md5 as the app writes it: BigInteger(1, digest).toString(16), leading zeros dropped. */
    private static String md5(byte[] b) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ohneNullen(String hex) {
        return hex.replaceAll("^0+", "");
    }

    // ---------------------------------------------------------------- Tankstellen

    /**
     * Fuel prices near lat/lon (mehr-tanken.de/list): stations within radius km (default 5) selling fuel_id
     * (all fuels if absent), cheapest first, one row per station and fuel:
     * <tankstellen><tankstelle id name strasse plz ort lat lon fuel_id preis aktualisiert(ms)/>...</tankstellen>
     */
    private String tankliste(Map<String, String> q) throws Exception {
        if (q.get("lat") == null || q.get("lon") == null)
            throw new IllegalArgumentException("lat und lon fehlen");
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double radius = q.get("radius") != null ? Double.parseDouble(q.get("radius")) : 5;
        String fuel = q.get("fuel_id");

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        List<String[]> zeilen = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(data, "tankstellen.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (line.startsWith("#") || f.length != 9)
                continue;
            if (entfernung(lat, lon, Double.parseDouble(f[5]), Double.parseDouble(f[6])) > radius)
                continue;
            String zeit = String.valueOf(fmt.parse(f[7].trim()).getTime());
            for (String p : f[8].split(",")) {
                String[] idpreis = p.trim().split("=");
                if (fuel == null || fuel.equals(idpreis[0]))
                    zeilen.add(new String[] { f[0], f[1], f[2], f[3], f[4], f[5], f[6], idpreis[0], idpreis[1], zeit });
            }
        }
        zeilen.sort((a, b) -> Double.compare(Double.parseDouble(a[8]), Double.parseDouble(b[8])));

        String[] attr = { "id", "name", "strasse", "plz", "ort", "lat", "lon", "fuel_id", "preis", "aktualisiert" };
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tankstellen>\n");
        for (String[] z : zeilen) {
            sb.append("<tankstelle");
            for (int n = 0; n < attr.length; n++)
                sb.append(' ').append(attr[n]).append("=\"").append(esc(z[n].trim())).append('"');
            sb.append("/>\n");
        }
        return sb.append("</tankstellen>\n").toString();
    }

    /** Great-circle distance in km (haversine). */
    private static double entfernung(double lat1, double lon1, double lat2, double lon2) {
        double dlat = Math.toRadians(lat2 - lat1);
        double dlon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- Hilfen

    /** Query strings and form bodies come URL-encoded (decode = true). */
    private static Map<String, String> parse(String s, boolean decode) {
        Map<String, String> m = new HashMap<String, String>();
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0)
                m.put(p.substring(0, i), decode ? URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8) : p.substring(i + 1));
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
