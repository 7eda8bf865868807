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
        DownloadService.acquireStaticLock(context);
        Intent i = new Intent(new Intent(context, DownloadService.class));
        i.putExtras(intent);
        context.startService(i);
    }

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

    public static ArrayList<String> findDplans(Context ctx, int err) {
        String s = "";

        if (err == 1)
            s = "http://server1.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (err == 2)
            s = "http://server2.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (err == 3)
            s = "http://server3.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(JUpdate.getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else
            return null;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        ArrayList<String> result = null;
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
            return findDplans(ctx, err + 1);
        }

        NodeList children = doc.getDocumentElement().getChildNodes();
        if (children != null) {
            for (int n = 0; n < children.getLength(); n++) {
                if (children.item(n).getNodeType() == Node.ELEMENT_NODE && children.item(n).getNodeName().equalsIgnoreCase("news")) {
                    boolean usenews = false;
                    NamedNodeMap attr2 = children.item(n).getAttributes();
                    String strtitle = null;
                    for (int m = 0; m < attr2.getLength(); m++) {
                        String attrname = attr2.item(m).getNodeName().trim();
                        String attrval = attr2.item(m).getNodeValue().trim();

                        if (attrname.equalsIgnoreCase("ver")) {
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
                        if (nl.item(m).getNodeType() == Node.ELEMENT_NODE && nl.item(m).getNodeName().equalsIgnoreCase("file")) {
                            NamedNodeMap attr2 = nl.item(m).getAttributes();
                            String file = null;
                            for (int i = 0; i < attr2.getLength(); i++) {
                                String attrname = attr2.item(i).getNodeName().trim();
                                String attrval = attr2.item(i).getNodeValue().trim();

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

    public static boolean dlPlan(Context ctx, String file, String key, int versuch, int err) {
        String s = "";

        if (versuch > 5)
            return false;

        if (err == 1)
            s = "http://server1.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else if (err == 2)
            s = "http://server2.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else if (err == 3)
            s = "http://server3.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);
        else
            s = "http://server1.example:8080//getdplan.php?key=" + Uri.encode(key) + "&file=" + Uri.encode(file);

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            URL url = new URL(s);
            URLConnection uc = url.openConnection();

            File ff = new File(file);

            if (ff.exists())
                ff.delete();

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

            if (file.endsWith(".xml")) {
                String strb = bout.toString();
                if (strb.equals("false") || strb.length() < 10)
                    return false;

                if (strb.endsWith("false"))
                    strb = strb.substring(0, strb.length() - 5);

                if (strb.indexOf("key=\"@VOID@\"") != -1) {
                    if (key != null) {
                        strb = strb.replace("key=\"@VOID@\"", "key=\"" + key + "\"");
                    }
                } else if (strb.indexOf("key=\"@ALL@\"") != -1) {
                    key = DienstplanerMain.getKeyForMail("ALL");
                    strb = strb.replace("key=\"@ALL@\"", "key=\"" + key + "\"");
                }

                FileOutputStream fout = ctx.openFileOutput(file, Context.MODE_PRIVATE);
                fout.write(strb.getBytes(), 0, strb.getBytes().length);
                fout.flush();
                fout.close();
            } else if (file.endsWith(".pdf")) {
                File dir = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name));
                dir.mkdirs();

                File file1 = new File(dir, file);
                if (!isInsideDir(dir, file1))
                    return false;

                FileOutputStream fout = new FileOutputStream(file1);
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
            return dlPlan(ctx, file, key, versuch + 1, err + 1);
        }

    }

    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
}
