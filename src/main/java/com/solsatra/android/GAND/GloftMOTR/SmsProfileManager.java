/*
 * Loads, stores and selects the SMS unlock profiles that drive the in-game purchase. Profiles come
 * from a server response, a cached copy of that response, or bundled asset files, and each source
 * replaces the `profiles` map before `setCurrentProfile` picks the active one and saves its id in
 * preferences. Separate asset loaders fill `profileMap` (country code to operator line),
 * `profileTncs` (terms and buy-screen texts) and `profileTexts` (UI strings). The title,
 * description, text and operator lookups read those maps, and the maps start out null, so the
 * matching loader must run first. State is also shared through static fields of `SmsModel`, `SMS`
 * and `Start.smsModel`, and through preferences such as `PREFERENCES_SELECTED_PROFILE` and
 * `PREFERENCES_SMS_WAS_SENT`.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public final class SmsProfileManager
{

    /**
     * Requested by `loadProfilesFromServer` when promo mode is off, and by `loadDigpFromServer` in
     * every case.
     */
    public static String profileUrl = "https://secure.publisher.example/android/unlock/android_2d.php";
    /**
     * Requested by `loadProfilesFromServer` only when `Start.smsModel.useTnbPromo` is set.
     */
    private static String profileUrlPromo = "https://secure.publisher.example/android/unlock/android_2d_pp.php";
    /**
     * Profiles keyed by their field 0 id. Every loader assigns a new HashMap, so after an online
     * or cached load it holds the single parsed profile, and after `loadEmbeddedProfiles` it holds
     * every default asset profile.
     */
    private HashMap profiles;
    /**
     * Maps each code from the second ';' field of a profilesMap line to that whole line, so a line
     * listing several codes is stored once per code.
     */
    private HashMap profileMap;
    /**
     * Profile id to `MapPair` of per-language tnc and buy-screen texts. The entry under id "0" is
     * the last fallback for `getProfileTitle` and `getProfileDescription`.
     */
    private HashMap profileTncs;
    /**
     * Profile id, taken from the text before the first ';', to the whole profileTexts line with
     * every '|' removed.
     */
    private HashMap profileTexts;
    /**
     * Standard and promo profiles are filled only in promo mode, by the online, dynamic and
     * embedded loaders. `applyPromoProfile` makes the promo one current.
     */
    private SmsProfile standardProfile;
    private SmsProfile promoProfile;
    /**
     * Changed only through `setDigpProfile`, which ignores null.
     */
    private SmsProfile digpProfile;
    /**
     * Changed only through `setBackupProfile`, which ignores null.
     */
    private SmsProfile backupProfile;
    /**
     * Assigned only by `setCurrentProfile`. `getCurrentProfile` rebuilds it from the saved
     * preference id when it is null.
     */
    private SmsProfile currentProfile;

    /**
     * Only the four selectable profiles are cleared here. The maps and `currentProfile` stay null
     * until a loader or `setCurrentProfile` runs.
     */
    public SmsProfileManager()
    {
        standardProfile = null;
        promoProfile = null;
        digpProfile = null;
        backupProfile = null;
    }

    /**
     * True for null, an empty string, the literal text "null", or text made only of whitespace.
     * For example, "  " trims to length 0 and gives true, while "0" gives false.
     */
    static boolean isEmptyValue(String value)
    {
        return value == null || value.length() == 0 || value.equals("null") || value.trim().length() == 0;
    }

    /**
     * Looks up only the part before the first '|'. For example, "310|260" looks up "310". A null
     * `profileMap` makes this throw, so `loadProfilesMap` must have run.
     */
    private String getProfileKey(String code)
    {
        int separator = code.indexOf("|");
        if(separator == -1)
            return (String)profileMap.get(code);
        else
            return (String)profileMap.get(code.substring(0, separator));
    }

    /**
     * Matches profiles by their field 0 id, ignoring case, and skips null list entries. A null
     * profile returns false without scanning the list.
     */
    private static boolean containsProfile(ArrayList list, SmsProfile profile)
    {
        AppUtils.log((new StringBuilder(" list = null? ")).append(list == null).toString());
        if(profile != null)
        {
            for(Object item : list)
            {
                SmsProfile listedProfile = (SmsProfile)item;
                AppUtils.log((new StringBuilder(" p = null? ")).append(listedProfile == null).toString());
                if(listedProfile != null && listedProfile.getValue(0).equalsIgnoreCase(profile.getValue(0)))
                    return true;
            }
            return false;
        }
        AppUtils.log((new StringBuilder(" profile = null? ")).append(profile == null).toString());
        return false;
    }

    /**
     * Case-insensitive membership test, used to keep duplicate "name|id" carrier strings out of
     * `getCarrierNamesInCountry` results.
     */
    private static boolean containsString(ArrayList list, String value)
    {
        for(Object item : list)
        {
            if(((String)item).equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    /**
     * Case-insensitive test of whether `token` equals one of the parts of `text`. For example,
     * text "208|209", token "209" and separator "\\|" give true. Any null argument gives false.
     */
    private static boolean containsToken(String text, String token, String separator)
    {
        boolean found = false;
        if(text != null && token != null && separator != null)
        {
            // The separator is a regular expression, so a '|' must be escaped, as in "\\|". split
            // never returns null or an empty array for a non-empty input, so the whole-text check runs only for
            // an empty text or when every part is empty.
            String parts[] = text.split(separator);
            if(parts != null && parts.length != 0)
            {
                for(int i = 0; i < parts.length; i++)
                    if(parts[i].equalsIgnoreCase(token))
                        return true;

                return found;
            }
            found = text.equalsIgnoreCase(token);
        }
        return found;
    }

    /**
     * A null profile only logs, so the previously stored DIGP profile stays in place.
     */
    private void setDigpProfile(SmsProfile profile)
    {
        if(profile == null)
        {
            AppUtils.log("DIGP profile is null");
        } else
        {
            AppUtils.log((new StringBuilder("set DIGP profile id = ")).append(profile.getValue(0)).toString());
            digpProfile = profile;
        }
    }

    /**
     * Returns 1 only when promo mode and promo state are both on, and 0 otherwise.
     */
    public static int getPromoState()
    {
        if(Start.smsModel.useTnbPromo && Start.smsModel.isPromoState)
            return 1;
        else
            return 0;
    }

    /**
     * Parses the bundled profile asset (the promo asset in promo mode) line by line, keeping only
     * ids listed in DefaultProfiles. It returns the first profile whose field 3 passes
     * `SmsModel.isCarrierMatch`. It returns null when the asset is missing or nothing matches, and
     * it leaves the `profiles` map untouched.
     */
    public static SmsProfile loadEmbeddedProfile()
    {
        AppUtils.log("********* SMSProfileManager: load profile follow MCC & MNC from Embeed List *********");
        String lines[];
        if(Start.smsModel.useTnbPromo)
            lines = AppUtils.readAssetLines("profilesPromo", "UTF-8", "\n");
        else
            lines = AppUtils.readAssetLines("profiles", "UTF-8", "\n");
        if(lines == null)
        {
            if(Start.smsModel.useTnbPromo)
                AppUtils.log("profilesPromois null");
            else
                AppUtils.log("profilesis null");
            return null;
        }
        // DefaultProfiles is split on ';'. A single entry "0" admits every line; otherwise only
        // lines whose id appears in the list are parsed.
        String defaultIds[] = AppUtils.readAssetLines("DefaultProfiles", "UTF-8", ";");
        for(int i = 0; i < lines.length; i++)
        {
            // The id is the text before the first ';', so each line must contain a ';' or
            // substring throws.
            String id = lines[i].substring(0, lines[i].indexOf(";", 0));
            boolean isDefault;
            if(defaultIds.length == 1 && defaultIds[0].equals("0"))
            {
                isDefault = true;
            } else
            {
                isDefault = false;
                for(int j = 0; j < defaultIds.length; j++)
                {
                    if(defaultIds[j].equals(id))
                    {
                        isDefault = true;
                        break;
                    }
                }
            }
            if(!isDefault)
                continue;
            SmsProfile profile = null;
            int cursor = 0;
            // Walks `SmsProfile.MAX_PROPERTIES` fields, each ending with its own ';' (the last
            // included), so a line with fewer terminators throws StringIndexOutOfBoundsException.
            for(int field = 0; field < SmsProfile.MAX_PROPERTIES; field++)
            {
                int next = lines[i].indexOf(";", cursor);
                String value = lines[i].substring(cursor, next);
                if(field == 0)
                {
                    profile = new SmsProfile(value);
                } else
                if(field == 2)
                {
                    // operator info: name(code:iso[:extra:extra])
                    String countryCode = null;
                    String countryIso = null;
                    String extraCode = null;
                    String extraValue = null;
                    // For example, "Name(44:GB:ab:cd)" gives name "Name", code "44", iso "GB",
                    // extra code "ab" and extra value "cd". The iso is always the two characters
                    // after the first colon past '('.
                    int open = value.indexOf('(');
                    String name;
                    if(open != -1)
                    {
                        int colon = value.indexOf(':', open);
                        name = value.substring(0, open);
                        countryCode = value.substring(open + 1, colon);
                        int isoStart = colon + 1;
                        countryIso = value.substring(isoStart, isoStart + 2);
                        int extraStart = value.indexOf(':', isoStart) + 1;
                        int extraColon = value.indexOf(':', extraStart);
                        if(extraColon != -1)
                        {
                            extraCode = value.substring(extraStart, extraColon);
                            int valueStart = extraColon + 1;
                            extraValue = value.substring(valueStart, value.indexOf(')', valueStart));
                        }
                    } else
                    {
                        name = value;
                    }
                    // Stored as a five-slot array: name, country code, iso, extra code and extra
                    // value. `getProfileNames` later reads slot 2, the iso.
                    profile.setProperty(2, new String[] {
                        name, countryCode, countryIso, extraCode, extraValue
                    });
                    // Exact-match counters for two specific operator values.
                    // `loadEmbeddedProfiles` uses `contains` for the same counters, so longer
                    // variants count there but not here.
                    if(value.equals("s_isTurkey(90:TR)"))
                        SmsModel.turkeyProfileCount++;
                    if(value.equals("s_isSFR(33:FR)"))
                        SMS.sfrProfileCount++;
                } else
                if(field == 6)
                {
                    // Counts profiles whose field 6 is exactly "WAP" before storing the value.
                    if(value.equals("WAP"))
                        SmsModel.wapProfileCount++;
                    profile.setValue(6, value);
                } else
                if(field == 14)
                {
                    // languages: [code]name||text||text||text||text||text
                    String languages = lines[i].substring(cursor, next);
                    int pos = 0;
                    // Seven slots default to "", so any part missing from the text stays an empty
                    // string instead of null.
                    String languageInfo[] = {
                        "", "", "", "", "", "", ""
                    };
                    while(languages.indexOf(";", pos) != -1 || pos < languages.length())
                    {
                        int separator = languages.indexOf("||", pos);
                        String head;
                        if(separator >= 0)
                            head = languages.substring(pos, separator);
                        else
                            head = languages.substring(pos);
                        // For example, "[en]English||a||b" gives slot 0 "en" and slot 1 "English".
                        // The next "||" pieces then fill slots 2 and 3 with "a" and "b", and
                        // parsing stops when no further "||" is found.
                        int bracket = head.indexOf('[');
                        if(bracket != -1)
                        {
                            int close = head.indexOf(']', bracket);
                            languageInfo[0] = head.substring(bracket + 1, close);
                            languageInfo[1] = head.substring(close + 1, head.length());
                        }
                        // Without any "||", only the bracketed head is used and slots 2 to 6 stay
                        // empty.
                        if(separator == -1)
                            break;
                        int start = separator + 2;
                        int end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[2] = languages.substring(start);
                            break;
                        }
                        languageInfo[2] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[3] = languages.substring(start);
                            break;
                        }
                        languageInfo[3] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[4] = languages.substring(start);
                            break;
                        }
                        languageInfo[4] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[5] = languages.substring(start);
                            break;
                        }
                        languageInfo[5] = languages.substring(start, end);
                        pos = end + 2;
                        end = languages.indexOf("||", pos);
                        if(end < 0)
                        {
                            languageInfo[6] = languages.substring(pos);
                            break;
                        }
                        languageInfo[6] = languages.substring(pos, end);
                    }
                    profile.setProperty(14, languageInfo);
                } else
                {
                    // Every other field is stored as raw text under its index.
                    profile.setValue(field, value);
                }
                // Moves past the ';' so the next field starts right after this one.
                cursor = next + 1;
            }

            try
            {
                // `isCarrierMatch` on field 3 decides the result. If it throws, the exception is
                // logged and the next line is tried.
                if(SmsModel.isCarrierMatch(profile.getValue(3)))
                    return profile;
            }
            catch(Exception exception)
            {
                AppUtils.log(exception);
            }
        }

        return null;
    }

    /**
     * Restores profiles from the response cached for this SIM by passing it through
     * `initDynamicProfile`, which also sets the current profile and caches it again. When the
     * cached profile's language (slot 0 of property 14) differs from the wrapper locale and promo
     * mode is off, its language array is rebuilt. `SmsModel.useCacheProfile` is set in all cases.
     */
    public static void loadCachedProfiles()
    {
        AppUtils.log("********* SMSProfileManager: loadProfiles from cached *********");
        Start.smsModel.profileManager.initDynamicProfile(SmsModel.getCachedProfileForSim());
        AppUtils.log((new StringBuilder(" cache language  ")).append(((SmsProfile)Start.smsModel.profileManager.getProfileList().get(0)).getProperty(14, 0)).toString());
        AppUtils.log((new StringBuilder(" game language  ")).append(SmsModel.smsWrapper.getOriginalLocale().getLanguage()).toString());
        // Index 0 of `getProfileList` is the single parsed profile, unless the pending-SMS branch
        // of `initDynamicProfile` replaced the map with the asset profiles. In that case it is
        // whichever key `getProfileList` puts first.
        String cachedLanguage = ((SmsProfile)Start.smsModel.profileManager.getProfileList().get(0)).getProperty(14, 0);
        if(!cachedLanguage.equalsIgnoreCase(SmsModel.smsWrapper.getOriginalLocale().getLanguage()) && !SmsModel.useTnbPromo)
        {
            // The embedded match supplies slot 3 in both branches and slots 0 to 2 in the
            // non-localized branch, so a null result here throws NullPointerException.
            SmsProfile embeddedProfile = loadEmbeddedProfile();
            String languageInfo[] = {
                "", "", "", "", "", "", ""
            };
            // With localized tnc on, slots 0 to 2 come from the `profileTncs` title and
            // description for the chosen language, which needs `loadProfileTnc` to have run.
            if(SmsModel.useTnbLocalizedTnc && SmsModel.isLocalizedTncOn)
            {
                String language = SmsModel.languageCode;
                // An empty or null `SmsModel.languageCode` falls back to the wrapper's original
                // locale language.
                if(language == null || language.equalsIgnoreCase(""))
                    language = SmsModel.smsWrapper.getOriginalLocale().getLanguage();
                String profileId = ((SmsProfile)Start.smsModel.profileManager.getProfileList().get(0)).getValue(0);
                String title = Start.smsModel.profileManager.getProfileTitle(profileId, language);
                String description = Start.smsModel.profileManager.getProfileDescription(profileId, language);
                String price = ((SmsProfile)Start.smsModel.profileManager.getProfileList().get(0)).getValue(4);
                // Fills the price placeholder from field 4. For example, title "Buy for
                // <formatted_price>" with field 4 "1.99" becomes "Buy for 1.99". An empty price
                // leaves the placeholder in the text.
                if(price != null && !price.equalsIgnoreCase(""))
                {
                    title = title.replace("<formatted_price>", price);
                    description = description.replace("<formatted_price>", price);
                }
                languageInfo[0] = language;
                languageInfo[1] = title;
                languageInfo[2] = description;
            } else
            {
                languageInfo[0] = embeddedProfile.getProperty(14, 0);
                languageInfo[1] = embeddedProfile.getProperty(14, 1);
                languageInfo[2] = embeddedProfile.getProperty(14, 2);
            }
            // Slot 3 always comes from the embedded match, while slots 4 to 6 are copied from the
            // current profile that `initDynamicProfile` just set.
            languageInfo[3] = embeddedProfile.getProperty(14, 3);
            languageInfo[4] = Start.smsModel.profileManager.getCurrentProfile().getProperty(14, 4);
            languageInfo[5] = Start.smsModel.profileManager.getCurrentProfile().getProperty(14, 5);
            languageInfo[6] = Start.smsModel.profileManager.getCurrentProfile().getProperty(14, 6);
            AppUtils.log((new StringBuilder("CachedProfileLanguages leng = ")).append(languageInfo.length).toString());
            for(int i = 0; i < languageInfo.length; i++)
                AppUtils.log((new StringBuilder("i = ")).append(i).append(" ").append(languageInfo[i]).toString());

            ((SmsProfile)Start.smsModel.profileManager.getProfileList().get(0)).setProperty(14, languageInfo);
        }
        SmsModel.useCacheProfile = true;
    }

    /**
     * Returns null for an unknown id. A null `profiles` map makes this throw.
     */
    public final SmsProfile getProfile(String id)
    {
        return (SmsProfile)profiles.get(id);
    }

    /**
     * Parses a profile response, either online or cached. In promo mode it parses both the promo
     * and standard profiles and picks one by `isPromoState`. It then makes that profile the only
     * entry in `profiles`, saves the wrapper language, sets it current and caches the raw data. A
     * null parse result throws at `getValue(0)`.
     */
    public final void initDynamicProfile(String data)
    {
        AppUtils.log("initDynamicProfile()");
        SmsProfile profile;
        if(Start.smsModel.useTnbPromo)
        {
            promoProfile = AppUtils.parseProfiles(data, true);
            standardProfile = AppUtils.parseProfiles(data, false);
            AppUtils.log((new StringBuilder("currentProfileStandard == null? ")).append(String.valueOf(standardProfile == null)).toString());
            AppUtils.log((new StringBuilder("currentProfilePromo == null? ")).append(String.valueOf(promoProfile == null)).toString());
            if(Start.smsModel.isPromoState)
                profile = promoProfile;
            else
                profile = standardProfile;
        } else
        {
            profile = AppUtils.parseProfile(data);
        }
        (new StringBuilder(" is profile == null? ")).append(profile == null).toString();
        // A new map each time, so profiles from any earlier load are dropped.
        profiles = new HashMap();
        profiles.put(profile.getValue(0), profile);
        // When an SMS was sent but the game is not unlocked yet, all embedded profiles replace
        // that one-profile map. setCurrentProfile below still uses the parsed profile.
        if(AppUtils.isPrefSet("PREFERENCES_SMS_WAS_SENT") && !AppUtils.isPrefTrue("PREFERENCES_GAME_UNLOCKED"))
        {
            SmsModel.isSmsPending = true;
            loadEmbeddedProfiles();
            if(SmsModel.useTnbLocalizedTnc)
            {
                SmsModel.isLocalizedTncOn = true;
                loadProfileTnc();
            }
        }
        AppUtils.log((new StringBuilder("Save wrapper language in initDynamicProfile 1: ")).append(SmsModel.smsWrapper.getOriginalLocale().getLanguage()).toString());
        // Stores the wrapper locale language in `PREFERENCES_SELECTED_LANGUAGE` each time a
        // dynamic profile is applied.
        AppUtils.setPref("PREFERENCES_SELECTED_LANGUAGE", SmsModel.smsWrapper.getOriginalLocale().getLanguage());
        AppUtils.log(" setCurrentProfile initDynamicProfile");
        setCurrentProfile(profile);
        // The same text is cached again even when it came from the cache through
        // `loadCachedProfiles`.
        SmsModel.cacheProfile(data);
    }

    /**
     * Finds the operator entry for `mcc + mnc` in the profilesMap line and returns one of its ids.
     * For example, with line "a;310;Op<310260>12|34", mcc "310" and mnc "260", type 0 gives "12"
     * and type 1 gives "34". Any exception, including a null `profileMap` or a null
     * `SmsModel.languageCode` when a standard profile exists, is swallowed and returns the result
     * found so far.
     */
    public final String getOperatorField(String mcc, String mnc, int type)
    {
        String result = null;
        try
        {
            String mapLine = getProfileKey(mcc);
            if(mapLine != null)
            {
                // operators: name<code|code>standardId|promoId~...
                String operators[] = mapLine.split(";")[2].split("~");
                for(int i = 0; i < operators.length; i++)
                {
                    // The codes between '<' and '>' are split on '|' and compared with the
                    // concatenated `mcc + mnc`, so "310" plus "260" must appear as "310260".
                    String codes[] = operators[i].substring(operators[i].indexOf("<") + 1, operators[i].indexOf(">")).split("\\|");
                    for(int j = 0; j < codes.length; j++)
                    {
                        if(codes[j].equals(mcc + mnc))
                        {
                            // Type 0 gives the standard id and type 1 the promo id. Any other
                            // type, a missing operator or a parse error returns null. An operator
                            // listed once for each language gives the entry whose standard profile is
                            // in the wrapper's language, else its first.
                            String ids[] = operators[i].substring(operators[i].indexOf(">") + 1).split("\\|");
                            SmsProfile standard = (SmsProfile)profiles.get(ids[0]);
                            // Compares the language code with the standard profile's raw field 14
                            // string through `getValue(14)`, not with the parsed language array.
                            boolean inLanguage = standard != null && SmsModel.languageCode.equalsIgnoreCase(standard.getValue(14));
                            if(result == null || inLanguage)
                                result = type == 0 ? ids[0] : type == 1 ? ids[1] : null;
                            if(inLanguage)
                                return result;
                        }
                    }

                }

            }
        }
        catch(Exception exception) { }
        return result;
    }

    /**
     * Collects property 2 slot 2 (the iso parsed from field 2) of every loaded profile, in HashMap
     * iteration order. Returns null when no profiles are loaded.
     */
    public final String[] getProfileNames(int i, int j)
    {
        String names[];
        if(profiles == null)
        {
            AppUtils.log("getProfilesList(): mapProfiles is null, are you calling ProfilesManager.loadProfiles() first?");
            names = null;
        } else
        {
            Iterator iterator = profiles.keySet().iterator();
            Vector vector = new Vector();
            while(iterator.hasNext()) 
            {
                String key = (String)iterator.next();
                vector.add(((SmsProfile)profiles.get(key)).getProperty(2, 2));
            }
            names = new String[vector.size()];
            vector.copyInto(names);
        }
        return names;
    }

    /**
     * Returns true and changes nothing when the profile is null. Otherwise it stores the profile,
     * saves its field 0 id in `PREFERENCES_SELECTED_PROFILE` for `getCurrentProfile` to restore,
     * and returns false.
     */
    public final boolean setCurrentProfile(SmsProfile profile)
    {
        if(profile == null)
        {
            AppUtils.log("setCurrentProfile(): Not a valid key or SMSProfile");
            return true;
        } else
        {
            AppUtils.log((new StringBuilder("setCurrentProfile(): profile id: ")).append(profile.getValue(0)).toString());
            if(!SmsModel.useTnbPromo)
                AppUtils.log((new StringBuilder("getProperty(SMSProfile.PROFILE_LANGUAGES, SMSLanguage.LANGUAGE_CODE) ")).append(profile.getProperty(14, 0)).toString());
            currentProfile = profile;
            AppUtils.setPref("PREFERENCES_SELECTED_PROFILE", currentProfile.getValue(0));
            return false;
        }
    }

    /**
     * Looks up a UI text by profile, key, channel and language in `profileTexts`, whose line
     * format is "id;key&channel!lang:text*lang:text##...". For example, entry
     * "5;ok&any!en:OK*fr:Oui" with key "ok" and language "FR" gives "Oui". Language "de" gives the
     * English "OK". If no English entry exists either, the first pass yields "null" and profile
     * "0" is tried. `loadProfileTexts` must have run first, or the lookup throws.
     */
    public final String getProfileText(String profileId, String key, String language)
    {
        String text;
        // retried once with the default profile "0" when no text is found
        while(true)
        {
            String channel;
            // Only the tnc and buy-screen keys depend on the payment channel. Every other key is
            // looked up under "any".
            if(!key.equalsIgnoreCase("unlock_tnc") && !key.equalsIgnoreCase("unlock_buy_screen"))
            {
                channel = "any";
            } else
            {
                SmsProfile profile = Start.smsModel.profileManager.getCurrentProfile();
                // "psms" when the current profile's field 6 is non-empty and not "null".
                // Otherwise, including when there is no current profile, "http".
                if(profile != null && profile.getValue(6) != null && !profile.getValue(6).equalsIgnoreCase("") && !profile.getValue(6).equalsIgnoreCase("null"))
                    channel = "psms";
                else
                    channel = "http";
            }
            if(language.equalsIgnoreCase("ec"))
                language = "le";
            AppUtils.log((new StringBuilder("getProfileText: ")).append(profileId).append(" - ").append(key).append(" - ").append(channel).append(" - ").append(language).toString());
            text = "null";
            String entry = (String)profileTexts.get(profileId);
            // Lowered after the "ec" check, so "EC" is remapped as well and the lookup is
            // case-insensitive.
            language = language.toLowerCase();
            if(entry != null && entry.length() > 0)
            {
                // Skips the profile id and first ';', then splits the rest into "##" items.
                String items[] = entry.substring(entry.indexOf(";") + 1).split("##");
                for(int i = 0; i < items.length; i++)
                {
                    String item = items[i];
                    // The prefix test is followed by a substring that assumes '!' comes right
                    // after "key&channel". Only the first matching item is used.
                    if(item.startsWith(key + "&" + channel))
                    {
                        String translations[] = item.substring((key + "&" + channel + "!").length()).split("\\*");
                        // holds the English text as fallback
                        text = null;
                        String translated = "null";
                        for(int j = 0; j < translations.length; j++)
                        {
                            String translation = translations[j];
                            if(translation.startsWith(language + ":"))
                            {
                                translated = translation.substring((language + ":").length());
                                break;
                            }
                            if(translation.startsWith("en:"))
                                text = translation.substring(3);
                        }

                        // A translation in the requested language wins. Otherwise the English text
                        // is kept, and when neither exists the result is "null".
                        if(!translated.equals("null") || text == null)
                            text = translated;
                        break;
                    }
                }

            }
            // At most two passes are made: the requested profile, then profile "0". For example,
            // if profile "12" has no text for the key, the second pass reads entry "0".
            if(!text.equals("null") || profileId.equals("0"))
                break;
            profileId = "0";
        }
        // Built-in resource strings are used only when both passes found nothing. The buy screen
        // text stays "null" in the SFR flow. Keys with no fallback return the string
        // "null", never a Java null.
        if(text.equals("null") && profileId.equals("0"))
        {
            // The buy-screen default needs a current profile, because fields 5 and 4 are read from
            // it.
            if(key.equalsIgnoreCase("unlock_buy_screen"))
            {
                String buyText = Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION);
                if(!SMS.useSfrFlow())
                {
                    // Field 5 equal to "1" appends the taxes string before the price from field 4
                    // is formatted into the text.
                    String fullText = getCurrentProfile().getValue(5).equalsIgnoreCase("1")
                            ? buyText + " " + Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES)
                            : buyText;
                    getCurrentProfile().getValue(10);
                    text = (String)SmsModel.formatPrice(fullText, getCurrentProfile().getValue(4));
                }
            } else
            if(key.equalsIgnoreCase("later"))
                text = Start.activity.getResources().getString(R.string.MAINTEXT_POPUP_CANCEL);
            else
            if(key.equalsIgnoreCase("ok"))
                text = Start.activity.getResources().getString(R.string.COMMAND_OK);
            else
            if(key.equalsIgnoreCase("tnc_title"))
                text = Start.activity.getResources().getString(R.string.MENUITEM_LEGAL);
        }
        return text;
    }

    /**
     * A null argument is ignored, so the existing standard profile stays in place.
     */
    public final void setStandardProfile(SmsProfile profile)
    {
        if(profile != null)
        {
            AppUtils.log((new StringBuilder(" setStandardProfile ")).append(profile.getValue(0)).toString());
            standardProfile = profile;
        }
    }

    /**
     * Requests the profile feed and blocks until the player finishes. It returns true only when a
     * non-empty response was parsed and applied. On an error status, an empty response or any
     * exception, it falls back to the cached profile for this SIM, or else to the embedded assets,
     * and returns false.
     */
    public final boolean loadProfilesFromServer(XPlayer player)
    {
        boolean loaded = true;
        // Localized tnc is switched off for the online path and switched back on only in the
        // fallback and pending-SMS paths.
        if(SmsModel.useTnbLocalizedTnc)
            SmsModel.isLocalizedTncOn = false;
        try
        {
            AppUtils.log("********* SMSProfileManager: loadProfiles from server *********");
            AppUtils.log("********* SMSProfileManager: loadProfiles: send profile request");
            if(Start.smsModel.useTnbPromo)
                player.requestUrl(profileUrlPromo);
            else
                player.requestUrl(profileUrl);
            AppUtils.log("********* SMSProfileManager: loadProfiles: Profile request sent");
            // Spins the calling thread, using CPU, until `isBusy` reports false. There is no
            // timeout.
            while(player.isBusy()) { }
            if(player.getStatus().isError())
            {
                AppUtils.log((new StringBuilder(" ********* SMSProfileManager: Error when get online feed xplayer = ")).append(player).toString());
                if(SmsModel.hasCachedProfileForSim())
                {
                    AppUtils.log(" ********* SMSProfileManager: try to get cache profile");
                    // The tnc texts are loaded before `loadCachedProfiles`, which reads
                    // `getProfileTitle` and `getProfileDescription` when localized tnc is on.
                    if(SmsModel.useTnbLocalizedTnc)
                    {
                        SmsModel.isLocalizedTncOn = true;
                        loadProfileTnc();
                    }
                    loadCachedProfiles();
                } else
                {
                    AppUtils.log(" ********* SMSProfileManager: Use embeed profile");
                    loadEmbeddedProfiles();
                    if(SmsModel.useTnbLocalizedTnc)
                    {
                        SmsModel.isLocalizedTncOn = true;
                        loadProfileTnc();
                    }
                }
            } else
            {
                String response = player.getResponseText();
                if(response != null && response.length() > 0)
                {
                    AppUtils.log("1 ********* SMSProfileManager: parse response");
                    SmsProfile profile;
                    if(Start.smsModel.useTnbPromo)
                    {
                        promoProfile = AppUtils.parseProfiles(response, true);
                        if(promoProfile != null)
                            AppUtils.log((new StringBuilder("currentProfilePromo: ")).append(promoProfile.getValue(0)).toString());
                        standardProfile = AppUtils.parseProfiles(response, false);
                        // A null standard profile throws here. The catch block below then runs the
                        // cache or embedded fallback.
                        AppUtils.log((new StringBuilder("currentProfileStandard: ")).append(standardProfile.getValue(0)).toString());
                        // The promo profile is used only when promo state is on and the response
                        // actually contained one.
                        if(Start.smsModel.isPromoState && promoProfile != null)
                            profile = promoProfile;
                        else
                            profile = standardProfile;
                    } else
                    {
                        profile = AppUtils.parseProfile(response);
                    }
                    // The map now holds only the online profile, unless the pending-SMS branch
                    // below replaces it with the asset profiles.
                    profiles = new HashMap();
                    AppUtils.log((new StringBuilder("Set current online profile id : ")).append(profile.getValue(0)).toString());
                    profiles.put(profile.getValue(0), profile);
                    // Same pending-SMS test as `initDynamicProfile`, plus a club code check: a
                    // club code skips the reload when the club feature is enabled.
                    if(AppUtils.isPrefSet("PREFERENCES_SMS_WAS_SENT") && !AppUtils.isPrefTrue("PREFERENCES_GAME_UNLOCKED") && (!SmsModel.glClubEnabled || !SmsModel.hasGlClubCode()))
                    {
                        SmsModel.isSmsPending = true;
                        loadEmbeddedProfiles();
                        if(SmsModel.useTnbLocalizedTnc)
                        {
                            SmsModel.isLocalizedTncOn = true;
                            loadProfileTnc();
                        }
                    }
                    AppUtils.log((new StringBuilder("Save wrapper language in loadProfiles(SMSXPlayer player) 1: ")).append(SmsModel.smsWrapper.getOriginalLocale().getLanguage()).toString());
                    AppUtils.setPref("PREFERENCES_SELECTED_LANGUAGE", SmsModel.smsWrapper.getOriginalLocale().getLanguage());
                    AppUtils.log(" setCurrentProfile loadProfiles(SMSXPlayer player) online profile ");
                    setCurrentProfile(profile);
                    // The raw response is cached so that `loadCachedProfiles` can rebuild the same
                    // profile when offline.
                    SmsModel.cacheProfile(response);
                    return loaded;
                }
                AppUtils.log(" ********* SMSProfileManager: response is null or error");
                if(SmsModel.hasCachedProfileForSim())
                {
                    if(SmsModel.useTnbLocalizedTnc)
                    {
                        SmsModel.isLocalizedTncOn = true;
                        loadProfileTnc();
                    }
                    loadCachedProfiles();
                } else
                {
                    loadEmbeddedProfiles();
                    if(SmsModel.useTnbLocalizedTnc)
                    {
                        SmsModel.isLocalizedTncOn = true;
                        loadProfileTnc();
                    }
                }
            }
            // Reached only after one of the fallbacks above.
            return false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            AppUtils.log("2 ********* SMSProfileManager: parse response");
            if(SmsModel.hasCachedProfileForSim())
            {
                if(SmsModel.useTnbLocalizedTnc)
                {
                    SmsModel.isLocalizedTncOn = true;
                    loadProfileTnc();
                }
                loadCachedProfiles();
            } else
            {
                loadEmbeddedProfiles();
                if(SmsModel.useTnbLocalizedTnc)
                {
                    SmsModel.isLocalizedTncOn = true;
                    loadProfileTnc();
                }
            }
            return false;
        }
    }

    /**
     * A null argument is ignored, so the existing backup profile stays in place.
     */
    public final void setBackupProfile(SmsProfile profile)
    {
        if(profile != null)
        {
            AppUtils.log((new StringBuilder(" setBackupProfile ")).append(profile.getValue(0)).toString());
            backupProfile = profile;
        }
    }

    /**
     * Fetches the DIGP profile from `profileUrl` and blocks until done. It returns true only when
     * a non-empty response was parsed and cached. Otherwise it uses the cached promo DIGP if
     * present, or else the offline asset scan.
     */
    public final boolean loadDigpFromServer(XPlayer player)
    {
        boolean loaded = false;
        try
        {
            AppUtils.log("********* loadDIGPFromOnlineFeed: from server *********");
            AppUtils.log("********* loadDIGPFromOnlineFeed: send profile request");
            player.requestUrl(profileUrl, true);
            AppUtils.log("********* loadDIGPFromOnlineFeed: Profile request sent");
            while(player.isBusy()) { }
            if(player.getStatus().isError())
            {
                AppUtils.log((new StringBuilder(" ********* loadDIGPFromOnlineFeed: Error when get online feed ")).append(player).toString());
                AppUtils.log(" ********* loadDIGPFromOnlineFeed: Use embeed profile");
                if(SmsModel.hasCachedDigpForPromo())
                    loadDigpFromCache();
                else
                    loadDigpFromOfflineFeed();
            } else
            {
                String response = player.getResponseText();
                AppUtils.log((new StringBuilder(" ********* loadDIGPFromOnlineFeed: response = ")).append(response).toString());
                if(response != null && response.length() > 0)
                {
                    AppUtils.log("3 ********* loadDIGPFromOnlineFeed: parse response");
                    SmsProfile profile = AppUtils.parseDigp(response);
                    // On a pending SMS, the offline DIGP is set first. `setDigpProfile(profile)`
                    // then replaces it only when the online parse is non-null.
                    if(AppUtils.isPrefSet("PREFERENCES_SMS_WAS_SENT") && !AppUtils.isPrefTrue("PREFERENCES_GAME_UNLOCKED") && (!SmsModel.glClubEnabled || !SmsModel.hasGlClubCode()))
                    {
                        SmsModel.isSmsPending = true;
                        loadDigpFromOfflineFeed();
                    }
                    setDigpProfile(profile);
                    SmsModel.cachePromoProfile(response);
                    loaded = true;
                } else
                if(SmsModel.hasCachedDigpForPromo())
                    loadDigpFromCache();
                else
                    loadDigpFromOfflineFeed();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            AppUtils.log("4 ********* loadDIGPFromOnlineFeed: parse response");
            // Unlike `loadDigpFromCache`, this path does not set `SmsModel.useCacheProfile`.
            if(SmsModel.hasCachedDigpForPromo())
                setDigpProfile(AppUtils.parseDigp(SmsModel.getCachedDigpForPromo()));
            else
                loadDigpFromOfflineFeed();
        }
        return loaded;
    }

    /**
     * Parses every default line of the profile asset (the promo asset in promo mode) into a fresh
     * `profiles` map. In promo mode it then picks the standard and promo profiles for the SIM's
     * MCC and MNC. It returns true only when the asset could not be read, in which case the
     * existing map is kept.
     */
    public final boolean loadEmbeddedProfiles()
    {
        AppUtils.log("********* SMSProfileManager: loadProfiles from data *********");
        String lines[];
        if(Start.smsModel.useTnbPromo)
            lines = AppUtils.readAssetLines("profilesPromo", "UTF-8", "\n");
        else
            lines = AppUtils.readAssetLines("profiles", "UTF-8", "\n");
        if(lines == null)
        {
            if(Start.smsModel.useTnbPromo)
                AppUtils.log("profilesPromois null");
            else
                AppUtils.log("profilesis null");
            return true;
        }
        String defaultIds[] = AppUtils.readAssetLines("DefaultProfiles", "UTF-8", ";");
        // Replaced before parsing starts, so the online or cached profile is dropped.
        profiles = new HashMap();
        for(int i = 0; i < lines.length; i++)
        {
            String id = lines[i].substring(0, lines[i].indexOf(";", 0));
            boolean isDefault;
            if(defaultIds.length == 1 && defaultIds[0].equals("0"))
            {
                isDefault = true;
            } else
            {
                isDefault = false;
                for(int j = 0; j < defaultIds.length; j++)
                {
                    if(defaultIds[j].equals(id))
                    {
                        isDefault = true;
                        break;
                    }
                }
            }
            if(!isDefault)
                continue;
            SmsProfile profile = null;
            int cursor = 0;
            for(int field = 0; field < SmsProfile.MAX_PROPERTIES; field++)
            {
                int next = lines[i].indexOf(";", cursor);
                String value = lines[i].substring(cursor, next);
                if(field == 0)
                {
                    profile = new SmsProfile(value);
                } else
                if(field == 2)
                {
                    // operator info: name(code:iso[:extra:extra])
                    String countryCode = null;
                    String countryIso = null;
                    String extraCode = null;
                    String extraValue = null;
                    int open = value.indexOf('(');
                    String name;
                    if(open != -1)
                    {
                        int colon = value.indexOf(':', open);
                        name = value.substring(0, open);
                        countryCode = value.substring(open + 1, colon);
                        int isoStart = colon + 1;
                        countryIso = value.substring(isoStart, isoStart + 2);
                        int extraStart = value.indexOf(':', isoStart) + 1;
                        int extraColon = value.indexOf(':', extraStart);
                        if(extraColon != -1)
                        {
                            extraCode = value.substring(extraStart, extraColon);
                            int valueStart = extraColon + 1;
                            extraValue = value.substring(valueStart, value.indexOf(')', valueStart));
                        }
                    } else
                    {
                        name = value;
                    }
                    profile.setProperty(2, new String[] {
                        name, countryCode, countryIso, extraCode, extraValue
                    });
                    // `contains` without the closing parenthesis also counts longer operator
                    // values, unlike the exact match in the single-profile loaders.
                    if(value.contains("Turkey(90:TR"))
                        SmsModel.turkeyProfileCount++;
                    if(value.contains("s_isSFR(33:FR)"))
                        SMS.sfrProfileCount++;
                } else
                if(field == 6)
                {
                    if(value.equals("WAP"))
                        SmsModel.wapProfileCount++;
                    profile.setValue(6, value);
                } else
                if(field == 14)
                {
                    // languages: [code]name||text||text||text||text||text
                    String languages = lines[i].substring(cursor, next);
                    int pos = 0;
                    String languageInfo[] = {
                        "", "", "", "", "", "", ""
                    };
                    while(languages.indexOf(";", pos) != -1 || pos < languages.length())
                    {
                        int separator = languages.indexOf("||", pos);
                        String head;
                        if(separator >= 0)
                            head = languages.substring(pos, separator);
                        else
                            head = languages.substring(pos);
                        int bracket = head.indexOf('[');
                        if(bracket != -1)
                        {
                            int close = head.indexOf(']', bracket);
                            languageInfo[0] = head.substring(bracket + 1, close);
                            languageInfo[1] = head.substring(close + 1, head.length());
                        }
                        if(separator == -1)
                            break;
                        int start = separator + 2;
                        int end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[2] = languages.substring(start);
                            break;
                        }
                        languageInfo[2] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[3] = languages.substring(start);
                            break;
                        }
                        languageInfo[3] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[4] = languages.substring(start);
                            break;
                        }
                        languageInfo[4] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[5] = languages.substring(start);
                            break;
                        }
                        languageInfo[5] = languages.substring(start, end);
                        pos = end + 2;
                        end = languages.indexOf("||", pos);
                        if(end < 0)
                        {
                            languageInfo[6] = languages.substring(pos);
                            break;
                        }
                        languageInfo[6] = languages.substring(pos, end);
                    }
                    profile.setProperty(14, languageInfo);
                } else
                {
                    profile.setValue(field, value);
                }
                cursor = next + 1;
            }

            try
            {
                // Keyed by field 0, so a later line with the same id replaces an earlier one.
                profiles.put(profile.getValue(0), profile);
            }
            catch(Exception exception)
            {
                AppUtils.log(exception);
            }
        }

        if(Start.smsModel.useTnbPromo)
        {
            String mcc = SmsModel.MCC;
            String mnc = SmsModel.MNC;
            AppUtils.log((new StringBuilder("initTempProfiles - MCC: ")).append(mcc).append(" MNC: ").append(mnc).toString());
            // Needs `profileMap` to be loaded. Otherwise `getOperatorField` returns null and the
            // standard and promo profiles keep their previous values.
            if(getOperatorField(mcc, mnc, 0) != null)
                standardProfile = (SmsProfile)profiles.get(getOperatorField(mcc, mnc, 0));
            if(getOperatorField(mcc, mnc, 1) != null)
                promoProfile = (SmsProfile)profiles.get(getOperatorField(mcc, mnc, 1));
            AppUtils.log((new StringBuilder("currentProfileStandard == null? ")).append(String.valueOf(standardProfile == null)).toString());
            AppUtils.log((new StringBuilder("currentProfilePromo == null? ")).append(String.valueOf(promoProfile == null)).toString());
        }
        return false;
    }

    /**
     * Normalizes the language to a two-letter lowercase code: "en_US" gives "en", "x" gives "en",
     * "in" becomes "id" and "ec" becomes "le". It then searches this profile's tnc texts for that
     * code, then "es" (only for "le"), then "en", before trying profile "0" with the code and then
     * "en". `profileTncs` must be loaded and contain "0", or the final lookups throw.
     */
    public final String getProfileTitle(String profileId, String language)
    {
        if(language.length() < 2)
            language = "en";
        String code = (language.length() > 2 ? language.substring(0, 2) : language).toLowerCase();
        if(code.equalsIgnoreCase("in"))
            code = "id";
        if(code.equalsIgnoreCase("ec"))
            code = "le";
        MapPair tnc = (MapPair)profileTncs.get(profileId);
        String text;
        if(tnc != null)
        {
            HashMap texts = tnc.tncTexts;
            if(texts != null)
            {
                text = (String)texts.get(code);
                if(text != null)
                    return text;
                if(code.equalsIgnoreCase("le"))
                {
                    text = (String)texts.get("es");
                    if(text != null)
                        return text;
                }
                text = (String)texts.get("en");
                if(text != null)
                    return text;
            }
        }
        text = (String)((MapPair)profileTncs.get("0")).tncTexts.get(code);
        if(text == null)
            text = (String)((MapPair)profileTncs.get("0")).tncTexts.get("en");
        return text;
    }

    /**
     * Returns the distinct profiles, by field 0 id, for every operator in the profilesMap line of
     * `mcc`. Type 0 gives standard ids, and type 1 gives the promo id, falling back to the
     * standard one. A missing line or any other type gives an empty list, never null.
     */
    public final ArrayList getPromoProfilesInCountry(String mcc, int type)
    {
        AppUtils.log((new StringBuilder(" getPromoProfilesListFromCountry MCC = ")).append(mcc).append(" type= ").append(type).toString());
        ArrayList list = new ArrayList();
        String mapLine = getProfileKey(mcc);
        if(mapLine != null)
        {
            AppUtils.log((new StringBuilder(" profileMap MCC = ")).append(mapLine).toString());
            String operators[] = mapLine.split(";")[2].split("~");
            for(int i = 0; i < operators.length; i++)
            {
                if(type == 0)
                {
                    SmsProfile profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[0]);
                    if(!containsProfile(list, profile))
                        list.add(profile);
                } else
                if(type == 1)
                {
                    // Reads index 1 after '>', so for type 1 each operator entry needs both ids or
                    // this throws ArrayIndexOutOfBoundsException.
                    SmsProfile profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[1]);
                    if(profile == null)
                        profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[0]);
                    if(!containsProfile(list, profile))
                        list.add(profile);
                }
            }

        }
        return list;
    }

    /**
     * When no current profile is set, this returns null without restoring if `SimInfo` reports
     * state 0 or 1, or if `SmsModel.simOperatorCode` is non-empty. Otherwise it restores the
     * profile whose id was saved in `PREFERENCES_SELECTED_PROFILE`, which stays null when that id
     * is not in `profiles`.
     */
    public final SmsProfile getCurrentProfile()
    {
        AppUtils.log((new StringBuilder(" getCurrentProfile currentProfile == null? ")).append(currentProfile == null).toString());
        if(currentProfile == null)
        {
            boolean usePromo = SmsModel.useTnbPromo;
            SimInfo simInfo = new SimInfo();
            if(simInfo.getSimState() == 1 || simInfo.getSimState() == 0 || SmsModel.simOperatorCode != null && !SmsModel.simOperatorCode.equalsIgnoreCase(""))
            {
                AppUtils.log(" getCurrentProfile No sim card insert ");
                return null;
            }
            AppUtils.log(" setCurrentProfile getCurrentProfile ");
            String selectedId = AppUtils.getStringPref("PREFERENCES_SELECTED_PROFILE");
            if(profiles == null)
                AppUtils.log("setCurrentProfile(): mapProfiles is null, are you calling ProfilesManager.loadProfiles() first?");
            else
                setCurrentProfile((SmsProfile)profiles.get(selectedId));
        }
        return currentProfile;
    }

    /**
     * Builds the list by walking the key array from the last index to the first. For example, keys
     * [a, b, c] give [c, b, a]. Returns null when no profiles are loaded.
     */
    public final ArrayList getProfileList()
    {
        ArrayList list;
        if(profiles == null)
        {
            AppUtils.log("getProfilesList(): mapProfiles is null, are you calling ProfilesManager.loadProfiles() first?");
            list = null;
        } else
        {
            list = new ArrayList();
            Set keys = profiles.keySet();
            for(int i = keys.size() - 1; i >= 0; i--)
            {
                AppUtils.log((new StringBuilder("getProfilesList i ")).append(i).toString());
                list.add(profiles.get(keys.toArray()[i]));
            }

        }
        return list;
    }

    /**
     * Rebuilds `profileMap` from the profilesMap asset and returns true only when the asset could
     * not be read, leaving an empty map in that case. For example, line "x;208|209;ops" is stored
     * under both "208" and "209".
     */
    public final boolean loadProfilesMap()
    {
        boolean failed = false;
        AppUtils.log("********* SMSProfileManager: loadProfiles map from data *********");
        profileMap = new HashMap();
        String lines[] = AppUtils.readAssetLines("profilesMap", "UTF-8", "\n");
        if(lines == null)
        {
            AppUtils.log("profilesMapis null");
            failed = true;
        } else
        {
            for(int i = 0; i < lines.length; i++)
            {
                AppUtils.log((new StringBuilder("profilesMap: ")).append(lines[i]).toString());
                // Each line needs at least two ';'-separated fields, or indexing [1] throws.
                String codes = lines[i].split(";")[1];
                int separator;
                // The do-while stores the last code as well, the one left after the final '|'. A
                // field without '|' stores exactly one code.
                do
                {
                    separator = codes.indexOf("|");
                    String code;
                    if(separator != -1)
                    {
                        code = codes.substring(0, separator);
                        codes = codes.substring(separator + 1, codes.length());
                    } else
                    {
                        code = codes;
                    }
                    profileMap.put(code, lines[i]);
                } while(separator != -1);
            }

        }
        return failed;
    }

    /**
     * Parses the profilesTnC asset into per-profile `MapPair`s. A "profile_id:" line starts a
     * block, "tnc:lang`text" and "buyscreen:lang`text" start entries, and any other non-empty line
     * continues the current text after "<br/>". For example, "tnc:en`Line one" followed by "Line
     * two" stores "Line one<br/>Line two" under "en". Returns true only when the asset was read.
     */
    public final boolean loadProfileTnc()
    {
        boolean loaded = false;
        profileTncs = new HashMap();
        String lines[] = AppUtils.readAssetLines("profilesTnC", "UTF-8", "\n");
        if(lines == null)
        {
            AppUtils.log("profilesTnCis null");
        } else
        {
            String profileId = "";
            HashMap tncTexts = new HashMap();
            HashMap buyScreenTexts = new HashMap();
            String language = "";
            String text = "";
            // 1 = reading a tnc text, 2 = reading a buy screen text
            int section = -1;
            for(int i = 0; i < lines.length; i++)
            {
                // Empty lines are skipped, so they never add a "<br/>" break.
                if(lines[i].equalsIgnoreCase(""))
                    continue;
                if(lines[i].startsWith("profile_id:"))
                {
                    // The pending entry is flushed into the current block's maps before a new
                    // profile begins. Entries with an empty language or text are dropped.
                    if(section == 1)
                    {
                        if(!language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                        {
                            tncTexts.put(language, text);
                            text = "";
                            language = "";
                        }
                    } else
                    if(section == 2 && !language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                    {
                        buyScreenTexts.put(language, text);
                        text = "";
                        language = "";
                    }
                    // The block before the first "profile_id:" has an empty id and is never
                    // stored.
                    if(!profileId.equalsIgnoreCase(""))
                    {
                        MapPair mapPair = new MapPair(tncTexts, buyScreenTexts);
                        profileTncs.put(profileId, mapPair);
                    }
                    // 11 is the length of "profile_id:", so the rest of the line is the id.
                    profileId = lines[i].substring(11);
                    tncTexts = new HashMap();
                    buyScreenTexts = new HashMap();
                    section = 0;
                } else
                if(lines[i].startsWith("tnc:"))
                {
                    if(section == 1)
                    {
                        if(!language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                            tncTexts.put(language, text);
                    } else
                    if(section == 2 && !language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                    {
                        buyScreenTexts.put(language, text);
                    }
                    // Language and text are split on the backtick, and '|' is removed from tnc
                    // text only. The line must contain a backtick, or parts[1] throws.
                    String parts[] = lines[i].substring(4).split("`");
                    language = parts[0];
                    text = parts[1].replace("|", "");
                    section = 1;
                } else
                if(lines[i].startsWith("buyscreen:"))
                {
                    if(section == 1)
                    {
                        if(!language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                            tncTexts.put(language, text);
                    } else
                    if(section == 2 && !language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                    {
                        buyScreenTexts.put(language, text);
                    }
                    String parts[] = lines[i].substring(10).split("`");
                    language = parts[0];
                    text = parts[1];
                    section = 2;
                } else
                {
                    // Continuation lines are appended to the current text even before any entry
                    // has started.
                    String withBreak = text + "<br/>";
                    text = withBreak + lines[i];
                }
            }

            // Flushes the last entry and stores the last block, which the loop alone never saves.
            if(section == 1)
            {
                if(!language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
                    tncTexts.put(language, text);
            } else
            if(section == 2 && !language.equalsIgnoreCase("") && !text.equalsIgnoreCase(""))
            {
                buyScreenTexts.put(language, text);
            }
            if(!profileId.equalsIgnoreCase(""))
            {
                MapPair mapPair = new MapPair(tncTexts, buyScreenTexts);
                profileTncs.put(profileId, mapPair);
            }
            loaded = true;
        }
        return loaded;
    }

    /**
     * Fills `profileTexts` from the profileTexts asset and returns true only when the asset could
     * not be read. In that case any earlier map is kept. A later line with the same id replaces an
     * earlier one.
     */
    public final boolean loadProfileTexts()
    {
        boolean failed = false;
        AppUtils.log("********* SMSProfileManager: load Profile Texts from data *********");
        String lines[] = AppUtils.readAssetLines("profileTexts", "UTF-8", "\n");
        if(lines == null)
        {
            AppUtils.log("profileTextsis null");
            failed = true;
        } else
        {
            profileTexts = new HashMap();
            for(int i = 0; i < lines.length; i++)
            {
                AppUtils.log((new StringBuilder("profileTexts: ")).append(lines[i]).toString());
                // '|' is stripped from the whole line before the key is taken, so it is removed
                // from ids as well as texts.
                lines[i] = lines[i].replace("|", "");
                profileTexts.put(lines[i].split(";")[0], lines[i]);
            }

        }
        return failed;
    }

    /**
     * Uses `setCurrentProfile`'s result: true and no change when no promo profile was loaded.
     */
    public final boolean applyPromoProfile()
    {
        return setCurrentProfile(promoProfile);
    }

    /**
     * Returns the stored standard profile and logs its id when there is one.
     */
    public final SmsProfile getStandardProfile()
    {
        SmsProfile profile;
        if(standardProfile == null)
        {
            profile = null;
        } else
        {
            AppUtils.log((new StringBuilder(" getStandardProfile ")).append(standardProfile.getValue(0)).toString());
            profile = standardProfile;
        }
        return profile;
    }

    public final SmsProfile getPromoProfile()
    {
        SmsProfile profile;
        if(promoProfile == null)
        {
            profile = null;
        } else
        {
            AppUtils.log((new StringBuilder(" getPromoProfile ")).append(promoProfile.getValue(0)).toString());
            profile = promoProfile;
        }
        return profile;
    }

    public final SmsProfile getBackupProfile()
    {
        SmsProfile profile;
        if(backupProfile == null)
        {
            profile = null;
        } else
        {
            AppUtils.log((new StringBuilder(" getBackupProfile ")).append(backupProfile.getValue(0)).toString());
            profile = backupProfile;
        }
        return profile;
    }

    /**
     * Null until `setDigpProfile` receives a non-null profile.
     */
    public final SmsProfile getDigpProfile()
    {
        return digpProfile;
    }

    /**
     * Scans the non-promo profile asset for the first default line whose parsed country MCC list
     * contains `SmsModel.MCC` and whose field 3 passes `isCarrierMatch`. It sets that line as the
     * DIGP profile. It returns true on a match and also when the asset is missing, and false when
     * nothing matches.
     */
    public final boolean loadDigpFromOfflineFeed()
    {
        AppUtils.log("********* SMSProfileManager: loadDIGPFromOfflineFeed from data *********");
        String lines[] = AppUtils.readAssetLines("profiles", "UTF-8", "\n");
        if(lines == null)
        {
            AppUtils.log("profilesis null");
            return true;
        }
        String defaultIds[] = AppUtils.readAssetLines("DefaultProfiles", "UTF-8", ";");
        for(int i = 0; i < lines.length; i++)
        {
            int cursor = 0;
            String id = lines[i].substring(0, lines[i].indexOf(";", 0));
            boolean isDefault;
            if(defaultIds.length == 1 && defaultIds[0].equals("0"))
            {
                isDefault = true;
            } else
            {
                isDefault = false;
                for(int j = 0; j < defaultIds.length; j++)
                {
                    if(defaultIds[j].equals(id))
                    {
                        isDefault = true;
                        break;
                    }
                }
            }
            if(!isDefault)
                continue;
            SmsProfile profile = null;
            // This loader walks a fixed 17 fields instead of SmsProfile.MAX_PROPERTIES. Each line
            // therefore needs at least 17 ';'-terminated fields.
            for(int field = 0; field < 17; field++)
            {
                AppUtils.log((new StringBuilder(" profiles[i]= ")).append(lines[i]).append(" cursor ").append(cursor).toString());
                int next = lines[i].indexOf(";", cursor);
                AppUtils.log((new StringBuilder(" nextSeparatorIndex= ")).append(next).toString());
                String value = lines[i].substring(cursor, next);
                if(field == 0)
                {
                    profile = new SmsProfile(value);
                } else
                if(field == 2)
                {
                    // operator info: name(code:iso[:extra:extra])
                    String countryCode = null;
                    String countryIso = null;
                    String extraCode = null;
                    String extraValue = null;
                    int open = value.indexOf('(');
                    String name;
                    if(open != -1)
                    {
                        int colon = value.indexOf(':', open);
                        name = value.substring(0, open);
                        countryCode = value.substring(open + 1, colon);
                        int isoStart = colon + 1;
                        countryIso = value.substring(isoStart, isoStart + 2);
                        int extraStart = value.indexOf(':', isoStart) + 1;
                        int extraColon = value.indexOf(':', extraStart);
                        if(extraColon != -1)
                        {
                            extraCode = value.substring(extraStart, extraColon);
                            int valueStart = extraColon + 1;
                            extraValue = value.substring(valueStart, value.indexOf(')', valueStart));
                        }
                    } else
                    {
                        name = value;
                    }
                    profile.setProperty(2, new String[] {
                        name, countryCode, countryIso, extraCode, extraValue
                    });
                    if(value.equals("s_isTurkey(90:TR)"))
                        SmsModel.turkeyProfileCount++;
                    if(value.equals("s_isSFR(33:FR)"))
                        SMS.sfrProfileCount++;
                } else
                if(field == 6)
                {
                    if(value.equals("WAP"))
                        SmsModel.wapProfileCount++;
                    profile.setValue(6, value);
                } else
                if(field == 14)
                {
                    // languages: [code]name||text||text||text||text||text
                    String languages = lines[i].substring(cursor, next);
                    int pos = 0;
                    String languageInfo[] = {
                        "", "", "", "", "", "", ""
                    };
                    while(languages.indexOf(";", pos) != -1 || pos < languages.length())
                    {
                        int separator = languages.indexOf("||", pos);
                        String head;
                        if(separator >= 0)
                            head = languages.substring(pos, separator);
                        else
                            head = languages.substring(pos);
                        int bracket = head.indexOf('[');
                        if(bracket != -1)
                        {
                            int close = head.indexOf(']', bracket);
                            languageInfo[0] = head.substring(bracket + 1, close);
                            languageInfo[1] = head.substring(close + 1, head.length());
                        }
                        if(separator == -1)
                            break;
                        int start = separator + 2;
                        int end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[2] = languages.substring(start);
                            break;
                        }
                        languageInfo[2] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[3] = languages.substring(start);
                            break;
                        }
                        languageInfo[3] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[4] = languages.substring(start);
                            break;
                        }
                        languageInfo[4] = languages.substring(start, end);
                        start = end + 2;
                        end = languages.indexOf("||", start);
                        if(end < 0)
                        {
                            languageInfo[5] = languages.substring(start);
                            break;
                        }
                        languageInfo[5] = languages.substring(start, end);
                        pos = end + 2;
                        end = languages.indexOf("||", pos);
                        if(end < 0)
                        {
                            languageInfo[6] = languages.substring(pos);
                            break;
                        }
                        languageInfo[6] = languages.substring(pos, end);
                    }
                    profile.setProperty(14, languageInfo);
                } else
                {
                    profile.setValue(field, value);
                }
                cursor = next + 1;
            }

            String carrier = profile.getValue(3);
            // The country's MCC list is split on '|', so "208|209" matches an MCC of "209".
            if(profile.getCountry().countryCodeMcc != null && containsToken(profile.getCountry().countryCodeMcc, SmsModel.MCC, "\\|") && SmsModel.isCarrierMatch(carrier))
            {
                setDigpProfile(profile);
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the cache as in use before parsing. A null parse result leaves the previous DIGP
     * profile in place.
     */
    public final void loadDigpFromCache()
    {
        AppUtils.log("********* SMSProfileManager: loadDIGPFromCacheProfile from cached *********");
        SmsModel.useCacheProfile = true;
        setDigpProfile(AppUtils.parseDigp(SmsModel.getCachedDigpForPromo()));
    }

    /**
     * Normalizes the language exactly as `getProfileTitle` does, so "en_US" becomes "en" and "in"
     * becomes "id", and needs `profileTncs` with an entry "0".
     */
    public final String getProfileDescription(String profileId, String language)
    {
        if(language.length() < 2)
            language = "en";
        String code = (language.length() > 2 ? language.substring(0, 2) : language).toLowerCase();
        if(code.equalsIgnoreCase("in"))
            code = "id";
        if(code.equalsIgnoreCase("ec"))
            code = "le";
        MapPair tnc = (MapPair)profileTncs.get(profileId);
        String text;
        if(tnc != null)
        {
            HashMap texts = tnc.buyScreenTexts;
            if(texts != null)
            {
                text = (String)texts.get(code);
                if(text != null)
                    return text;
                if(code.equalsIgnoreCase("le"))
                {
                    text = (String)texts.get("es");
                    if(text != null)
                        return text;
                }
                text = (String)texts.get("en");
                if(text != null)
                    return text;
            }
        }
        // This uses the same fallback chain as getProfileTitle, but reads the buy screen map,
        // buyScreenTexts.
        text = (String)((MapPair)profileTncs.get("0")).buyScreenTexts.get(code);
        if(text == null)
            text = (String)((MapPair)profileTncs.get("0")).buyScreenTexts.get("en");
        return text;
    }

    /**
     * Returns "operatorName|profileId" strings for the operators in the profilesMap line of `mcc`,
     * skipping WAP profiles and duplicates. For example, entry "Op<310260>12|34" with type 0 gives
     * "Op|12". Returns null when no line exists for `mcc`, and an empty list for any other type.
     */
    public final ArrayList getCarrierNamesInCountry(String mcc, int type)
    {
        AppUtils.log((new StringBuilder(" getCarriersNameInCountry MCC = ")).append(mcc).append(" type= ").append(type).toString());
        String mapLine = getProfileKey(mcc);
        ArrayList list;
        if(mapLine == null)
        {
            list = null;
        } else
        {
            list = new ArrayList();
            String operators[] = mapLine.split(";")[2].split("~");
            for(int i = 0; i < operators.length; i++)
            {
                if(type == 0)
                {
                    SmsProfile profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[0]);
                    if(!SmsModel.isWapProfile(profile))
                    {
                        String carrier = operators[i].substring(0, operators[i].indexOf("<")) + "|" + profile.getValue(0);
                        if(!containsString(list, carrier))
                            list.add(carrier);
                    }
                } else
                if(type == 1)
                {
                    // Type 1 prefers the promo id and falls back to the standard id when no promo
                    // profile with that id is loaded.
                    SmsProfile profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[1]);
                    if(profile == null)
                        profile = (SmsProfile)profiles.get(operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[0]);
                    if(!SmsModel.isWapProfile(profile))
                    {
                        String carrier = operators[i].substring(0, operators[i].indexOf("<")) + "|" + profile.getValue(0);
                        if(!containsString(list, carrier))
                            list.add(carrier);
                    }
                }
            }

        }
        return list;
    }

    /**
     * True when the operator entry matching `mcc + mnc` has a second id that is not the text
     * "null". Any exception, such as an entry without a second id or a null `profileMap`, is
     * swallowed and gives false.
     */
    public final boolean hasAvailablePromoProfile(String mcc, String mnc)
    {
        boolean available = false;
        AppUtils.log((new StringBuilder("********* SMSProfileManager: getAvailablePromoProfile ********* MCC= ")).append(mcc).append(" MNC= ").append(mnc).toString());
        try
        {
            String mapLine = getProfileKey(mcc);
            if(mapLine != null)
            {
                String operators[] = mapLine.split(";")[2].split("~");
                for(int i = 0; i < operators.length; i++)
                {
                    String codes[] = operators[i].substring(operators[i].indexOf("<") + 1, operators[i].indexOf(">")).split("\\|");
                    for(int j = 0; j < codes.length; j++)
                    {
                        if(codes[j].equals(mcc + mnc))
                        {
                            String promoId = operators[i].substring(operators[i].indexOf(">") + 1).split("\\|")[1];
                            if(promoId != null && !promoId.equalsIgnoreCase("null"))
                                return true;
                        }
                    }

                }

            }
        }
        catch(Exception exception) { }
        return available;
    }
}
