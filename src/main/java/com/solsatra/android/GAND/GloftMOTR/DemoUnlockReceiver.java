package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.ViewGroup.LayoutParams;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.push.notify.PromoPushNotifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs the timed promo check: counts down a full-price period, then at 20:00 local time offers a
 * promo notification when a promo profile exists for the carrier.
 */
public class DemoUnlockReceiver extends BroadcastReceiver {

	private static String[] promoCountries = { "AT", "BE", "BG", "HR", "CY",
			"CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "LV", "LT",
			"LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB",
			"AX", "AW", "IO", "VG", "IC", "BQ", "KY", "EA", "CW", "DG", "FK",
			"GF", "PF", "GI", "GL", "GP", "GG", "IM", "JE", "MQ", "YT", "MS",
			"NC", "PN", "RE", "BL", "SH", "MF", "PM", "SX", "TC", "WF", "FO",
			"TF", "CP", "GS", "BM", "AI", "AU", "CC", "CX", "NF", "HM", "NZ",
			"CK", "NU", "TK", "AQ", "ATA" };

	private SmsProfile standardProfile = null;
	private SmsProfile promoProfile = null;

	/**
	 * Fills promoProfile and standardProfile for mcc+mnc, trying the cached XML profile first and
	 * then the bundled "profilesMap" lines. Returns true as soon as either source yields a promo
	 * profile.
	 */
	private boolean loadProfileForCarrier(String mcc, String mnc) {
		boolean changed = false;

		String temp = "********* DemoUnlockReceiver: load profile from cache ********* MCC= "
				+ mcc + " MNC= " + mnc;

		// first check local cache to see if we already have the profile info
		// cached
		new SmsProfileManager();
		if (SmsModel.hasCachedProfile(mcc + mnc) == true) {
			promoProfile = parseProfileXml(
					SmsModel.getCachedProfile(mcc + mnc), true);
			standardProfile = parseProfileXml(
					SmsModel.getCachedProfile(mcc + mnc), false);

			// A cached standard profile alone is not enough; without a promo profile the map file
			// is still searched.
			if (promoProfile != null) {
				changed = true;
				return true;
			}
		}

		temp = "********* DemoUnlockReceiver: isInPromoProfilesMapList map from data ********* MCC= "
				+ mcc + " MNC= " + mnc;

		String[] promoProfilesMapList = AppUtils.readLines("profilesMap",
				"UTF-8", "\n");

		if (promoProfilesMapList != null) {
			for (int i = 0; i < promoProfilesMapList.length; i++) {
				temp = "profilesMap: " + promoProfilesMapList[i];

				if (promoProfilesMapList[i].contains(mcc + mnc) == true) {
					// Map line format: the third ';' field lists carriers split by '~'. Each
					// carrier is "<mccmnc|mccmnc>standardId|promoId", for example
					// "<20801|20810>S1|P1".
					String carriers[] = promoProfilesMapList[i].split(";")[2]
							.split("~");
					for (int k = 0; k < carriers.length; k++) {
						String mccMNC[] = carriers[k].substring(
								carriers[k].indexOf("<") + 1,
								carriers[k].indexOf(">")).split("\\|");

						for (int l = 0; l < mccMNC.length; l++) {
							if (mccMNC[l].equals(mcc + mnc)) {
								temp = " carriers[k] = " + carriers[k];

								String profileIDs[] = carriers[k].substring(
										carriers[k].indexOf(">") + 1).split(
										"\\|");

								String promoProfileID = profileIDs[1];
								// A promo id of "null" skips this carrier entry, and the search
								// goes on.
								if (promoProfileID == null
										|| promoProfileID
												.equalsIgnoreCase("null")) {
									// not a promo profile
									continue;
								}

								String standardProfileID = carriers[k]
										.substring(
												carriers[k].indexOf(">") + 1)
										.split("\\|")[0];

								// get promo profile parameters from
								// profilesPromo file
								standardProfile = parsePromoProfile(standardProfileID);
								promoProfile = parsePromoProfile(promoProfileID);

								changed = true;
								return true;
							}
						}
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Parses an XML profile and returns the last profile of the requested type. Profiles of
	 * neither type "promo" nor "standard" match both requests. Returns null when nothing matches
	 * or parsing throws.
	 */
	static SmsProfile parseProfileXml(String xmlProfileStream,
			boolean getPromoProfile) {

		SmsProfile sms_profile = null;

		ByteArrayInputStream xmlProfile = new ByteArrayInputStream(
				xmlProfileStream.getBytes());
		String temp = "Utils.parseXmlProfile input: " + xmlProfileStream
				+ " getPromoProfile " + getPromoProfile;

		if (xmlProfileStream != null) {

			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				Document document = documentBuilder.parse(xmlProfile);
				document.getDocumentElement().normalize();
				NodeList serviceNode = document
						.getElementsByTagName(AppUtils.SMS_PROFILE_SERVICE);
				NodeList profileNodes = document
						.getElementsByTagName(AppUtils.SMS_PROFILE_PROFILE);
				// The version-id element must exist and hold an integer; otherwise a runtime
				// exception escapes the caught types.
				int profilesVersionId = Integer
						.parseInt(document.getElementsByTagName(
								AppUtils.SMS_PROFILE_VERSION_ID).item(0)
								.getFirstChild().getNodeValue());

				for (int s = 0; s < profileNodes.getLength(); s++) {
					Node profileNode = profileNodes.item(s);
					Element profileNodeElement = (Element) profileNodes.item(s);

					temp = " Parse profile id = "
							+ profileNodeElement.getAttribute("id")
							+ " profile type = "
							+ profileNodeElement.getAttribute("type");
					// we need promo profile
					if (getPromoProfile
							&& profileNodeElement.getAttribute("type")
									.equalsIgnoreCase("standard"))
						continue;
					// we need standard profile
					else if (!getPromoProfile
							&& profileNodeElement.getAttribute("type")
									.equalsIgnoreCase("promo"))
						continue;

					sms_profile = new SmsProfile(
							profileNodeElement.getAttribute("id"));

					if (profileNode.getNodeType() == Node.ELEMENT_NODE) {
						AppUtils.parseProfileNode(sms_profile, profileNode,
								profileNodeElement.getAttribute("type")
										.equalsIgnoreCase("promo")
								|| profileNodeElement.getAttribute("type")
										.equalsIgnoreCase("standard"));
					}
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sms_profile;
	}

	/**
	 * Looks up profileID in the bundled "profilesPromo" lines, each holding ';'-separated fields
	 * with the id first. Reads MAX_PROPERTIES fields, so every field, the last included, must end
	 * with ';'. Returns null when no line matches.
	 */
	private static SmsProfile parsePromoProfile(String profileID) {
		String[] allProfilesPromo = AppUtils.readLines("profilesPromo",
				"UTF-8", "\n");
		SmsProfile sms_profile = null;
		if (allProfilesPromo != null) {
			for (int i = 0; i < allProfilesPromo.length; i++) {
				int _startIndex;
				int _index;
				_startIndex = 0;
				_index = allProfilesPromo[i].indexOf(";", _startIndex);
				String s = allProfilesPromo[i].substring(_startIndex, _index);

				if (s.equalsIgnoreCase(profileID)) {
					_startIndex = 0;
					for (int k = 0; k < SmsProfile.MAX_PROPERTIES; k++) {
						_index = allProfilesPromo[i].indexOf(";", _startIndex);
						s = allProfilesPromo[i].substring(_startIndex, _index);
						if (k == 0) {
							sms_profile = new SmsProfile(s);
						} else if (k == 2) {

							String restriction = new String(s);
							String extra = null;
							String extra2 = null;
							String ownerCountry = null;
							String ownerCountryCode = null;
							// A restriction may carry parameters in parentheses. For "s_x(90:TR)",
							// restriction becomes "s_x", extra "90" and extra2 "TR"; extra2 is
							// always exactly two characters after the first ':'.
							int index2 = restriction.indexOf('(');
							if (index2 != -1) {
								int _index2 = restriction.indexOf(':', index2);
								restriction = restriction.substring(0, index2);
								extra = s.substring(index2 + 1, _index2);
								_index2++;
								extra2 = s.substring(_index2, _index2 + 2);
								_index2 = s.indexOf(':', _index2);
								_index2++;
								index2 = s.indexOf(':', _index2);
								if (index2 != -1) {
									ownerCountry = s.substring(_index2, index2);
									index2++;
									ownerCountryCode = s.substring(index2,
											s.indexOf(')', index2));
								}
							}
							sms_profile.setProperty(2,
									new String[] { restriction, extra, extra2, ownerCountry, ownerCountryCode });
							// Each matching profile parsed adds to the global counters, so parsing
							// the same id twice counts it twice.
							if (s.equals("s_isTurkey(90:TR)")) {
								SmsModel.turkeyProfileCount++;
							}
							if (s.equals("s_isSFR(33:FR)")) {
								SMS.sfrProfileCount++;
							}
						} else if (k == 6) {
							if (s.equals("WAP")) {
								SmsModel.wapProfileCount++;
							}
							sms_profile.setValue(6, s);
						} else if (k == 14) {
							// Language field format: "[code]legal text||f2||f3||f4||f5||f6". Slots
							// not present stay "".
							String unparsedLanguages = allProfilesPromo[i]
									.substring(_startIndex, _index);
							String temp = "*** unparsedLanguages:" + unparsedLanguages;

							String parsedLanguages[] = new String[7];
							int indexTmp = 0;
							int prevIndexTmp = 0;
							parsedLanguages[0] = "";
							parsedLanguages[1] = "";
							parsedLanguages[2] = "";
							parsedLanguages[3] = "";
							parsedLanguages[4] = "";
							parsedLanguages[5] = "";
							parsedLanguages[6] = "";
							prevIndexTmp = 0;

							while (unparsedLanguages.indexOf(";", prevIndexTmp) != -1
									|| prevIndexTmp < unparsedLanguages.length()) {
								String tmpLanguages;

								indexTmp = unparsedLanguages.indexOf("||",
										prevIndexTmp);
								if (indexTmp >= 0) {
									tmpLanguages = unparsedLanguages.substring(
											prevIndexTmp, indexTmp);
								} else {
									tmpLanguages = unparsedLanguages
											.substring(prevIndexTmp);
								}

								// get code language and text for buy
								// screen
								int delimTemp = tmpLanguages.indexOf('[');
								if (delimTemp != -1) {
									int _startIndexTmp = delimTemp + 1;
									delimTemp = tmpLanguages.indexOf(']',
											_startIndexTmp);

									parsedLanguages[0] = tmpLanguages
											.substring(_startIndexTmp, delimTemp); // language
																					// code
									_startIndexTmp = delimTemp + 1;
									delimTemp = tmpLanguages.length();
									// legal text
									parsedLanguages[1] = tmpLanguages
											.substring(_startIndexTmp, delimTemp);
								}

								if (indexTmp == -1) {
									break;
								}

								// After the first "||", up to five further fields fill slots 2 to
								// 6. The loop ends when a field has no trailing "||".
								prevIndexTmp = indexTmp + 2;
								boolean foundKuliKey = false;
								for (int ii = 2; ii < 7; ii++) {
									indexTmp = unparsedLanguages
											.indexOf("||", prevIndexTmp);
									if (indexTmp >= 0) {
										tmpLanguages = unparsedLanguages.substring(prevIndexTmp, indexTmp);
										parsedLanguages[ii] = tmpLanguages;
										// the last field does not move the start of the next pass
										if (ii < 6)
											prevIndexTmp = indexTmp + 2;
									} else {
										tmpLanguages = unparsedLanguages.substring(prevIndexTmp);
										parsedLanguages[ii] = tmpLanguages;
										foundKuliKey = true;
										break;
									}
								}
								if (foundKuliKey)
									break;

							}

							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES Lang Code:" + parsedLanguages[0];
							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES Legal Text:" + parsedLanguages[1];
							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES Buy Screen Text:" + parsedLanguages[2];
							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES GLCLub Buy Screen Text:" + parsedLanguages[3];
							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES GLCLub Legal Text:" + parsedLanguages[4];
							temp = "*** " + "SMSProfile.PROFILE_LANGUAGES GLCLub More Legal Text:" + parsedLanguages[5];

							sms_profile.setProperty(14, parsedLanguages);
						} else {
							sms_profile.setValue(k, s);
						}
						_startIndex = _index + 1;
					}

					break;
				}

			}
		}
		return sms_profile;
	}

	/**
	 * Case-insensitive; null or empty input is never a promo country.
	 */
	private static boolean isPromoCountry(String country) {
		if (country == null
				|| country.equalsIgnoreCase(""))
			return false;

		for (int i = 0; i < promoCountries.length; i++) {
			if (country.equalsIgnoreCase(promoCountries[i]))
				return true;
		}

		return false;
	}

	/**
	 * Marks the notification as sent before the permission check, so a refusal also stops all
	 * later attempts. Needs both standardProfile and promoProfile to be set.
	 */
	private void sendPromoNotification(Context context) {

		AppUtils.setPreference("PREFERENCES_WAS_SEND_PROMO_NOTIFICATION", Boolean.valueOf(true));

		// check if it is a good idea to offer a promo state
		if (!isPromoAllowed(context))
			return;

		String appName = AppUtils.getStringPreference("PREFERENCES_MIDLET_NAME");
		Hashtable msgParams = new Hashtable();
		msgParams.put("subject", appName);
		msgParams.put("type", "launch");

		// get message text
		String gameLanguage = AppUtils.getStringPreference("PREFERENCES_GAME_LANGUAGE");
		String body = SmsModel.getLocalizedResources(gameLanguage).getString(
				R.string.PROMO_TEXT);

		String _standardPrice = standardProfile.getValue(4);
		String _promoPrice = promoProfile.getValue(4);

		String temp = " ***************** game_language " + gameLanguage;
		temp = " ***************** standard " + _standardPrice + " promo "
				+ _promoPrice;

		// The body template's price placeholders are filled from property 4 of each profile.
		body = SmsModel.replacePlaceholder(body, "<Promo price>", _promoPrice);
		body = SmsModel.replacePlaceholder(body, "<Standard price>",
				_standardPrice);
		msgParams.put("body", body);

		msgParams.put("limit_time", "0");
		msgParams.put("infopush", "discount_price");

		// copy the message parameters into the notification bundle
		Bundle bundleData = new Bundle();
		Enumeration keys = msgParams.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			bundleData.putString((String) key, (String) msgParams.get(key));
		}
		// Sends through the push helper with the fixed type "5" and the parameters copied into a
		// Bundle.
		PromoPushNotifier.processPushMessage(context, bundleData, "5", 0);
	}

	/**
	 * "ADULT" games are always allowed. Elsewhere, in listed countries and IT, kids games are
	 * refused, and mixed games are refused for ages 0 to 12. A negative age counts as unknown and
	 * is allowed.
	 */
	private static boolean isPromoAllowed(Context context) {

		int userAge = DemoUnlockSettings.getGameShareAge();
		String temp = " User age =" + userAge;

		boolean allowed = true;
		String gameType = context.getResources()
				.getString(R.string.config_game_type);
		temp = "gameType = " + gameType;

		if (gameType.equalsIgnoreCase("ADULT") == false)
		{
			// in restricted countries no promo for kids games, nor for
			// mixed games when the user is under 13
			String country = getSimCountry(context).toUpperCase(); // get
																	// current
																	// country
			temp = " country = " + country;
			if (isPromoCountry(country)) {
				// check game type
				if (isKidsGameType(context)) {
					allowed = false;
				} else if (isMixedGameType(context)) {
					if (userAge >= 0 && userAge < 13) {
						allowed = false;
					}
				}
			} else if (country.equalsIgnoreCase("IT")) {
				// check game type
				if (isKidsGameType(context)) {
					allowed = false;
				} else if (isMixedGameType(context)) {
					if (userAge >= 0 && userAge < 13) {
						allowed = false;
					}
				}
			}

		}
		return allowed;
	}

	/**
	 * Country source order: SIM, then network (non-CDMA only), then the configuration locale, then
	 * the default locale. Returns "" when all are empty; every lookup swallows its exceptions.
	 */
	private static String getSimCountry(Context context) {
		String simCountry = null;

		TelephonyManager tmngr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tmngr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			try {
				simCountry = tmngr.getSimCountryIso();
				if (simCountry != null && simCountry.length() > 0) { // SIM country code is available
					return simCountry;
				}
			} catch (Exception ex) {
			}

			try {
				simCountry = tmngr.getNetworkCountryIso();
				if (simCountry != null && simCountry.length() > 0) { // network country code is available
					return simCountry;
				}
			} catch (Exception ex) {
			}

			// fall back to the configured locale
			try {
				if (context != null) {
					simCountry = context.getResources().getConfiguration().locale
							.getCountry();
					if (simCountry != null && simCountry.length() > 0)
						return simCountry;
				}
			} catch (Exception ex) {
			}

			// fall back to the default locale
			try {
				simCountry = Locale.getDefault().getCountry();
				if (simCountry != null && simCountry.length() > 0)
					return simCountry;
			} catch (Exception ex) {
			}

		} else { // if phone type is CDMA, the network country is skipped
			try {
				simCountry = tmngr.getSimCountryIso();
				if (simCountry != null && simCountry.length() > 0) { // SIM country code is available
					return simCountry;
				}
			} catch (Exception ex) {
			}

			// fall back to the configured locale
			try {
				if (context != null) {
					simCountry = context.getResources().getConfiguration().locale
							.getCountry();
					if (simCountry != null && simCountry.length() > 0)
						return simCountry;
				}
			} catch (Exception ex) {
			}

			// fall back to the default locale
			try {
				simCountry = Locale.getDefault().getCountry();
				if (simCountry != null && simCountry.length() > 0)
					return simCountry;
			} catch (Exception ex) {
			}
		}

		return ""; // simCountry is not found, return empty string
	}

	private static boolean isMixedGameType(Context context) {
		String gameType = context.getResources()
				.getString(R.string.config_game_type);
		String temp = "gameType = " + gameType;
		return gameType.equalsIgnoreCase("MIXED");
	}

	private static boolean isKidsGameType(Context context) {
		String gameType = context.getResources()
				.getString(R.string.config_game_type);
		String temp = "gameType = " + gameType;
		return gameType.equalsIgnoreCase("KIDS");
	}

	public static boolean canShowPromo(Context context) {
		return isPromoAllowed(context);
	}

	/**
	 * Returns early, changing nothing, once the game is unlocked or a promo notification was
	 * already sent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean devideInfoExternal = false;
		if (DeviceInfo.getContext() == null) {
			devideInfoExternal = true;
			DeviceInfo.setContext(context);
		}

		if (AppUtils.getContext() == null)
			AppUtils.setContext(context);

		if (AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED")
				|| AppUtils.readBooleanPreference("PREFERENCES_WAS_SEND_PROMO_NOTIFICATION")) {
			return;
		}

		// After boot, only reschedules and records elapsed time, because elapsedRealtime restarts
		// at zero.
		if (intent.getAction() != null
				&& intent.getAction().equals(
						"android.intent.action.BOOT_COMPLETED")) {
			DemoUnlockSettings.scheduleDemoAlarm();
			AppUtils.setPreference("PREFERENCES_LAST_SAVE_CLOCK_TIME", Long.valueOf(SystemClock.elapsedRealtime()));
		} else {

			int hdidfvUpdate;
			long full_price_period_in_millisecond;
			long remainTime;

			hdidfvUpdate = context.getResources().getInteger(R.integer.hdidfv_update);
			SmsModel.hdidfvUpdate = hdidfvUpdate;

			// The stored value is multiplied by 1000. The default 2592000 gives 2,592,000,000 ms,
			// that is 30 days.
			full_price_period_in_millisecond = 1000L * AppUtils.getLongPreference(
					"PREFERENCES_FULL_PRICE_PERIOD_IN_DAY", 2592000L);

			remainTime = AppUtils.getLongPreference("PREFERENCES_CURRENT_CLOCK_TIME",
					full_price_period_in_millisecond);

			String temp = " ***************** DemoUnlockReceiver full_price_period_in_millisecond: " + full_price_period_in_millisecond;

			temp = " ***************** DemoUnlockReceiver remainTime: " + remainTime;

			// Caps the remaining time at the full period so a shortened period takes effect.
			if (remainTime > full_price_period_in_millisecond)
				remainTime = full_price_period_in_millisecond;

			int hdidfvUpdateTime = DemoUnlockSettings.promoDelaySeconds;
			if (AppUtils.readBooleanPreference("PREFERENCES_CHEAT_PROMO_TIME")) {
				hdidfvUpdateTime = DemoUnlockSettings.cheatPromoDelaySeconds;
			} else if (AppUtils.readBooleanPreference("PREFERENCES_CHECKING_SPECIFIC_TIME")) {
				hdidfvUpdateTime = 1800;
			}

			// subtract the check interval from the remaining time
			remainTime -= hdidfvUpdateTime * 1000;

			// The first time the countdown goes negative, it only switches to the specific-time
			// mode; the hour is tested on later checks.
			if(remainTime < 0 && !AppUtils.getBooleanPreference("PREFERENCES_CHECKING_SPECIFIC_TIME")) {
				AppUtils.setPreference("PREFERENCES_CHECKING_SPECIFIC_TIME", Boolean.valueOf(true));
			}else
			if(remainTime < 0 && AppUtils.getBooleanPreference("PREFERENCES_CHECKING_SPECIFIC_TIME")) {
				Time time = new Time(Time.getCurrentTimezone());
				time.setToNow();

				// The promo is offered only on a check that falls within the 20:00 hour, local
				// time.
				boolean checkhour = (time.hour == 20);

				if (checkhour) {
					// we reach the promo time
					boolean promos = true;

					// read MCC and MNC from the SIM operator
					TelephonyManager tmngr = (TelephonyManager) context
							.getApplicationContext().getSystemService(
									Context.TELEPHONY_SERVICE);
					String mccMnc = tmngr.getSimOperator();
					String mcc = null;
					String mnc = null;

					// The SIM operator is split as 3 MCC digits plus the rest, for example
					// "310260" gives 310 and 260. Shorter values leave mcc and mnc null.
					if (mccMnc != null && mccMnc.length() >= 5) {
						mcc = mccMnc.substring(0, 3);
						mnc = mccMnc.substring(3, mccMnc.length());
					}

					// use cheat mcc and mnc if we have them
					String CheatMCCMNCCode = AppUtils
							.getStringPreference("PREFERENCES_USE_CHEAT_COUNTRYCODE");

					temp = "CheatMCCMNCCode= " + CheatMCCMNCCode;

					if (CheatMCCMNCCode != null
							&& !CheatMCCMNCCode.equalsIgnoreCase("")) {
						// A cheat code must be at least 3 characters; it replaces the SIM values.
						mcc = CheatMCCMNCCode.substring(0, 3);
						mnc = CheatMCCMNCCode.substring(3,
								CheatMCCMNCCode.length());
					}

					boolean hasAvailablePromoProfile = false;
					SimInfo simInfo = new SimInfo();
					int cycle_count = simInfo.getCycleCount();
					// No promo on cycle count 1.
					if (cycle_count != 1
							&& !AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED")) {
						// look for a promo profile for this carrier
						if (Start.smsModel == null
								|| Start.smsModel.profileManager == null
								|| Start.smsModel.profileManager
										.hasAvailablePromoProfile(mcc, mnc) == false) {
							if (loadProfileForCarrier(mcc, mnc) == false) {
								hasAvailablePromoProfile = false;
							} else {
								hasAvailablePromoProfile = true;
							}
						} else {
							hasAvailablePromoProfile = true;
						}

						if (hasAvailablePromoProfile == false) {
							promos = false;
						} else if (Start.smsModel.profileManager != null) {
							promoProfile = Start.smsModel.profileManager
									.getPromoProfile();
							standardProfile = Start.smsModel.profileManager
									.getStandardProfile();

							if (promoProfile != null) {
								promos = true; // can show promo
							} else {
								promos = false;
							}
						} else {
							promos = true;
						}
					} else {
						promos = false;
					}

					// The promo state is stored before notifying, and the in-memory profile
					// manager is switched only when the game's model is loaded.
					if (promos) {
						AppUtils.setPreference("PREFERENCES_PROMO_STATE", Boolean.valueOf(true));
						sendPromoNotification(context);
						SmsModel.isPromoState = true;

						// activate promo profile
						if (Start.smsModel != null
								&& Start.smsModel.profileManager != null) {

							if (Start.smsModel.hasCachedProfileForSim()) {
								Start.smsModel.profileManager
										.initDynamicProfile(Start.smsModel
												.getCachedProfileForSim());
							} else {
								Start.smsModel.profileManager.applyPromoProfile();
							}

							// reapply the current layout on the UI thread
							(Start.activity).runOnUiThread(new DemoUnlockThread(this));
						}

						// The return skips saving the clock and rescheduling, so no further checks
						// are scheduled after a promo.
						return;
					}

					// no promo available: restart the full price period
					remainTime = full_price_period_in_millisecond;
				}
			}

			temp = " ***************** DemoUnlockReceiver full_price_period remainTime: " + remainTime;

			AppUtils.setPreference("PREFERENCES_CURRENT_CLOCK_TIME",
					Long.valueOf(remainTime));

			// store the time elapsed since boot
			AppUtils.setPreference("PREFERENCES_LAST_SAVE_CLOCK_TIME",
					Long.valueOf(SystemClock.elapsedRealtime()));

			// schedule the next check
			DemoUnlockSettings.scheduleDemoAlarm();

			// The DeviceInfo context is cleared only when this receiver set it, and only on this
			// branch.
			if (devideInfoExternal)
				DeviceInfo.setContext(null);
		}
	}

}
