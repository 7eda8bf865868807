/*
 * Runs plan downloads in the background after PlanUpd has received a broadcast. PlanUpd takes the
 * static wake lock and starts this service with the broadcast's extras, and onStart hands the
 * intent to a new thread that runs doWork and then stops this start. doWork downloads each named
 * file through PlanUpd.dlPlan and posts one notification per file, reporting success or failure.
 * ctx is set in onCreate and used by doWork and onDestroy, and onDestroy releases one count of the
 * lock.
 */
package de.zalrevex.dienstplanapp.logik.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class DownloadService extends Service
{
	public static final String LOCK_NAME_STATIC = "de.zalrevex.dienstplanapp.logik.update.DownloadService.Static";
	private static PowerManager.WakeLock lockStatic = null;
	private Context ctx;

	public DownloadService()
	{
	}

	protected void doWork(Intent intent)
	{
		if (intent == null || intent.getExtras() == null || intent.getExtras().getString("files") == null)
			return;

		String[] files = intent.getExtras().getString("files").split(MyPreferences.SEPARATOR);

		String key = DienstplanerMain.readKeyFromFile(ctx);
		// The int cast applies before the division, so the clock is cut to 32 bits first; each
		// file then adds its index, so its notification gets its own id.
		int id = (int) (System.currentTimeMillis()) / 10000;
		for (int n = 0; n < files.length; n++)
		{
			if (files[n] != null && files[n].length() > 0)
			{
				// Every download starts at attempt 0 on server 1 and uses the key read once above
				// the loop.
				if (PlanUpd.dlPlan(ctx, files[n], key, 0, 1))
				{
					NotificationManager nManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon, "Erfolgreich", System.currentTimeMillis());
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent in = new Intent(ctx, DienstplanerMain.class);
					notification.setLatestEventInfo(ctx, ctx.getString(R.string.message_dl_file) + ": " + files[n], ctx.getString(R.string.message_dl_file1),
							PendingIntent.getActivity(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT));
					nManager.notify(id + n, notification);
				} else
				{
					NotificationManager nManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon, "Achtung", System.currentTimeMillis());
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					Intent in = new Intent(ctx, DienstplanerMain.class);
					notification.setLatestEventInfo(ctx, ctx.getString(R.string.message_dl_file) + ": " + files[n], ctx.getString(R.string.message_dl_file2),
							PendingIntent.getActivity(ctx, 0, in, PendingIntent.FLAG_UPDATE_CURRENT));
					nManager.notify(id + n, notification);
				}
			}
		}
	}

	public static void acquireStaticLock(Context context)
	{
		getLock(context).acquire();
	}

	/**
	 * Lazily creates one static wake lock shared across the class. It is reference counted, so
	 * each acquire needs its own release, and the lock stays held while any count remains.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}

		return lockStatic;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		ctx = this.getApplicationContext();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases a single count, and only when the lock is held.
		if (getLock(ctx).isHeld())
			getLock(ctx).release();
	}

	public void onStart(final Intent intent, final int startId)
	{
		super.onStart(intent, startId);
		new Thread(new Runnable() {
			public void run() {
				doWork(intent);
				stopSelf(startId);
			}
		}).start();
	}

}
