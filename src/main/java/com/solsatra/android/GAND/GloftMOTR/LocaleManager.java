/*
 * Static holder for the wrapper's language state: the first device locale seen, the chosen
 * language, and the last locale pushed into the app resources. getInstance stores the activity and
 * creates the single instance, whose constructor records the default locale. That activity is used
 * by createLanguageButtons and applyLocale, so getInstance must be called first.
 * createLanguageButtons makes one button per language found in the SMS profiles, and
 * selectLanguageById maps a button id back to its language, then applies and saves it. The restore
 * methods later push a selected, saved, original or device locale back into the resources.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class LocaleManager {

    /**
     * Original is the device default when first captured. Selected is the chosen language. Applied
     * is the last locale written to resources, null until the first apply.
     */
    private static Locale originalLocale = null;
    private static Locale selectedLocale = null;
    private static Locale appliedLocale = null;
    private static LocaleManager instance = null;
    private static Start activity = null;

    /**
     * Buttons from the last createLanguageButtons call, sorted by label; selectLanguageById
     * searches only this list.
     */
    private static ArrayList languageButtons = null;

    private LocaleManager() {
        AppUtils.log("****************** SMSLocaleManager() ******************");
        originalLocale = Locale.getDefault();
        AppUtils.log("****************** mOriginalLocale.getLanguage() : " + originalLocale.getLanguage());
        AppUtils.log("****************** mOriginalLocale.getCountry() : " + originalLocale.getCountry());
    }

    /**
     * The language is lowercased and the original country is kept, so "FR" on an en_US device
     * gives fr_US.
     */
    public static void setSelectedLanguage(String lang) {
        if (originalLocale == null) {
            originalLocale = Locale.getDefault();
        }
        selectedLocale = new Locale(lang.toLowerCase(), originalLocale.getCountry());

        applyLocale(selectedLocale);
    }

    /**
     * The stored activity is replaced on every call, even when the instance already exists.
     */
    public static LocaleManager getInstance(Start act) {
        activity = act;

        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    public static ArrayList createLanguageButtons(ViewGroup parentLayout) {
        ArrayList pps = SmsModel.profileManager.getProfileList();

        String allLanguage = "";

        ArrayList tempLangList = new ArrayList();
        // Each profile's codes come from getKeys(14). A profile whose property (0, 0) is "12" gets
        // EN, ZH and ZT. Each alias pair expands a first code of either spelling into both, so
        // both get a button.
        for (SmsProfile promoProfile : (ArrayList<SmsProfile>) pps) {
            String[] tempProfileLangList = promoProfile.getKeys(14);

            if (promoProfile.getProperty(0, 0).equalsIgnoreCase("12")) {
                tempProfileLangList = new String[]{"EN", "ZH", "ZT"};
            }

            if (tempProfileLangList[0].equalsIgnoreCase("VS") || tempProfileLangList[0].equalsIgnoreCase("VI")) {
                tempProfileLangList = new String[]{"VI", "VS"};
            }
            if (tempProfileLangList[0].equalsIgnoreCase("ID") || tempProfileLangList[0].equalsIgnoreCase("IN")) {
                tempProfileLangList = new String[]{"ID", "IN"};
            }
            if (tempProfileLangList[0].equalsIgnoreCase("BR") || tempProfileLangList[0].equalsIgnoreCase("BP")) {
                tempProfileLangList = new String[]{"BR", "BP"};
            }
            
            // Codes are deduplicated case-insensitively by storing them lowercased; allLanguage is
            // only for the log. For example, {EN, FR} and {fr, DE} give en, fr, de.
            for (int j = 0; j < tempProfileLangList.length; j++) {
                if (!tempLangList.contains(tempProfileLangList[j].toLowerCase())) {
                    allLanguage += " " + tempProfileLangList[j];
                    tempLangList.add(tempProfileLangList[j].toLowerCase());
                }
            }
        }
        
        AppUtils.log("SMSLanguage list " + allLanguage);

        // count rises only for kept buttons, so ids run from 912873 without gaps. A skipped code's
        // id is reused by the next button.
        int count = 0;
        languageButtons = new ArrayList();

        final Iterator it = tempLangList.iterator();
        while (it.hasNext()) {
            final String langName = (String) it.next();
            if (langName == null) {
                continue;
            }

            final Button btn = (Button) Start.activity.getLayoutInflater().inflate(R.layout.button_styled, parentLayout, false);
            btn.setId(912873 + count);

            // The label is the string resource named after the lowercase code, such as string fr.
            // A code without that resource gets no button.
            final int resId = activity.getResources().getIdentifier(langName, "string", activity.getPackageName());
            if (resId == 0) {
                AppUtils.log("Start: Language name not found: " + langName);
                continue;
            }
            btn.setText(activity.getString(resId));

            btn.setTag(langName);
            languageButtons.add(btn);
            count++;
        }

        //Sort alphabetically
        int len = languageButtons.size();

        // Pairwise exchange sort on the labels, ignoring case. Each id moves with its button, so
        // after sorting the ids no longer follow list order.
        for (int i = 0; i < len - 1; i++) {
            for (int j = i + 1; j < len; j++) {
                Button lowerButton = (Button) languageButtons.get(i);
                Button upperButton = (Button) languageButtons.get(j);

                if (((String) (lowerButton.getText())).compareToIgnoreCase((String) (upperButton.getText())) > 0) {
                    Button temp = (Button) languageButtons.get(i);
                    languageButtons.set(i, languageButtons.get(j));
                    languageButtons.set(j, temp);
                }
            }
        }

        return languageButtons;
    }

    /**
     * The update runs when no locale has been applied yet, or when the resources' language differs
     * from the target. It is skipped for an empty language. It sets the JVM default and pushes a
     * Configuration carrying this locale into the base context resources; any exception is logged,
     * not thrown.
     */
    private static void applyLocale(Locale locale) {
        AppUtils.log("SMSLocaleManager.setLocaleToSystem(" + locale.getLanguage() + ")");

        if ((appliedLocale == null || !Start.activity.getResources().getConfiguration().locale.getLanguage().equals(locale.getLanguage())) && (locale != null && !locale.getLanguage().equalsIgnoreCase(""))) {
            try {

                appliedLocale = locale;
                Locale.setDefault(locale);

                Configuration config = new Configuration();
                config.locale = locale;

                AppUtils.log("SMSLocaleManager.setLocaleToSystem Update Config");

                activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {
                AppUtils.logException(e);
            }

        }
    }

    /**
     * Ids below 912873 or above 912873 plus the list size return false at once. Within range, the
     * list is searched for the exact id, and no match also gives false.
     */
    public static boolean selectLanguageById(final int id) {
        Button button = null;

        if (id < 912873 || id > (languageButtons.size() + 912873)) {
            return false;
        }

        Iterator it = languageButtons.iterator();

        while (it.hasNext()) {
            button = (Button) it.next();

            if (button.getId() == id) {
                // The tag holds the lowercase code, so the locale has no country. The same code is
                // saved to preferences and SmsModel.languageCode so it survives a restart.
                selectedLocale = new Locale(button.getTag().toString());
                Locale targetLanguage = new Locale(button.getTag().toString());
                applyLocale(selectedLocale);
                AppUtils.log("Save wrapper language in setLocal: " + selectedLocale.getLanguage().toLowerCase());
                AppUtils.savePreference("PREFERENCES_SELECTED_LANGUAGE", selectedLocale.getLanguage().toLowerCase());
                SmsModel.languageCode = selectedLocale.getLanguage().toLowerCase();

                return true;
            }
        }
        return false;
    }

    /**
     * Null until getInstance, setSelectedLanguage or the device-locale branch of
     * restoreWrapperLocalization sets it.
     */
    public static Locale getOriginalLocale() {
        return originalLocale;
    }

    /**
     * Does nothing when no language has been selected.
     */
    public static void reapplySelectedLocale() {
        if (selectedLocale != null) {
            if (selectedLocale != null) {
                AppUtils.log("mSelectedLocale.getLanguage().toLowerCase() = " + selectedLocale.getLanguage().toLowerCase());
            }
        }
        if (selectedLocale != null) {
            applyLocale(selectedLocale);
        }
    }

    /**
     * Returns resources to the device locale captured earlier, if any.
     */
    public static void restoreDefaultLocale() {
        AppUtils.log(" restoreLocalizationDefault ");
        if (originalLocale != null) {
            applyLocale(originalLocale);
        }
    }

    public static void onResumeLocale() {}

    /**
     * Does nothing under the new TnB UI. Otherwise it prefers a language already selected, then
     * the saved language when an SMS is pending and was sent, and last the device locale. The
     * device-locale branch also resets originalLocale and saves the code.
     */
    public static void restoreWrapperLocalization() {

        if (!SmsModel.isNewTnbUi) {
            if (selectedLocale != null) {
                applyLocale(selectedLocale);
            } else if (SmsModel.isSmsPending && AppUtils.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")) {
                // The saved code is uppercased, but Locale stores the language in lowercase, so it
                // matches the lowercase code saved earlier.
                selectedLocale = new Locale((AppUtils.getStringPreference("PREFERENCES_SELECTED_LANGUAGE").toUpperCase()));
                Locale targetLanguage = new Locale(selectedLocale.getLanguage().toUpperCase());
                applyLocale(selectedLocale);
            } else {
                selectedLocale = Locale.getDefault();
                originalLocale = selectedLocale;
                AppUtils.log(" mSelectedLocale " + selectedLocale.getLanguage());
                AppUtils.log(" SMSWrapperConfig.detectLanguageBySim " + GameFlags.detectLanguageBySim);

                // Device locales pt_BR and zh_TW are mapped to the wrapper codes br and zt.
                if (selectedLocale.getLanguage().equalsIgnoreCase("PT") && selectedLocale.getCountry().equalsIgnoreCase("BR")) {
                    selectedLocale = new Locale("br");
                }

                if (selectedLocale.getLanguage().equalsIgnoreCase("ZH") && selectedLocale.getCountry().equalsIgnoreCase("TW")) {
                    selectedLocale = new Locale("ZT");
                }

                AppUtils.log("SMSModel.getCurrentLanguage() " + SmsModel.getSelectedProfileText());

                // With the language detected by the SIM (a LATAM MCC), the current language reported
                // by SmsModel wins over the device locale.
                if (GameFlags.detectLanguageBySim) {
                    selectedLocale = new Locale(SmsModel.getSelectedProfileText());
                }

                Locale targetLanguage = new Locale(selectedLocale.getLanguage().toUpperCase());

                // The final code is saved lowercased, so later runs with a pending sent SMS read
                // the same language back.
                applyLocale(selectedLocale);
                AppUtils.log("Save wrapper language in restoreWrapperLocalization: " + selectedLocale.getLanguage().toLowerCase());
                AppUtils.savePreference("PREFERENCES_SELECTED_LANGUAGE", selectedLocale.getLanguage().toLowerCase());
            }

        }

    }

    public static void clearLocaleState() {}

}
