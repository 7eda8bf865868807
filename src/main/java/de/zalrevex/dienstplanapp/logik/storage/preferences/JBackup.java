/*
 * Copies the default shared preferences, each regular file of the files directory except the key
 * file, and the "dplan" database into a folder on external storage, and copies them back on
 * restore. Preferences are written as a Properties file whose keys carry a one-letter type prefix.
 * This lets restore call the matching put method for each value. backup replaces the earlier copy
 * of the files, while restore only overwrites files of the same name and leaves the others. Both
 * methods return false on an I/O error.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Sicherung und Wiederherstellung der Einstellungen, der Plandateien (getFilesDir()) und der
 * Datenbank "dplan" nach &lt;externer Speicher&gt;/&lt;app_name&gt;/Sicherung/.
 * Läuft im Hintergrund (MyPreferences), fasst die Oberfläche nicht an.
 */
public class JBackup {

	private static final String	ORDNER			= "Sicherung";
	private static final String	EINSTELLUNGEN	= "einstellungen.properties";
	private static final String	DATEIEN			= "dateien";
	private static final String	DB_NAME			= "dplan";
	/**
	 * This file is skipped by both backup and restore, so it is never copied out and never
	 * overwritten.
	 */
	private static final String	KEYDATEI		= "dplan.key";

	/** Lizenz- und Kaufwerte: werden nie aus einer Sicherung zurückgeschrieben */
	private static final List<String> GESCHUETZT = Arrays.asList("polenable", "testPol", "webastobuy", "securitybuy", "polok", "polmail");

	/**
	 * The path depends on the app_name string, so changing that string moves the place where
	 * backups are looked for.
	 */
	private static File getOrdner(Context ctx){
		return new File(new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name)), ORDNER);
	}

	public static boolean backup(Context ctx){
		// Returns before creating anything when external storage is missing or cannot be written.
		if(!MyPreferences.isExternalStorageAvailable()||MyPreferences.isExternalStorageReadOnly()){
			return false;
		}
		File ordner=getOrdner(ctx);
		File dateien=new File(ordner, DATEIEN);
		dateien.mkdirs();
		try{
			//Einstellungen: Typ als Präfix vor dem Schlüssel
			Properties props=new Properties();
			Map<String, ?> alle=PreferenceManager.getDefaultSharedPreferences(ctx).getAll();
			// Example: a Boolean preference "x" = true becomes the property "b.x=true". Values of
			// other types, such as string sets, match no branch and are not saved.
			for(Map.Entry<String, ?> e : alle.entrySet()){
				Object v=e.getValue();
				if(v instanceof String){
					props.setProperty("s."+e.getKey(), (String) v);
				}else if(v instanceof Boolean){
					props.setProperty("b."+e.getKey(), v.toString());
				}else if(v instanceof Integer){
					props.setProperty("i."+e.getKey(), v.toString());
				}else if(v instanceof Long){
					props.setProperty("l."+e.getKey(), v.toString());
				}else if(v instanceof Float){
					props.setProperty("f."+e.getKey(), v.toString());
				}
			}
			OutputStream out=new FileOutputStream(new File(ordner, EINSTELLUNGEN));
			try{
				props.store(out, null);
			}finally{
				out.close();
			}
			//alte Sicherung der Dateien ersetzen
			File[] alt=dateien.listFiles();
			if(alt!=null){
				for(File f : alt){
					f.delete();
				}
			}
			File[] plaene=ctx.getFilesDir().listFiles();
			if(plaene!=null){
				for(File f : plaene){
					if(f.isFile()&&!f.getName().equals(KEYDATEI)){
						kopiere(f, new File(dateien, f.getName()));
					}
				}
			}
			File db=ctx.getDatabasePath(DB_NAME);
			File dbsicherung=new File(ordner, DB_NAME);
			// Without a database, an older database copy is removed so that restore cannot bring
			// back stale data.
			if(db.exists()){
				kopiere(db, dbsicherung);
			}else{
				dbsicherung.delete();
			}
			return true;
		}catch(IOException e){
			Log.e(ctx.getString(R.string.app_name), "JBackup - backup " + e.getMessage());
			return false;
		}
	}

	public static boolean restore(Context ctx){
		File ordner=getOrdner(ctx);
		File einstellungen=new File(ordner, EINSTELLUNGEN);
		if(!einstellungen.exists()){
			return false;
		}
		try{
			Properties props=new Properties();
			InputStream in=new FileInputStream(einstellungen);
			try{
				props.load(in);
			}finally{
				in.close();
			}
			SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			for(String name : props.stringPropertyNames()){
				// A name needs a two-character prefix and at least one key character. Protected
				// keys are compared after the prefix is stripped, so "b.polok" is skipped as
				// "polok".
				if(name.length()<3||GESCHUETZT.contains(name.substring(2))){
					continue;
				}
				String key=name.substring(2);
				String wert=props.getProperty(name);
				// A property with an unknown prefix letter is ignored.
				switch(name.charAt(0)){
					case 's':
						editor.putString(key, wert);
						break;
					case 'b':
						// parseBoolean gives false for any text other than "true" in any case.
						editor.putBoolean(key, Boolean.parseBoolean(wert));
						break;
					case 'i':
						editor.putInt(key, Integer.parseInt(wert));
						break;
					case 'l':
						editor.putLong(key, Long.parseLong(wert));
						break;
					case 'f':
						editor.putFloat(key, Float.parseFloat(wert));
						break;
				}
			}
			// Preferences are committed before the files are copied, so a failed copy leaves the
			// preferences already restored.
			editor.commit();

			File[] plaene=new File(ordner, DATEIEN).listFiles();
			if(plaene!=null){
				for(File f : plaene){
					if(f.isFile()&&!f.getName().equals(KEYDATEI)){
						kopiere(f, new File(ctx.getFilesDir(), f.getName()));
					}
				}
			}
			File dbsicherung=new File(ordner, DB_NAME);
			if(dbsicherung.exists()){
				File db=ctx.getDatabasePath(DB_NAME);
				// The database folder may not exist yet, for example on a fresh install, so it is
				// created first.
				db.getParentFile().mkdirs();
				kopiere(dbsicherung, db);
			}
			return true;
		}catch(Exception e){
			//auch eine Zahl, die sich nicht lesen lässt: dann wird nichts zurückgeschrieben
			Log.e(ctx.getString(R.string.app_name), "JBackup - restore " + e.getMessage());
			return false;
		}
	}

	/**
	 * Overwrites dst with the content of src in 8 KB chunks, and closes both streams even when an
	 * IOException is thrown.
	 */
	private static void kopiere(File src, File dst) throws IOException{
		InputStream in=new FileInputStream(src);
		try{
			OutputStream out=new FileOutputStream(dst);
			try{
				byte[] buf=new byte[8192];
				int n;
				while((n=in.read(buf))!=-1){
					out.write(buf, 0, n);
				}
			}finally{
				out.close();
			}
		}finally{
			in.close();
		}
	}
}
