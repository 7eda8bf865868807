/*
 * Lets the user sign in to Google in a WebView and turns the resulting calendar export into
 * imports. onCreate loads a sign-in page for the email passed in the intent, and its continuation
 * requests the export zip. The download listener catches that request, and a worker thread fetches
 * the zip with the WebView's session cookies, writes it to external storage and unpacks it. Back
 * on the UI thread, a multi-choice dialog lists the unpacked files, and the chosen ones go to
 * MyPreferences.runHelperImport on another thread. The volatile isloading flag, shared across
 * these threads, lets only one export run at a time.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class WebViewA extends Activity {
  private WebView webview;
  private String email;
  /**
   * Set when an export download starts, and cleared after a failed download or when the import
   * dialog is confirmed or cancelled. While it is set, further export downloads are ignored.
   */
  private volatile boolean isloading=false;
  private CookieManager cookieManager;
  private CookieSyncManager cookieSyncManager;
  private WebViewA ctx;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dlgoogle);
    // Above Gingerbread, the thread policy is replaced with one that permits all operations,
    // lifting StrictMode's checks on this thread.
    if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD){
      StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    ctx=this;
    // The action bar is hidden only when DienstplanerMain.hasMenuButton reports true.
    if(DienstplanerMain.hasMenuButton(this)){
      ActionBar bar=getActionBar();
      if(bar!=null)bar.hide();
    }
    webview=(WebView)findViewById(R.id.webview);

    // The requested orientation follows the rotation preference; a value matching none of the
    // three strings leaves it unchanged. onResume repeats this so that a changed preference
    // applies on return.
    if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    cookieSyncManager=CookieSyncManager.createInstance(ctx);
    cookieManager=CookieManager.getInstance();
    // Cookies are accepted and synced so the sign-in session is kept, and the download thread
    // later reads it with getCookie.
    cookieManager.setAcceptCookie(true);
    cookieSyncManager.startSync();
    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setAllowFileAccess(true);
    webview.getSettings().setSavePassword(true);
    webview.getSettings().setSaveFormData(true);
    webview.getSettings().setSupportZoom(false);

    // The starting intent must carry an email extra, which is URL-encoded into the sign-in request
    // below.
    email=getIntent().getExtras().getString("email");
    webview.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String strurl, String useragent,String contentDisposition, String mimetype,long contentlength) {
        if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD){
          StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
        }

        //loading the calendar export zip
        if((strurl.startsWith("https://www.google.com/calendar/exporticalzip") || strurl.startsWith("http://www.google.com/calendar/exporticalzip")) && !isloading) {
          // Reached only for calendar export URLs over http or https while no earlier export is
          // running; all other downloads are ignored. The flag is set here on the UI thread before
          // the worker starts, so a repeated callback in the meantime is skipped.
          isloading=true;
          //download and unpacking in the background, the dialog on the UI thread
          new Thread(new Runnable() {

            @Override
            public void run() {
              boolean downloaded=false;
              //save the downloaded zip file to external storage
              File dir=new File(Environment.getExternalStorageDirectory(),WebViewA.this.getApplicationContext().getString(R.string.app_name));
              // The target is a folder named after the app on external storage, and a leftover zip
              // from an earlier run is deleted before writing.
              dir.mkdirs();
              File download=new File(dir,"dlkalender.zip");
              File kalenderDir;
              FileOutputStream fos=null;
              InputStream is=null;
              try {
                if(download.exists())download.delete();
                fos=new FileOutputStream(download);
                // connection by URL class, passing on the session cookies
                URL url=new URL(strurl);
                URLConnection urlConn=url.openConnection();
                // Sends the WebView's cookies for this URL, so the plain URLConnection request
                // carries the signed-in session.
                urlConn.setRequestProperty("Cookie",cookieManager.getCookie(strurl));

                urlConn.connect();
                is=urlConn.getInputStream();

                BufferedInputStream bis=new BufferedInputStream(is, 8000);
                int current;
                // Copies byte by byte through an 8000-byte buffer until the end of the stream.
                while((current=bis.read())!=-1){
                  fos.write((byte)current);
                }
                fos.flush();
                fos.close();
                downloaded=true;
              } catch(FileNotFoundException e) {
                Log.e(getApplicationContext().getString(R.string.app_name),"WebViewA - onCreate "+e.getMessage());
              } catch(IOException e) {
                Log.e(getApplicationContext().getString(R.string.app_name),"WebViewA - onCreate "+e.getMessage());
              } finally {
                // Closes both streams quietly; on success fos is already closed, and closing it
                // again has no effect.
                try{if(fos!=null)fos.close();if(is!=null)is.close();}catch(IOException e){}
              }

              // A failed download frees the flag and ends the thread without showing any message.
              if(!downloaded)isloading=false;
              if(downloaded) {
                kalenderDir=new File(dir,"Kalenderdaten");
                kalenderDir.mkdirs();
                //unpacking zip file
                final ArrayList<File> listFiles=new ArrayList<File>();
                ZipFile zipfile=null;
                try {
                  zipfile=new ZipFile(download);
                  Enumeration<? extends ZipEntry> entries=zipfile.entries();
                  while(entries.hasMoreElements()) {
                    ZipEntry entry=entries.nextElement();
                    File outputFile=new File(kalenderDir,entry.getName());
                    // Entries whose resolved path falls outside kalenderDir, for example a name
                    // starting with ../, are skipped and not listed.
                    if(!isInsideDir(kalenderDir,outputFile))continue;
                    // An existing file of the same name is replaced.
                    if(outputFile.exists())outputFile.delete();
                    BufferedInputStream inputStream=new BufferedInputStream(zipfile.getInputStream(entry));
                    BufferedOutputStream outputStream=new BufferedOutputStream(new FileOutputStream(outputFile));
                    int ch;
                    while((ch=inputStream.read())!=-1){
                      outputStream.write(ch);
                      outputStream.flush();
                    }
                    inputStream.close();
                    outputStream.close();
                    // Only files that were written are listed; if an exception stops the loop, the
                    // files already written still reach the dialog.
                    listFiles.add(outputFile);
                  }
                }
                catch(ZipException e) {
                  Log.e(getApplicationContext().getString(R.string.app_name),"WebViewA - onCreate "+e.getMessage());
                }
                catch(IOException e) {
                  Log.e(getApplicationContext().getString(R.string.app_name),"WebViewA - onCreate "+e.getMessage());
                }
                finally {
                  try{if(zipfile!=null)zipfile.close();}catch(IOException e){}
                }
                //show message with path
                runOnUiThread(new Runnable() {

                  @Override
                  public void run() {

          
                    // Runs on the UI thread because Toast and AlertDialog need a looper thread;
                    // the toast shows where the files were put.
                    Toast.makeText(ctx,getString(R.string.message_dlcal1)+": "+kalenderDir.getAbsolutePath(),Toast.LENGTH_LONG).show();
                    //dialog choosing for importing
                    AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                    builder.setTitle(getString(R.string.title_select_cal));
                    builder.setIcon(R.drawable.icon);
                    // The dialog is not cancelable, so it ends only through its two buttons, each
                    // of which clears isloading and finishes the activity.
                    builder.setCancelable(false);
                    final CharSequence[] names=new CharSequence[listFiles.size()];
                    final boolean[] selected=new boolean[listFiles.size()];
                    for(int n=0;n<names.length;n++) {
                      // The label is the file name up to its first underscore, so Work_abc.ics
                      // shows as Work; names without an underscore are shown whole.
                      if(listFiles.get(n).getName()
                          .indexOf("_")!=-1){
                          names[n]=listFiles.get(n).getName()
                          .substring(0,listFiles.get(n).getName()
                          .indexOf("_"));
                      selected[n]=false;
                      }else{
                        names[n]=listFiles.get(n).getName();
                      }
                    }
                    // Checks are recorded in selected, and the import button reads them by the
                    // same index into listFiles.
                    builder.setMultiChoiceItems(names,selected,new DialogInterface.OnMultiChoiceClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog,int which,boolean isChecked) {
                        selected[which]=isChecked;
                      }
                    });
                    builder.setPositiveButton(getString(R.string.btn_import),new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog,int which) {

                        //import each selected file in the background
                        Thread t=new Thread(new Runnable() {

                          @Override
                          public void run() {
                            // Walks the checks in list order and imports each checked file on this
                            // separate thread, while the activity finishes at once.
                            for(int n=0;n<selected.length;n++) {
                              if(selected[n]) {
                                MyPreferences.runHelperImport(ctx,Uri.fromFile(listFiles.get(n)));
                              }
                            }
                          }
                        });
                        t.start();
                        dialog.cancel();
                        finish();
                        isloading=false;
                      }

                    });
                    builder.setNegativeButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog,int which) {
                        isloading=false;
                        finish();
                        dialog.cancel();
                      }
                    });
                    AlertDialog alert;
                    try {
                      alert=builder.create();
                      alert.show();
                    }
                    catch(Exception e) {
                      // Failures while building or showing the dialog are only logged.
                      Log.e(ctx.getString(R.string.app_name),"ERROR: "+e.getMessage(),e.getCause());
                    }
                  }
                });
              }
            }
          }).start();
        }
      }
    });
    webview.setWebViewClient(new MyWebViewClient());

    // Opens the sign-in page for the given email, with continue and followup pointing at the
    // calendar export. After sign-in, the WebView requests the export, which reaches the download
    // listener above.
    webview.loadUrl("https://www.google.com/accounts/ServiceLogin?"+
        "service=cl&passive=1209600&continue="+
        "http://www.google.com/calendar/exporticalzip&followup="+
        "http://www.google.com/calendar/exporticalzip&Email="+Uri.encode(email));
  }

  /**
   * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps a
   * sibling such as Kalenderdaten2 from matching Kalenderdaten. An IOException here propagates to
   * the extraction's catch and ends the extraction.
   */
  private static boolean isInsideDir(File base,File file) throws IOException {
    String basePath=base.getCanonicalPath();
    if(!basePath.endsWith(File.separator))basePath=basePath+File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater=getMenuInflater();
    inflater.inflate(R.menu.prefmenu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res;
    // The prefclose item from prefmenu closes the activity; any other item goes to the superclass.
    if(item.getItemId()==R.id.prefclose) {
      finish();
      res=true;
    }
    else {
      res=super.onOptionsItemSelected(item);
    }

    return res;
  }

  /**
   * Loads every requested URL in this WebView itself, so links open inside the app rather than
   * elsewhere.
   */
  class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    // Removes all cookies from the shared CookieManager, so the sign-in session ends with this
    // screen; syncing then stops.
    cookieManager.removeAllCookie();
    cookieSyncManager.stopSync();
  }

}
