/*
 * Checks a chain of update servers for news and for the plan files offered to the user, and
 * downloads those files into app storage. onReceive passes a broadcast on to DownloadService,
 * which calls dlPlan for each named file, while downloadFirstTime calls findDplans and then dlPlan
 * itself. findDplans reads the server's XML listing, shows notifications for news newer than the
 * stored news version, collects the listed file names and deletes local plan files the listing
 * does not name. Both network methods move on to the next server on failure, and dlPlan limits its
 * number of attempts.
 */
package de.zalrevex.dienstplanapp.logik.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.MessageA;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlanUpd extends BroadcastReceiver {

    public PlanUpd() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The lock is taken before the service starts, so the device stays awake until the
        // service's onDestroy releases it. All extras of the broadcast, including the files list
        // doWork reads, are copied to the service intent.
        DownloadService.acquireStaticLock(context);
        Intent i = new Intent(context, DownloadService.class);
        i.putExtras(intent);
        context.startService(i);
    }

    /**
     * Returns the listed names that end with endung (all names when endung is null) and downloaded
     * successfully. Returns null when none did or the listing is empty or unavailable.
     */
    public static String[] downloadFirstTime(Context ctx, String endung) {
        String key = DienstplanerMain.readKeyFromFile(ctx);
        ArrayList<String> list = findDplans(ctx, 1);
        ArrayList<String> res = null;

        if (list != null && list.size() > 0) {
            for (int n = 0; n < list.size(); n++) {
                if ((endung == null || list.get(n).endsWith(endung)) && dlPlan(ctx, list.get(n), key, 0, 1)) {
                    if (res == null)
                        res = new ArrayList<String>();

                    res.add(list.get(n));
                }
            }
        }

        return (res != null) ? res.toArray(new String[res.size()]) : null;
    }

    public static ArrayList<String> findDplans(Context ctx, int server) {
        String s = "";

        // Servers 1 to 3 each have their own listing address carrying the local version name and
        // the account mail. Any other number returns null, which ends the failover chain in the
        // catch below.
        if (server == 1)
            s = "http://server1.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (server == 2)
            s = "http://server2.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (server == 3)
            s = "http://server3.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else
            return null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        ArrayList<String> result = null;
        // As in DownloadService, the int cast happens before the division; the value seeds the
        // notification and request ids of news items.
        int id = (int) (System.currentTimeMillis()) / 100000;
        Document doc;

        try {
            DocumentBuilder db = factory.newDocumentBuilder();
            URL url = new URL(s);
            URLConnection uc = url.openConnection();
            BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
            try {
                doc = db.parse(bis);
            } finally {
                bis.close();
            }

            if (doc == null)
                return null;
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "PlanUpd - findDplans " + e.getMessage());
            // Any network or parse failure retries with the next server, so a failure on server 3
            // ends as null from the call for server 4.
            return findDplans(ctx, server + 1);
        }

        NodeList children = doc.getDocumentElement().getChildNodes();
        if (children != null) {
            for (int n = 0; n < children.getLength(); n++) {
                if (children.item(n).getNodeType() == Node.ELEMENT_NODE && children.item(n).getNodeName().equalsIgnoreCase("news")) {
                    boolean usenews = false;
                    NamedNodeMap attrs = children.item(n).getAttributes();
                    String strtitle = null;
                    for (int m = 0; m < attrs.getLength(); m++) {
                        String attrname = attrs.item(m).getNodeName().trim();
                        String attrval = attrs.item(m).getNodeValue().trim();

                        if (attrname.equalsIgnoreCase("ver")) {
                            // The stored news version is raised as soon as a newer ver is seen, so
                            // a later news element in the same document with an equal or lower ver
                            // is not shown. A ver that is not a number throws
                            // NumberFormatException out of this method, because this code lies
                            // outside the try.
                            long lastnews = JUpdate.readNewsFile(ctx);
                            if (lastnews < Long.parseLong(attrval)) {
                                usenews = true;
                                JUpdate.writeToNewsFile(ctx, Long.parseLong(attrval));
                            }
                        } else if (attrname.equalsIgnoreCase("title")) {
                            strtitle = attrval.trim();
                        }
                    }

                    if (usenews) {
                        NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification(R.drawable.icon, "News", System.currentTimeMillis());

                        // Tapping opens MessageA with the title and the element's trimmed text.
                        // The ID extra is a double, since Math.random() makes the sum floating
                        // point.
                        Intent newIntent = new Intent(ctx, MessageA.class);
                        newIntent.putExtra("Title", strtitle);
                        newIntent.putExtra("ID", id + n * Math.random() * 1000);
                        String txtnode = children.item(n).getTextContent().trim();
                        newIntent.putExtra("Text", txtnode);

                        notification.setLatestEventInfo(ctx, strtitle, txtnode, PendingIntent.getActivity(ctx, id + n, newIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        nManager.notify(id + n, notification);
                    }
                } else if (children.item(n).getNodeType() == Node.ELEMENT_NODE && children.item(n).getNodeName().equalsIgnoreCase("dplan")) {
                    NodeList nl = children.item(n).getChildNodes();

                    for (int m = 0; m < nl.getLength(); m++) {
                        // Every file child with a name attribute adds that name, and result stays
                        // null if the listing names no file.
                        if (nl.item(m).getNodeType() == Node.ELEMENT_NODE && nl.item(m).getNodeName().equalsIgnoreCase("file")) {
                            NamedNodeMap attrs = nl.item(m).getAttributes();
                            String file = null;
                            for (int i = 0; i < attrs.getLength(); i++) {
                                String attrname = attrs.item(i).getNodeName().trim();
                                String attrval = attrs.item(i).getNodeValue().trim();

                                if (attrname.equalsIgnoreCase("name")) {
                                    file = attrval;
                                }
                            }

                            if (file != null) {
                                if (result == null)
                                    result = new ArrayList<String>();
                                result.add(file);
                            }
                        }
                    }
                }
            }
        }

        // Internal files are cleaned up here. An .xml, .pdf or .gui file is deleted when its name
        // is not in result (case ignored), it is not standard.xml and it does not start with
        // eigen_. An .xml whose root key attribute is the literal ALL, or equals getKeyForMail of
        // "ALL" or "@ALL@", is kept. When result is null, every such file is a candidate for
        // deletion.
        File[] listFiles = ctx.getFilesDir().listFiles();
        if (listFiles != null) {
            for (int n = 0; n < listFiles.length; n++) {
                if (listFiles[n].getName().endsWith(".xml") || listFiles[n].getName().endsWith(".pdf") || listFiles[n].getName().endsWith(".gui")) {
                    boolean found = false;
                    for (int m = 0; result != null && m < result.size(); m++) {
                        if (result.get(m).equalsIgnoreCase(listFiles[n].getName())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found && !listFiles[n].getName().equalsIgnoreCase("standard.xml") && !listFiles[n].getName().startsWith("eigen_")) {
                        boolean allow = false;

                        if (listFiles[n].getName().endsWith(".xml")) {
                            DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
                            try {
                                DocumentBuilder db1 = factory1.newDocumentBuilder();
                                // A file that fails to parse keeps allow false and is therefore
                                // deleted.
                                Document doc1 = db1.parse(listFiles[n]);
                                if (doc1 != null) {
                                    NamedNodeMap attr2 = doc1.getDocumentElement().getAttributes();
                                    String key1 = null;
                                    for (int m = 0; m < attr2.getLength(); m++) {
                                        String valname = attr2.item(m).getNodeName().trim();
                                        String valval = attr2.item(m).getNodeValue().trim();

                                        if (valname.equalsIgnoreCase("key")) {
                                            key1 = valval.trim();
                                            break;
                                        }
                                    }

                                    if (key1 != null && (key1.equalsIgnoreCase(DienstplanerMain.getKeyForMail("ALL")) || key1.equalsIgnoreCase(DienstplanerMain.getKeyForMail("@ALL@")) || key1.equalsIgnoreCase("ALL"))) {
                                        allow = true;
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        if (!allow)
                            listFiles[n].delete(); // den Dienstplan bitte löschen
                    }
                }
            }
        }

        return result;
    }

    public static boolean dlPlan(Context ctx, String file, String key, int versuch, int server) {
        String s = "";

        // Both callers start at versuch 0 and server 1, and each failure calls again with both
        // values raised by one. So the tries go to servers 1, 2 and 3 and then, as higher numbers
        // fall back to the server 1 address, three more times to server 1. The call with versuch 6
        // returns false without a request.
        if (versuch > 5)
            return false;

        if (server == 1)
            s = "http://server1.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else if (server == 2)
            s = "http://server2.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else if (server == 3)
            s = "http://server3.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else
            s = "http://server1.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);

        // Above GINGERBREAD, the calling thread's StrictMode policy is set to permit all, so
        // network access on that thread is not flagged; the change stays on the thread after this
        // method returns.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            URL url = new URL(s);
            URLConnection uc = url.openConnection();

            File localFile = new File(file);

            if (localFile.exists())
                localFile.delete();

            BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count;

            try {
                while ((count = bis.read(data, 0, 1024)) != -1) {
                    bout.write(data, 0, count);
                    bout.flush();
                }
            } finally {
                bis.close();
            }
            bout.flush();
            bout.close();

            if (!file.endsWith(".xml") && bout.toString().equals("false"))
                return false; // der Server verweigert die Datei

            // Plan XML is decoded with the platform default charset. A body under 10 characters
            // counts as a refusal, and a trailing false is cut off by its 5 characters before the
            // document is stored.
            if (file.endsWith(".xml")) {
                String xml = bout.toString();
                if (xml.equals("false") || xml.length() < 10)
                    return false;

                if (xml.endsWith("false"))
                    xml = xml.substring(0, xml.length() - 5);

                // The @VOID@ placeholder gets the caller's key, and only when that key is
                // non-null; otherwise @ALL@ gets the key for ALL. Only one of the two is handled,
                // @VOID@ first, and String.replace changes every occurrence.
                if (xml.indexOf("key=\"@VOID@\"") != -1) {
                    if (key != null) {
                        xml = xml.replace("key=\"@VOID@\"", "key=\"" + key + "\"");
                    }
                } else if (xml.indexOf("key=\"@ALL@\"") != -1) {
                    key = DienstplanerMain.getKeyForMail("ALL");
                    xml = xml.replace("key=\"@ALL@\"", "key=\"" + key + "\"");
                }

                FileOutputStream fout = ctx.openFileOutput(file, Context.MODE_PRIVATE);
                fout.write(xml.getBytes(), 0, xml.getBytes().length);
                fout.flush();
                fout.close();
            } else if (file.endsWith(".pdf")) {
                // PDFs go to a folder named after the app on external storage instead of internal
                // storage. isInsideDir refuses a name such as ../a.pdf that would resolve outside
                // that folder.
                File dir = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name));
                dir.mkdirs();

                File pdfFile = new File(dir, file);
                if (!isInsideDir(dir, pdfFile))
                    return false;

                FileOutputStream fout = new FileOutputStream(pdfFile);
                fout.write(bout.toByteArray(), 0, bout.size());
                fout.flush();
                fout.close();
            } else {
                FileOutputStream fout = ctx.openFileOutput(file, Context.MODE_PRIVATE);
                fout.write(bout.toByteArray(), 0, bout.size());
                fout.flush();
                fout.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "PlanUpd - dlPlan " + e.getMessage());
            // An exception at any step is logged and retried as traced at the top of this method.
            return dlPlan(ctx, file, key, versuch + 1, server + 1);
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The added separator
     * stops a sibling folder whose name only starts with the same text from matching. Example:
     * folder App with name ../App2/a.pdf resolves into App2, whose path does not start with the
     * App path plus separator, so the result is false.
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
}
