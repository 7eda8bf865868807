/*
 * Shows the shift plan of the stored Dienststelle in one GridView, either as a seven-column matrix
 * built at once on the UI thread or, while the toggle is checked, as a 32-column year view built
 * on a background thread. setAdapter does all rebuilding; it is called with resume true from
 * onResume and with false from the toggle and from the refresh broadcast. When a view cannot be
 * built, setStarttag asks the user which plan cell is today, stores the resulting start day,
 * reloads the plan and rebuilds. The error counter is shared by these paths and keeps that dialog
 * from reappearing after it was declined or had no plan data.
 */
package de.zalrevex.dienstplanapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.zalrevex.dienstplanapp.guielements.JPromilleA;
import de.zalrevex.dienstplanapp.guielements.adapter.JahrAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MatrixAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MatrixAuswahlAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MyGridAuswahlItem;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyInt;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_plan;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MatrixA extends Activity
{

	/**
	 * Built in onCreate and only read in onStart, which runs after it.
	 */
	private IntentFilter mIntentFilter;
	private TextView txtDst = null;
	private TextView txtnextphase = null;
	private GridView gridview = null;
	/**
	 * Lets the anonymous listeners and runnables reach the activity.
	 */
	private MatrixA _self = null;
	/**
	 * Cached year view, written on the background thread and read on the UI thread; with resume
	 * false an existing one is reused rather than rebuilt.
	 */
	private  JahrAdapter jahradapter = null;
	private ToggleButton mToggle = null;
	/**
	 * Zero lets a failed build open the start-day dialog; each decline or missing plan data raises
	 * it, and a successful choice sets it back to zero.
	 */
	private int error = 0;


    
    /**
     * A refresh broadcast drops the cached year adapter and rebuilds with resume false, so the
     * year view is recomputed without messages.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

  	   @Override
  	   public void onReceive(Context context, Intent intent) {
  		  
  		   jahradapter = null;
  		   setAdapter(false);
  	   }
  	};
    
	@Override
  	protected void onStart() {
  	   super.onStart();
  	   // Registered here and unregistered only in onDestroy, so refresh broadcasts are also
  	   // handled while the activity is stopped.
  	   registerReceiver(mIntentReceiver, mIntentFilter);
  	}
  	 
  	@Override
  	protected void onDestroy() {
  	   super.onDestroy();
  	   unregisterReceiver(mIntentReceiver);
  	}
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this._self = this;
		setContentView(R.layout.matrix);
		txtDst = (TextView)findViewById(R.id.txtdienststelle);
		txtnextphase = (TextView)findViewById(R.id.txtnextphase);
		gridview = (GridView)findViewById(R.id.gridview);
		gridview.setSelector(R.drawable.grid_selector);
		mToggle = (ToggleButton)findViewById(R.id.jahrplantoggle);
		
		mIntentFilter = new IntentFilter();
	    mIntentFilter.addAction("de.zalrevex.dienstplanapp.intent.action.REFRESHKALENDER");
	 	
		mToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With resume false a cached year adapter is shown again without recomputing; the
				// matrix view is always rebuilt.
				setAdapter(false);
			}
		});
		
		// A long press on any cell opens JPromilleA; returning true consumes the press.
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(_self, JPromilleA.class);
				startActivity(intent);
				
				return true;
			}
		});
		
		// setAdapter is not called here; onResume builds whichever view the toggle selects.
		if(MyPreferences.getShowFirst(this).equals(getString(R.string.tab_dplanjahr))) {
			
			mToggle.setChecked(true);
		}
		
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		
		// Reapplies the rotation preference; a value matching none of the three settings leaves
		// the requested orientation as it is.
		if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
	}
	
	private void setAdapter(final boolean resume) {
		final JDienststelle dst = MyPreferences.getDienststelle(this);
		final JDplanLogik logik = new JDplanLogik(this,dst);
		
		if(dst != null && txtDst != null) {
			txtDst.setText(getString(R.string.message_work) + ": " + dst.getDienststellenName());
		}
		
		try {
			// The year view needs far more cells, so it is computed off the UI thread.
			if(mToggle.isChecked()) {
				
				gridview.setNumColumns(32);
				gridview.setHorizontalSpacing(1);
				// Only the current year in the default time zone is taken from it.
				final GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
				cal.setTimeInMillis(System.currentTimeMillis());
				
				// the year view is built in the background
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						// A resume always recomputes the year so that plan changes show up; a
						// failure leaves the adapter null and can open the start-day dialog.
						if(resume) {
							try {
								 jahradapter = new JahrAdapter(_self, logik, cal.get(GregorianCalendar.YEAR));
							}catch (Exception e) {
								runOnUiThread(new Runnable() {
							        @Override
							         public void run() {
							        	Toast.makeText(_self,  getString(R.string.toast_error_dplan1u), Toast.LENGTH_LONG).show();
							         }
							    });
								
								
								jahradapter = null;
								// Called from this background thread; setStarttag posts the dialog
								// to the UI thread.
								if(error == 0)
									setStarttag(e);
								
							}
						}
						
						if(jahradapter != null) {
							// Views may only be changed on the UI thread, so the adapter is handed
							// over through runOnUiThread.
							runOnUiThread(new Runnable() {
						        @Override
						         public void run() {
						        	 gridview.setAdapter(jahradapter);
						         }
						    });
						}else if(jahradapter == null && !resume) {
							try {
								
								jahradapter = new JahrAdapter(_self, logik, cal.get(GregorianCalendar.YEAR));
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										gridview.setAdapter(jahradapter);
									}
								});
								
							}catch (Exception e) {
								

							}
						}
					}
				}).start();
				
				
				
			}else {
				gridview.setHorizontalSpacing(0);
				gridview.setNumColumns(7);
				
				if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				// A failure here, or in the year branch before the thread starts, lands in the
				// catch below.
				gridview.setAdapter(new MatrixAdapter(this, logik));
			}
			
			
		} catch (Exception e) {
			Toast.makeText(this,  getString(R.string.toast_error_dplan1u), Toast.LENGTH_LONG).show();
			
			if(error == 0)
				setStarttag(e);
		}

		
		// Runs right after the year thread is started, without waiting for it, and also after a
		// failure; a null phase leaves the label unchanged.
		Define_Phase next = logik.getNextPhase();
		
		if(next != null) {
		
			txtnextphase.setText(getString(R.string.message_next_workday) + ": " + next.name);
		}
		
	}
	
	/**
	 * Returns false without a dialog when there is no Dienststelle or the active plan lacks matrix
	 * or plan data; otherwise it posts the dialog and returns true unless posting throws. The
	 * answer arrives later through the dialog buttons, not through the return value.
	 */
	private boolean setStarttag(Exception e) {
		
		boolean ret = true;
		// Without a Dienststelle there is nothing to ask for; counted like a plan without data.
		if(MyPreferences.getDienststelle(this) == null) {
			error++;
			return false;
		}
		
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(System.currentTimeMillis());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		// Today's date appears as day.month.year; one is added to MONTH because Calendar months
		// start at zero.
		builder.setTitle(getString(R.string.message_normal_work) + " (" + String.valueOf(cal.get(GregorianCalendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(GregorianCalendar.MONTH) + 1) + "." + String.valueOf(cal.get(GregorianCalendar.YEAR)) + ") "+ getString(R.string.message_for) + ":\n" + MyPreferences.getDienststelle(this).getDienststellenName());
        builder.setIcon(R.drawable.icon);
        // Not cancelable, so the dialog ends only through one of its two buttons.
        builder.setCancelable(false);
		final GridView grid = new GridView(this);
		// Holds the chosen plan index; the positive button treats -1 as no selection.
		final MyInt iResult = new MyInt();
		grid.setNumColumns(7);
		
		
		final JDplanLogik logik = new JDplanLogik(this);
		logik.setDienststelle(MyPreferences.getDienststelle(this).getDienststellenName());
		
		
		// Any of these gaps leaves nothing to choose from, so it counts as a failure like a
		// declined dialog.
		if(logik.getActiveDienstplan() == null || logik.getActiveDienstplan().getDienstplanMatrix() == null || logik.getActiveDienstplan().getDienstplanMatrix().size() == 0 || logik.getActiveDienstplan().getDplan() == null || logik.getActiveDienstplan().getDplan().size() == 0) {
			error++;
			return false;
			
		}
        
        MatrixAuswahlAdapter adapter = new MatrixAuswahlAdapter(this, logik);
        
        grid.setAdapter(adapter);
        
        
        grid.setSelector(R.drawable.grid_selector);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the first seven cells are not part of the plan
				iResult.setInteger(position - 7);
				
				
				// Clears the highlight on every plan cell, positions 7 to 7 + plan length - 1,
				// before highlighting the tapped one. Child views exist only for the visible
				// positions, from the first visible one on; getChildAt yields null for the others,
				// hence the null checks.
				int first = parent.getFirstVisiblePosition();
				for(int m = 7;m < logik.getDienstplanLaenge()+7;m++) {
				
				if(parent.getChildCount() >= m - first) {
					MyGridAuswahlItem itm = (MyGridAuswahlItem)parent.getChildAt(m - first);
					if(itm != null)
						itm.setBGNORMAL();
				}
				}
				// Same null guard for the tapped cell.
				if(parent.getChildCount() >= position - first) {
					MyGridAuswahlItem itm = (MyGridAuswahlItem)parent.getChildAt(position - first);
					if(itm != null)
						itm.setBGACTIVE();
				}
				
			}
       	 
        });
		builder.setView(grid);
		builder.setPositiveButton(getString(R.string.btn_select), new DialogInterface.OnClickListener() {
			

			public void onClick(DialogInterface dialog, int which)
			{
				if(iResult.getInteger() == -1) {
					Toast.makeText(_self,  getString(R.string.toast_error_createplan2), Toast.LENGTH_LONG).show();
					
				}else {
					int sstart = iResult.getInteger();
					// Turns the chosen plan index and the plan's start into a start day; -1 from
					// it means no usable day.
					int starttag = MyPreferences_plan.getStartTagBMO(logik.getActiveDienstplan(), sstart, logik.getActiveDienstplan().getStart());

					// On -1 the dialog just closes and error stays unchanged, so a later failure
					// asks again.
					if(sstart != -1 && starttag != -1) {
						MyPreferences.getDienststelle(_self).setStartTagForEIGEN(starttag);
						MyPreferences.getDienststelle(_self).getPlan().setStartTag(MyPreferences.getDienststelle(_self).getDienststellenName(),starttag,_self);
						// The plan file is reloaded from the app's files directory so the new
						// start day is in effect before the rebuild.
						MyPreferences.getDienststelle(_self).getPlan().load(_self, new File(_self.getFilesDir(), MyPreferences.getDienststelle(_self).getFile()).getAbsolutePath());
						error = 0;
						setAdapter(false);
					}
					dialog.cancel();
				
				}
				
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				// Declining raises the counter, so failed builds stop prompting until a start day
				// is chosen.
				error++;
				dialog.cancel();
			}

		});

		try {
			// Posted to the UI thread because setStarttag can run on the year view's background
			// thread.
			runOnUiThread(new Runnable() {
		        @Override
		         public void run() {
		        	 builder.create().show();
		         }
		    });
			

		}catch (Exception ex) {

			ret = false;

		}

       return ret;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		// resume true makes the year view be recomputed on every return to this activity.
		setAdapter(true);
	}

}
