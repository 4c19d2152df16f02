/*
 * Schedules local push messages as AlarmManager broadcasts to LocalPushReceiver and keeps each one
 * in shared preferences under the key "PN_LID_<n>", so it can be armed again after the device
 * restarts. scheduleAlarm picks the lowest free n, stores the message as a flat "|key|name=value"
 * record and keeps the highest n in "PN_AID". rescheduleAll and restoreAlarm parse those records
 * back into Bundles and re-arm alarms whose schedule_time is still ahead, using n as the
 * PendingIntent request code. cancelAlarm and cancelAll rebuild an intent with the same receiver
 * and request code to cancel, then remove the record. Times pass between methods as "dd/MM/yyyy
 * HH:mm:ss" strings, and the context comes from DeviceInfo, which initContext fills when it is
 * empty.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solsatra.android.wrapper.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class AlarmScheduler
{

    public static int expiryWindow = 2073600;
    
    

    /**
     * Returns the record key "PN_LID_<n>", which is also written into the message as lID, so the
     * Bundle passed in is changed. The alarm fires delaySeconds from now; for example, a delay of
     * 3600 on the first free id 0 gives key PN_LID_0 and request code 0.
     */
    static String scheduleAlarm(Bundle pushMessage, int delaySeconds)
    {
        int currentAlarmId = nextAlarmId();
        Context context = DeviceInfo.getContext();
        android.content.SharedPreferences settings = PushSettings.getPreferences(context);
        android.content.SharedPreferences.Editor prefEditor = settings.edit();
        // PN_AID only grows here, so rescheduleAll, which scans from PN_AID down to 0, still
        // reaches the highest id even when a lower, freed id is reused.
        prefEditor.putInt("PN_AID", Math.max(currentAlarmId, settings.getInt("PN_AID", 0)));
        prefEditor.commit();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySeconds);
        String packageName = context.getPackageName();
        String localId = (new StringBuilder()).append("PN_LID_").append(currentAlarmId).toString();
        pushMessage.putString("lID", localId);
        Intent intent = new Intent(context, com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver.class);
        intent.putExtra((new StringBuilder()).append(packageName).append(".alarm_content").toString(), pushMessage);
        // The id doubles as the request code, so each alarm gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras if one with that code already exists.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, currentAlarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
        // The record is saved after lID was put into the message, so the stored copy carries it
        // and rescheduleAll can read it back.
        saveAlarmState((new StringBuilder()).append("PN_LID_").append(currentAlarmId).toString(), Integer.toString(delaySeconds), pushMessage);
        return (new StringBuilder()).append("PN_LID_").append(currentAlarmId).toString();       
    }

    // Stores the alarm as "|key|name=value..." followed by "|key|delay=<seconds>"
    private static void saveAlarmState(String alarmId, String delay, Bundle extras)
    {
        String notificationData = "";
        Iterator keys = extras.keySet().iterator();
        if(extras != null)
        {
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                // Only keys whose value is a non-empty String are written, because
                // Bundle.getString gives null for values of other types. Values must not contain
                // "|key|", since the parsers split on it; an "=" inside a value survives, because
                // parsing ends the key at the first "=".
                if(key != null && extras.getString(key) != null && extras.getString(key) != null && extras.getString(key).length() > 0)
                {
                    notificationData = (new StringBuilder()).append(notificationData).append("|key|").append(key).append("=").append(extras.getString(key)).toString();
                }
            }
            // Appended after the extras, so when the extras already hold a delay entry the record
            // has two, and a parser keeps the later one, which is this argument.
            notificationData = (new StringBuilder()).append(notificationData).append("|key|delay=").append(delay).toString();
        }
        android.content.SharedPreferences pushPrefs = PushSettings.getPreferences(DeviceInfo.getContext());
        android.content.SharedPreferences.Editor pushEditor = pushPrefs.edit();
        // The record key is the alarm id itself, which nextAlarmId probes to find free ids.
        pushEditor.putString(alarmId, notificationData);
        pushEditor.commit();
    }

    static void initPreferences()
    {
       	Context context = DeviceInfo.getContext();
        if(context != null)
        	PushSettings.getPreferences(context);
    }

    // True if timestamp falls on a later calendar day than reference
    static boolean isAfter(String reference, String timestamp)
    {
        try {
    		Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(timestamp);
    		Date referenceDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(reference);
        	// Compares only year, month and day, so the time of day never counts: a reference at
        	// 23:59 and a timestamp one minute past midnight the next day give true, while two
        	// times on the same day give false.
        	if(date.getYear() > referenceDate.getYear()
    				|| ( date.getYear() == referenceDate.getYear() && date.getMonth() > referenceDate.getMonth())
    				|| ( date.getYear() == referenceDate.getYear() && date.getMonth() == referenceDate.getMonth() && date.getDate() > referenceDate.getDate()))
    			return true; 
        	else
        		return false;
        }catch(Exception e)
        {
        	// If either string fails to parse, the result is false.
        	return false;
        }
	}
    
    /**
     * Returns the lowest n that has no PN_LID_n record, scanning up from 0; with records 0, 1 and
     * 3 it returns 2, so ids freed by cancelAlarm are reused.
     */
    private static int nextAlarmId()
    {
        Context context = DeviceInfo.getContext();
        android.content.SharedPreferences pushPrefs = PushSettings.getPreferences(context);
        int id = 0;
        for(; pushPrefs.contains((new StringBuilder()).append("PN_LID_").append(id).toString()); id++) { }
        return id;
    }

    /**
     * LocalPushReceiver calls this on BOOT_COMPLETED. It walks ids from PN_AID down to 0 and, for
     * each stored record, rebuilds the message, deletes its database row, calls
     * clearNotificationStack for its group, and re-arms the alarm if the schedule time is still
     * ahead. Expired records stay in preferences.
     */
    public static void rescheduleAll()
    {
        Context context = DeviceInfo.getContext();
        android.content.SharedPreferences settings = PushSettings.getPreferences(context);
        String scheduleTime = "";
        String alarmId = "";
        int lastId = settings.getInt("PN_AID", 0);
        for(int id = lastId; id >= 0; id--)
        {
            if(settings.contains((new StringBuilder()).append("PN_LID_").append(id).toString()))
            {
                String alarmState = settings.getString((new StringBuilder()).append("PN_LID_").append(id).toString(), null);
                int delay = 0;
                Bundle notificationData = new Bundle();
                int endIndex;
                // Parses a record such as "|key|a=1|key|delay=30". Key a gets "1" and the rest
                // becomes "1|key|delay=30"; then key delay gets "30", and endIndex equals the
                // remaining length, which ends the loop.
                for(int startIndex = 0; startIndex < alarmState.length(); startIndex = endIndex)
                {
                    startIndex = alarmState.indexOf("|key|");
                    endIndex = alarmState.indexOf("=", startIndex);
                    String keyName = alarmState.substring(startIndex + "|key|".length(), endIndex);
                    alarmState = alarmState.substring(endIndex + 1);
                    endIndex = 0;
                    if(alarmState.contains("|key|"))
                    {
                        endIndex = alarmState.indexOf("|key|");
                    } else
                    {
                        endIndex = alarmState.length();
                    }
                    String keyValue = alarmState.substring(0, endIndex);
                    if("delay".equals(keyName))
                        delay = Integer.parseInt(keyValue);
                    else              
                        if("schedule_time".equals(keyName))
                        {
                            scheduleTime = keyValue;
                        } else
                            if("lID".equals(keyName))
                            {
                                alarmId = keyValue;
                            }
                    // Every field, delay and lID included, goes back into the Bundle as a String.
                    notificationData.putString(keyName, keyValue);
                }    

				// Opens the shared MessageStore only when none exists yet.
				if(PushNotificationHelper.database == null && context != null)
				{
					PushNotificationHelper.database = new MessageStore(context);
					PushNotificationHelper.database.open();
				}
			
				// The old database row for this alarm is removed before storeMessage is handed the
				// refreshed message below.
				PushNotificationHelper.database.deleteByColumn("pn_alarm_id", alarmId);
				PushNotificationHelper.backupDatabase();


                String strGroupID = notificationData.getString("pn_group_ID");
				// A group id that is not an integer is ignored, and nothing is cleared for it.
				if(!PushNotificationHelper.isEmpty(strGroupID))
				{
					try
					{
                        int groupId = Integer.parseInt(strGroupID);
                        PushNotificationHelper.clearNotificationStack(context, groupId);
                        
					}
					catch(Exception nfe) { }
				}
                // A record whose schedule_time does not parse counts as not expired, and it is
                // re-armed with the delay stored in the record.
                if(!isExpired(scheduleTime))
                {
                    nextAlarmId();
                    Context alarmContext = DeviceInfo.getContext();
                    // Set for the time left until the saved schedule time, rounded up to a second.
                    try
                    {
                        // For example, a schedule 90.2 s ahead gives (90200 + 999) / 1000 = 91
                        // seconds; if parsing fails, the delay read from the record is kept.
                        delay = (int)((new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(scheduleTime).getTime() - System.currentTimeMillis() + 999L) / 1000L);
                    }
                    catch(Exception exp) { }
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, delay);
                    String packageName = alarmContext.getPackageName();
                    notificationData.putString("lID", alarmId);
                    Intent intent = new Intent(alarmContext, com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver.class);
                    intent.putExtra((new StringBuilder()).append(packageName).append(".alarm_content").toString(), notificationData);
                    // Uses the loop id as the request code, matching the key PN_LID_<id>, so
                    // cancelAlarm on that key cancels this alarm.
                    PendingIntent pIntent = PendingIntent.getBroadcast(alarmContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager)alarmContext.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
                    // creation_time becomes now and schedule_time becomes now plus the delay, both
                    // re-formatted, before the message is stored and the record rewritten.
                    notificationData.putString("creation_time", formatFutureTime("0"));
                    notificationData.putString("schedule_time", formatFutureTime(Integer.toString(delay)));
                    PushNotificationHelper.storeMessage(alarmContext, notificationData, notificationData.getString("pn_group_ID"), alarmId);
                    saveAlarmState(alarmId, Integer.toString(delay), notificationData);
                }
            }
        }
    }

    /**
     * Visits only ids 0 to 100. For each stored record it cancels the matching alarm and removes
     * the record, then resets PN_AID to 0 and commits all edits at once; database rows are not
     * touched.
     */
    public static void cancelAll()
    {
        Context context = DeviceInfo.getContext();
        android.content.SharedPreferences settings = PushSettings.getPreferences(context);
        android.content.SharedPreferences.Editor editor = settings.edit();
        Intent cancelIntent = new Intent(context, com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver.class);
        for(int index = 100; index >= 0; index--)
        {
            String alarmKey = (new StringBuilder()).append("PN_LID_").append(index).toString();
            if(settings.contains(alarmKey))
            {
                // The cancel intent has no extras; PendingIntents are matched by component and
                // request code, not by extras, so this finds the alarm set with that id.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, index, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pIntent);
                editor.remove(alarmKey);
            }
        }
        editor.putInt("PN_AID", 0);       
        editor.commit();
    }

    /**
     * Keeps an existing DeviceInfo context and only fills it when it is empty, then loads the
     * preferences.
     */
    static void initContext(Context context)
    {
        if(DeviceInfo.getContext() == null)
        {
            DeviceInfo.setContext(context);
        }
        initPreferences();
    }

   
    /**
     * Re-arms one stored alarm at its absolute schedule_time, or, if that time has passed, cancels
     * it and deletes its database row. Does nothing without a context or record, and swallows
     * every exception, so a schedule_time that does not parse leaves the alarm unset.
     */
    public static void restoreAlarm(String alarmId)
    {
        try
        {
            Context context = DeviceInfo.getContext();
            if(context != null)
            {
            	android.content.SharedPreferences settings = PushSettings.getPreferences(context);
            	String scheduleTime = "";
                if(settings.contains(alarmId))
                {
                    String alarmState = settings.getString(alarmId, null);
                    Bundle notificationData = new Bundle();
                    int endIndex;
                    for(int startIndex = 0; startIndex < alarmState.length(); startIndex = endIndex)
                    {
                        startIndex = alarmState.indexOf("|key|");
                        endIndex = alarmState.indexOf("=", startIndex);
                        String keyName = alarmState.substring(startIndex + "|key|".length(), endIndex);
                        alarmState = alarmState.substring(endIndex + 1);
                        endIndex = 0;
                        if(alarmState.contains("|key|"))
                        {
                            endIndex = alarmState.indexOf("|key|");
                        } else
                        {
                            endIndex = alarmState.length();
                        }
                        String keyValue = alarmState.substring(0, endIndex);
                        if("schedule_time".equals(keyName))
                        {
                            scheduleTime = keyValue;
                        } else
                            if("lID".equals(keyName))
                            {
                                String localId = keyValue;
                            }
                        notificationData.putString(keyName, keyValue);
                    }
                   
                    if(!(isExpired(scheduleTime)))
                    {
                        String packageName = context.getPackageName();
                        // The request code comes from the digits after PN_LID_, the same value
                        // scheduleAlarm used.
                        int id = Integer.parseInt(alarmId.substring("PN_LID_".length()));
                        Intent intent = new Intent(context, com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver.class);
                        intent.putExtra((new StringBuilder()).append(packageName).append(".alarm_content").toString(), notificationData);
                        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(scheduleTime).getTime(), pIntent);
                    }else
                    {
					   	AlarmScheduler.cancelAlarm(alarmId);
						if(PushNotificationHelper.database == null)
						{
							PushNotificationHelper.database = new MessageStore(context);
							PushNotificationHelper.database.open();
						}
						PushNotificationHelper.database.deleteByColumn("pn_alarm_id", alarmId);
						PushNotificationHelper.backupDatabase();
					
					
                    }

                }
            }
            return;
        }catch(Exception e)
        {
            return;
        }    
    }

    /**
     * alarmId must be PN_LID_ followed by an integer; otherwise parseInt throws to the caller
     * before anything is cancelled. The database row is left for the caller to delete.
     */
    public static void cancelAlarm(String alarmId)
    {
       
        Context context = DeviceInfo.getContext();
        int requestCode = Integer.parseInt(alarmId.substring("PN_LID_".length()));
        Intent cancelIntent = new Intent(context, com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        android.content.SharedPreferences settings = PushSettings.getPreferences(context);
        android.content.SharedPreferences.Editor editor = settings.edit();
        editor.remove(alarmId);
        editor.commit();
        
    }

    /**
     * True once the current time has reached scheduleTime, so a schedule equal to now already
     * counts as expired; any parse failure gives false.
     */
    static boolean isExpired(String scheduleTime)
    {
        String currTime = "";
        boolean isExpired = false;
        try
        {
            // The current time comes from timestampAfter("0") in unpadded form, which the default
            // lenient parser still reads.
            currTime = timestampAfter("0");
            Date current = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(currTime);
            Date schedule = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(scheduleTime);
            if(current.getTime() >= schedule.getTime())
                isExpired = true;
        }
        catch(Exception exp)
        {
            isExpired = false;
            String msg = (new StringBuilder()).append("Exception:").append(exp).toString();
        }
        return isExpired;
    }

    /**
     * Builds "d/M/yyyy H:m:s" from the current calendar fields without zero padding and adds
     * timeSeconds to the seconds field only. For example, "30" at 10:20:45 puts 75 in the seconds,
     * which a lenient parse later rolls into 10:21:15. A non-numeric argument leaves the result
     * empty.
     */
    static String timestampAfter(String timeSeconds)
    {
        String scheduleTime = "";
        try
        {
            Calendar calendar = Calendar.getInstance();
            scheduleTime = (new StringBuilder()).append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.YEAR)).append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(":").append(calendar.get(Calendar.SECOND) + Integer.parseInt(timeSeconds)).toString();
        }
        catch(Exception exp) { }
        return scheduleTime;
    }

    /**
     * Formats now plus delay seconds from the epoch clock, so, unlike timestampAfter, extra
     * seconds roll into minutes, hours and days. "0" gives the current time, and a non-numeric
     * delay leaves the result empty.
     */
    static String formatFutureTime(String delay)
    {
        String formatedTime = "";
        try
        {
            Date future = new Date(System.currentTimeMillis() + Long.parseLong(delay) * 1000L);
            formatedTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(future);
        }
        catch(Exception exp) { }
        return formatedTime;
    }	
}
