/*
 * Builds text commands for an SMS-controlled heater in two dialects, chosen by tc2, and delivers
 * them to one phone number. Each command method writes its text into mBefehl and calls send.
 * Depending on benutzeList from the constructor, send either appends the text to mBefehlList for a
 * later sendList call or hands it straight to SmsManager. Commands the TC2 dialect lacks return
 * false or -1 without sending. A true result means the text was queued or handed to SmsManager,
 * not that it was delivered.
 */
package de.zalrevex.dienstplanapp.logik.webasto;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Patterns;

import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;

public class WebastoSMS {
	// true: Befehle nur sammeln (sendList), false: sofort senden
	boolean benutzeList=true;
	/**
	 * Selects the command dialect; setTC can switch it after construction.
	 */
	boolean tc2=false;
	Context mctx;
    String mNr=null;
    private ArrayList<String> mBefehlList = new ArrayList<String>();
    /**
     * Holds only the most recent command; each command method overwrites it before sending.
     */
    private String mBefehl=null;
    
    
    public WebastoSMS(Context ctx, String nr, boolean benutzeList, boolean tc2) {
    	mctx=ctx;
    	this.benutzeList=benutzeList;
    	this.tc2=tc2;
    	// A null number stays null, which makes every later send fail.
    	if (nr!=null)
        {mNr=nr.trim();}
    }

    public void setTC(boolean ist2)
    {
    	tc2=ist2;
    }
    
    public boolean startHeizung(String pass)
    {
        			if (tc2)
        			{mBefehl=pass+" ON"; }
        			else
        			{mBefehl="START"; }
       boolean suc=false; 
       long laststart = MyPreferences.getWebastoLaststart(mctx);
       // A stored start later than now plus the heating time is treated as invalid, and 0 becomes
       // three minutes ago so the two-minute check passes. E.g. a start 90 s ago gives laststart +
       // 120000 > now, so nothing is sent and false returns.
       if (laststart > (System.currentTimeMillis()+(MyPreferences.getWebastoMins(mctx)*60000))) { laststart=0; }
       if (laststart == 0) { laststart=System.currentTimeMillis()-180000L; }
         // nur senden, wenn der letzte Start mehr als zwei Minuten zurückliegt
         if (laststart+120000L < System.currentTimeMillis())
        {
          if (send())
          {
            // Also stored in queue mode, where the text has only been queued.
            MyPreferences.setWebastoLaststart(mctx , System.currentTimeMillis());
            suc=true;
          }
        }
      return suc;
    }    
    
    public boolean stop(String pass)
    {
        if (tc2)
        {
          mBefehl=pass+" OFF";
        }
        else
        {
          mBefehl="STOP";
        }
    	return send();
    }    
    public boolean summer()
    {
    	if (tc2)
    	{
    		return false;
    	}
    	else
    	{
        mBefehl="SUMMER";
        return send();
    	}
    }
    public int automode(String strzahl)
    {
    	if (tc2)
    	{
    		return -1;
    	}
    	else
    	{
		    	if (strzahl==null)
		    	{
		    		return -1;
		    	}
		    	else
		    	{
		    		
		    		int grad = 0;
		    		try
		    		{
		    		  // Length is checked before trimming, so " 7 " passes and parses as 7.
		    		  if (strzahl.length()==0)
		    			{return -1;}
		    			if (strzahl.length()>3)
		    			{return -1;}
		    			grad = Integer.parseInt(strzahl.trim());
		            // erlaubt sind 5 bis 35
		            if (grad<5||grad>35)
		            {
		            	return -1;
		            }
		        // Pads to two digits: 7 gives AUTOMODE:07, 21 gives AUTOMODE:21.
		        if (grad<10)
		        {mBefehl="AUTOMODE:0"+String.valueOf(grad);}
		        else
		        {mBefehl="AUTOMODE:"+String.valueOf(grad);}

		        if (send())
		        {
		        	return grad;
		        }
		        else
		        {
		        	return -1;
		        }
		    		}
		    		catch (Exception e)
		    		{
		    			// Reached through the NumberFormatException from non-numeric input.
		    			return -1;
		    		}
		    	}
    	}
    }
    public boolean winter()
    {
    	if (tc2)
    	{
    		return false;
    	}
    	else
    	{
        mBefehl="WINTER";
        return send();
    	}
    }
    public boolean response(boolean onoff, String pass)
    {
    	if (tc2)
    	{
    		if (onoff)
    		{
    			mBefehl=pass+" SMS ON";
    		}
    		else
    		{
    		mBefehl=pass+" SMS OFF";    			
    		}
    	}
    	else
    	{
    		if (onoff)
    		{
    			mBefehl=pass+"ASPONSE:ON";
    		}
    		else
    		{
    			mBefehl=pass+"ASPONSE:OFF";
    		}
    	}
    	return send();
    }
    public boolean acclim(String nummern, String pass)
    {
    	if (tc2)
    	{
    		return false;
    	}
    	else
    	{
		    	mBefehl=pass+"ACCLIM:"+nummern.trim();
		    	return send();
    	}
    }
    public boolean pin(String pwd,String newPin)
    {
        if (tc2)
        {
          mBefehl=pwd+" PWD "+newPin.trim();
        }
        else
        {
          // The new PIN appears twice, e.g. "1234" gives pwd followed by PIN:1234:1234.
          mBefehl=pwd+"PIN:"+newPin.trim()+":"+newPin.trim();
        }
      return send();
    }
    public boolean acclim(String pass, boolean onoff)
    {
    	if (tc2)
    	{
    		return false;
    	}
    	else
    	{
		    	if (onoff)
		    	{
		    		mBefehl=pass+"ACCLIM:ON";
		    	}
		    	else
		    	{
		    		mBefehl=pass+"ACCLIM:OFF";
		    	}
		    	return send();
    	}
    }
    public boolean timer1(String minuten, String pass)
    {
    	boolean suc=false;
    	// auf drei Stellen mit führenden Nullen auffüllen
    	if (
    	 	 (minuten!=null) &&
    	 	 (minuten.length()<3) &&
    	 	 (minuten.length()==1)
    	 	 
    	 )
    	{
    		// Two passes pad to three digits: "5" becomes "05" then "005", and "45" becomes "045".
    		// Null or more than three characters send nothing and return false.
    		minuten="0"+minuten;
    	}
		if (
    	 	 (minuten!=null) &&
    	 	 (minuten.length()<3) &&
    	 	 (minuten.length()==2)
    	 	 
    	 )
		{
			minuten="0"+minuten;
		}
    	if (
        	 (minuten!=null) &&
        	 (minuten.length()==3)
        	 
        )
    	{
		  if (tc2)
		  {
		    mBefehl=pass+" TIME "+minuten.trim();
		  }
		  else
		  {
		    mBefehl=pass+"TIMER1:"+minuten.trim();
		  }
		  suc=send();
    	}
    	
    	return suc;
    }
    public boolean werkseinstellungen(String pass)
    {
    	if (tc2)
    	{
    		return false;
    	}
    	else
    	{
		    	mBefehl=pass+"SETDEFAULT";
		    	return send();
    	}
    }
    private boolean send()
    {
    	if (benutzeList)
    	{
    		return send(true);
    	}
    	else
    	{
    		return send(false);
    	}
    } 
    /**
     * Sends every queued command to mNr in insertion order; returns false only when the queue is
     * empty.
     */
    public boolean sendList()
    {
        boolean res=false;
    	SmsManager smsManager = SmsManager.getDefault();

    	for (int i=0; i<mBefehlList.size(); i++)
       {
    		res=true;
    		smsManager.sendTextMessage(mNr, null, mBefehlList.get(i), null, null);
       }
    	
    	return res;
    }
    
    private boolean send(boolean sammeln)
    {
    	// Both a number and a command are required, and the number must match Patterns.PHONE in
    	// full.
    	if (
        (mNr!=null)&&
        isValidPhoneNumber(mNr)&&
    	(mBefehl!=null)
    	)
        {
    		if (sammeln)
    		{
    			mBefehlList.add(mBefehl);
    		}
    		else
    		{
		        // direkt senden
		        SmsManager smsManager = SmsManager.getDefault();
		        // Null sent and delivery intents: the outcome of the send is not reported back.
		        smsManager.sendTextMessage(mNr, null, mBefehl, null, null);
    		}
        	return true;	
        }
    	else
    	{
    		return false;
    	}
    }

    public boolean isValidPhoneNumber(CharSequence target) {
        if (target == null || TextUtils.isEmpty(target)) {
        return false;
        } else {
        // matches() requires the whole string to fit the phone pattern, not just a part of it.
        return Patterns.PHONE.matcher(target).matches();
        }
        }
    
  
}
