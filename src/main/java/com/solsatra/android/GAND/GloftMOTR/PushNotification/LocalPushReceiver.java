/*
 * Receives both the boot broadcast and the alarms armed by AlarmScheduler. On boot it re-arms
 * stored alarms, either the one named in the extras or all of them through rescheduleAll. On an
 * alarm it reads the message Bundle under "<package>.alarm_content" and mirrors its String entries
 * into a JSON object; if push is enabled, it may postpone the message to 9:00 or drop it under a
 * per-key daily limit kept in preferences. A message with both type and body sets the helper's
 * static icon, image and sound fields, shows the notification, clears the alarm's record and
 * database row, and broadcasts the JSON. Every exception is swallowed.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public class LocalPushReceiver extends BroadcastReceiver
{

	public LocalPushReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Runs first so that DeviceInfo holds a context for the AlarmScheduler calls below,
			// which read it from there.
			AlarmScheduler.initContext(context);
			if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
			{
				Boolean DDMS = false;
				try
				{
					Bundle extr = intent.getExtras();
					if(extr != null)
					{
						if(extr.containsKey("pn_ddms_flag"))
						{
							// Only the string "1" selects restoring the single alarm named by
							// pn_alarm_id; any other value, or a failure while reading the extras,
							// falls through to rescheduleAll.
							if(extr.getString("pn_ddms_flag").equals("1"))
							{
								DDMS = true;
								AlarmScheduler.restoreAlarm(extr.getString("pn_alarm_id"));
								return;
							}
						}
					}
				}
				catch(Exception ex) {}
				if(!DDMS)
				{
					AlarmScheduler.rescheduleAll();
					return;
				}
			}
			else
			{
				boolean notificationsEnabled;
				notificationsEnabled = PushSettings.isPushEnabled(context);
				Bundle extras = null;
				extras = intent.getExtras();
				JSONObject pushData = null;
				pushData = new JSONObject();
				if(extras != null)
				{
					Bundle pushMessage;
					// Alarms set by AlarmScheduler carry the message under this key; a broadcast
					// without it does nothing.
					pushMessage = extras.getBundle((new StringBuilder()).append(context.getPackageName()).append(".alarm_content").toString());
					if(pushMessage != null)
					{
						Iterator keys = null;
						String message = null;
						String subject = null;
						String type = null;
						String url = null;
						String localId = null;
						String infopush = null;
						String limit_time = null;
						keys = pushMessage.keySet().iterator();
						while(keys.hasNext()) 
						{
							String key = (String)keys.next();
							if(key.equals("body"))
								message = pushMessage.getString("body");
							else
							if(key.equals("subject"))
								subject = pushMessage.getString("subject");
							else
							if(key.equals("type"))
								type = pushMessage.getString("type");
							else
							if(key.equals("url"))
								url = pushMessage.getString("url");
							else
							if(key.equals("lID"))
								localId = pushMessage.getString("lID");
							else
							if(key.equals("infopush"))
								infopush = pushMessage.getString("infopush");
							else
							if(key.equals("limit_time"))
								limit_time = pushMessage.getString("limit_time");
							
							// Copies every entry whose value is a String, including keys not
							// handled above, into the JSON that is broadcast at the end.
							try
							{
								if(pushMessage.getString(key) != null)
									pushData.put(key, pushMessage.getString(key));								
							}
							catch(Exception exception) {}
						
						}
						if(notificationsEnabled)
						{
							// With limit_time "1", the message passes only from 9:00 to 13:59,
							// since any hour from 9 to 13 is accepted; otherwise it is re-queued
							// for the next 9:00.
							if(limit_time!=null && limit_time.equals("1"))
							{
				                Calendar calendar = Calendar.getInstance();
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);
								int second = calendar.get(Calendar.SECOND);
								if(hour>=9 && hour<=13)
								{
									
								}
								else
								{
									// Outside the allowed hours: postpone the message until 9:00
									long delaySeconds = 0;
									if(hour>12)
									{
										// For hours 14 to 23 the wait runs to 9:00 the next day:
										// at 20:30:00 it is 32400 - (0 + 8*3600 + 1800) + 43200 =
										// 45000 s, or twelve and a half hours.
										delaySeconds = 9*60*60-(second+((hour-12)*60*60+minute*60))+12*60*60;
									}
									else
									{
										// For hours 0 to 8 the wait runs to 9:00 the same day: at
										// 7:00:00 it is 32400 - 25200 = 7200 s.
										delaySeconds = 9*60*60-(hour*60*60+minute*60+second);
									}
									int pnGroupIDInt=-1;
									String groupID = pushMessage.getString("pn_group_ID");
									if(!PushNotificationHelper.isEmpty(groupID))
									{
										try
										{
											pnGroupIDInt = Integer.parseInt(groupID);																			
										}
										catch(Exception numberformatexception)
										{
										}
									}
									// A group id that is missing or not an integer stays -1 and is
									// passed on unshifted; otherwise it is lowered by 201 for type
									// info or by 101 for launch.
									if(pnGroupIDInt!=-1)
									{
										if("info".equals(type))
											pnGroupIDInt+=-201;
										else if("launch".equals(type))
											pnGroupIDInt+=-101;
									}
									// The alarm that delivered this message is cancelled and its
									// row deleted before the message is handed on with the new
									// delay.
									if(localId != null && localId.length() > 0)
									{
										AlarmScheduler.cancelAlarm(localId);
										if(PushNotificationHelper.database == null)
										{
											PushNotificationHelper.database = new MessageStore(context);
											PushNotificationHelper.database.open();
										}
										PushNotificationHelper.database.deleteByColumn("pn_alarm_id", localId);
										PushNotificationHelper.backupDatabase();
									}
									// Returns without showing anything or sending the JSON
									// broadcast.
									PushNotificationHelper.processPushMessage(context, pushMessage, (new StringBuilder()).append(delaySeconds).toString(),pnGroupIDInt);
									return;
								}
							}
							String timestamp = AlarmScheduler.timestampAfter("0");
							int infovalue =0;
							int count =0;
							// The per-key daily limit uses info_<key> for the limit, count_<key>
							// for messages shown and time_<key> for when counting started; a limit
							// of 0 skips the check.
							if(infopush != null)
							{
								android.content.SharedPreferences settings = PushSettings.getPreferences(context);
								android.content.SharedPreferences.Editor editor = settings.edit();
								infovalue =settings.getInt((new StringBuilder()).append("info_").append(infopush).toString(), 0);
								count =settings.getInt((new StringBuilder()).append("count_").append(infopush).toString(), 0);
								if (infovalue!=0)
								{
									if(count==0)
									{
										editor.putString((new StringBuilder()).append("time_").append(infopush).toString(), timestamp);
										editor.commit();
									}
									String expiredtime = settings.getString((new StringBuilder()).append("time_").append(infopush).toString(), timestamp);
									
									// A stored start time that is still in the future is pulled
									// back to now.
									if(!AlarmScheduler.isExpired(expiredtime))
									{
										expiredtime = timestamp;
										editor.putString((new StringBuilder()).append("time_").append(infopush).toString(), timestamp);
										editor.commit();
									}
									// A new calendar day resets the count. With a limit of 2, the
									// first two messages of a day are shown, the third is dropped,
									// and the next day's first message counts as 1 again.
									if(AlarmScheduler.isAfter(expiredtime,timestamp))
									{
										count=0;
										editor.putInt((new StringBuilder()).append("count_").append(infopush).toString(), 0);
										editor.putString((new StringBuilder()).append("time_").append(infopush).toString(), timestamp);
										editor.commit();									
									}
									if(count<infovalue)
									{
										count++;
										editor.putInt((new StringBuilder()).append("count_").append(infopush).toString(), count);
										editor.commit();
									}
									else
									{
										// A message over the limit is dropped: no notification, no
										// cleanup of the alarm record and no broadcast.
										return;
									}
								}
							}
							// Messages lacking type or body are neither shown nor broadcast,
							// although the limit count above has already been raised.
							if(type != null && message != null)
							{
								PushNotificationHelper.isPushDisabled();
								// These static fields are rewritten for every message and cleared
								// when the key is absent, so one message's custom icon, image or
								// sound never carries over to the next; the notification classes
								// read the sound fields, and StyledNotification also reads the
								// image fields.
								if(pushMessage.containsKey("customIcon"))
								{
									PushNotificationHelper.hasCustomIcon = true;
									PushNotificationHelper.customIconName = pushMessage.getString("customIcon");
								} else
								{
									PushNotificationHelper.hasCustomIcon = false;
									PushNotificationHelper.customIconName = null;
								}
								if(pushMessage.containsKey("image"))
								{
									PushNotificationHelper.hasCustomImage = true;
									PushNotificationHelper.customImageName = pushMessage.getString("image");
								} else
								{
									PushNotificationHelper.hasCustomImage = false;
									PushNotificationHelper.customImageName = null;
								}
								if(pushMessage.containsKey("sound"))
								{
									PushNotificationHelper.hasCustomSound = true;
									PushNotificationHelper.customSoundName = pushMessage.getString("sound");
								} else
								{
									PushNotificationHelper.hasCustomSound = false;
									PushNotificationHelper.customSoundName = null;
								}

								// When createIntent returns null, no notification is shown, but
								// the alarm cleanup and broadcast below still run.
								Intent notificationIntent = PushNotificationHelper.createIntent(context, type, url, pushMessage);
								if(notificationIntent != null)
									PushNotificationHelper.showNotification(context, message, subject, type, notificationIntent, pushMessage);

								if(localId != null && localId.length() > 0)
								{
									AlarmScheduler.cancelAlarm(localId);
									if(PushNotificationHelper.database == null)
									{
										PushNotificationHelper.database = new MessageStore(context);
										PushNotificationHelper.database.open();
									}
									PushNotificationHelper.database.deleteByColumn("pn_alarm_id", localId);
									PushNotificationHelper.backupDatabase();
								}
							// Sends the JSON copy of the message as a plain broadcast under this
							// action.
							Intent pushBroadcast = new Intent("com.solsatra.android.GAND.GloftMOTR_pushbroadcast");
							pushBroadcast.putExtra("get_broadcast_push", pushData.toString());
							context.sendBroadcast(pushBroadcast);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
}
