/*
 * Runs the demo-and-unlock screens shown before a game starts. onCreate reads resource flags, the
 * SIM's MCC and MNC, and the demo time and trial limits. Profiles load through SmsProfileManager,
 * and getAction picks the entry path from the SIM: WAP store, country list, carrier list or SMS
 * buy menu. Every screen change goes through setLayout, which records current and previous layout
 * ids, shows the layout on the UI thread and wires that screen's buttons to one click listener.
 * Nearly all state is static and shared with Start, the listener classes and the loader threads.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.android.wrapper.GameSettings;
import com.solsatra.android.wrapper.HighlightSpan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.Vector;

/**
 * Only the button list, the click listener and disclaimerPending belong to an instance; every
 * other field is static, so that state outlives any one instance and stays as it is across
 * activity restarts within the same process.
 */
public final class SmsModel
{

    /**
     * Holds the loaded profile list and the current, standard and backup profiles. reinitProfile
     * and initProfiles create it when it is null, and the screen code calls it directly, so one of
     * those must run before any layout that reads profiles.
     */
    public static SmsProfileManager profileManager;
    /**
     * Downloaders for the two profile sets. loadTnbProfile and loadDigpProfile cancel the matching
     * player if it is still in progress before they start a new loader thread.
     */
    static XPlayer tnbPlayer;
    static XPlayer digpPlayer;
    static SimInfo simInfo;
    public static boolean isSmsPending;
    public static boolean profilesLoaded;
    public static boolean useCacheProfile;
    public static String buttonLabel;
    public static boolean isExiting;
    public static boolean exitPending;
    public static boolean isClickLocked;
    public static boolean isDialogOpen;
    public static boolean showBuyHint;
    public static boolean sendHdidfv;
    /**
     * Created in onCreate with the default Handler constructor, so it is bound to the looper of
     * the thread that ran onCreate. startDemo2, pauseDemo and resumeDemo post and remove
     * demoTimerTask on it, so onCreate must have run before a demo can start.
     */
    private static Handler demoHandler;
    public static String gamePackage;
    private static String gameActivity;
    public static String wrapperPackage;
    private static int operatorLogoId;
    private static int solsatraLogoId;
    /**
     * Demo length. onCreate reads it from config, requires the raw value to lie between 10000 and
     * 500000, then keeps it in the form AppUtils.encodeTime returns. Every reader turns it back
     * into milliseconds with AppUtils.getTimeMs; pauseDemo subtracts System.currentTimeMillis
     * differences from that value.
     */
    private static long demoTime;
    /**
     * Trial count, kept encoded by AppUtils.encodeAttempts once onCreate has checked it. It is
     * also the default for PREFERENCES_DEMO_ATTEMPTS, so the default and the stored value share
     * one encoding and both go through AppUtils.decodeAttempts.
     */
    public static int demoTrials;
    /**
     * Profiles of the chosen or detected country (in promo builds, the promo profiles for an MCC).
     * getAction and selectOperator rebuild it; fixCarrierButtons, updateBackInBuyMenu and
     * isLanguageChoiceNeeded read it.
     */
    static ArrayList matchingProfiles;
    /**
     * Promo builds only: the state-0 profiles for the same MCC. selectOperator takes the first one
     * as the standard profile, whose price is shown as the regular price next to the promo price.
     */
    static ArrayList standardProfiles;
    /**
     * Built lazily by getCountryList and then reused. fixCountryButtons sorts it in place by name,
     * so later readers see the sorted order.
     */
    private static ArrayList countryList;
    /**
     * Country whose carriers the carrier-selection layout lists. showFirstOperator sets it when
     * only one country exists.
     */
    static CountryInfo selectedCountry;
    public static SmsScreenTimerTask layoutTimerTask;
    /**
     * Countdown started by the SMS-sending layout. showSmsSentSuccess and the unlocked layouts
     * cancel it when silent billing is on, so it does not fire after the outcome is known.
     */
    private static CountDownTimer smsSendingTimerHolder;
    /**
     * Milliseconds of demo left when pauseDemo removed the timer. resumeDemo reposts with it, then
     * sets it back to 0.
     */
    private static long demoRemainingTime;
    static boolean glClubEnabled = false;
    static boolean adsInDemo = false;
    public static LocaleManager smsWrapper = null;
    /**
     * Layout now shown, -1 before the first setLayout. setLayout ignores a request for -1, and
     * onResume and onConfigurationChanged redraw by passing this value back in.
     */
    public static int currentLayoutId = -1;
    /**
     * Layout to return to. setLayout changes it only when moving to a different layout that
     * isDialogLayout accepts, so it names the last screen seen before a dialog-style screen
     * opened.
     */
    private static int previousLayoutId = -1;
    public static boolean isDemoMode = false;
    private static boolean isRecentlyBought = false;
    public static boolean isFinishOnStart = false;
    /**
     * How long each logo screen stays, in milliseconds, before the next layout is scheduled. It is
     * also the delay used when a logo timer cancelled in onPause is scheduled again.
     */
    private static long logoDisplayDelay = 3000L;
    /**
     * System.currentTimeMillis when the demo timer was last started or resumed; pauseDemo uses it
     * to compute the remaining time.
     */
    private static long demoStartedAt = 0L;
    static boolean isCountrySelectionSkipped = false;
    static boolean isRecoveryMode = false;
    static boolean isLegalBack = false;
    private static boolean isCarrierRecovery = false;
    private static boolean isCountryShown = false;
    /**
     * Cache for getAction, with -1 meaning not yet computed. Once set, getAction returns it
     * without looking at the SIM or profiles again, until initLayout resets it.
     */
    private static int actionCode = -1;
    /**
     * Id of the last clicked button; fixHelpButtons reads it to choose the help text and which of
     * the policy and legal buttons to show.
     */
    static int clickedButtonId = -1;
    /**
     * When this count equals the size of the profile list, checkIndiaAirtelFlow switches on
     * simplifiedFlow.
     */
    public static int turkeyProfileCount = 0;
    /**
     * Shortened buy flow. The main menu and buy menu use their _2 buttons, the buy menu hides
     * exit, and startSmsBilling sends the SMS straight away without the promo dialog.
     */
    private static boolean simplifiedFlow = false;
    /**
     * When above 0, a single country profile whose carrier field does not start with "*" still
     * goes through carrier selection, in both getAction and selectOperator.
     */
    public static int wapProfileCount = 0;
    /**
     * Text typed on the code or age screen. onPause saves it and setLayout writes it back into the
     * field, so a pause or redraw keeps the user's input.
     */
    static String enteredCode = "";
    static String enteredAge = "";
    static boolean isMaleChecked = false;
    static boolean isFemaleChecked = false;
    public static boolean isLanguageSelected = false;
    public static boolean isDemoEndedShown;
    public static boolean isDemoEndRequested;
    public static boolean isBuyDialogShown;
    /**
     * ISO country code of the SIM, trimmed, or GameFlags.simCountryOverride when that is set. When
     * it is empty, getAction goes to the store or to country selection instead of matching a
     * country.
     */
    private static String simCountryIso;
    /**
     * SIM MCC followed by MNC as the telephony service reports it. It is the key suffix for the
     * cached profile preferences, so cacheProfile and getCachedProfileForSim address the same
     * entry.
     */
    public static String simOperatorCode;
    /**
     * First three characters of the SIM operator code, and MNC is the rest. For example, an
     * operator code of "12345" gives MCC "123" and MNC "45". Both stay empty when the code is
     * shorter than five characters.
     */
    public static String MCC;
    public static String MNC;
    /**
     * MCC values that isLatamMcc accepts. A match selects the Latam demo time and trial settings
     * and turns on detection of the language from the SIM.
     */
    private static String[] mccList;
    /**
     * Compared with MCC+MNC in the buy menu to give the club buy button a different label.
     */
    private static String latamClaroCode;
    /**
     * Value of profile field 15 (field 17 in promo builds) that makes checkIndiaAirtelFlow set
     * isAirtel.
     */
    private static String airtelCode;
    public static boolean hasCachedTnb;
    public static boolean hasCachedDigp;
    /**
     * The SMS-sending layout starts its countdown only when this equals Start.smsTimeoutMs, so the
     * default of -1 starts none.
     */
    public static int smsSendingDuration;
    /**
     * Set when selectOperator settles on a profile. updateBackInBuyMenu reads it to send back from
     * the buy menu to either carrier or country selection.
     */
    private static boolean isOperatorSelected;
    private static boolean isPaused;
    public static String selectedProfileText;
    public static String languageCode;
    public static String fullVersionUrl;
    public static String gameShareAgeList;
    public static boolean isDemoStartCalled;
    public static boolean isDemoLaunched;
    /**
     * True from startDemo2 until the full game starts. pauseDemo needs it, and onDestroy clears
     * isSmsReady while it is set.
     */
    private static boolean isDemoRunning;
    private static boolean isSmsReady;
    private static boolean useIgpPhd;
    public static int hdidfvUpdate;
    public static boolean useSilentBilling;
    public static boolean forceListTexts;
    public static boolean isUnlockPending;
    public static boolean isUnlockNotified;
    public static Drawable backgroundDrawable;
    public static String orderId;
    public static String defaultUnlockCode;
    public static String orderPrefix;
    /**
     * Resource flag. When set, entering the buy menu from another screen shows
     * layout_confirm_popup first, and back from the buy menu returns to that popup.
     */
    private static boolean isPopupConfirm;
    private static boolean isPromoChecked;
    /**
     * Config value "PromoTime" parsed in startSmsFlow; that value times 60 is stored as the
     * full-price period. For example, "5" stores 300.
     */
    private static long cheatPromoTime;
    public static boolean isPopupSkipped;
    /**
     * Newer screen set. startSmsFlow launches the game directly, several back paths exit, the code
     * screen gets exit, help and new-code buttons, and the input-code layout stops counting as a
     * dialog.
     */
    public static boolean isNewTnbUi;
    private static boolean useLatamNoSim;
    public static boolean isFullGameStarted;
    /**
     * Promo build switch read in onCreate. When on, profiles come from promo lists keyed by MCC,
     * with a separate standard profile for the regular price. When off, onCreate sets
     * SmsProfile.MAX_PROPERTIES to 17.
     */
    public static boolean useTnbPromo;
    public static boolean isPromoState;
    private static boolean isPriceDifferent;
    public static boolean useTnbLocalizedTnc;
    public static boolean isLocalizedTncOn;
    private static boolean isInitialized;
    public static boolean isTnbListLoaded;
    public static boolean isDigpListLoaded;
    public static boolean isDigpLoaded;
    public static boolean isFullGame;
    private static boolean useDisclaimerPopup;
    private static boolean useEncryptedContent;
    public static boolean isForceReinitProfile;
    public static boolean isAirtel;
    public static boolean isAirtelMatched;
    /**
     * Layout style in which buy buttons show the label and the price on two lines, with the label
     * drawn at twice the size and the price at three quarters.
     */
    private static boolean useBlueDesign;
    public static boolean useAgeGate;
    private static boolean removeOneClickFlow;
    /**
     * Guards onCreate so DemoUnlockSettings.requestPhonePermission is asked at most once per
     * process.
     */
    private static boolean isBillingStarted;
    static int selectedGender;
    static boolean isAgeInvalid;
    static boolean isGenderSelected;
    /**
     * Set once the profile loaders have been started or have finished. setLayout restores the
     * wrapper localisation only after this, and the loading layout starts ProfileInitTask only
     * before it.
     */
    public static boolean isProfilesReady;
    /**
     * Latest value from onWindowFocusChanged. onResume copies it into hadFocusOnResume, so that
     * either onResume or the next focus gain redraws the layout, never both.
     */
    private static boolean hasWindowFocus;
    private static boolean hadFocusOnResume;
    private static boolean isFullGameLaunched;
    /**
     * Runnable posted on demoHandler for the whole demo length; startDemo2 attaches the current
     * model to it before posting.
     */
    private static DemoEndTask demoTimerTask;
    public static boolean isDemoEnded;
    /**
     * Shared timer for delayed layout changes, created lazily by scheduleLayout. onPause cancels
     * and drops it on logo screens, and the unlocked layouts drop it under silent billing, so the
     * next schedule makes a fresh Timer.
     */
    private static Timer layoutTimer;
    /**
     * Persisted layout and target layout at the moment scheduleLayout ran; onWindowFocusChanged
     * uses both to reschedule a logo timer that onPause cancelled.
     */
    private static int savedLayout;
    private static int savedLayoutNumber;
    /**
     * Set by onPause when it cancels a logo timer; the next focus gain sees it and schedules the
     * saved layout again.
     */
    private static boolean isTimerPaused;
    private static boolean isDemoPaused;
    /**
     * Loader threads from the last load call. A new load joins the previous thread first, so two
     * loads of the same set never run at once.
     */
    private static Thread tnbLoadThread;
    private static Thread digpLoadThread;
    /**
     * Buttons of the current screen. setLayout replaces the list on every call and gives each
     * entry the shared click listener after the screen-specific code has filled it.
     */
    private ArrayList buttonList;
    /**
     * True while the disclaimer has not been accepted. onCreate shows DisclaimerDialogTask instead
     * of starting the flow while it is set, and onNewIntent only resets the background once it is
     * cleared.
     */
    boolean disclaimerPending = true;
    private View.OnClickListener clickListener;

    /**
     * Gives starting values at class load; demoTimerTask is created here so startDemo2 can attach
     * and post it without a null check.
     */
    static
    {
        Uri.parse("content://com.solsatra.android.magicbox");
        isDemoEndedShown = false;
        isDemoEndRequested = false;
        isBuyDialogShown = false;
        simCountryIso = "";
        simOperatorCode = "";
        MCC = "";
        MNC = "";
        mccList = new String[] {"750", "702", "704", "706", "708", "710", "712", "714", "372", "716", "334", "368", "722",
                "724", "730", "732", "734", "736", "738", "740", "340", "744", "746", "748", "362", "330"};
        latamClaroCode = "73003";
        airtelCode = "255";
        hasCachedTnb = false;
        hasCachedDigp = false;
        smsSendingDuration = -1;
        isOperatorSelected = false;
        isPaused = false;
        selectedProfileText = "";
        languageCode = "";
        fullVersionUrl = "";
        gameShareAgeList = "";
        isDemoStartCalled = false;
        isDemoLaunched = false;
        isDemoRunning = false;
        isSmsReady = false;
        useIgpPhd = false;
        hdidfvUpdate = 0;
        useSilentBilling = true;
        forceListTexts = false;
        isUnlockPending = false;
        isUnlockNotified = false;
        backgroundDrawable = null;
        orderId = "";
        defaultUnlockCode = "11111";
        orderPrefix = "order #";
        isPopupConfirm = false;
        isPromoChecked = false;
        cheatPromoTime = -1L;
        isPopupSkipped = false;
        isNewTnbUi = false;
        useLatamNoSim = false;
        isFullGameStarted = false;
        useTnbPromo = false;
        isPromoState = false;
        isPriceDifferent = false;
        useTnbLocalizedTnc = false;
        isLocalizedTncOn = false;
        isInitialized = false;
        isTnbListLoaded = false;
        isDigpListLoaded = false;
        isDigpLoaded = false;
        isFullGame = false;
        useDisclaimerPopup = false;
        useEncryptedContent = false;
        isForceReinitProfile = false;
        isAirtel = false;
        isAirtelMatched = false;
        useBlueDesign = false;
        useAgeGate = false;
        removeOneClickFlow = false;
        isBillingStarted = false;
        selectedGender = 0;
        isAgeInvalid = false;
        isGenderSelected = false;
        isProfilesReady = false;
        hasWindowFocus = false;
        hadFocusOnResume = false;
        isFullGameLaunched = false;
        demoTimerTask = new DemoEndTask();
        isDemoEnded = false;
        layoutTimer = null;
        savedLayout = 0;
        savedLayoutNumber = 0;
        isTimerPaused = false;
        isDemoPaused = false;
        tnbLoadThread = null;
        digpLoadThread = null;
    }

    /**
     * Creates the click listener that every wired button, including the back button of dialog
     * layouts, shares for this model.
     */
    public SmsModel()
    {
        new ButtonFocusTouchListener(this);
        clickListener = new MenuButtonClickListener(this);
    }

    /**
     * Takes the text between the first "<" and the first ">" of a carrier field, splits it on "|"
     * and compares each code with MNC, ignoring case. For example, "Name<01|02>" with MNC "02"
     * returns true. An empty field or empty MNC returns false, and the field must contain both
     * brackets.
     */
    private static boolean isMncListed(String mncField)
    {
        if(mncField == null || mncField.length() <= 0 || MNC == null || MNC.length() <= 0)
            return false;
        String mncCodes[] = mncField.substring(mncField.indexOf("<") + 1, mncField.indexOf(">")).split("\\|");
        for(int i = 0; i < mncCodes.length; i++)
            if(mncCodes[i].equalsIgnoreCase(MNC))
                return true;

        return false;
    }

    /**
     * Decides whether the SIM matches a carrier field such as "*A<01|02>~B[12345]": a leading "*"
     * is dropped and the rest is split on "~". Entries with "[...]" list full MCC+MNC codes, the
     * others "<...>" MNC codes. With MCC "123" and MNC "45", entry A yields "01" and "02", then
     * finds no further delimiter and moves on; entry B matches "12345" and the call returns true.
     */
    public static boolean isCarrierMatch(String carrierField)
    {
        if(carrierField != null && carrierField.length() > 0 && MNC != null && MNC.length() > 0)
        {
            AppUtils.log(" --------------- allCarriersName " + carrierField);
            String carrierEntries[] = splitCarriers(carrierField.charAt(0) == '*' ? carrierField.substring(1, carrierField.length()) : carrierField);
            carriers:
            for(int j = 0; j < carrierEntries.length; j++)
            {
                String entry = carrierEntries[j];
                if(entry == null)
                    continue;
                // An entry that has neither "<" nor "[" ends the whole call with false, so later
                // entries are never tried.
                int delimiter = entry.indexOf('<');
                int squareBracket = entry.indexOf('[');
                String wanted = null;
                char closer;
                // "[...]" lists hold MCC+MNC codes, "<...>" lists hold MNC codes only
                if(squareBracket == -1)
                {
                    wanted = MNC;
                    closer = '>';
                } else
                {
                    if(MNC != null)
                        wanted = MCC + MNC;
                    closer = ']';
                    delimiter = squareBracket;
                }
                if(delimiter == -1)
                    return false;
                if(MNC != null)
                {
                    int codeStart;
                    // Each pass reads one code: from just after the last delimiter up to the next
                    // "|" or, when no "|" is left, the closing bracket. When neither is found the
                    // list is used up and the next carrier entry is tried.
                    do
                    {
                        codeStart = delimiter + 1;
                        delimiter = entry.indexOf('|', codeStart);
                        if(delimiter == -1)
                            delimiter = entry.indexOf(closer, codeStart);
                        if(delimiter == -1)
                            continue carriers;
                        AppUtils.log("strToCheck= " + wanted + " carrierName.substring(index, lastIndex)) " + entry.substring(codeStart, delimiter));
                    } while(!wanted.equals(entry.substring(codeStart, delimiter)));
                    AppUtils.log(" check MCCMNC = true");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits on "~" and keeps empty pieces, so "a~~b" gives "a", "" and "b", and a trailing "~"
     * adds a final empty piece. A null field returns null.
     */
    private static String[] splitCarriers(String carrierField)
    {
        String parts[] = null;
        if(carrierField != null)
        {
            String rest = new String(carrierField);
            Vector partList = new Vector();
            int tilde;
            do
            {
                tilde = rest.indexOf('~');
                if(tilde == -1)
                    partList.addElement(rest);
                else
                {
                    partList.addElement(rest.substring(0, tilde));
                    rest = rest.substring(tilde + 1, rest.length());
                }
            } while(tilde != -1);
            parts = new String[partList.size()];
            partList.copyInto(parts);
        }
        return parts;
    }

    /**
     * Turns the profile text markers into HTML for Html.fromHtml. For example,
     * "Price^(BULLET)Note" becomes "Price<BR>*Note", and the red markers become an opening and
     * closing font tag.
     */
    private static String formatLegalText(String legalText)
    {
        StringBuffer buffer = new StringBuffer(legalText);
        replaceAllInBuffer(buffer, "^", "<BR>");
        replaceAllInBuffer(buffer, "(BULLET)", "*");
        replaceAllInBuffer(buffer, "(FONT_RED_BEGIN)", "<font color='#ff0000'>");
        replaceAllInBuffer(buffer, "(FONT_RED_END)", "</font>");
        return buffer.toString();
    }

    /**
     * A non-empty cached profile for the operator code sets hasCachedTnb to true as a side effect
     * and returns true. An absent or empty entry returns false and leaves the flag as it was.
     */
    public static boolean hasCachedProfile(String operatorCode)
    {
        String cachedProfile = AppUtils.getPreferenceString((new StringBuilder()).append("PREFERENCES_CACHED_PROFILE").append(operatorCode).toString());
        if(cachedProfile == null || cachedProfile != null && cachedProfile.length() == 0)
            return false;
        else
            return hasCachedTnb = true;
    }

    /**
     * Keyed by simOperatorCode, so hasCachedProfileForSim and getCachedProfileForSim read back the
     * same entry.
     */
    public static void cacheProfile(String profile)
    {
        AppUtils.setPreference((new StringBuilder()).append("PREFERENCES_CACHED_PROFILE").append(simOperatorCode).toString(), profile);
    }

    public static void cachePromoProfile(String profile)
    {
        AppUtils.setPreference((new StringBuilder()).append("PREFERENCES_CACHED_DIGP_PROFILE_FOR_PROMO_BUILD").append(simOperatorCode).toString(), profile);
    }

    /**
     * For Thai with the promo build, replaces that escaped sequence in the cached text with "THB"
     * before returning it.
     */
    public static String getCachedProfile(String s)
    {
        s = AppUtils.getPreferenceString((new StringBuilder()).append("PREFERENCES_CACHED_PROFILE").append(s).toString());
        if(languageCode.equalsIgnoreCase("TH") && useTnbPromo)
            s = s.replaceAll("\u0E1A\u0E32\u0E17", "THB");
        return s;
    }

    /**
     * Maps the wrapper's language codes to the locale codes its resources use: SP to es, BZ to br,
     * ZH-TW to zt, ZH-SC to zh; any other code is passed through. An empty code selects
     * Locale.getDefault. The result is a new Resources built from the app's assets and display
     * metrics with that configuration.
     */
    public static Resources getLocalizedResources(String language)
    {
        String localeCode = language;
        if(language.equalsIgnoreCase("SP"))
            localeCode = "es";
        else
        if(language.equalsIgnoreCase("BZ"))
            localeCode = "br";
        else
        if(language.equalsIgnoreCase("ZH-TW"))
            localeCode = "zt";
        else
        if(language.equalsIgnoreCase("ZH-SC"))
            localeCode = "zh";
        Configuration configuration = AppUtils.getContext().getResources().getConfiguration();
        if(TextUtils.isEmpty(localeCode))
            configuration.locale = Locale.getDefault();
        else
            configuration.locale = new Locale(localeCode);
        return new Resources(AppUtils.getContext().getAssets(), AppUtils.getContext().getResources().getDisplayMetrics(), configuration);
    }

    /**
     * Records the persisted current layout and the target layout, so onWindowFocusChanged can
     * schedule the same change again if onPause cancels the timer. A period of 0 schedules the
     * task once; otherwise it repeats every period milliseconds.
     */
    private void scheduleLayout(int layoutId, long delay, long period)
    {
        savedLayout = AppUtils.getPreferenceInt("PREFERENCES_CURRENT_LAYOUT", 0);
        savedLayoutNumber = layoutId;
        isTimerPaused = false;
        layoutTimerTask = new SmsScreenTimerTask(this, layoutId);
        if(layoutTimer == null)
            layoutTimer = new Timer();
        if(period == 0L)
            layoutTimer.schedule(layoutTimerTask, delay);
        else
            layoutTimer.schedule(layoutTimerTask, delay, period);
    }

    /**
     * Visibility 8 is View.GONE, so the button also stops taking space in its layout.
     */
    private static void hideButton(Button button)
    {
        button.setVisibility(8);
    }

    /**
     * Marks a promo price on a buy button. For example, with "Buy\n$5", regular "$5" and sale
     * "$3", no blue design and promo showable, the text becomes "Buy\n$5 $3". The regular price at
     * 4..6 gets HighlightSpan and the sale price at 7..9 turns red. With equal prices, only the
     * non-blue design sets the text, unstyled.
     */
    private static void setPromoPriceText(Button button, String text, String regularPrice, String salePrice)
    {
        AppUtils.log((new StringBuilder()).append("setPromoPriceForTextView - text: ").append(text).append("; standardPrice: ").append(regularPrice).append("; promoPrice: ").append(salePrice).toString());
        if(regularPrice.equals(salePrice))
        {
            if(!useBlueDesign)
                button.setText(text, TextView.BufferType.SPANNABLE);
        } else
        {
            // In the blue design the button already carries label and price, so its current text
            // is the base; otherwise the text parameter is the base, and text is emptied until a
            // base containing the regular price is chosen.
            String shownText;
            if(useBlueDesign)
            {
                shownText = button.getText().toString();
                AppUtils.log((new StringBuilder()).append("button.getText().toString() - text: ").append(shownText).toString());
            } else
            {
                shownText = text;
                text = "";
            }
            int regularStart = shownText.indexOf(regularPrice);
            // When the regular price is not in the base, the sale price is swapped back to the
            // regular one so both can be placed. If even that fails, text stays empty (or the
            // caller's text in the blue design) and regularStart comes out -1.
            if(regularStart < 0)
            {
                String promoReplaced = shownText.replace(salePrice, regularPrice);
                if(promoReplaced.indexOf(regularPrice) != -1)
                    text = promoReplaced;
                regularStart = text.indexOf(regularPrice);
            } else
            {
                text = shownText;
            }
            String markedText;
            // When DemoUnlockReceiver.canShowPromo allows, both prices are shown with the regular
            // one highlighted; otherwise the regular price is simply replaced by the sale price,
            // which is drawn in red.
            if(DemoUnlockReceiver.canShowPromo(AppUtils.getContext()))
                markedText = text.replace(regularPrice, (new StringBuilder()).append(regularPrice).append(" ").append(salePrice).toString());
            else
                markedText = text.replace(regularPrice, salePrice);
            int regularEnd = regularPrice.length() + regularStart;
            int saleStart = regularEnd + 1;
            int saleEnd = salePrice.length() + saleStart;
            SpannableString styledText = new SpannableString(markedText);
            if(DemoUnlockReceiver.canShowPromo(AppUtils.getContext()))
            {
                styledText.setSpan(new HighlightSpan(0xffff0000), regularStart, regularEnd, 33);
                styledText.setSpan(new ForegroundColorSpan(0xffff0000), saleStart, saleEnd, 33);
            } else
            {
                styledText.setSpan(new ForegroundColorSpan(0xffff0000), markedText.indexOf(salePrice), markedText.indexOf(salePrice) + salePrice.length(), 33);
            }
            button.setText(styledText, TextView.BufferType.SPANNABLE);
            // Blue design: text before the price is drawn at twice the size and the price part at
            // three quarters, the same split the menus use for label and price.
            if(useBlueDesign)
            {
                Spannable spannable = (Spannable)button.getText();
                spannable.setSpan(new RelativeSizeSpan(2.0F), 0, regularStart - 1, 33);
                spannable.setSpan(new RelativeSizeSpan(0.75F), regularStart, markedText.length(), 33);
            }
        }
    }

    /**
     * A country without an ISO2 code sends the user to the WAP store. Otherwise it collects that
     * country's profiles, and the first one whose MNC list holds the SIM's MNC goes straight to
     * the buy menu (not in recovery). Failing that, several profiles lead to carrier selection,
     * and a single one is bought by SMS or sent to the store.
     */
    private void selectOperator(CountryInfo country)
    {
        if(country.countryCodeIso2 == null)
        {
            openWapStore();
            return;
        }
        isOperatorSelected = false;
        ArrayList profiles = profileManager.getProfileList();
        matchingProfiles = new ArrayList();
        standardProfiles = new ArrayList();
        // In promo builds the next lines replace this list with the one from
        // getPromoProfilesInCountry, keyed by the country's MCC list and the current promo state.
        matchingProfiles.clear();
        if(!useTnbPromo)
        {
            Iterator iterator = profiles.iterator();
            while(iterator.hasNext())
            {
                SmsProfile smsprofile = (SmsProfile)iterator.next();
                if(smsprofile.getCountry().equals(country))
                    matchingProfiles.add(smsprofile);
            }
        } else
        {
            matchingProfiles = profileManager.getPromoProfilesInCountry(country.countryCodeMcc, SmsProfileManager.getPromoState());
            standardProfiles = profileManager.getPromoProfilesInCountry(country.countryCodeMcc, 0);
            AppUtils.log("Select Operator CurrentProfile In List");
            Iterator iterator1 = matchingProfiles.iterator();
            while(iterator1.hasNext())
                AppUtils.log((new StringBuilder()).append("p ID =").append(((SmsProfile)iterator1.next()).getValue(0)).toString());
        }
        boolean profileSelected = false;
        Iterator iterator2 = matchingProfiles.iterator();
        while(iterator2.hasNext())
        {
            SmsProfile matchingProfile = (SmsProfile)iterator2.next();
            // In recovery mode the MNC match is skipped, so the user always chooses the carrier
            // again.
            if(!isMncListed(matchingProfile.getValue(3)) || isRecoveryMode)
                continue;
            AppUtils.log(" setCurrentProfile at selectOperator 1 ");
            profileManager.setCurrentProfile(matchingProfile);
            selectedProfileText = getProfileText(14, 0);
            if(GameFlags.detectLanguageBySim)
                LocaleManager.clearLocaleState();
            setLayout(R.layout.layout_sms_buy_menu);
            isOperatorSelected = true;
            profileSelected = true;
            break;
        }
        if(!profileSelected)
        {
            // Several profiles and no MNC match: the user picks a carrier. isCarrierRecovery lets
            // back from the buy menu return to this list.
            if(matchingProfiles.size() > 1)
            {
                setLayout(R.layout.layout_carrier_selection);
                fixCarrierButtons(country);
                if(isRecoveryMode)
                    isCarrierRecovery = true;
                return;
            }
            // From here the list holds a single profile, which the code reads with get(0).
            String s = ((SmsProfile)matchingProfiles.get(0)).getValue(3);
            // A single profile still goes to carrier selection when WAP profiles exist and its
            // carrier field is not a starred list, or when the SIM gave no MNC.
            if(wapProfileCount > 0 && s != null && !s.startsWith("*") || MNC.equalsIgnoreCase("") || MNC == null)
            {
                setLayout(R.layout.layout_carrier_selection);
                fixCarrierButtons(country);
                if(isRecoveryMode)
                    isCarrierRecovery = true;
                return;
            }
            AppUtils.log(" setCurrentProfile at selectOperator 2 ");
            profileManager.setCurrentProfile((SmsProfile)matchingProfiles.get(0));
            selectedProfileText = getProfileText(14, 0);
            // A WAP profile is bought through the store; any other becomes current, with the first
            // standard profile (promo builds) supplying the regular price.
            if(isWapProfile((SmsProfile)matchingProfiles.get(0)))
            {
                openWapStore();
            } else
            {
                AppUtils.log(" setCurrentProfile at selectOperator 3 ");
                profileManager.setCurrentProfile((SmsProfile)matchingProfiles.get(0));
                if(standardProfiles != null && standardProfiles.size() > 0)
                    profileManager.setStandardProfile((SmsProfile)standardProfiles.get(0));
                selectedProfileText = getProfileText(14, 0);
                setLayout(R.layout.layout_sms_buy_menu);
                isOperatorSelected = true;
            }
            if(GameFlags.detectLanguageBySim)
                LocaleManager.clearLocaleState();
        }
    }

    /**
     * Static bridge through which the listener classes reach the private selectOperator for the
     * tapped country.
     */
    static void onCountrySelected(SmsModel smsmodel, CountryInfo country)
    {
        smsmodel.selectOperator(country);
    }

    /**
     * Replaces every occurrence in place. The next search starts one character after the inserted
     * text begins, so a replacement must not hold the target after its first character; none of
     * formatLegalText's replacements do.
     */
    private static void replaceAllInBuffer(StringBuffer buffer, String target, String replacement)
    {
        int index = buffer.indexOf(target);
        int targetLength = target.length();
        for(; index != -1; index = buffer.indexOf(target, index + 1))
        {
            buffer.delete(index, index + targetLength);
            buffer.insert(index, replacement);
        }

    }

    /**
     * Lets listener classes clear disclaimerPending from outside; it always returns false.
     */
    static boolean clearEnterConfirmed(SmsModel smsmodel, boolean flag)
    {
        smsmodel.disclaimerPending = false;
        return false;
    }

    /**
     * A profile is WAP when field 6 is "WAP". A null profile also counts as WAP, which sends
     * callers without a profile down the store path.
     */
    public static boolean isWapProfile(SmsProfile smsprofile)
    {
        if(smsprofile != null)
        {
            String s = smsprofile.getValue(6);
            return s != null && s.equals("WAP");
        } else
        {
            return true;
        }
    }

    /**
     * Reads slot 14 of the current profile at textIndex; the promo and non-promo branches read the
     * same slot. Callers pair indexes with list-text fallbacks: 2 with unlock_buy_screen, 7 with
     * ok, 8 with later, 9 with tnc_title, 10 with resend_confirm, 12 with price_postfix.
     */
    public static String getProfileText(int i, int textIndex)
    {
        if(!useTnbPromo)
            return profileManager.getCurrentProfile().getProperty(14, textIndex);
        else
            return profileManager.getCurrentProfile().getProperty(14, textIndex);
    }

    /**
     * Without a current profile it shows the first operator step instead. Index 4 is prefixed with
     * a bullet and the club header. The first "(SERVER_NUMBER)" is replaced by profile field 12,
     * then the markers are formatted and the HTML is parsed into the view.
     */
    private void setHtmlText(int viewId, int textIndex)
    {
        if(profileManager.getCurrentProfile() == null)
        {
            showFirstOperator();
            return;
        }
        String html = "";
        if(textIndex == 4)
            html = (new StringBuilder()).append(html).append("^(BULLET)").append(Start.activity.getString(R.string.MAINTEXT_TYC_GLCLUB_HEADER)).toString();
        html = (new StringBuilder()).append(html).append(profileManager.getCurrentProfile().getProperty(14, textIndex)).toString();
        ((TextView)Start.activity.findViewById(viewId)).setText(Html.fromHtml(formatLegalText(replacePlaceholder(html, "(SERVER_NUMBER)", profileManager.getCurrentProfile().getValue(12)))));
    }

    /**
     * Replaces only the first occurrence. For example, ("(PRICE) now", "(PRICE)", "2 EUR") gives
     * "2 EUR now"; text without the placeholder comes back unchanged.
     */
    public static String replacePlaceholder(String text, String placeholder, String value)
    {
        int index = text.indexOf(placeholder);
        if(index != -1)
            return text.substring(0, index) + value + text.substring(index + placeholder.length(), text.length());
        else
            return text;
    }

    /**
     * Case-insensitive check that keeps carrier buttons from repeating a name already in the list.
     */
    private static boolean isButtonTextListed(ArrayList buttons, String label)
    {
        for(Iterator iterator = buttons.iterator(); iterator.hasNext();)
            if(((String)((Button)iterator.next()).getText()).equalsIgnoreCase(label))
                return true;

        return false;
    }

    /**
     * Fills the carrier list with one button per distinct carrier name, tagged with its profile
     * and given an id from 2245 upward in order. Starred fields give a button for each name
     * between a "*" or "~" and the next "<". Other fields use the text before "<", and promo
     * builds use "name|profileId" pairs from the manager. An other-operators button with id 333
     * ends the list.
     */
    private void fixCarrierButtons(CountryInfo country)
    {
        AppUtils.log(" fixCarrierButtons ");
        // With no matching profiles yet there is nothing to list, so country selection is shown
        // instead.
        if(matchingProfiles == null)
        {
            setLayout(R.layout.layout_country_selection);
            return;
        }
        LinearLayout linearlayout = (LinearLayout)Start.activity.findViewById(R.id.menu_carrier_selection);
        linearlayout.removeAllViews();
        ArrayList buttons = new ArrayList();
        int i = 0;
        if(!useTnbPromo)
        {
            for(Iterator iterator = matchingProfiles.iterator(); iterator.hasNext();)
            {
                SmsProfile smsprofile = (SmsProfile)iterator.next();
                Button button = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
                String carrierField = smsprofile.getValue(3);
                AppUtils.log(" carrier " + carrierField);
                if(carrierField != null && carrierField.startsWith("*"))
                {
                    // "*" marks a list of carriers separated by "~", each followed by its "<...>" code list
                    for(int marker = 0; marker < carrierField.length(); marker++)
                    {
                        if(carrierField.charAt(marker) != '~' && carrierField.charAt(marker) != '*')
                            continue;
                        Button carrierButton = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
                        int codeList;
                        // Scans forward to the "<" that ends the name, so every name in a starred
                        // field must be followed by its code list; for example, "*A<01>~B<02>"
                        // gives the names "A" and "B".
                        for(codeList = marker; carrierField.charAt(codeList) != '<'; codeList++);
                        String carrierName = carrierField.substring(marker + 1, codeList);
                        if(!isButtonTextListed(buttons, carrierName))
                        {
                            carrierButton.setText(carrierName);
                            carrierButton.setId(i + 2245);
                            carrierButton.setTag(smsprofile);
                            carrierButton.setOnClickListener(clickListener);
                            buttons.add(carrierButton);
                            i++;
                        }
                    }

                    continue;
                }
                if(carrierField != null)
                {
                    // The name is the text before "<", for example "Name<01|02>" gives "Name"; a
                    // field without "<" is used whole.
                    int j = carrierField.indexOf('<');
                    if(j != -1)
                        carrierField = carrierField.substring(0, j);
                    if(!isButtonTextListed(buttons, carrierField))
                    {
                        button.setText(carrierField);
                        button.setId(i + 2245);
                        button.setTag(smsprofile);
                        button.setOnClickListener(clickListener);
                        buttons.add(button);
                        i++;
                    }
                }
            }

        } else
        {
            ArrayList carrierNames;
            // Promo carrier names come from the tapped country's MCC list, else from the current
            // profile's country, else from the SIM's MCC.
            if(country != null)
                carrierNames = profileManager.getCarrierNamesInCountry(country.countryCodeMcc, SmsProfileManager.getPromoState());
            else
            if(profileManager.getCurrentProfile() != null)
                carrierNames = profileManager.getCarrierNamesInCountry(profileManager.getCurrentProfile().getCountry().countryCodeMcc, SmsProfileManager.getPromoState());
            else
                carrierNames = profileManager.getCarrierNamesInCountry(MCC, SmsProfileManager.getPromoState());
            for(Iterator iterator1 = carrierNames.iterator(); iterator1.hasNext();)
            {
                String nameAndId = (String)iterator1.next();
                Button carrierButton = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
                AppUtils.log((new StringBuilder()).append(" carrier name and ID ").append(nameAndId).toString());
                String carrierName = nameAndId.split("\\|")[0];
                String profileId = nameAndId.split("\\|")[1];
                AppUtils.log((new StringBuilder()).append(" carrier name= ").append(carrierName).append(" ID= ").append(profileId).toString());
                if(!isButtonTextListed(buttons, carrierName))
                {
                    carrierButton.setText(carrierName);
                    carrierButton.setId(i + 2245);
                    carrierButton.setTag(profileManager.getProfile(profileId));
                    carrierButton.setOnClickListener(clickListener);
                    buttons.add(carrierButton);
                    i++;
                }
            }

        }
        Button otherButton = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
        otherButton.setText(Start.activity.getString(R.string.MENUITEM_OTHER_OPERATORS));
        otherButton.setId(333);
        otherButton.setOnClickListener(clickListener);
        buttons.add(otherButton);
        // Moves the first button whose text equals the other-operators label to the end, so it is
        // always placed last in the layout.
        int buttonTotal = buttons.size();
        for(int buttonIndex = 0; buttonIndex < buttonTotal; buttonIndex++)
        {
            if(!((String)((Button)buttons.get(buttonIndex)).getText()).equals(Start.activity.getResources().getString(R.string.MENUITEM_OTHER_OPERATORS)))
                continue;
            Button swapped = (Button)buttons.get(buttonIndex);
            buttons.set(buttonIndex, buttons.get(buttonTotal - 1));
            buttons.set(buttonTotal - 1, swapped);
            break;
        }

        int position = 0;
        for(Iterator iterator2 = buttons.iterator(); iterator2.hasNext();)
        {
            Button listedButton = (Button)iterator2.next();
            listedButton.setOnClickListener(clickListener);
            linearlayout.addView(listedButton, position);
            position++;
        }

    }

    /**
     * Reads plain field index of the current profile, the same in both promo modes. Fields used in
     * this class include 0 profile id, 2 country name, 3 carrier field, 4 formatted price, 12
     * short code and 17 flow id.
     */
    public static String getProfileField(int index)
    {
        if(!useTnbPromo)
            return profileManager.getCurrentProfile().getValue(index);
        else
            return profileManager.getCurrentProfile().getValue(index);
    }

    /**
     * Dialog layouts are the ones after which back returns to previousLayoutId and whose back
     * button setLayout wires. The input-code layout counts as one only in the old UI.
     */
    private static boolean isDialogLayout(int layoutId)
    {
        boolean isDialog = true;
        switch(layoutId)
        {
        case R.layout.layout_carrier_selection:
        case R.layout.layout_country_selection:
        case R.layout.layout_glclub_more_tyc:
        case R.layout.layout_glclub_tyc:
        case R.layout.layout_help:
        case R.layout.layout_input_wrong_code:
        case R.layout.layout_join_glclub:
        case R.layout.layout_legal:
        case R.layout.layout_legal_glclub:
        case R.layout.layout_note_recovery:
        case R.layout.layout_sms_buy_menu:
        case R.layout.layout_sms_confirm:
        case R.layout.layout_will_play_demo:
            break;

        case R.layout.layout_input_code:
            if(isNewTnbUi)
                isDialog = false;
            break;

        default:
            isDialog = false;
            break;
        }
        return isDialog;
    }

    /**
     * Maps getAction results to screens: 0 opens the WAP store, 1 and 2 show country selection, 3
     * carrier selection and 4 the buy menu. Any other value does nothing.
     */
    final void handleAction(int i)
    {
        AppUtils.log((new StringBuilder()).append("********* SMSModel: getTheGame: action: ").append(i).toString());
        switch(i)
        {
        case 0:
            openWapStore();
            return;

        case 1:
        case 2:
            setLayout(R.layout.layout_country_selection);
            return;

        case 3:
            setLayout(R.layout.layout_carrier_selection);
            return;

        case 4:
            setLayout(R.layout.layout_sms_buy_menu);
            return;
        }
    }

    /**
     * Negative ids are skipped instead of looked up; an id the current layout lacks would fail on
     * the cast result.
     */
    private static void hideButtonById(int viewId)
    {
        if(viewId >= 0)
            ((Button)Start.activity.findViewById(viewId)).setVisibility(8);
    }

    /**
     * Uses the current profile, or the embedded one when none is set. It returns that same profile
     * only if one of its "~" entries contains the wanted name and, when checkMccMnc is set, also
     * passes isCarrierMatch; otherwise it returns null.
     */
    private static SmsProfile findProfileByCarrier(String wantedCarrier, boolean checkMccMnc)
    {
        SmsProfile smsprofile = profileManager.getCurrentProfile();
        if(smsprofile == null)
        {
            smsprofile = SmsProfileManager.loadEmbeddedProfile();
            if(smsprofile == null)
                return null;
        }
        AppUtils.log((new StringBuilder()).append("ProfileFollowCarrierName = ").append(wantedCarrier).toString());
        String carrierField = smsprofile.getValue(3);
        if(carrierField == null)
            return null;
        if(carrierField.indexOf(wantedCarrier) != -1)
        {
            String carrierEntries[] = splitCarriers(carrierField.charAt(0) == '*' ? carrierField.substring(1, carrierField.length()) : carrierField);
            for(int i = 0; i < carrierEntries.length; i++)
            {
                AppUtils.log((new StringBuilder()).append("allCarriersNameArray = ").append(carrierEntries[i]).toString());
                if(carrierEntries[i].indexOf(wantedCarrier) != -1 && (!checkMccMnc || isCarrierMatch(carrierEntries[i])))
                    return smsprofile;
            }

            return null;
        }
        return null;
    }

    /**
     * The code is right when it equals AppUtils.computeUnlockCode of the unique code stored in
     * onCreate. Success clears the typed code, persists PREFERENCES_GAME_UNLOCKED and shows the
     * unlocked screen; UnlockScreen.onUnlocked runs even if the inbox read below fails. A wrong
     * code shows the wrong-code layout in the new UI, or a message and try-again label on the same
     * screen in the old one.
     */
    static void checkUnlockCode(SmsModel smsmodel)
    {
        enteredCode = ((EditText)Start.activity.findViewById(R.id.editText_input_code)).getText().toString();
        if(AppUtils.computeUnlockCode(AppUtils.getPreferenceString("PREFERENCES_UNIQUE_CODE")).equals(enteredCode))
        {
            enteredCode = "";
            AppUtils.setPreference("PREFERENCES_GAME_UNLOCKED", Boolean.valueOf(true));
            smsmodel.setLayout(R.layout.layout_unlocked);
            try
            {
                // Under silent billing with ads enabled and an SMS already sent, it walks the
                // inbox until a body passes Start.isValidUnlockCode; the bodies are only logged
                // here.
                if(useSilentBilling && GameFlags.adsEnabled && AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
                {
                    AppUtils.log("********* Read SMS from inbox 3 *********");
                    Uri uri = Uri.parse("content://sms/inbox");
                    Cursor cursor = Start.activity.getContentResolver().query(uri, null, null, null, null);
                    String s;
                    do
                    {
                        if(!cursor.moveToNext())
                            break;
                        s = cursor.getString(cursor.getColumnIndex("body"));
                        AppUtils.log((new StringBuilder()).append(" SMS content :").append(s).toString());
                    } while(!Start.isValidUnlockCode(s));
                }
            }
            catch(Exception exception)
            {
                AppUtils.log((new StringBuilder()).append("********* Read SMS from inbox : Exception: 3 ").append(exception).toString());
            }
            UnlockScreen.onUnlocked();
        } else
        if(isNewTnbUi)
            smsmodel.setLayout(R.layout.layout_input_wrong_code);
        else
        {
            TextView wrongCodeText = (TextView)Start.activity.findViewById(R.id.textView_wrong_code);
            wrongCodeText.setText(R.string.MAINTEXT_UNLOCK_FAILED);
            wrongCodeText.setVisibility(0);
            ((Button)Start.activity.findViewById(R.id.button_confirm_code)).setText(R.string.MENUITEM_UNLOCK_TRY_AGAIN);
        }
    }

    /**
     * Uses AppUtils.smsPlatformId unless it is null, empty or "0", in which case the PHONE-MODEL
     * app property is returned.
     */
    public static String getPlatformId()
    {
        String configuredId = AppUtils.smsPlatformId;
        String platformId = configuredId;
        if(configuredId == null || configuredId.equalsIgnoreCase("") || configuredId.equalsIgnoreCase("0"))
        {
            platformId = javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "PHONE-MODEL");
            AppUtils.log((new StringBuilder()).append("3 Platform ID from PHONE-MODEL = ").append(platformId).toString());
            return platformId;
        } else
        {
            AppUtils.log((new StringBuilder()).append("1 Platform ID from SMSUtils.SMS_PLATFORMID = ").append(platformId).toString());
            return platformId;
        }
    }

    public static boolean isSmsAvailable()
    {
        return isSmsReady;
    }

    public static CharSequence formatPrice(String text, String price)
    {
        return replacePlaceholder(text, "(PRICE)", price);
    }

    public static String getSelectedProfileText()
    {
        return selectedProfileText;
    }

    /**
     * Only in the old UI, with a demo running and not already paused. The remaining time is the
     * full demo length minus the time since demoStartedAt; for example, a 60000 ms demo started
     * 45000 ms ago leaves 15000, and the posted timer is removed.
     */
    public static void pauseDemo()
    {
        AppUtils.log((new StringBuilder()).append("SMSModel: PauseDemo remainTime: ").append(false).toString());
        if(!isNewTnbUi && demoHandler != null && !isDemoPaused && isDemoRunning && AppUtils.isPreferenceTrue("PREFERENCES_DEMO_APPLICATION_END"))
        {
            demoRemainingTime = AppUtils.getTimeMs(demoTime) - (System.currentTimeMillis() - demoStartedAt);
            AppUtils.log("SMSModel: PauseDemo remainTime: " + demoRemainingTime);
            demoHandler.removeCallbacks(demoTimerTask);
            isDemoPaused = true;
        }
    }

    /**
     * Reposts the timer with the saved remainder. demoStartedAt is moved back so a later pause
     * computes correctly: with 60000 ms total and 15000 left it becomes now minus 45000. A
     * remainder of 1000 ms or less is posted as 1000 ms without moving demoStartedAt.
     */
    public static void resumeDemo()
    {
        AppUtils.log((new StringBuilder()).append("SMSModel: ResumeDemo remainTime: ").append(false).append(" isGLAdsAvailable false").toString());
        if(!isNewTnbUi && demoHandler != null && isDemoPaused)
        {
            AppUtils.log("SMSModel: ResumeDemo remainTime: " + demoRemainingTime);
            if(demoRemainingTime > 1000L)
            {
                demoHandler.postDelayed(demoTimerTask, demoRemainingTime);
                demoStartedAt = System.currentTimeMillis() - (AppUtils.getTimeMs(demoTime) - demoRemainingTime);
            } else
            {
                demoHandler.postDelayed(demoTimerTask, 1000L);
            }
            demoRemainingTime = 0L;
            isDemoPaused = false;
        }
    }

    /**
     * True only for platform types 1, 7 and 8.
     */
    public static boolean isSupportedPlatform()
    {
        switch(AppUtils.getPlatformType())
        {
        default:
            return false;

        case 1:
        case 7:
        case 8:
            return true;
        }
    }

    public static boolean hasCachedProfileForSim()
    {
        return hasCachedProfile(simOperatorCode);
    }

    /**
     * A non-empty cached promo profile for this SIM sets hasCachedDigp as a side effect; an empty
     * one leaves it unchanged.
     */
    public static boolean hasCachedDigpForPromo()
    {
        String s = AppUtils.getPreferenceString((new StringBuilder()).append("PREFERENCES_CACHED_DIGP_PROFILE_FOR_PROMO_BUILD").append(simOperatorCode).toString());
        if(s == null || s != null && s.length() == 0)
            return false;
        else
            return hasCachedDigp = true;
    }

    public static String getCachedProfileForSim()
    {
        return getCachedProfile(simOperatorCode);
    }

    public static String getCachedDigpForPromo()
    {
        return AppUtils.getPreferenceString((new StringBuilder()).append("PREFERENCES_CACHED_DIGP_PROFILE_FOR_PROMO_BUILD").append(simOperatorCode).toString());
    }

    /**
     * Joins five app properties with ":" in the order product id, GGI, version, platform and shop;
     * a missing property is appended as the text "null".
     */
    public static String getGameInfo()
    {
        String s = (new StringBuilder()).append(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-PRODUCT-ID")).append(":").toString();
        s = (new StringBuilder()).append(s).append(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-GGI")).append(":").toString();
        s = (new StringBuilder()).append(s).append(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDlet-Version")).append(":").toString();
        s = (new StringBuilder()).append(s).append(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-PLATFORM")).append(":").toString();
        return (new StringBuilder()).append(s).append(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-SHOP")).toString();
    }

    /**
     * True when slot 14 index 4 of the current profile holds real text; an empty value or the
     * literal "null" counts as absent.
     */
    public static boolean hasGlClubCode()
    {
        String s = null;
        if(profileManager.getCurrentProfile() != null)
            s = profileManager.getCurrentProfile().getProperty(14, 4);
        return s != null && !s.equals("") && !s.equals("null");
    }

    /**
     * Reads GAME-IGP-CODE from the app properties, or falls back to the stored preference with an
     * empty value turned into null. Any non-null result is saved back to PREFERENCES_IGP_CODE.
     */
    public static String getIgpCode()
    {
        String igpCode;
        if(Start.activity instanceof Activity)
        {
            igpCode = javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-IGP-CODE");
        } else
        {
            igpCode = AppUtils.getPreferenceStringOrDefault("PREFERENCES_IGP_CODE", null);
            if(igpCode == null || igpCode.equalsIgnoreCase(""))
                igpCode = null;
        }
        if(igpCode != null)
            AppUtils.setPreference("PREFERENCES_IGP_CODE", igpCode);
        AppUtils.log((new StringBuilder()).append(" Get IGP code from GAME-IGP-CODE = ").append(igpCode).toString());
        return igpCode;
    }

    /**
     * Cancels a promo download still in progress and waits on the calling thread for the previous
     * loader thread to end, ignoring interruption. It then marks the list as loading and starts a
     * new PromoProfileLoader thread.
     */
    private static void loadDigpProfile()
    {
        AppUtils.log("********* loadDIGPProfileInPromoBuild() *********");
        AppUtils.log((new StringBuilder()).append("Current mXPlayerForDIGP = ").append(digpPlayer).toString());
        if(digpPlayer != null && digpPlayer.isInProgress())
            digpPlayer.cancel();
        if(digpLoadThread != null && digpLoadThread != null)
            try
            {
                digpLoadThread.join();
            }
            catch(Exception exception) { }
        isDigpListLoaded = true;
        digpLoadThread = new Thread(new PromoProfileLoader());
        digpLoadThread.start();
    }

    /**
     * Same sequence as loadDigpProfile for the regular profiles. It also switches isLocalizedTncOn
     * off while localized terms are in use, leaving TnBProfileLoader to decide on it again.
     */
    private static void loadTnbProfile()
    {
        AppUtils.log("********* loadTnBProfile() *********");
        AppUtils.log((new StringBuilder()).append("Current mXPlayerForTnB = ").append(tnbPlayer).toString());
        if(tnbPlayer != null && tnbPlayer.isInProgress())
            tnbPlayer.cancel();
        if(tnbLoadThread != null && tnbLoadThread != null)
            try
            {
                tnbLoadThread.join();
            }
            catch(Exception exception) { }
        if(useTnbLocalizedTnc)
            isLocalizedTncOn = false;
        isTnbListLoaded = true;
        tnbLoadThread = new Thread(new TnBProfileLoader());
        tnbLoadThread.start();
    }

    /**
     * Builds the non-cancelable buy confirmation. Flow id field 17 chooses the layout: 2 or 5 use
     * the German one with a terms button, 17 the SP one, and anything else the default; the field
     * must parse as an int. Texts come from profile slot 14, falling back to the list texts for
     * the profile's text id and languageCode.
     */
    public static Dialog createBuyConfirmationDialog()
    {
        AppUtils.log(" *********** createBuyConfirmationDialog ***********");
        isBuyDialogShown = true;
        String textProfileId = profileManager.getCurrentProfile().getValue(18);
        String language = languageCode;
        Dialog dialog = new Dialog(Start.activity);
        // Feature 1 is Window.FEATURE_NO_TITLE, which together with setTitle(null) leaves the
        // dialog without a title bar.
        dialog.requestWindowFeature(1);
        AppUtils.log(" *********** getBuyConfirmationLayout *********** ");
        int flowId = Integer.parseInt(getProfileField(17));
        AppUtils.log(" *********** getBuyConfirmationLayout *********** flow id = " + flowId);
        int layoutId;
        if(flowId != 2 && flowId != 5)
        {
            if(flowId == 17)
                layoutId = R.layout.layout_buy_confirmation_sp;
            else
                layoutId = R.layout.layout_buy_confirmation;
        } else
        {
            layoutId = R.layout.layout_buy_confirmation_german;
        }
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);
        dialog.setTitle(null);
        Button laterButton = (Button)dialog.findViewById(R.id.button_later);
        Button okButton = (Button)dialog.findViewById(R.id.button_ok);
        TextView messageView = (TextView)dialog.findViewById(R.id.textView1);
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        String bodyText = getProfileText(14, 2);
        // An empty or "null" buy text falls back to the unlock_buy_screen list text for the
        // profile's text id.
        if(bodyText == null || bodyText != null && (bodyText.equalsIgnoreCase("null") || bodyText.equalsIgnoreCase("")))
            bodyText = profileManager.getProfileText(textProfileId, "unlock_buy_screen", language);
        String formattedPrice = profileManager.getCurrentProfile().getValue(4);
        String shortCode = profileManager.getCurrentProfile().getValue(12);
        if(formattedPrice != null && !formattedPrice.equalsIgnoreCase(""))
            bodyText = bodyText.replace("<formatted_price>", formattedPrice).replace("<formatted price>", formattedPrice).replace("<price>", formattedPrice);
        // Fills in short code and product name, then turns newlines into <BR>, because
        // Html.fromHtml would otherwise collapse them.
        messageView.setText(Html.fromHtml((shortCode != null && !shortCode.equalsIgnoreCase("") ? bodyText.replace("<shortcode>", shortCode) : bodyText).replace("<product_name>", javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDlet-Name")).replaceAll("\n", "<BR>")));
        String okText = getProfileText(14, 7);
        okButton.setText(Html.fromHtml(okText == null || okText != null && okText.equalsIgnoreCase("") || forceListTexts ? profileManager.getProfileText(textProfileId, "ok", language).replace("<br>", "") : okText));
        String laterText = getProfileText(14, 8);
        laterButton.setText(Html.fromHtml(laterText == null || laterText != null && laterText.equalsIgnoreCase("") || forceListTexts ? profileManager.getProfileText(textProfileId, "later", language).replace("<br>", "") : laterText));
        // After a failed send or during recovery, only promo builds with a flow id get a dialog;
        // the others make this method return null, which callers must check before showing it.
        if(currentLayoutId == R.layout.layout_sms_sent_failed || isRecoveryMode)
        {
            if(!useTnbPromo || profileManager.getCurrentProfile() == null || profileManager.getCurrentProfile() != null && getProfileField(17) == null)
                return null;
            // Flow 7 asks about resending instead, with yes and no taken from resources localised
            // for languageCode.
            if(Integer.parseInt(getProfileField(17)) == 7)
            {
                String resendText = getProfileText(14, 10);
                messageView.setText(resendText == null || resendText != null && resendText.equalsIgnoreCase("") ? profileManager.getProfileText(textProfileId, "resend_confirm", language) : resendText);
                Resources resources = getLocalizedResources(languageCode);
                okButton.setText(resources.getString(R.string.COMMAND_YES));
                laterButton.setText(resources.getString(R.string.COMMAND_NO));
            }
        }
        if(layoutId == R.layout.layout_buy_confirmation_german)
        {
            Button tncButton = (Button)dialog.findViewById(R.id.button_tnc);
            String tncText = getProfileText(14, 9);
            tncButton.setText(tncText == null || tncText != null && tncText.equalsIgnoreCase("") ? profileManager.getProfileText(textProfileId, "tnc_title", language) : tncText);
            tncButton.setOnClickListener(new DismissAndShowLegalListener(dialog));
        }
        okButton.setOnClickListener(new DismissAndContinueListener(dialog));
        laterButton.setOnClickListener(new DismissDialogListener(dialog));
        dialog.setOnKeyListener(new BackKeyDismissListener());
        return dialog;
    }

    /**
     * Runs only on the first call or when isForceReinitProfile is set, and clears that flag. The
     * promo set loads first when IGP PHD is on, then the promo map and texts, then the regular
     * profiles. isProfilesReady is set once the threads are started, without waiting for them.
     */
    public static void reinitProfile()
    {
        (new StringBuilder()).append(" Reinit Profile ").append(isInitialized).append(" SMS.DIGP false is_force_reInitProfile ").append(isForceReinitProfile).toString();
        if(isForceReinitProfile || !isInitialized)
        {
            isInitialized = true;
            isForceReinitProfile = false;
            if(profileManager == null)
                profileManager = new SmsProfileManager();
            if(useTnbPromo && useIgpPhd)
                loadDigpProfile();
            if(useTnbPromo)
            {
                AppUtils.log("Init map profile and texts in initProfile");
                profileManager.loadProfilesMap();
                profileManager.loadProfileTexts();
            }
            loadTnbProfile();
            isProfilesReady = true;
        }
    }

    /**
     * True when SimInfo reports a state other than 0 and 1 and simOperatorCode is null or
     * non-empty; an empty operator code gives false.
     */
    private static boolean isSimCheckRequired()
    {
        SimInfo siminfo = new SimInfo();
        return siminfo.getState() != 1 && siminfo.getState() != 0 && (simOperatorCode == null || !simOperatorCode.equalsIgnoreCase(""));
    }

    /**
     * Switches on simplifiedFlow when every profile is counted in turkeyProfileCount or the SIM
     * country is "TR". A profile whose carrier entry names the carrier looked up here and matches
     * MCC and MNC becomes current. isAirtel is only ever set to true here, when the flow field
     * equals airtelCode; it then keeps removeOneClickFlow off and, outside promo builds, sets
     * English.
     */
    static void checkIndiaAirtelFlow()
    {
        if(turkeyProfileCount == profileManager.getProfileList().size())
            simplifiedFlow = true;
        if(simCountryIso.equals("TR"))
            simplifiedFlow = true;
        SmsProfile smsprofile = findProfileByCarrier("Bharti Airtel", true);
        boolean airtelMatched;
        if(smsprofile != null)
        {
            AppUtils.log("Set current profile in checkMCCMNCforIndiaAirtelflow methode ");
            profileManager.setCurrentProfile(smsprofile);
            airtelMatched = true;
        } else
        {
            airtelMatched = false;
        }
        isAirtelMatched = airtelMatched;
        if(profileManager.getCurrentProfile() != null)
        {
            String s = getProfileField(15);
            if(useTnbPromo)
                s = getProfileField(17);
            if(s != null && s.equalsIgnoreCase(airtelCode))
                isAirtel = true;
        }
        if(isAirtel)
        {
            removeOneClickFlow = false;
            if(!useTnbPromo)
                DemoUnlockSettings.setLanguage("EN", false);
        }
    }

    /**
     * Chooses the first screen after start, in this order: billing step 3 shows legal, 5 shows
     * help, a sent SMS shows code entry, and profile parsing shows loading. Otherwise isAirtel
     * starts billing at once, and every other case clears the cached action and shows the screen
     * getAction picks.
     */
    public static void initLayout()
    {
        AppUtils.log(" startUnlockLayout ");
        Start.activity.getWindow().setBackgroundDrawable(backgroundDrawable);
        previousLayoutId = R.layout.layout_main_menu;
        if(DemoUnlockSettings.billingStep == 3)
            Start.smsModel.setLayout(R.layout.layout_legal);
        else
        if(DemoUnlockSettings.billingStep == 5)
            Start.smsModel.setLayout(R.layout.layout_help);
        else
        if(AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
            Start.smsModel.setLayout(R.layout.layout_input_code);
        else
        if(DemoUnlockSettings.isParsingProfile())
        {
            Start.smsModel.setLayout(R.layout.layout_loading);
        } else
        {
            if(isAirtel)
            {
                Start.smsModel.startSmsBilling();
                return;
            }
            actionCode = -1;
            Start.smsModel.handleAction(getAction());
        }
        useSilentBilling = GameFlags.silentBillingEnabled;
    }

    /**
     * Starts the loaders, then blocks the calling thread in 50 ms steps while DemoUnlockSettings
     * reports parsing, so it must not run on the UI thread. After that it marks profiles ready,
     * restores the localisation, and fills the price texts when none are set.
     */
    public static void initProfiles()
    {
        AppUtils.log((new StringBuilder()).append("initProfile SMSModel.isinitProfileListForDIGP = ").append(isDigpListLoaded).append(" SMSModel.isinitProfileListForTnB = ").append(isTnbListLoaded).toString());
        if(profileManager == null)
            profileManager = new SmsProfileManager();
        if(useTnbPromo && useIgpPhd)
            loadDigpProfile();
        loadTnbProfile();
        if(useTnbPromo)
        {
            AppUtils.log("Init map profile and texts in initProfile");
            profileManager.loadProfilesMap();
            profileManager.loadProfileTexts();
        }
        try
        {
            while(DemoUnlockSettings.isParsingProfile()) 
                Thread.sleep(50L);
        }
        catch(Exception exception) { }
        isProfilesReady = true;
        if(hasCachedTnb)
        {
            if(smsWrapper == null)
                smsWrapper = LocaleManager.getInstance(Start.activity);
            LocaleManager.restoreWrapperLocalization();
        } else
        {
            if(smsWrapper == null)
                smsWrapper = LocaleManager.getInstance(Start.activity);
            LocaleManager.onResumeLocale();
        }
        if(SMS.priceLabel == null || SMS.priceLabel.equalsIgnoreCase(""))
        {
            // Price texts are only needed for actions 2 and 4, which lead to a buy menu; other
            // actions clear both and stop.
            if(getAction() != 4 && getAction() != 2)
            {
                SMS.priceLabel = "";
                SMS.priceText = "";
                return;
            }
            if(!SMS.isSfrFlow)
            {
                AppUtils.log("******************** getPriceText() *******************");
                SmsProfile smsprofile;
                if(useTnbPromo)
                    smsprofile = profileManager.getDigpProfile();
                else
                    smsprofile = profileManager.getCurrentProfile();
                String priceWithTaxes;
                if(smsprofile == null)
                {
                    AppUtils.log("getPriceText() profile is null ");
                    priceWithTaxes = "";
                } else
                if(isWapProfile(smsprofile))
                {
                    priceWithTaxes = "";
                } else
                {
                    // For example, a raw price of "2 EUR" with field 5 "1" gives "2 EUR" plus a
                    // space and the taxes string. Promo builds price the DIGP profile here, and
                    // SharedState.sharedText always gets the current profile's price without
                    // taxes.
                    String rawPrice = smsprofile.getValue(4);
                    smsprofile.getValue(10);
                    priceWithTaxes = (String)formatPrice("(PRICE)", rawPrice);
                    if(smsprofile.getValue(5) != null && smsprofile.getValue(5).equalsIgnoreCase("1"))
                        priceWithTaxes = priceWithTaxes + " " + Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
                }
                SMS.priceText = priceWithTaxes;
            } else
            {
                SMS.priceLabel = "";
                SMS.priceText = "";
            }
            AppUtils.log("******************** getPriceTextWithoutTaxes() *******************");
            String priceWithoutTaxes;
            if(profileManager.getCurrentProfile() == null)
            {
                priceWithoutTaxes = "";
            } else
            if(isWapProfile(profileManager.getCurrentProfile()))
            {
                priceWithoutTaxes = "";
            } else
            {
                String rawPrice = getProfileField(4);
                getProfileField(10);
                priceWithoutTaxes = (String)formatPrice("(PRICE)", rawPrice);
            }
            SharedState.sharedText = priceWithoutTaxes;
        }
    }

    /**
     * Restores the default locale, persists PREFERENCES_DIGP_STARTED and builds an IS_FULL intent
     * for the game activity. A push notification bundle and the selected language are copied onto
     * it. Afterwards the ads state is reset and the MIDlet flags leave demo mode.
     */
    public static void startFullGame2()
    {
        AppUtils.log("SMSModel: ***** startFullGame() ***** ");
        AppUtils.log((new StringBuilder()).append("isGLAdsAvailable = ").append(false).toString());
        AppUtils.log("javax.microedition.midlet.MIDlet.m_isDemo = " + javax.microedition.midlet.MIDlet.isDemo);
        isDemoRunning = false;
        isDemoEnded = false;
        if(smsWrapper == null)
            smsWrapper = LocaleManager.getInstance(Start.activity);
        LocaleManager.restoreDefaultLocale();
        ComponentName componentname = new ComponentName(gamePackage, gameActivity);
        AppUtils.setPreference("PREFERENCES_DIGP_STARTED", Boolean.valueOf(true));
        Intent intent = new Intent();
        intent.setComponent(componentname);
        intent.addFlags(0x20020000);
        intent.putExtra("IS_FULL", "full");
        // Only a nested pn_data_bundle is forwarded, with START_FROM_PUSH and the group id, so the
        // game can tell it was opened from a notification.
        Bundle bundle = Start.activity.getIntent().getExtras();
        if(bundle != null)
        {
            bundle = bundle.getBundle("pn_data_bundle");
            if(bundle != null)
            {
                intent.putExtra("pn_data_bundle", bundle);
                intent.putExtra("START_FROM_PUSH", true);
                intent.putExtra("pn_group_ID", Start.activity.getIntent().getStringExtra("pn_group_ID"));
            }
        }
        if(GameFlags.detectLanguageBySim && AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE") != "")
            intent.putExtra("LANGUAGE", AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE"));
        // only a live full game is just returned to; the demo's, still alive after its end, is started with IS_FULL
        if(isFinishOnStart && javax.microedition.midlet.MIDlet.instance != null && javax.microedition.midlet.MIDlet.instance.getIntent().hasExtra("IS_FULL"))
        {
            isFinishOnStart = false;
            Start.activity.finish();
        } else
        {
            Start.activity.startActivity(intent);
            Start.activity.finish();
        }
        if(adsInDemo)
        {
            SharedState.sharedFlag = false;
            SharedState.sharedState = 0;
        }
        isFullGameStarted = true;
        javax.microedition.midlet.MIDlet.isDemo = false;
        javax.microedition.midlet.MIDlet.blockRecord = false;
        isFullGameLaunched = true;
    }

    /**
     * Marks the full game as running, posts ImmediateProfileInitTask on the main looper and clears
     * the demo counters. A game already started as full, or launched through startFullGame2, has
     * this activity finished, along with request 111 when there is no result URL.
     */
    public static void comeBackFullGame2()
    {
        AppUtils.log((new StringBuilder()).append("SMSModel: ***** comeBackFullGame() *****  SMS.DIGP= ").append(false).toString());
        if(Start.activity != null)
        {
            if(smsWrapper == null)
                smsWrapper = LocaleManager.getInstance(Start.activity);
            LocaleManager.restoreDefaultLocale();
        }
        isFullGameStarted = true;
        (new Handler(Looper.getMainLooper())).post(new ImmediateProfileInitTask());
        SMS.isDemoActive = false;
        SMS.demoCounter = 0;
        if(javax.microedition.midlet.MIDlet.instance != null && (javax.microedition.midlet.MIDlet.instance.getIntent().hasExtra("IS_FULL") || isFullGameLaunched))
        {
            if(SMS.resultUrl == null || SMS.resultUrl.length() <= 0)
                javax.microedition.midlet.MIDlet.instance.finishActivity(111);
            Start.activity.finish();
        }
        // Sleeps one second on the calling thread before billing state is reset.
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception exception) { }
        if(adsInDemo)
        {
            SharedState.sharedFlag = false;
            SharedState.sharedState = 0;
        }
        DemoUnlockSettings.isBillingPending = false;
        DemoUnlockSettings.billingStep = 0;
        // Recovery ends by putting back the backup profile, as standard profile in promo builds
        // and as current otherwise.
        if(isRecoveryMode && profileManager.getBackupProfile() != null)
            if(useTnbPromo)
                profileManager.setStandardProfile(profileManager.getBackupProfile());
            else
                profileManager.setCurrentProfile(profileManager.getBackupProfile());
        isRecoveryMode = false;
    }

    /**
     * Runs only in the new UI or when no demo has started since onCreate or onDestroy last reset
     * PREFERENCES_DEMO_STARTED. One attempt is used, the full-length timer is posted, the trial
     * counter is raised, and the game is launched with IS_DEMO while this activity finishes.
     */
    public static void startDemo2()
    {
        if(isNewTnbUi || !AppUtils.isPreferenceTrue("PREFERENCES_DEMO_STARTED"))
        {
            isDemoStartCalled = true;
            isDemoRunning = true;
            AppUtils.log("SMSModel: ***** startDemo() ***** ");
            AppUtils.log((new StringBuilder()).append("is_Game_Call_Start_Demo ").append(false).toString());
            AppUtils.log((new StringBuilder()).append("isGLAdsAvailable ").append(false).toString());
            AppUtils.log("SMSWrapperConfig.fixRestartBugWhenExitGameInSomeCase false");
            if(smsWrapper == null)
                smsWrapper = LocaleManager.getInstance(Start.activity);
            LocaleManager.restoreDefaultLocale();
            // Decodes the stored attempts, or the encoded demoTrials default. When the count is
            // above 0 it is lowered by one and stored encoded again; for example, 3 left stores
            // the encoding of 2, while 0 stays 0.
            int i = AppUtils.getPreferenceInt("PREFERENCES_DEMO_ATTEMPTS", demoTrials);
            AppUtils.log((new StringBuilder()).append("SMSModel: ***** attemptRemaning: ").append(i).toString());
            int j = AppUtils.decodeAttempts(i);
            AppUtils.log((new StringBuilder()).append("SMSModel: ***** attemptRemaning: ").append(j).toString());
            if(j > 0)
            {
                j--;
                AppUtils.setPreference("PREFERENCES_DEMO_ATTEMPTS", Integer.valueOf(AppUtils.encodeAttempts(j)));
            }
            demoTimerTask.attach(Start.smsModel);
            // Removing before posting keeps a single pending demo-end callback, even if a demo was
            // already running.
            demoHandler.removeCallbacks(demoTimerTask);
            demoHandler.postDelayed(demoTimerTask, AppUtils.getTimeMs(demoTime));
            demoStartedAt = System.currentTimeMillis();
            int k = AppUtils.getPreferenceInt("PREFERENCES_TRIAL_USED", 0) + 1;
            UnlockScreen.onDemoStarted();
            AppUtils.setPreference("PREFERENCES_TRIAL_USED", Integer.valueOf(k));
            ComponentName componentname = new ComponentName(gamePackage, gameActivity);
            Intent intent = new Intent();
            intent.setComponent(componentname);
            intent.putExtra("IS_DEMO", "demo");
            Bundle bundle = Start.activity.getIntent().getExtras();
            if(bundle != null)
            {
                bundle = bundle.getBundle("pn_data_bundle");
                if(bundle != null)
                {
                    intent.putExtra("pn_data_bundle", bundle);
                    intent.putExtra("START_FROM_PUSH", true);
                    intent.putExtra("pn_group_ID", Start.activity.getIntent().getStringExtra("pn_group_ID"));
                }
            }
            if(GameFlags.detectLanguageBySim && AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE") != "")
                intent.putExtra("LANGUAGE", AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE"));
            AppUtils.setPreference("PREFERENCES_DEMO_STARTED", Boolean.valueOf(true));
            Start.activity.startActivity(intent);
            Start.activity.finish();
            isFullGameStarted = true;
        }
    }

    /**
     * Returns the main menu in demo mode. Otherwise, an ended demo gives the demo-ended screen.
     * With age gate and blue design, an age of 0 asks to reset, a negative age asks for it, and a
     * known age not yet reported sends the age event once and stays on the main menu.
     */
    public static int getAfterDemoLayout()
    {
        int i = R.layout.layout_main_menu;
        if(!isDemoMode)
        {
            if(!AppUtils.isPreferenceTrue("PREFERENCES_DEMO_APPLICATION_END"))
                i = R.layout.layout_demo_ended;
            else
            if(useAgeGate && useBlueDesign)
            {
                if(DemoUnlockSettings.getGameShareAge() == 0)
                    i = R.layout.layout_confirm_resetage;
                else
                if(DemoUnlockSettings.getGameShareAge() < 0)
                    i = R.layout.layout_age_gate;
                else
                if(!AppUtils.isPreferenceSet("PREFERENCES_USER_SENT_EVENT_AGE") && DemoUnlockSettings.getGameShareAge() >= 0)
                {
                    AppUtils.setPreference("PREFERENCES_USER_SENT_EVENT_AGE", Boolean.valueOf(true));
                    DeviceInfo.sendAgeEvent();
                    UnlockScreen.onAgeEvent();
                }
            }
        }
        return i;
    }

    private ArrayList getButtonList()
    {
        return buttonList;
    }

    /**
     * Several countries lead to country selection, and exactly one is selected directly. The list
     * must not be empty, since that case reads get(0).
     */
    private void showFirstOperator()
    {
        if(countryList == null)
            countryList = getCountryList();
        if(countryList == null)
            openWapStore();
        else
        if(countryList.size() > 1)
        {
            setLayout(R.layout.layout_country_selection);
            return;
        } else
        {
            selectedCountry = (CountryInfo)countryList.get(0);
            selectOperator((CountryInfo)countryList.get(0));
            return;
        }
    }

    /**
     * Exact, case-insensitive comparison of MCC against each entry of mccList.
     */
    private static boolean isLatamMcc()
    {
        boolean found = false;
        for(int i = 0; i < mccList.length; i++)
            if(mccList[i].equalsIgnoreCase(MCC))
            {
                found = true;
                break;
            }

        return found;
    }

    /**
     * Builds the cost text for the buy menu. After a sent SMS it prefers slot 14 index 3, then
     * index 2, then (promo builds) the unlock_buy_screen list text. Localized terms can override
     * it, then the price is filled in and markers turned into HTML. If it is still empty, the buy
     * string resource is used, with taxes and price outside the SFR-style flow.
     */
    private String getLegalText()
    {
        String rawText = null;
        if(AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
            rawText = getProfileText(14, 3);
        if(SmsProfileManager.isEmptyValue(rawText))
            rawText = getProfileText(14, 2);
        if(SmsProfileManager.isEmptyValue(rawText) && useTnbPromo)
        {
            AppUtils.log("profile not have unlock_buy_screen text");
            String textProfileId = profileManager.getCurrentProfile().getValue(18);
            String language = AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE");
            rawText = profileManager.getProfileText(textProfileId, "unlock_buy_screen", language);
        }
        if(useTnbLocalizedTnc && isLocalizedTncOn && !useTnbPromo)
        {
            String cachedProfileId = "";
            String cachedLanguage = "";
            String language = languageCode;
            if(TextUtils.isEmpty(language))
                language = LocaleManager.getOriginalLocale().getLanguage();
            if(Start.getProfileType().equalsIgnoreCase("2") && !useTnbPromo)
            {
                SmsProfile smsprofile = AppUtils.parseProfile(getCachedProfile(simOperatorCode));
                cachedProfileId = smsprofile.getValue(0);
                cachedLanguage = smsprofile.getProperty(14, 0);
            }
            // Localized terms replace the text for profile type "0" once an SMS was sent and
            // always for type "1". For type "2" they do so when the current profile id differs
            // from the cached profile's, or the id matches but the language does not.
            if(Start.getProfileType().equalsIgnoreCase("0") && AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT") || Start.getProfileType().equalsIgnoreCase("1")
                    || Start.getProfileType().equalsIgnoreCase("2")
                    && (!getProfileField(0).equalsIgnoreCase(cachedProfileId) || getProfileField(0).equalsIgnoreCase(cachedProfileId) && !language.equalsIgnoreCase(cachedLanguage)))
            {
                String profileId = getProfileField(0);
                String descriptionLanguage = languageCode;
                if(TextUtils.isEmpty(descriptionLanguage))
                    descriptionLanguage = LocaleManager.getOriginalLocale().getLanguage();
                String description = profileManager.getProfileDescription(profileId, descriptionLanguage);
                AppUtils.log((new StringBuilder()).append("Get Legal in text list ").append(description).toString());
                rawText = description.replace("<formatted_price>", getProfileField(4));
            }
        }
        String formattedPrice = getProfileField(4);
        String legalText = formatLegalText(formattedPrice != null && !formattedPrice.equalsIgnoreCase("") ? rawText.replace("<formatted_price>", formattedPrice) : rawText);
        if(SmsProfileManager.isEmptyValue(legalText))
        {
            legalText = Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION);
            if(!SMS.useSfrFlow())
            {
                if(getProfileField(5).equalsIgnoreCase("1"))
                    legalText = (new StringBuilder()).append(legalText).append(" ").append(Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES)).toString();
                getProfileField(10);
                legalText = (String)formatPrice(legalText, getProfileField(4));
            }
        }
        return legalText;
    }

    /**
     * With the auto-detect flag, the first profile country whose ISO2 matches the SIM is the
     * detected one. Countries are sorted by name and "International" never gets a button. Buttons
     * get ids from 5445 upward, counted by buttons added. Unless selection was skipped, a detected
     * country is listed alone, followed by an others button with id 222; after skipping, every
     * other country is listed.
     */
    private void fixCountryButtons()
    {
        isCountryShown = true;
        LinearLayout linearlayout = (LinearLayout)Start.activity.findViewById(R.id.menu_country_selection);
        CountryInfo detectedCountry = null;
        if(Start.activity.getResources().getBoolean(R.integer.showMoreCountriesWhenAutoDetected))
        {
            ArrayList profiles = profileManager.getProfileList();
            if(simCountryIso != null)
            {
                Iterator iterator = profiles.iterator();
                while(iterator.hasNext())
                {
                    CountryInfo profileCountry = ((SmsProfile)iterator.next()).getCountry();
                    if(profileCountry.countryCodeIso2 != null && profileCountry.countryCodeIso2.equalsIgnoreCase(simCountryIso))
                    {
                        detectedCountry = profileCountry;
                        break;
                    }
                }
            }
        }
        if(countryList == null)
            countryList = getCountryList();
        int j = countryList.size();
        // Exchange sort by countryName that reorders countryList in place. For example, Peru,
        // Chile, Brazil becomes Brazil, Chile, Peru after three swaps.
        for(int i = 0; i < j - 1; i++)
        {
            for(int other = i + 1; other < j; other++)
            {
                if(((CountryInfo)countryList.get(i)).countryName.compareTo(((CountryInfo)countryList.get(other)).countryName) > 0)
                {
                    CountryInfo swapped = (CountryInfo)countryList.get(i);
                    countryList.set(i, countryList.get(other));
                    countryList.set(other, swapped);
                }
            }

        }

        boolean hasInternational = false;
        int position = 0;
        for(Iterator iterator1 = countryList.iterator(); iterator1.hasNext();)
        {
            CountryInfo listedCountry = (CountryInfo)iterator1.next();
            if(listedCountry.countryName.equalsIgnoreCase("International"))
            {
                hasInternational = true;
                continue;
            }
            AppUtils.log((new StringBuilder()).append(" country.getCountryName() = ").append(listedCountry.countryName).toString());
            Button button = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
            button.setText(listedCountry.countryName);
            button.setId(position + 5445);
            button.setTag(listedCountry);
            button.setOnClickListener(clickListener);
            if(detectedCountry != null)
            {
                if(!isCountrySelectionSkipped)
                {
                    // only the detected country is listed, followed by an "others" button
                    if(listedCountry.equals(detectedCountry))
                    {
                        linearlayout.addView(button, position);
                        position++;
                        Button othersButton = (Button)Start.activity.getLayoutInflater().inflate(R.layout.button_styled, linearlayout, false);
                        othersButton.setText(Start.activity.getString(R.string.MENUITEM_OTHERS));
                        othersButton.setId(222);
                        othersButton.setOnClickListener(clickListener);
                        linearlayout.addView(othersButton, position);
                        position++;
                    }
                    continue;
                }
                if(listedCountry.equals(detectedCountry))
                    continue;
            }
            linearlayout.addView(button, position);
            position++;
        }

        // The other-countries button stays when the full list is shown and either the WAP-option
        // resource is set or an International entry exists; otherwise it is hidden.
        if((detectedCountry != null && isCountrySelectionSkipped || detectedCountry == null) && (Start.activity.getResources().getBoolean(R.integer.useWAPOptionInCountrySelection) || hasInternational))
            buttonList.add((Button)Start.activity.findViewById(R.id.button_other_countries));
        else
            ((Button)Start.activity.findViewById(R.id.button_other_countries)).setVisibility(8);
    }

    /**
     * Stops the sending countdown under silent billing and swaps in Russian text when the profile
     * country is the Russian Federation. Recording the buy time lets onCreate treat a start within
     * 120000 ms as recently bought, which hides the get-new-code button.
     */
    private void showSmsSentSuccess()
    {
        if(useSilentBilling && smsSendingTimerHolder != null)
            smsSendingTimerHolder.cancel();
        if(getProfileField(2).equalsIgnoreCase("Russian Federation"))
        {
            TextView successText = (TextView)Start.activity.findViewById(R.id.text_sms_sent_success);
            AppUtils.log((new StringBuilder()).append("text = ").append(successText).toString());
            String s = Start.activity.getString(R.string.MAINTEXT_SMS_SUCCESS_RU);
            if(successText != null)
                successText.setText(Html.fromHtml(s));
        }
        isRecentlyBought = true;
        AppUtils.setPreference("PREFERENCES_BUY_TIME", Long.valueOf(System.currentTimeMillis()));
        buttonList.add((Button)Start.activity.findViewById(R.id.button_main_menu));
        buttonList.add((Button)Start.activity.findViewById(R.id.button_exit));
    }

    /**
     * Shows the support text when support was clicked, when isAirtel came via legal or policy, or
     * when the blue design was reached by anything other than help. Policy and legal buttons
     * appear only for isAirtel or the blue design after support, back, policy or legal. Legal is
     * then titled with the profile's terms title when a SIM is present and the profile is not WAP.
     */
    private void fixHelpButtons()
    {
        TextView helpText = (TextView)Start.activity.findViewById(R.id.text_view_help);
        AppUtils.log((new StringBuilder()).append("text = ").append(helpText).toString());
        if(clickedButtonId == R.id.button_support || isAirtel && (previousLayoutId == R.layout.layout_legal || clickedButtonId == R.id.button_policy)
                || useBlueDesign && clickedButtonId != R.id.button_help)
            helpText.setText(Start.activity.getString(R.string.MAINTEXT_SUPPORT));
        if(!isAirtel && !useBlueDesign)
        {
            hideButtonById(R.id.button_policy);
            hideButtonById(R.id.button_legal);
        } else
        if(clickedButtonId != R.id.button_support && clickedButtonId != R.id.sk_back_button && clickedButtonId != R.id.button_policy
                && previousLayoutId != R.layout.layout_legal && (!useBlueDesign || clickedButtonId == R.id.button_help))
        {
            hideButtonById(R.id.button_policy);
            hideButtonById(R.id.button_legal);
        } else
        {
            buttonList.add((Button)Start.activity.findViewById(R.id.button_policy));
            buttonList.add((Button)Start.activity.findViewById(R.id.button_legal));
            if(isSimCheckRequired() && !isWapProfile(profileManager.getCurrentProfile()))
            {
                Button button = (Button)Start.activity.findViewById(R.id.button_legal);
                String s = profileManager.getCurrentProfile().getValue(18);
                String s1 = profileManager.getCurrentProfile().getProperty(14, 9);
                if((s1 == null || s1.equalsIgnoreCase("null") || s1.equalsIgnoreCase("")) && s != null
                        && !s.equalsIgnoreCase("null") && !s.equalsIgnoreCase(""))
                {
                    String s2 = languageCode;
                    s1 = profileManager.getProfileText(s, "tnc_title", s2);
                }
                if(s1 != null && !s1.equalsIgnoreCase(""))
                    button.setText(Html.fromHtml(s1.replace("<br>", "")));
            } else
            {
                hideButtonById(R.id.button_legal);
            }
        }
    }

    /**
     * Collects each profile's country once, using CountryInfo equality, in first-seen order and
     * skipping empty names; promo builds put an International entry with only a name first.
     */
    private static ArrayList getCountryList()
    {
        ArrayList countries = new ArrayList();
        ArrayList profiles = profileManager.getProfileList();
        if(useTnbPromo)
        {
            CountryInfo international = new CountryInfo();
            international.countryName = "International";
            countries.add(international);
        }
        Iterator iterator = profiles.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            CountryInfo profileCountry = ((SmsProfile)iterator.next()).getCountry();
            if(!countries.contains(profileCountry) && !profileCountry.countryName.equalsIgnoreCase(""))
                countries.add(profileCountry);
        } while(true);
        return countries;
    }

    /** True when the profiles of this SIM's country offer several languages and none was chosen yet. */
    static boolean isLanguageChoiceNeeded()
    {
        // A saved language already answers the question. Languages are compared lower-cased from
        // field 14, so "EN" and "en" count once.
        if(matchingProfiles == null || !AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE").equals(""))
            return false;
        HashSet languages = new HashSet();
        for(Iterator iterator = matchingProfiles.iterator(); iterator.hasNext();)
            languages.add(((SmsProfile)iterator.next()).getValue(14).toLowerCase());
        return languages.size() > 1;
    }

    /**
     * Puts the language buttons into the country-selection container and wires them to the shared
     * listener. While no language is stored, the back area is hidden so a language has to be
     * picked.
     */
    private void fixLanguageButtons()
    {
        LinearLayout linearlayout = (LinearLayout)Start.activity.findViewById(R.id.menu_country_selection);
        ArrayList languageButtons = LocaleManager.createLanguageButtons(linearlayout);
        Iterator iterator = languageButtons.iterator();
        while(iterator.hasNext()) 
        {
            Button button = (Button)iterator.next();
            button.setOnClickListener(clickListener);
            linearlayout.addView(button);
        }
        if(AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE") == "")
            try
            {
                Start.activity.findViewById(R.id.relativeLayout_sk_back).setVisibility(8);
            }
            catch(Exception exception)
            {
                AppUtils.log(exception);
            }
    }

    /**
     * Takes MIDLET-FULLVERSION-URL or the config_wap_site resource and swaps the value after
     * "from=" for the IGP code. For example, "...?from=OLD&lang=1" becomes "...?from=CODE&lang=1".
     * The URL must contain "from=" followed by "&". The rewritten URL is stored back in
     * fullVersionUrl before it is opened.
     */
    final void openWapStore()
    {
        AppUtils.log(" Open Wap store ");
        if(fullVersionUrl.equalsIgnoreCase(""))
            fullVersionUrl = Start.activity.getResources().getString(R.string.config_wap_site);
        fullVersionUrl = fullVersionUrl.replace("ingameads", "201205igp");
        String urlParts[] = fullVersionUrl.split("from=");
        urlParts[1] = (new StringBuilder()).append(getIgpCode()).append(urlParts[1].substring(urlParts[1].indexOf("&"), urlParts[1].length())).toString();
        fullVersionUrl = (new StringBuilder()).append(urlParts[0]).append("from=").append(urlParts[1]).toString();
        openUrl(fullVersionUrl);
    }

    /**
     * Moves back one step for each screen and always returns false to handleKeyDown. The age
     * screens refuse with a toast, start-up screens go to the home screen, and top screens exit in
     * the new UI or show the demo-ended dialog in the old one.
     */
    final boolean onBackKey()
    {
        AppUtils.log((new StringBuilder()).append("********** StartSMSDemo: onKeyBack() ********** currentLayoutID = ").append(currentLayoutId).toString());
        switch(currentLayoutId)
        {
        case R.layout.layout_age_gate: 
        case R.layout.layout_confirm_resetage:
            Toast.makeText(Start.activity.getApplicationContext(), Start.activity.getString(R.string.CANNOT_BACK), 0).show();
            break;

        case R.layout.layout_carrier_selection:
            // When getAction sent the user straight to carrier selection, there is no country
            // screen to return to.
            if(getAction() == 3)
            {
                setLayout(getAfterDemoLayout());
                break;
            }
            setLayout(R.layout.layout_country_selection);
            if(isRecoveryMode)
                isCarrierRecovery = false;
            break;

        case R.layout.layout_sms_buy_menu:
            // With popup confirmation, back from the buy menu shows the confirmation popup;
            // otherwise it falls through to updateBackInBuyMenu.
            if(isPopupConfirm)
            {
                setLayout(R.layout.layout_confirm_popup);
                break;
            }
            // fall through

        case R.layout.layout_confirm_popup:
            updateBackInBuyMenu();
            break;

        case R.layout.layout_country_selection:
            isCountryShown = false;
            // Back from the full list returns to the short auto-detected list, since clearing the
            // skip flag collapses it again.
            if(isCountrySelectionSkipped)
            {
                isCountrySelectionSkipped = false;
                setLayout(R.layout.layout_country_selection);
                break;
            }
            // Back from country selection during recovery restores the backup profile and returns
            // to the recovery note.
            if(isRecoveryMode)
            {
                if(profileManager.getBackupProfile() != null)
                    if(useTnbPromo)
                        profileManager.setStandardProfile(profileManager.getBackupProfile());
                    else
                        profileManager.setCurrentProfile(profileManager.getBackupProfile());
                isRecoveryMode = false;
                setLayout(R.layout.layout_note_recovery);
                break;
            }
            if(isNewTnbUi)
            {
                Start.activity.exitGame();
                break;
            }
            setLayout(getAfterDemoLayout());
            break;

        case R.layout.layout_demo_ended:
            isDemoEndRequested = true;
            showDemoEndedDialog();
            break;

        case R.layout.layout_operator:
            if(isNewTnbUi)
            {
                Start.activity.exitGame();
                break;
            }
            // fall through

        case R.layout.layout_gameloftlogo:
        case R.layout.layout_language_selection:
            // Sends the user to the home screen instead of stepping back through the start-up
            // screens.
            Intent intent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.HOME");
            Start.activity.startActivity(intent);
            break;

        case R.layout.layout_glclub_more_tyc:
            setLayout(R.layout.layout_glclub_tyc);
            break;

        case R.layout.layout_glclub_tyc:
            setLayout(R.layout.layout_sms_buy_menu);
            break;

        case R.layout.layout_help:
            AppUtils.log((new StringBuilder()).append(" DemoUnlock.isGetUnlockGame  ").append(false).toString());
            // In the new UI, help opened from code entry returns there; otherwise it falls through
            // to the after-demo screen.
            if(isNewTnbUi && previousLayoutId == R.layout.layout_input_code)
            {
                setLayout(R.layout.layout_input_code);
                break;
            }
            // fall through

        case R.layout.layout_will_play_demo:
            setLayout(getAfterDemoLayout());
            break;

        case R.layout.layout_input_code:
            enteredCode = "";
            setLayout(getAfterDemoLayout());
            break;

        case R.layout.layout_input_wrong_code:
            setLayout(R.layout.layout_input_code);
            break;

        case R.layout.layout_install:
        case R.layout.layout_main_menu:
        case R.layout.layout_sms_game_not_available:
        case R.layout.layout_sms_sent_sucess:
        case R.layout.layout_sms_wait_unlock:
            if(isNewTnbUi)
            {
                Start.activity.exitGame();
                break;
            }
            isDemoEndRequested = true;
            showDemoEndedDialog();
            break;

        case R.layout.layout_join_glclub:
            setLayout(R.layout.layout_sms_buy_menu);
            break;

        case R.layout.layout_legal:
            // Outside the isAirtel and blue-design cases, in recovery, or after setLegalBack,
            // legal returns to the buy menu; otherwise to help, which opened it.
            if(!isAirtel && !useBlueDesign || isRecoveryMode || isLegalBack)
            {
                isLegalBack = false;
                setLayout(R.layout.layout_sms_buy_menu);
                break;
            }
            setLayout(R.layout.layout_help);
            break;

        case R.layout.layout_legal_glclub:
            setLayout(R.layout.layout_sms_buy_menu);
            break;

        case R.layout.layout_note_recovery:
            if(!isNewTnbUi)
                setLayout(R.layout.layout_main_menu);
            else
                setLayout(R.layout.layout_input_code);
            break;

        case R.layout.layout_recover_igp:
        case R.layout.layout_recover_igp_mo:
            setLayout(R.layout.layout_main_menu);
            break;

        case R.layout.layout_sms_confirm:
            setLayout(R.layout.layout_sms_buy_menu);
            break;

        case R.layout.layout_sms_sent_failed:
        case R.layout.layout_sms_sent_sucess_igp:
            if(!isNewTnbUi)
            {
                isDemoEndRequested = true;
                showDemoEndedDialog();
                break;
            }
            Start.activity.exitGame();
            break;

        case R.layout.layout_unlocked:
        case R.layout.layout_unlocked_silent:
            // Back on the unlocked screen starts the full game and unregisters the SMS receiver; a
            // failed unregister is only logged.
            startFullGame2();
            try
            {
                Start.activity.unregisterReceiver(Start.smsReceiver);
                Start.isSmsReceiverRegistered = false;
                break;
            }
            catch(Exception exception)
            {
                AppUtils.log((new StringBuilder()).append("********* button_play_full_game: Cannot unregisterReceiver: Exception: ").append(exception).toString());
            }
            break;

        case R.layout.layout_wrong_age:
            setLayout(R.layout.layout_age_gate);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * For actions 1 and 2, back goes to carrier selection until an operator was selected, then to
     * country selection. Action 3 always returns to carrier selection. For action 4, back returns
     * to country or carrier selection when that was the previous screen; otherwise it goes to the
     * carrier list in carrier recovery, the country list if shown, or the after-demo screen.
     */
    final void updateBackInBuyMenu()
    {
        AppUtils.log((new StringBuilder()).append("update_back_in_layout_sms_buy_menu ").append(getAction()).toString());
        switch(getAction())
        {
        case 1:
        case 2:
            if(matchingProfiles.size() > 1 && !isOperatorSelected)
            {
                setLayout(R.layout.layout_carrier_selection);
                break;
            }
            if(!isOperatorSelected)
            {
                setLayout(R.layout.layout_carrier_selection);
                break;
            }
            setLayout(R.layout.layout_country_selection);
            break;

        case 3:
            setLayout(R.layout.layout_carrier_selection);
            break;

        case 4:
            if(previousLayoutId != R.layout.layout_country_selection && previousLayoutId != R.layout.layout_carrier_selection)
            {
                if(isCarrierRecovery)
                {
                    setLayout(R.layout.layout_carrier_selection);
                    break;
                }
                if(isCountryShown)
                {
                    setLayout(R.layout.layout_country_selection);
                    break;
                }
                setLayout(getAfterDemoLayout());
                break;
            }
            setLayout(previousLayoutId);
            break;

        default:
            setLayout(getAfterDemoLayout());
            break;
        }
    }

    /**
     * With SMS sending skipped, it records a sent SMS and the bill type and shows success. Promo
     * builds whose flow is not "255" show dialog 5, except in recovery. There, MO shows the
     * dialog, other non-MT types start a billing request when field 19 is set, and MT-style types
     * send directly or, for flow 7 with the named carrier, show the dialog. Every other case sends
     * the SMS.
     */
    final void startSmsBilling()
    {
        if(GameFlags.skipSmsSending)
        {
            AppUtils.setPreference("PREFERENCES_SMS_WAS_SENT", Boolean.valueOf(true));
            AppUtils.setPreference("PREFERENCES_BILL_TYPE", getProfileField(7));
            setLayout(R.layout.layout_sms_sent_sucess);
        } else
        if(!simplifiedFlow)
        {
            if(useTnbPromo && !getProfileField(17).equalsIgnoreCase("255"))
            {
                if(isRecoveryMode)
                {
                    String s = getProfileField(7);
                    String s1 = getProfileField(19);
                    if(s.equalsIgnoreCase("MO"))
                    {
                        Start.activity.showDialog(5);
                    } else
                    if(!s.equalsIgnoreCase("SILENT") && !s.equalsIgnoreCase("MT-DR") && !s.equalsIgnoreCase("MT"))
                    {
                        if(s1 != null && !s1.equalsIgnoreCase("null") && !s1.equalsIgnoreCase(""))
                            Start.activity.startBillingRequest();
                        else
                            AppUtils.log((new StringBuilder()).append(" Is it special Billing type = ").append(s).append(" ?").append(" profile id = ").append(getProfileField(0)).toString());
                    } else
                    if(Integer.parseInt(getProfileField(17)) == 7)
                    {
                        if(findProfileByCarrier("Reliance Mobile", false) != null)
                            Start.activity.showDialog(5);
                        else
                            Start.activity.sendSmsMessage();
                    } else
                    {
                        Start.activity.sendSmsMessage();
                    }
                } else
                {
                    Start.activity.showDialog(5);
                }
            } else
            {
                Start.gameCallStartBilling = false;
                Start.activity.sendSmsMessage();
            }
        } else
        {
            Start.gameCallStartBilling = false;
            Start.activity.sendSmsMessage();
        }
    }

    /**
     * Shows dialog 0 once; isDemoEndedShown blocks repeats from later back presses.
     */
    private static void showDemoEndedDialog()
    {
        if(!isDemoEndedShown)
        {
            isDemoEndedShown = true;
            Start.activity.showDialog(0);
        }
    }

    /**
     * With no SIM country and sending not skipped, the SMS is reported failed. Otherwise it marks
     * the game as having asked for billing and sends.
     */
    static void checkSimAndSend(SmsModel smsmodel)
    {
        if(((TelephonyManager)Start.activity.getSystemService("phone")).getSimCountryIso().equals("") && !GameFlags.skipSmsSending)
        {
            smsmodel.setLayout(R.layout.layout_sms_sent_failed);
        } else
        {
            Start.gameCallStartBilling = true;
            Start.activity.sendSmsMessage();
        }
    }

    /**
     * Works out the entry path once and caches it in actionCode: 0 WAP store, 1 country selection,
     * 2 country list with a preselected profile, 3 carrier selection, 4 buy menu. Paths that
     * decide on a profile make it current and store its language text.
     */
    public static int getAction()
    {
        int i = 0;
        if(actionCode != -1)
            return actionCode;
        if(countryList == null)
        {
            countryList = getCountryList();
            AppUtils.log((new StringBuilder()).append(" countriesAvailables ").append(countryList.size()).toString());
        }
        // An all-zero operator code, MCC "000" and MNC "000", goes to country selection.
        if((MCC + MNC).equals("000000"))
        {
            actionCode = 1;
            return 1;
        }
        if(simCountryIso.equals(""))
        {
            AppUtils.log(" CountryISO is null ");
            // Without a SIM country, a cached profile still allows country selection; otherwise
            // the user goes to the store.
            if(!hasCachedTnb)
            {
                actionCode = 0;
                return 0;
            } else
            {
                actionCode = 1;
                return 1;
            }
        }
        CountryInfo country = null;
        boolean countryFound = false;
        // With MCC detection on, a country matches when its "|"-separated MCC list holds the SIM's
        // MCC, for example "123|124" for MCC "124".
        if(Start.activity.getResources().getInteger(R.integer.is_use_MCC_MNC_detection) == 1)
        {
            for(Iterator iterator = countryList.iterator(); iterator.hasNext();)
            {
                CountryInfo candidate = (CountryInfo)iterator.next();
                AppUtils.log((new StringBuilder()).append(" country.getCountryCodeMCC() ").append(candidate.countryCodeMcc).toString());
                if(candidate.countryCodeMcc == null)
                    continue;
                String mccCodes[] = candidate.countryCodeMcc.split("\\|");
                for(int j = 0; j < mccCodes.length; j++)
                {
                    if(!mccCodes[j].equalsIgnoreCase(MCC))
                        continue;
                    AppUtils.log((new StringBuilder()).append(" country.getCountryName() ").append(candidate.countryName).toString());
                    countryFound = true;
                    break;
                }

                if(countryFound)
                {
                    country = candidate;
                    break;
                }
            }

        }
        if(!countryFound)
        {
            for(Iterator iterator1 = countryList.iterator(); iterator1.hasNext();)
            {
                CountryInfo candidate = (CountryInfo)iterator1.next();
                AppUtils.log((new StringBuilder()).append(" country.getCountryCodeISO2() ").append(candidate.countryCodeIso2).toString());
                if(candidate.countryCodeIso2 != null && candidate.countryCodeIso2.equalsIgnoreCase(simCountryIso))
                {
                    country = candidate;
                    countryFound = true;
                    break;
                }
            }

        }
        // The SIM country has no profiles and nothing is cached for this SIM, so the store is
        // used.
        if(!countryFound && !hasCachedTnb && !hasCachedProfile(simOperatorCode))
        {
            AppUtils.log(" false == simCountryIsInProfiles ");
            actionCode = 0;
            return i;
        }
        // A single profile decides alone: WAP goes to the store, anything else to the buy menu.
        // The carrier field must have at least three characters, whose prefix sets SMS.isSfrFlow
        // when it matches.
        if(profileManager.getProfileList().size() == 1)
        {
            SmsProfile smsprofile = (SmsProfile)profileManager.getProfileList().get(0);
            if(isWapProfile(smsprofile))
            {
                AppUtils.log(" checkWapProfile(theOne) ");
                actionCode = 0;
                return i;
            }
            AppUtils.log(" setCurrentProfile getAction() 1 ");
            profileManager.setCurrentProfile(smsprofile);
            selectedProfileText = AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE");
            String carrierPrefix = getProfileField(3).substring(0, 3);
            if(carrierPrefix != null && carrierPrefix.equalsIgnoreCase("SFR"))
                SMS.isSfrFlow = true;
            actionCode = 4;
            LocaleManager.clearLocaleState();
            return actionCode;
        }
        ArrayList profiles = profileManager.getProfileList();
        matchingProfiles = new ArrayList();
        standardProfiles = new ArrayList();
        if(!useTnbPromo)
        {
            Iterator iterator2 = profiles.iterator();
            while(iterator2.hasNext())
            {
                SmsProfile countryProfile = (SmsProfile)iterator2.next();
                if(countryProfile.getCountry().equals(country))
                    matchingProfiles.add(countryProfile);
            }
        } else
        {
            matchingProfiles = profileManager.getPromoProfilesInCountry(MCC, SmsProfileManager.getPromoState());
            standardProfiles = profileManager.getPromoProfilesInCountry(MCC, 0);
            AppUtils.log("Get Action CurrentProfile In List");
            Iterator iterator3 = matchingProfiles.iterator();
            while(iterator3.hasNext())
                AppUtils.log((new StringBuilder()).append("p ID =").append(((SmsProfile)iterator3.next()).getValue(0)).toString());
        }
        // With several countries and the show-more flag, the first matching profile becomes
        // current and country selection still appears.
        if(Start.activity.getResources().getBoolean(R.integer.showMoreCountriesWhenAutoDetected) && countryList.size() > 1 && matchingProfiles.size() > 0)
        {
            actionCode = 2;
            AppUtils.log(" setCurrentProfile getAction() 2 ");
            profileManager.setCurrentProfile((SmsProfile)matchingProfiles.get(0));
            selectedProfileText = getProfileText(14, 0);
            if(GameFlags.detectLanguageBySim)
                LocaleManager.clearLocaleState();
            return actionCode;
        }
        if(!useTnbPromo)
        {
            // Non-promo: the first profile whose carrier field matches MCC and MNC goes straight
            // to the buy menu.
            for(Iterator iterator4 = matchingProfiles.iterator(); iterator4.hasNext();)
            {
                SmsProfile matchingProfile = (SmsProfile)iterator4.next();
                if(!isCarrierMatch(matchingProfile.getValue(3)))
                    continue;
                AppUtils.log(" setCurrentProfile getAction() 3 ");
                profileManager.setCurrentProfile(matchingProfile);
                selectedProfileText = getProfileText(14, 0);
                if(GameFlags.detectLanguageBySim)
                    LocaleManager.clearLocaleState();
                String carrierPrefix = getProfileField(3).substring(0, 3);
                if(carrierPrefix != null && carrierPrefix.equalsIgnoreCase("SFR"))
                    SMS.isSfrFlow = true;
                actionCode = 4;
                return 4;
            }

        } else
        if(profileManager.getOperatorField(MCC, MNC, SmsProfileManager.getPromoState()) != null)
        {
            SmsProfile tempProfile = profileManager.getProfile(profileManager.getOperatorField(MCC, MNC, SmsProfileManager.getPromoState()));
            AppUtils.log(" setCurrentProfile getAction() 4 ");
            if(isWapProfile(tempProfile))
            {
                AppUtils.log(" checkWapProfile(tempProfile) ");
                actionCode = 0;
                return i;
            }
            profileManager.setCurrentProfile(tempProfile);
            selectedProfileText = getProfileText(14, 0);
            if(GameFlags.detectLanguageBySim)
                LocaleManager.clearLocaleState();
            String carrierPrefix = getProfileField(3);
            if(carrierPrefix != null && !carrierPrefix.equalsIgnoreCase(""))
                carrierPrefix = carrierPrefix.substring(0, 3);
            if(carrierPrefix != null && carrierPrefix.equalsIgnoreCase("SFR"))
                SMS.isSfrFlow = true;
            actionCode = 4;
            return 4;
        }
        AppUtils.log(" getAction profilesOfTheCountry.size " + matchingProfiles.size());
        // No carrier match, so several profiles need a choice; a single profile needs one only
        // when WAP profiles exist and its field is not a starred list.
        if(matchingProfiles.size() > 1)
        {
            actionCode = 3;
            return 3;
        }
        if(matchingProfiles.size() == 1)
        {
            String carrierField = ((SmsProfile)matchingProfiles.get(0)).getValue(3);
            AppUtils.log((new StringBuilder()).append(" getAction profileCarrier ").append(carrierField).toString());
            if(wapProfileCount > 0 && carrierField != null && !carrierField.startsWith("*"))
            {
                actionCode = 3;
                return 3;
            }
        } else
        if(useTnbPromo && matchingProfiles.size() == 0)
        {
            actionCode = 1;
            return 1;
        }
        // The remaining single profile becomes current and leads to the buy menu.
        AppUtils.log(" setCurrentProfile getAction() 5 ");
        profileManager.setCurrentProfile((SmsProfile)matchingProfiles.get(0));
        selectedProfileText = getProfileText(14, 0);
        if(GameFlags.detectLanguageBySim)
            LocaleManager.clearLocaleState();
        actionCode = 4;
        return 4;
    }

    /**
     * Reads the age screen. Gender is 1 for male, 2 for female and 0 for none, with male checked
     * first. An empty age, "0" or "00" counts as invalid. A valid age and gender report the age
     * event, store the age (DeviceInfo when a share list is configured) and the gender, then start
     * the full game or show the main menu. Otherwise the wrong-age screen explains which part is
     * missing.
     */
    static void submitAgeGate(SmsModel smsmodel)
    {
        EditText ageInput = (EditText)Start.activity.findViewById(R.id.editText_Age);
        CheckBox maleBox = (CheckBox)Start.activity.findViewById(R.id.chk_Male);
        CheckBox femaleBox = (CheckBox)Start.activity.findViewById(R.id.chk_Female);
        if(maleBox.isChecked())
            selectedGender = 1;
        else
        if(femaleBox.isChecked())
            selectedGender = 2;
        else
            selectedGender = 0;
        if(!TextUtils.isEmpty(ageInput.getText()) && !ageInput.getText().toString().equalsIgnoreCase("0")
                && !ageInput.getText().toString().equalsIgnoreCase("00"))
            isAgeInvalid = false;
        else
            isAgeInvalid = true;
        if(selectedGender == 0)
            isGenderSelected = false;
        else
            isGenderSelected = true;
        if(!isAgeInvalid && isGenderSelected)
        {
            int age = Integer.parseInt(ageInput.getText().toString());
            enteredAge = "";
            isMaleChecked = false;
            isFemaleChecked = false;
            UnlockScreen.onAgeEvent();
            AppUtils.setPreference("PREFERENCES_USER_SENT_EVENT_AGE", Boolean.valueOf(true));
            if(gameShareAgeList != null && !gameShareAgeList.equalsIgnoreCase(""))
                DeviceInfo.setAge(age);
            else
                DemoUnlockSettings.setAge(age);
            DeviceInfo.setGender(selectedGender);
            if(adsInDemo)
                DemoUnlockSettings.saveGender(selectedGender);
            if(isFullGame)
                startFullGame2();
            else
                smsmodel.setLayout(R.layout.layout_main_menu);
        } else
        {
            smsmodel.setLayout(R.layout.layout_wrong_age);
        }
    }

    /**
     * Sets the skip flag so fixCountryButtons shows the full list, and always returns true.
     */
    static boolean setCountrySelectionSkipped(boolean flag)
    {
        isCountrySelectionSkipped = true;
        return true;
    }

    /**
     * Makes the next back from legal return to the buy menu, and always returns true.
     */
    static boolean setLegalBack(boolean flag)
    {
        isLegalBack = true;
        return true;
    }

    /**
     * Resets PREFERENCES_DEMO_STARTED so the next start may launch a demo again. Record stores are
     * kept only when ads in demo started the full game, or the MIDlet is alive and either was
     * started as full or the game is unlocked; in every other case they are deleted, and errors
     * are ignored.
     */
    public static void onDestroy()
    {
        AppUtils.log("******************** SMSModel ondestroy ********************");
        AppUtils.setPreference("PREFERENCES_DEMO_STARTED", Boolean.valueOf(false));
        try
        {
            if(!adsInDemo || adsInDemo && !isFullGameStarted)
            {
                if(javax.microedition.midlet.MIDlet.instance != null)
                {
                    if(!javax.microedition.midlet.MIDlet.instance.getIntent().hasExtra("IS_FULL") && !AppUtils.isPreferenceSet("PREFERENCES_GAME_UNLOCKED"))
                        javax.microedition.rms.RecordStore.deleteAllRecordStores();
                } else
                {
                    javax.microedition.rms.RecordStore.deleteAllRecordStores();
                }
            }
        }
        catch(Exception exception) { }
        if(isDemoRunning)
            isSmsReady = false;
    }

    /**
     * Fills SimInfo.userAgent once, from a WebView's user agent string or, if that throws, from
     * the http.agent system property.
     */
    public static void onStart()
    {
        if(SimInfo.userAgent == null || SimInfo.userAgent.length() == 0)
            try
            {
                SimInfo.userAgent = (new WebView(AppUtils.getContext())).getSettings().getUserAgentString();
                return;
            }
            catch(Exception exception)
            {
                SimInfo.userAgent = System.getProperty("http.agent");
            }
    }

    /**
     * True when the airplane_mode_on system setting is non-zero; a missing setting reads as 0.
     */
    public static boolean isAirplaneModeOn(Context context)
    {
        return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    /**
     * Opens the URL with a VIEW intent carrying FLAG_ACTIVITY_NEW_TASK, from the MIDlet when it is
     * alive and from the wrapper activity otherwise.
     */
    final void openUrl(String url)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(0x10000000);
        if(Start.useBrowserComponent)
        {
            // launchComponents holds pairs of package name and component to open the URL with
            for(int i = 0; i < AppUtils.launchComponents.length; i += 2)
            {
                if(Start.activity.isPackageEnabled(AppUtils.launchComponents[i]))
                {
                    intent.setComponent(ComponentName.unflattenFromString(AppUtils.launchComponents[i + 1]));
                    break;
                }
            }

        }
        if(javax.microedition.midlet.MIDlet.instance != null)
            javax.microedition.midlet.MIDlet.instance.startActivity(intent);
        else
            Start.activity.startActivity(intent);
    }

    /**
     * The loop lets the logo cases switch to another layout with continue instead of calling
     * setLayout again. Before a screen is drawn, it may be replaced, by the full-game return or by
     * the confirmation popup. It then records the ids, persists the layout and wires the screen's
     * buttons.
     */
    public final void setLayout(int i)
    {
        while(true)
        {
            AppUtils.log((new StringBuilder()).append("setLayout : ").append(i).toString());
            if(i == -1)
                return;
            // In full-game mode without an age gate, no wrapper screen is shown; the call returns
            // to the full game instead.
            if(SMS.isFullGameMode && !useAgeGate)
            {
                comeBackFullGame2();
                return;
            }
            // Start-up screens keep their language; later screens switch back to the wrapper
            // localisation once profiles are ready.
            if(i != R.layout.layout_gameloftlogo && i != R.layout.layout_operator && i != R.layout.layout_loading && isProfilesReady)
                LocaleManager.restoreWrapperLocalization();
            // For example, going from country selection to the buy menu with popup confirmation
            // shows layout_confirm_popup instead. Coming from legal, or when isPopupSkipped is
            // set, goes straight to the menu, and the skip applies once.
            if(isPopupConfirm && i == R.layout.layout_sms_buy_menu && currentLayoutId != R.layout.layout_sms_buy_menu && !isPopupSkipped && currentLayoutId != R.layout.layout_legal)
                i = R.layout.layout_confirm_popup;
            if(isPopupSkipped)
                isPopupSkipped = false;
            UnlockScreen.trackScreen(i);
            if(isDialogLayout(i) && i != currentLayoutId)
                previousLayoutId = currentLayoutId;
            currentLayoutId = i;
            // The copy-wait and sending screens are not persisted, so onPause and scheduleLayout
            // keep the screen before them.
            if(i != R.layout.layout_wait_to_copy && currentLayoutId != R.layout.layout_sms_sending)
                AppUtils.setPreference("PREFERENCES_CURRENT_LAYOUT", Integer.valueOf(currentLayoutId));
            // runOnUiThread runs the task at once when setLayout is called on the UI thread, so
            // the new layout is in place before the findViewById lookups below.
            Start.activity.runOnUiThread(new SetContentViewThread(this));
            buttonList = new ArrayList();
            switch(currentLayoutId)
            {
            case R.layout.layout_age_gate:
            {
                String language = languageCode;
                if(TextUtils.isEmpty(languageCode))
                    language = LocaleManager.getOriginalLocale().getLanguage();
                String privacyUrl = DeviceInfo.getPrivacyPolicyUrl(language);
                String termsUrl = DeviceInfo.getTermsUrl(language);
                String licenseUrl = DeviceInfo.getLicenseUrl(language);
                CheckBox maleBox = (CheckBox)Start.activity.findViewById(R.id.chk_Male);
                maleBox.setChecked(isMaleChecked);
                CheckBox femaleBox = (CheckBox)Start.activity.findViewById(R.id.chk_Female);
                femaleBox.setChecked(isFemaleChecked);
                EditText ageInput = (EditText)Start.activity.findViewById(R.id.editText_Age);
                ageInput.setOnTouchListener(new WrapperTouchListener(this));
                // Restores the age typed before a pause; enteredAge is cleared once the age is
                // accepted.
                if(enteredAge != "")
                    ageInput.setText(enteredAge);
                // Each checkbox listener gets the other box so checking one can clear the other.
                maleBox.setOnClickListener(new FemaleCheckBoxUncheckListener(this, femaleBox));
                femaleBox.setOnClickListener(new CheckBoxUncheckListener(this, maleBox));
                TextView privacyLink = (TextView)Start.activity.findViewById(R.id.txt_Privacy_Policy);
                // Paint flag 8 is Paint.UNDERLINE_TEXT_FLAG, so the three policy texts look like
                // links.
                privacyLink.setPaintFlags(privacyLink.getPaintFlags() | 8);
                privacyLink.setOnClickListener(new FirstUrlClickListener(this, privacyUrl));
                TextView termsLink = (TextView)Start.activity.findViewById(R.id.txt_Term);
                termsLink.setPaintFlags(privacyLink.getPaintFlags() | 8);
                termsLink.setOnClickListener(new SecondUrlClickListener(this, termsUrl));
                TextView licenseLink = (TextView)Start.activity.findViewById(R.id.txt_License);
                licenseLink.setPaintFlags(privacyLink.getPaintFlags() | 8);
                licenseLink.setOnClickListener(new ThirdUrlClickListener(this, licenseUrl));
                TextView playAgeNote = (TextView)Start.activity.findViewById(R.id.txt_to_play_this_game);
                // When an age share list is configured, the hint names those ages by replacing
                // XXXX.
                if(gameShareAgeList != null && !gameShareAgeList.equalsIgnoreCase(""))
                    playAgeNote.setText(Start.activity.getResources().getString(R.string.TO_PLAY_GAME_FOR_INDIA).replace("XXXX", gameShareAgeList));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_accept));
                break;
            }

            case R.layout.layout_carrier_selection:
                fixCarrierButtons(selectedCountry);
                break;

            case R.layout.layout_confirm_popup:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_popup_confirm_later));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_popup_confirm_buy));
                break;

            case R.layout.layout_confirm_resetage:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_reset_age));
                break;

            case R.layout.layout_country_selection:
                fixCountryButtons();
                break;

            case R.layout.layout_demo_ended:
            {
                // After a sent SMS, the demo-ended screen offers code entry instead of buying.
                if(AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
                {
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_insert_code));
                    hideButtonById(R.id.button_get_the_game);
                    if(adsInDemo)
                        hideButtonById(R.id.button_get_the_game_ads);
                } else
                {
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game));
                    hideButtonById(R.id.button_insert_code);
                }
                // Only isAirtel shows the support button, along with the legal text while no SMS
                // was sent.
                if(!isAirtel)
                {
                    hideButtonById(R.id.button_support);
                } else
                {
                    TextView demoEndedView = (TextView)Start.activity.findViewById(R.id.textView_demo_ended);
                    String demoEndedText = Start.activity.getString(R.string.MAINTEXT_DEMO_ENDED);
                    demoEndedView.setText(!AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT") ? demoEndedText + "\n\n" + getLegalText() : demoEndedText);
                    ((Button)Start.activity.findViewById(R.id.button_support)).setText(Start.activity.getString(R.string.MENUITEM_SUPPORT_AIRTEL));
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_support));
                }
                if(adsInDemo && !useBlueDesign)
                {
                    hideButtonById(R.id.button_get_the_game_ads);
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game));
                } else
                {
                    hideButtonById(R.id.button_get_the_game_ads);
                }
                // Blue design: the buy button shows the label and the price, with a price postfix
                // or tax note.
                if(useBlueDesign)
                {
                    Button button = (Button)Start.activity.findViewById(R.id.button_get_the_game);
                    SmsProfile smsprofile = profileManager.getCurrentProfile();
                    String buttonPrice;
                    if(smsprofile != null)
                    {
                        if(isWapProfile(smsprofile))
                        {
                            buttonPrice = "";
                        } else
                        {
                            String rawPrice = smsprofile.getValue(4);
                            smsprofile.getValue(10);
                            buttonPrice = (String)formatPrice("(PRICE)", rawPrice);
                            String textProfileId = profileManager.getCurrentProfile().getValue(18);
                            String pricePostfix = getProfileText(14, 12);
                            if((pricePostfix == null || pricePostfix.equalsIgnoreCase("null") || pricePostfix.equalsIgnoreCase(""))
                                    && textProfileId != null && !textProfileId.equalsIgnoreCase("null") && !textProfileId.equalsIgnoreCase(""))
                                pricePostfix = profileManager.getProfileText(textProfileId, "price_postfix", languageCode);
                            if(pricePostfix != null && !pricePostfix.equalsIgnoreCase("null") && !pricePostfix.equalsIgnoreCase(""))
                            {
                                // A postfix already in brackets is appended as is, and any other
                                // is wrapped. For example, "2 EUR" with "VAT incl." gives "2 EUR
                                // (VAT incl.)", and with "(VAT)" it gives "2 EUR (VAT)".
                                if(pricePostfix.startsWith("("))
                                    buttonPrice = buttonPrice + " " + pricePostfix;
                                else
                                    buttonPrice = buttonPrice + " (" + pricePostfix + ")";
                            } else
                            if(smsprofile.getValue(5) != null && smsprofile.getValue(5).equalsIgnoreCase("1"))
                            {
                                if(getProfileField(2).equalsIgnoreCase("Bangladesh"))
                                    buttonPrice = buttonPrice + " (Plus VAT)";
                                else
                                    buttonPrice = buttonPrice + " " + Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
                            }
                        }
                    } else
                    {
                        buttonPrice = "";
                        AppUtils.log("profile is null ");
                    }
                    String buyLabel = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                    if(buttonPrice != null && !buttonPrice.equalsIgnoreCase(""))
                    {
                        // The label is drawn at twice the size and the price line at three
                        // quarters.
                        SpannableString styledText = new SpannableString(buyLabel + "\n" + buttonPrice);
                        styledText.setSpan(new RelativeSizeSpan(2.0F), 0, buyLabel.length(), 18);
                        styledText.setSpan(new RelativeSizeSpan(0.75F), buyLabel.length(), styledText.length(), 18);
                        button.setText(styledText);
                        // Promo builds show the standard profile's price as regular and the
                        // current one as sale; this needs a standard profile.
                        if(useTnbPromo)
                        {
                            if(profileManager.getStandardProfile() == null)
                                AppUtils.log("s_SMSProfileManager.getStandardProfile() == null");
                            String buyText = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                            String regularPrice = profileManager.getStandardProfile().getValue(4);
                            String regularText = buyText + "\n" + regularPrice;
                            String salePrice = profileManager.getCurrentProfile().getValue(4);
                            AppUtils.log((new StringBuilder()).append(" formattedPriceStandard = ").append(regularPrice).append("  formattedPricePromo ").append(salePrice).toString());
                            if(!isWapProfile(profileManager.getCurrentProfile()))
                                setPromoPriceText(button, regularText, regularPrice, salePrice);
                        }
                    } else
                    {
                        button.setText(buyLabel);
                    }
                    // The promo corner button stays only when the buy button is enabled, no SMS
                    // was sent and the promo can be shown.
                    if(useTnbPromo && isPromoState)
                    {
                        if(!button.isEnabled() || AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT") || !DemoUnlockReceiver.canShowPromo(AppUtils.getContext()))
                            hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                    } else
                    {
                        hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                    }
                }
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                break;
            }

            case R.layout.layout_gameloftlogo:
                AppUtils.log((new StringBuilder()).append(" m_iSolsatra_Logo_Id ").append(solsatraLogoId).toString());
                // The logo is shown once: zeroing its id makes the next visit skip it, and loading
                // follows after logoDisplayDelay.
                if(solsatraLogoId != 0)
                {
                    solsatraLogoId = 0;
                    scheduleLayoutWithDelay(R.layout.layout_loading, logoDisplayDelay);
                    return;
                }
                // Without the logo, the loading screen follows immediately while profiles are
                // still loading.
                if(!isProfilesReady)
                {
                    i = R.layout.layout_loading;
                    continue;
                }
                return;

            case R.layout.layout_glclub_more_tyc:
            {
                if(profileManager.getCurrentProfile() == null)
                {
                    showFirstOperator();
                    break;
                }
                // Index 1 of the loaded pair is the text of the <glclub_more_legal> section.
                String moreLegalText = AppUtils.loadLocalizedText(profileManager.getCurrentProfile().getValue(0) + "_GLClubText", "iso-8859-1", "<glclub_more_legal>")[1];
                ((TextView)Start.activity.findViewById(R.id.textView_more_tyc_glclub_text)).setText(Html.fromHtml(formatLegalText(moreLegalText)));
                break;
            }

            case R.layout.layout_glclub_tyc:
            {
                setHtmlText(R.id.textView_tyc_glclub_text, 5);
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_full_tyc));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_join_glclub));
                String moreLegalText = "";
                try
                {
                    moreLegalText = AppUtils.loadLocalizedText(profileManager.getCurrentProfile().getValue(0) + "_GLClubText", "iso-8859-1", "<glclub_more_legal>")[1];
                }
                catch(Exception exception) { }
                // The full-terms button is hidden when no extra club text exists or it cannot be
                // loaded.
                if(moreLegalText != null && !moreLegalText.equals("") && !moreLegalText.equals("null"))
                    break;
                hideButtonById(R.id.button_full_tyc);
                break;
            }

            case R.layout.layout_help:
                fixHelpButtons();
                break;

            case R.layout.layout_input_code:
            {
                if(isNewTnbUi)
                    ((TextView)Start.activity.findViewById(R.id.text_view_trials_messasge)).setText(R.string.MAINTEXT_UNLOCK_VIRTUAL_KEYPAD);
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_confirm_code));
                if(isNewTnbUi)
                {
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                    if(AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
                    {
                        getButtonList().add((Button)Start.activity.findViewById(R.id.button_help));
                        if(isRecentlyBought)
                            hideButtonById(R.id.button_get_new_unlock_code);
                        else
                            getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_new_unlock_code));
                    } else
                    {
                        hideButtonById(R.id.button_get_new_unlock_code);
                        hideButtonById(R.id.button_help);
                    }
                }
                // the old UI's code screen is a dialog layout (isDialogLayout): the code and Confirm; its menu has the rest
                if(!isNewTnbUi)
                    for(int id : new int[] {R.id.button_get_new_unlock_code, R.id.button_help, R.id.button_exit})
                        hideButtonById(id);
                EditText codeInput = (EditText)Start.activity.findViewById(R.id.editText_input_code);
                codeInput.setOnTouchListener(new CodeInputTouchListener(this));
                // Restores the code typed before a pause; checkUnlockCode clears enteredCode after
                // a right code.
                if(enteredCode != "")
                    codeInput.setText(enteredCode);
                break;
            }

            case R.layout.layout_input_wrong_code:
            {
                // The retry layout shows the failure text and relabels confirm so the user can try
                // again.
                TextView wrongCodeText = (TextView)Start.activity.findViewById(R.id.textView_wrong_code);
                wrongCodeText.setText(R.string.MAINTEXT_UNLOCK_FAILED);
                wrongCodeText.setVisibility(0);
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_confirm_code));
                ((Button)Start.activity.findViewById(R.id.button_confirm_code)).setText(R.string.MENUITEM_UNLOCK_TRY_AGAIN);
                break;
            }

            case R.layout.layout_join_glclub:
                setHtmlText(R.id.textView_join_glclub_text, 4);
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_join_glclub));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_legal_join_glclub));
                break;

            case R.layout.layout_language_selection:
                fixLanguageButtons();
                break;

            case R.layout.layout_legal:
            {
                AppUtils.log(" fixLegalText ");
                if(profileManager.getCurrentProfile() == null)
                {
                    showFirstOperator();
                    break;
                }
                TextView legalView = (TextView)Start.activity.findViewById(R.id.textView_legal_text);
                String legalText = getProfileText(14, 1);
                AppUtils.log((new StringBuilder()).append("Get Legal buy Property ").append(legalText).append(" s_SMSProfileManager.isInfoInvalid(text) ").append(SmsProfileManager.isEmptyValue(legalText)).append(" useTnBPromo ").append(useTnbPromo).toString());
                if(SmsProfileManager.isEmptyValue(legalText) && useTnbPromo)
                {
                    String textProfileId = profileManager.getCurrentProfile().getValue(18);
                    String language = languageCode;
                    if(TextUtils.isEmpty(language))
                        language = LocaleManager.getOriginalLocale().getLanguage();
                    legalText = profileManager.getProfileText(textProfileId, "unlock_tnc", language);
                    AppUtils.log((new StringBuilder()).append("Get Legal in text list ").append(legalText).toString());
                    String formattedPrice = profileManager.getCurrentProfile().getValue(4);
                    String shortCode = getProfileField(12);
                    if(formattedPrice != null && !formattedPrice.equalsIgnoreCase(""))
                        legalText = legalText.replace("<formatted_price>", formattedPrice);
                    if(shortCode != null && !shortCode.equalsIgnoreCase(""))
                        legalText = legalText.replace("<shortcode>", shortCode);
                }
                if(useTnbLocalizedTnc && isLocalizedTncOn && !useTnbPromo)
                {
                    String cachedProfileId = "";
                    String cachedLanguage = "";
                    String language = languageCode;
                    if(TextUtils.isEmpty(language))
                        language = LocaleManager.getOriginalLocale().getLanguage();
                    if(Start.getProfileType().equalsIgnoreCase("2") && !useTnbPromo)
                    {
                        SmsProfile cachedProfile = AppUtils.parseProfile(getCachedProfileForSim());
                        cachedProfileId = cachedProfile.getValue(0);
                        cachedLanguage = cachedProfile.getProperty(14, 0);
                    }
                    if(Start.getProfileType().equalsIgnoreCase("0") && AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT")
                            || Start.getProfileType().equalsIgnoreCase("1") || Start.getProfileType().equalsIgnoreCase("2") && (!getProfileField(0)
                            .equalsIgnoreCase(cachedProfileId) || getProfileField(0).equalsIgnoreCase(cachedProfileId) && !language.equalsIgnoreCase(cachedLanguage)))
                    {
                        String profileId = getProfileField(0);
                        String descriptionLanguage = languageCode;
                        if(TextUtils.isEmpty(descriptionLanguage))
                            descriptionLanguage = LocaleManager.getOriginalLocale().getLanguage();
                        String description = profileManager.getProfileDescription(profileId, descriptionLanguage);
                        AppUtils.log((new StringBuilder()).append("Get Legal in text list ").append(description).toString());
                        legalText = description.replace("<formatted_price>", getProfileField(4));
                    }
                }
                if(legalText.indexOf("(BULLET)") != -1)
                    legalView.setGravity(3);
                legalView.setText(Html.fromHtml(formatLegalText(legalText).replaceAll("\n", "<BR>")));
                break;
            }

            case R.layout.layout_legal_glclub:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_legal_glclub_direct_buy));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_legal_glclub_free_game));
                break;

            case R.layout.layout_loading:
                // When profiles are neither ready nor parsing, the after-demo screen is scheduled
                // every second after one second, and ProfileInitTask loads profiles on its own
                // thread. While parsing, WaitForLoadingTask waits in the background.
                if(!isProfilesReady && !DemoUnlockSettings.isParsingProfile())
                {
                    scheduleLayout(getAfterDemoLayout(), 1000L, 1000L);
                    (new Thread(new ProfileInitTask(this))).start();
                }
                if(DemoUnlockSettings.isParsingProfile())
                    (new Thread(new WaitForLoadingTask(this))).start();
                break;

            case R.layout.layout_main_menu:
            {
                // Reaching the main menu ends recovery and reruns the carrier checks that choose
                // the simplified flow.
                isRecoveryMode = false;
                checkIndiaAirtelFlow();
                // After a sent SMS the menu offers code entry and help, and offers a new code only
                // when the purchase is not recent.
                if(AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
                {
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_insert_code));
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_help));
                    hideButton((Button)Start.activity.findViewById(R.id.button_get_the_game));
                    hideButton((Button)Start.activity.findViewById(R.id.button_get_the_game_2));
                    if(isRecentlyBought)
                        hideButtonById(R.id.button_get_new_unlock_code);
                    else
                        getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_new_unlock_code));
                    if(adsInDemo)
                        hideButtonById(R.id.button_get_the_game_ads);
                } else
                {
                    hideButtonById(R.id.button_insert_code);
                    hideButtonById(R.id.button_get_new_unlock_code);
                    hideButtonById(R.id.button_help);
                    if(!simplifiedFlow)
                    {
                        getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game));
                        hideButtonById(R.id.button_get_the_game_2);
                    } else
                    {
                        hideButtonById(R.id.button_get_the_game);
                        getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game_2));
                    }
                }
                if(useBlueDesign)
                {
                    Button buyButton = (Button)Start.activity.findViewById(R.id.button_get_the_game);
                    if(simplifiedFlow)
                        buyButton = (Button)Start.activity.findViewById(R.id.button_get_the_game_2);
                    SmsProfile currentProfile = profileManager.getCurrentProfile();
                    String buttonPrice;
                    if(currentProfile != null)
                    {
                        if(isWapProfile(currentProfile))
                        {
                            buttonPrice = "";
                        } else
                        {
                            String rawPrice = currentProfile.getValue(4);
                            currentProfile.getValue(10);
                            buttonPrice = (String)formatPrice("(PRICE)", rawPrice);
                            String textProfileId = profileManager.getCurrentProfile().getValue(18);
                            String pricePostfix = getProfileText(14, 12);
                            if((pricePostfix == null || pricePostfix.equalsIgnoreCase("null") || pricePostfix.equalsIgnoreCase(""))
                                    && textProfileId != null && !textProfileId.equalsIgnoreCase("null") && !textProfileId.equalsIgnoreCase(""))
                                pricePostfix = profileManager.getProfileText(textProfileId, "price_postfix", languageCode);
                            if(pricePostfix != null && !pricePostfix.equalsIgnoreCase("null") && !pricePostfix.equalsIgnoreCase(""))
                            {
                                if(pricePostfix.startsWith("("))
                                    buttonPrice = buttonPrice + " " + pricePostfix;
                                else
                                    buttonPrice = buttonPrice + " (" + pricePostfix + ")";
                            } else
                            if(currentProfile.getValue(5) != null && currentProfile.getValue(5).equalsIgnoreCase("1"))
                            {
                                if(getProfileField(2).equalsIgnoreCase("Bangladesh"))
                                    buttonPrice = buttonPrice + " (Plus VAT)";
                                else
                                    buttonPrice = buttonPrice + " " + Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
                            }
                        }
                    } else
                    {
                        buttonPrice = "";
                        AppUtils.log("profile is null ");
                    }
                    String buyLabel = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                    if(buttonPrice != null && !buttonPrice.equalsIgnoreCase(""))
                    {
                        SpannableString styledText = new SpannableString(buyLabel + "\n" + buttonPrice);
                        styledText.setSpan(new RelativeSizeSpan(2.0F), 0, buyLabel.length(), 18);
                        styledText.setSpan(new RelativeSizeSpan(0.75F), buyLabel.length(), styledText.length(), 18);
                        buyButton.setText(styledText);
                        if(useTnbPromo)
                        {
                            if(profileManager.getStandardProfile() == null)
                                AppUtils.log("s_SMSProfileManager.getStandardProfile() == null");
                            String buyText = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                            String regularPrice = profileManager.getStandardProfile().getValue(4);
                            String regularText = buyText + "\n" + regularPrice;
                            String salePrice = profileManager.getCurrentProfile().getValue(4);
                            AppUtils.log((new StringBuilder()).append(" formattedPriceStandard = ").append(regularPrice).append("  formattedPricePromo ").append(salePrice).toString());
                            if(!isWapProfile(profileManager.getCurrentProfile()))
                                setPromoPriceText(buyButton, regularText, regularPrice, salePrice);
                        }
                    } else
                    {
                        buyButton.setText(buyLabel);
                    }
                    if(useTnbPromo && isPromoState)
                    {
                        if(buyButton.isEnabled() && !AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT")
                                && DemoUnlockReceiver.canShowPromo(AppUtils.getContext()))
                        {
                            if(!simplifiedFlow)
                                hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                            else
                                hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                        } else
                        {
                            hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                            hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                        }
                    } else
                    {
                        hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                        hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                    }
                }
                if(isAirtel)
                    ((Button)Start.activity.findViewById(R.id.button_support)).setText(Start.activity.getString(R.string.MENUITEM_SUPPORT_AIRTEL));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_support));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                // Decoded attempts left. With 0, the demo button is hidden and the no-more-trials
                // text is shown. Otherwise, for a 60000 ms demo and 2 trials, "(TIME)" becomes the
                // seconds string with "(SECOND)" set to 60, the trials sentence follows, and "$"
                // becomes 2.
                int j = AppUtils.decodeAttempts(AppUtils.getPreferenceInt("PREFERENCES_DEMO_ATTEMPTS", demoTrials));
                TextView trialsView = (TextView)Start.activity.findViewById(R.id.text_view_trials_messasge);
                String trialsText;
                if(j == 0)
                {
                    hideButtonById(R.id.button_play_demo);
                    trialsText = Start.activity.getString(R.string.MAINTEXT_MAIN_MENU_NO_MORE_TRIALS);
                } else
                {
                    // Play demo is offered only while PREFERENCES_DEMO_APPLICATION_END is true,
                    // which setDemoEnded2 turns off.
                    if(AppUtils.isPreferenceTrue("PREFERENCES_DEMO_APPLICATION_END"))
                        getButtonList().add((Button)Start.activity.findViewById(R.id.button_play_demo));
                    else
                        hideButtonById(R.id.button_play_demo);
                    String demoTimeTemplate = Start.activity.getString(R.string.MAINTEXT_MAIN_MENU_DEMO_TIME);
                    Start.activity.getString(R.string.MAINTEXT_MINUTE);
                    Start.activity.getString(R.string.MAINTEXT_SECOND);
                    long demoSeconds = AppUtils.getTimeMs(demoTime) / 1000L;
                    String demoTimeText = replacePlaceholder(demoTimeTemplate, "(TIME)", String.valueOf(replacePlaceholder(Start.activity.getString(R.string.MAINTEXT_SECOND), "(SECOND)", String.valueOf(demoSeconds))));
                    if(j > 0)
                        demoTimeText = demoTimeText + " " + replacePlaceholder(Start.activity.getString(R.string.MAINTEXT_MAIN_MENU_DEMO_TRIALS), "(TRIALS)", String.valueOf(j));
                    trialsText = replacePlaceholder(demoTimeText, "$", String.valueOf(j));
                }
                // While no SMS was sent, isAirtel also puts the legal text under the trials text.
                if(isAirtel && !AppUtils.isPreferenceTrue("PREFERENCES_SMS_WAS_SENT"))
                {
                    String trialsLine = trialsText + "\n";
                    trialsText = trialsLine + getLegalText();
                }
                trialsView.setText(trialsText);
                hideButtonById(R.id.button_get_the_game_ads);
                isCountrySelectionSkipped = false;
                break;
            }

            case R.layout.layout_note_recovery:
            {
                // Showing the recovery note switches on recovery mode, which later profile choices
                // and back paths test.
                isRecoveryMode = true;
                String recoveryText = Start.activity.getResources().getString(R.string.MAINTEXT_RECOVERY);
                ((TextView)Start.activity.findViewById(R.id.textView_note_recovery)).setText(Html.fromHtml(recoveryText));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_note_recovery));
                break;
            }

            case R.layout.layout_operator:
                Start.activity.getWindow().setBackgroundDrawable(backgroundDrawable);
                // The operator logo is shown once before the other logo; with logos skipped
                // nothing is shown or scheduled.
                if(operatorLogoId != 0 && !DeviceInfo.skipLogos)
                {
                    operatorLogoId = 0;
                    ((ImageView)Start.activity.findViewById(R.id.operator_logo)).setImageResource(Start.activity.getResources().getIdentifier("operator_logo", "drawable", wrapperPackage));
                    scheduleLayoutWithDelay(R.layout.layout_gameloftlogo, logoDisplayDelay);
                    return;
                }
                if(!DeviceInfo.skipLogos)
                {
                    i = R.layout.layout_gameloftlogo;
                    continue;
                }
                return;

            case R.layout.layout_recover_igp:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_recover_IGP));
                break;

            case R.layout.layout_recover_igp_mo:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_recover_IGP_MO));
                break;

            case R.layout.layout_sms_buy_menu:
            {
                if(!simplifiedFlow)
                {
                    // The normal flow lists confirm, club, legal and exit, and the club code
                    // changes the confirm label.
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed));
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_glclub_buy));
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_legal));
                    hideButtonById(R.id.button_get_the_game_confirmed_2);
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                    if(glClubEnabled && hasGlClubCode())
                        ((Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed)).setText(R.string.MENUITEM_BUY_NOW_LATAM);
                    if(useTnbPromo)
                    {
                        if(profileManager.getStandardProfile() == null)
                            AppUtils.log("s_SMSProfileManager.getStandardProfile() == null");
                        Button legalButton = (Button)Start.activity.findViewById(R.id.button_legal);
                        String textProfileId = profileManager.getCurrentProfile().getValue(18);
                        String tncTitle = profileManager.getCurrentProfile().getProperty(14, 9);
                        // When slot 14 index 9 is empty, the legal button uses the tnc_title list
                        // text for the profile's text id.
                        if((tncTitle == null || tncTitle.equalsIgnoreCase("null") || tncTitle.equalsIgnoreCase("")) && textProfileId != null
                                && !textProfileId.equalsIgnoreCase("null") && !textProfileId.equalsIgnoreCase(""))
                        {
                            String language = languageCode;
                            tncTitle = profileManager.getProfileText(textProfileId, "tnc_title", language);
                        }
                        if(tncTitle != null)
                            legalButton.setText(Html.fromHtml(tncTitle.replace("<br>", "")));
                    }
                } else
                {
                    hideButtonById(R.id.button_get_the_game_confirmed);
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_legal));
                    getButtonList().add((Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed_2));
                    hideButtonById(R.id.button_exit);
                }
                // The club button needs both the resource flag and a club code on the current
                // profile.
                if(!glClubEnabled || !hasGlClubCode())
                    hideButtonById(R.id.button_glclub_buy);
                if((glClubEnabled || hasGlClubCode()) && latamClaroCode.equals(MCC + MNC))
                    ((Button)Start.activity.findViewById(R.id.button_glclub_buy)).setText(R.string.MENUITEM_SOLSATRA_CLUB_FREE_CHILE_CLARO);
                if(useBlueDesign)
                {
                    Button buyButton = (Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed);
                    if(simplifiedFlow)
                        buyButton = (Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed_2);
                    SmsProfile currentProfile = profileManager.getCurrentProfile();
                    if(currentProfile == null)
                    {
                        AppUtils.log("getPriceText() profile is null ");
                    } else
                    if(!isWapProfile(currentProfile))
                    {
                        String rawPrice = currentProfile.getValue(4);
                        currentProfile.getValue(10);
                        String buttonPrice = (String)formatPrice("(PRICE)", rawPrice);
                        String textProfileId = profileManager.getCurrentProfile().getValue(18);
                        String pricePostfix = getProfileText(14, 12);
                        if((pricePostfix == null || pricePostfix.equalsIgnoreCase("null") || pricePostfix.equalsIgnoreCase("")) && textProfileId != null
                                && !textProfileId.equalsIgnoreCase("null") && !textProfileId.equalsIgnoreCase(""))
                            pricePostfix = profileManager.getProfileText(textProfileId, "price_postfix", languageCode);
                        if(pricePostfix != null && !pricePostfix.equalsIgnoreCase("null") && !pricePostfix.equalsIgnoreCase(""))
                        {
                            if(pricePostfix.startsWith("("))
                                buttonPrice = buttonPrice + " " + pricePostfix;
                            else
                                buttonPrice = buttonPrice + " (" + pricePostfix + ")";
                        } else
                        if(currentProfile.getValue(5) != null && currentProfile.getValue(5).equalsIgnoreCase("1"))
                        {
                            if(getProfileField(2).equalsIgnoreCase("Bangladesh"))
                                buttonPrice = buttonPrice + " (Plus VAT)";
                            else
                                buttonPrice = buttonPrice + " " + Start.activity.getResources().getString(R.string.MAINTEXT_BUY_FULL_VERSION_TAXES);
                        }
                        String buyLabel = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                        if(buttonPrice != null && !buttonPrice.equalsIgnoreCase(""))
                        {
                            SpannableString styledText = new SpannableString(buyLabel + "\n" + buttonPrice);
                            styledText.setSpan(new RelativeSizeSpan(2.0F), 0, buyLabel.length(), 18);
                            styledText.setSpan(new RelativeSizeSpan(0.75F), buyLabel.length(), styledText.length(), 18);
                            buyButton.setText(styledText);
                        } else
                        {
                            buyButton.setText(buyLabel);
                        }
                        // The blue design hides the legal button; the cost text is still shown on
                        // the screen below.
                        hideButtonById(R.id.button_legal);
                        if(useTnbPromo)
                        {
                            String regularPrice = profileManager.getStandardProfile().getValue(4);
                            // Promo builds compare the current price with the standard one; the
                            // promo corner button needs them to differ.
                            isPriceDifferent = !profileManager.getCurrentProfile().getValue(4).equalsIgnoreCase(regularPrice);
                        }
                        if(useTnbPromo && isPromoState)
                        {
                            if(buyButton.isEnabled() && DemoUnlockReceiver.canShowPromo(AppUtils.getContext()) && isPriceDifferent)
                            {
                                if(!simplifiedFlow)
                                    hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                                else
                                    hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                            } else
                            {
                                hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                                hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                            }
                        } else
                        {
                            hideButtonById(DemoUnlockSettings.promoTopRightButtonId);
                            hideButtonById(DemoUnlockSettings.promoTopRightButtonId2);
                        }
                    }
                }
                AppUtils.log((new StringBuilder()).append(" useTnBPromo ").append(useTnbPromo).append("  isPromoState ").append(isPromoState).toString());
                // Without a current profile the buy menu cannot show, so the first operator step
                // is shown instead.
                if(profileManager.getCurrentProfile() == null)
                {
                    showFirstOperator();
                    break;
                }
                TextView costWarning = (TextView)Start.activity.findViewById(R.id.textView_cost_warning);
                String legalText = getLegalText();
                // For Denmark, promo builds show slot 14 index 11 instead of the legal text.
                if(useTnbPromo && getProfileField(2).equalsIgnoreCase("Denmark"))
                    legalText = getProfileText(14, 11);
                if(!useTnbPromo || useTnbPromo && getProfileField(2).equalsIgnoreCase("Denmark") && legalText != null)
                    costWarning.setText(Html.fromHtml(legalText));
                if(useTnbPromo)
                {
                    // A promo build without a standard profile cannot show both prices, so it
                    // opens the store instead.
                    if(profileManager.getStandardProfile() == null)
                    {
                        AppUtils.log("s_SMSProfileManager.getStandardProfile() == null");
                        openWapStore();
                        break;
                    }
                    Button buyButton = (Button)Start.activity.findViewById(R.id.button_get_the_game_confirmed);
                    String buyText = Start.activity.getString(R.string.MENUITEM_BUY_FULL_VERSION);
                    String regularPrice = profileManager.getStandardProfile().getValue(4);
                    String regularText = buyText + "\n" + regularPrice;
                    String salePrice = profileManager.getCurrentProfile().getValue(4);
                    AppUtils.log((new StringBuilder()).append(" formattedPriceStandard = ").append(regularPrice).append("  formattedPricePromo ").append(salePrice).toString());
                    if(!isWapProfile(profileManager.getCurrentProfile()))
                        setPromoPriceText(buyButton, regularText, regularPrice, salePrice);
                }
                break;
            }

            case R.layout.layout_sms_confirm:
            {
                // The confirm text has "(PRICE)" replaced by the formatted price. Promo builds
                // override it with the unlock_buy_screen list text, or with slot 14 index 2 when
                // there is no text id.
                getProfileField(10);
                String formattedPrice = getProfileField(4);
                String confirmText = (String)formatPrice(Start.activity.getResources().getString(R.string.MAINTEXT_SPECIAL_SMS_CONFIRM), formattedPrice);
                TextView costWarning = (TextView)Start.activity.findViewById(R.id.textView_cost_warning);
                costWarning.setText(Html.fromHtml(confirmText));
                Button buyNowButton = (Button)Start.activity.findViewById(R.id.button_buy_now_confirm);
                if(useTnbPromo)
                {
                    if(profileManager.getStandardProfile() == null)
                        AppUtils.log("s_SMSProfileManager.getStandardProfile() == null");
                    String textProfileId = profileManager.getCurrentProfile().getValue(18);
                    if(textProfileId != null && !textProfileId.equalsIgnoreCase("null") && !textProfileId.equalsIgnoreCase(""))
                    {
                        String language = languageCode;
                        String buyScreenText = profileManager.getProfileText(textProfileId, "unlock_buy_screen", language);
                        costWarning.setText(Html.fromHtml(buyScreenText));
                        AppUtils.log((new StringBuilder()).append(" unlock_buy_screen = ").append(buyScreenText).toString());
                        String okText = profileManager.getProfileText(textProfileId, "ok", language);
                        AppUtils.log((new StringBuilder()).append(" ok = ").append(okText).toString());
                        buyNowButton.setText(okText);
                    } else
                    {
                        costWarning.setText(Html.fromHtml(profileManager.getCurrentProfile().getProperty(14, 2)));
                        buyNowButton.setText(profileManager.getCurrentProfile().getProperty(14, 7));
                    }
                }
                // Germany and Austria get a different button background.
                if(getProfileField(2).equalsIgnoreCase("Germany") || getProfileField(2).equalsIgnoreCase("Austria"))
                    buyNowButton.setBackgroundResource(R.drawable.button_normal_german);
                getButtonList().add(buyNowButton);
                break;
            }

            case R.layout.layout_sms_game_not_available:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                break;

            case R.layout.layout_sms_sending:
                // A new countdown starts only when the sending duration equals the timeout, after
                // stopping any earlier one.
                if(smsSendingDuration == Start.smsTimeoutMs)
                {
                    if(smsSendingTimerHolder != null)
                        smsSendingTimerHolder.cancel();
                    smsSendingTimerHolder = new SmsSendCountdown(this, Start.smsTimeoutMs, 1000L);
                    smsSendingTimerHolder.start();
                }
                break;

            case R.layout.layout_sms_sent_failed:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_sms_try_again));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                break;

            case R.layout.layout_sms_sent_sucess:
            case R.layout.layout_sms_wait_unlock:
                showSmsSentSuccess();
                break;

            case R.layout.layout_sms_sent_sucess_igp:
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_main_menu_IGP));
                break;

            case R.layout.layout_unlocked:
            case R.layout.layout_unlocked_silent:
                // Under silent billing both the sending countdown and pending layout timers stop,
                // so nothing replaces the unlocked screen.
                if(useSilentBilling && smsSendingTimerHolder != null)
                    smsSendingTimerHolder.cancel();
                if(useSilentBilling && layoutTimer != null)
                {
                    layoutTimer.cancel();
                    layoutTimer = null;
                }
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_play_full_game));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_exit));
                break;

            case R.layout.layout_will_play_demo:
                ((TextView)Start.activity.findViewById(R.id.textView_play_demo)).setText(Start.activity.getString(R.string.MAINTEXT_PLAY_GAME)
                        .replace("$", String.valueOf(AppUtils.getTimeMs(demoTime) / 1000L) + Start.activity.getString(R.string.MAINTEXT_SECOND)));
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_play_demo_now));
                break;

            case R.layout.layout_wrong_age:
            {
                TextView wrongAgeView = (TextView)Start.activity.findViewById(R.id.txt_wrong_age);
                getButtonList().add((Button)Start.activity.findViewById(R.id.button_wrong_age));
                // An invalid age is reported before a missing gender.
                if(isAgeInvalid)
                {
                    wrongAgeView.setText(R.string.TEXT_AGE_INVALID);
                    break;
                }
                if(!isGenderSelected)
                    wrongAgeView.setText(R.string.TEXT_SELECT_GENDER);
                break;
            }

            default:
                break;
            }
            // Dialog layouts have a back button, wired to the shared listener when the layout has
            // one.
            if(isDialogLayout(i))
            {
                Button backButton = (Button)Start.activity.findViewById(R.id.sk_back_button);
                if(backButton != null)
                    backButton.setOnClickListener(clickListener);
            }
            try
            {
                // Buttons missing from the layout come back as null and are skipped; the new UI
                // also relabels exit.
                for(Iterator iterator = getButtonList().iterator(); iterator.hasNext();)
                {
                    Button listedButton = (Button)iterator.next();
                    if(listedButton != null)
                    {
                        listedButton.setOnClickListener(clickListener);
                        if(isNewTnbUi && listedButton.getId() == R.id.button_exit)
                            listedButton.setText(R.string.MENUITEM_EXIT);
                    }
                }

            }
            catch(Exception exception1)
            {
                AppUtils.log(exception1);
            }
            return;
        }
    }

    /**
     * Back returns the onBackKey result and the D-pad up and down keys return false. Any other
     * key, or no activity, returns true.
     */
    public final boolean handleKeyDown(int keyCode)
    {
        boolean handled = true;
        if(Start.activity != null)
        {
            switch(keyCode)
            {
            case KeyEvent.KEYCODE_BACK:
                handled = onBackKey();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Schedules a single layout change after delayMs, with no repeat.
     */
    public final void scheduleLayoutWithDelay(int layoutId, long delayMs)
    {
        scheduleLayout(layoutId, delayMs, 0L);
    }

    /**
     * Sets current and previous to the operator screen, so a later setLayout(currentLayoutId) from
     * onResume or focus starts at the logos. Full games without an age ask for it first. Locked
     * new-UI builds launch the game directly, unlocked games start the full game, and full-game
     * builds switch to full-game mode.
     */
    public final void startSmsFlow()
    {
        currentLayoutId = R.layout.layout_operator;
        previousLayoutId = R.layout.layout_operator;
        int age = DemoUnlockSettings.getGameShareAge();
        if(useAgeGate && isFullGame && age < 0)
        {
            setLayout(R.layout.layout_age_gate);
            return;
        }
        // The age event is sent only for an age above 0 that has not been reported yet.
        if(useAgeGate && isFullGame && age > 0 && !AppUtils.isPreferenceSet("PREFERENCES_USER_SENT_EVENT_AGE") && age >= 0)
        {
            AppUtils.setPreference("PREFERENCES_USER_SENT_EVENT_AGE", Boolean.valueOf(true));
            DeviceInfo.sendAgeEvent();
            UnlockScreen.onAgeEvent();
        }
        if(!AppUtils.isPreferenceSet("PREFERENCES_GAME_UNLOCKED"))
        {
            if(useTnbPromo)
            {
                String s = AppUtils.getConfigValue("PromoTime");
                AppUtils.log(" Cheat Promo Time =  " + s);
                // A PromoTime config value is stored times 60 as the full-price period, and the
                // cheat flag is persisted.
                if(s != null && !s.equalsIgnoreCase(""))
                {
                    cheatPromoTime = Integer.parseInt(s);
                    AppUtils.setPreference("PREFERENCES_FULL_PRICE_PERIOD_IN_DAY", Long.valueOf(cheatPromoTime * 60L));
                    AppUtils.setPreference("PREFERENCES_CHEAT_PROMO_TIME", Boolean.valueOf(true));
                }
                // Outside promo state, the demo alarm is scheduled.
                if(!isPromoState)
                    DemoUnlockSettings.scheduleDemoAlarm();
            }
            if(isNewTnbUi)
            {
                AppUtils.log("SMSModel: ***** startGame() ***** ");
                isDemoRunning = false;
                if(smsWrapper == null)
                    smsWrapper = LocaleManager.getInstance(Start.activity);
                LocaleManager.restoreDefaultLocale();
                ComponentName componentname = new ComponentName(gamePackage, gameActivity);
                AppUtils.setPreference("PREFERENCES_DIGP_STARTED", Boolean.valueOf(true));
                Intent intent = new Intent();
                intent.setComponent(componentname);
                intent.addFlags(0x20020000);
                Bundle bundle = Start.activity.getIntent().getExtras();
                if(bundle != null)
                {
                    bundle = bundle.getBundle("pn_data_bundle");
                    if(bundle != null)
                    {
                        intent.putExtra("pn_data_bundle", bundle);
                        intent.putExtra("START_FROM_PUSH", true);
                        intent.putExtra("pn_group_ID", Start.activity.getIntent().getStringExtra("pn_group_ID"));
                    }
                }
                if(GameFlags.detectLanguageBySim)
                {
                    AppUtils.log(" SMSUtils.getPreferenceString(SMSUtils.PREFERENCES_SELECTED_LANGUAGE) " + AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE"));
                    if(AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE") != "")
                        intent.putExtra("LANGUAGE", AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE"));
                }
                // A locked game is launched with IS_DEMO even in this direct launch.
                if(!AppUtils.isPreferenceTrue("PREFERENCES_GAME_UNLOCKED"))
                    intent.putExtra("IS_DEMO", "demo");
                Start.activity.startActivity(intent);
                if(adsInDemo)
                {
                    SharedState.sharedFlag = false;
                    SharedState.sharedState = 0;
                }
                isFullGameStarted = true;
                Start.activity.finish();
            }
        }
        // Unlocked games go to the full game; a locked full-game build sets SMS.isFullGameMode and
        // starts it too.
        if(AppUtils.isPreferenceSet("PREFERENCES_GAME_UNLOCKED"))
        {
            startFullGame2();
        } else
        {
            if(isFullGame)
                SMS.isFullGameMode = true;
            currentLayoutId = R.layout.layout_operator;
            previousLayoutId = R.layout.layout_operator;
            if(SMS.isFullGameMode)
                startFullGame2();
            useSilentBilling = GameFlags.silentBillingEnabled;
        }
    }

    /**
     * Reacts to a new intent. Once the disclaimer is accepted, the background is reset. An
     * unlocked game shows the unlocked screen, in its silent variant under silent billing, and
     * while the demo has not ended, full-game mode returns to the game.
     */
    public final void onNewIntent()
    {
        AppUtils.log(" ************************** SMSModel onNewIntent  ************************** ");
        Start.activity.getIntent().getBooleanExtra("UNLOCK_GAME", false);
        boolean unlocked = AppUtils.isPreferenceTrue("PREFERENCES_GAME_UNLOCKED");
        if(!disclaimerPending)
        {
            backgroundDrawable = AppUtils.getContext().getResources().getDrawable(R.drawable.background_sms);
            Start.activity.getWindow().setBackgroundDrawable(backgroundDrawable);
        }
        if(unlocked)
        {
            if(useSilentBilling)
                setLayout(R.layout.layout_unlocked_silent);
            else
                setLayout(R.layout.layout_unlocked);
        }
        if(!isDemoEnded)
        {
            if(SMS.isFullGameMode)
                comeBackFullGame2();
            useSilentBilling = GameFlags.silentBillingEnabled;
        }
    }

    /**
     * After profiles are ready, it reapplies the chosen locale and redraws the current layout, so
     * the new configuration's resources are used.
     */
    public final void onConfigurationChanged()
    {
        AppUtils.log("SMSModel: ***** onConfigurationChanged ***** s_iCurrentLayoutId " + currentLayoutId);
        if(isProfilesReady)
        {
            LocaleManager.reapplySelectedLocale();
            setLayout(currentLayoutId);
        }
    }

    /**
     * Restarts the wrapper activity through the MIDlet instance, which must exist, and sets result
     * 274. It turns PREFERENCES_DEMO_APPLICATION_END off, so getAfterDemoLayout returns the
     * demo-ended screen, then shows that screen.
     */
    public final void setDemoEnded2()
    {
        useSilentBilling = GameFlags.silentBillingEnabled;
        SMS.isDemoActive = false;
        SharedState.sharedFlag = false;
        UnlockScreen.currentScreen = 159741;
        if(smsWrapper == null)
            smsWrapper = LocaleManager.getInstance(Start.activity);
        LocaleManager.restoreWrapperLocalization();
        AppUtils.log("SMSModel: ***** setDemoEnded() *****");
        ComponentName componentname = new ComponentName(gamePackage, Start.activity.getResources().getString(R.string.config_wrapper_activity));
        Intent intent = new Intent();
        intent.setComponent(componentname);
        intent.addFlags(0x20020000);
        javax.microedition.midlet.MIDlet.instance.startActivity(intent);
        AppUtils.log(" DEMO_ENDED_ID setDemoEnded ");
        Start.activity.setResult(274);
        AppUtils.setPreference("PREFERENCES_DEMO_APPLICATION_END", Boolean.valueOf(false));
        setLayout(R.layout.layout_demo_ended);
        isDemoEnded = true;
        isDemoStartCalled = false;
    }

    /**
     * Reads every resource flag, initialises AppUtils and stops early when the piracy or
     * needed-game checks fail. It loads package names, logos and the SIM codes, then demo limits
     * with range checks and encoding, unique code, recent purchase and instance count. Finally it
     * shows the demo-ended screen, the disclaimer or startSmsFlow.
     */
    public final void onCreate()
    {
        demoHandler = new Handler();
        AppUtils.log("********** SMSModel: onCreate() **********");
        isSmsReady = true;
        SMS.isStarted = false;
        GameSettings.wrapperActive = true;
        Resources resources = Start.activity.getResources();
        AppUtils.useTxtFileContent = resources.getBoolean(R.integer.use_txt_file_content_for_sms_configs);
        Start.useSfrFlow = resources.getBoolean(R.integer.is_use_SFR_flow);
        Start.usePiracyCheck = resources.getBoolean(R.integer.is_use_piracy);
        Start.hepSupportedModel = resources.getString(R.string.config_hep_supported_model);
        Start.hepSupportedManufacture = resources.getString(R.string.config_hep_supported_manufacture);
        Start.checkNeededGame = resources.getBoolean(R.integer.is_check_needed_game);
        Start.hepSupportedPackageName = resources.getString(R.string.config_hep_supported_package_name);
        Start.hepSupportedGameName = resources.getString(R.string.config_hep_supported_game_name);
        GameSettings.hepPackageName = Start.hepSupportedPackageName;
        GameSettings.hepGameName = Start.hepSupportedGameName;
        GameSettings.checkNeededGame = Start.checkNeededGame;
        Start.useDemoLatam = resources.getBoolean(R.integer.is_use_demo_Latam);
        removeOneClickFlow = resources.getBoolean(R.integer.is_use_remove_one_click_flow_for_digp);
        useBlueDesign = resources.getBoolean(R.bool.use_blue_design);
        useAgeGate = resources.getBoolean(R.bool.use_age_gate);
        useTnbPromo = resources.getBoolean(R.integer.use_tnb_promo);
        useTnbLocalizedTnc = resources.getBoolean(R.integer.use_tnb_localized_tnc);
        isFullGame = resources.getBoolean(R.integer.isFullGame);
        if(resources.getBoolean(R.integer.jad_content_move_to_res_raw_content_txt))
            javax.microedition.midlet.MIDlet.propertiesInRawContent = true;
        isPopupConfirm = resources.getBoolean(R.integer.use_popup_confirm_when_buy_game);
        resources.getBoolean(R.integer.use_igp_code_from_file);
        isNewTnbUi = resources.getBoolean(R.bool.use_new_tnb_ui);
        useLatamNoSim = resources.getBoolean(R.bool.use_latam_requirement_when_no_sim_card);
        GameSettings.hdidfvUpdate = hdidfvUpdate = resources.getInteger(R.integer.hdidfv_update);
        useDisclaimerPopup = resources.getBoolean(R.bool.use_show_popup_disclaimer_agreement);
        useEncryptedContent = resources.getBoolean(R.bool.use_encrypted_content);
        if(resources.getBoolean(R.integer.use_disable_demounlock_silent_billing))
            GameFlags.silentBillingEnabled = false;
        if(resources.getBoolean(R.integer.remove_read_sms_permission))
            GameFlags.adsEnabled = false;
        boolean unlimitedTrialTime = resources.getBoolean(R.integer.is_unlimit_trial_time);
        useIgpPhd = resources.getBoolean(R.integer.use_igp_PHD);
        if(resources.getBoolean(R.integer.is_debug_mode))
            AppUtils.debugMode = true;
        if(resources.getBoolean(R.integer.use_glclub))
            glClubEnabled = true;
        if(resources.getBoolean(R.integer.use_ads_in_demotime))
            adsInDemo = true;
        AppUtils.initialize();
        AppUtils.loadSettings();
        DemoUnlockSettings.initFederation();
        if(Start.usePiracyCheck && !PiracyChecker.isGenuine())
            return;
        if(Start.checkNeededGame && !DeviceInfo.isNeededGameInstalled())
            return;
        gamePackage = resources.getString(R.string.config_game_package);
        gameActivity = resources.getString(R.string.config_game_activity);
        resources.getString(R.string.config_wrapper_activity);
        resources.getString(R.string.config_main_class);
        // The phone permission is requested once per process, only for locked demo builds in the
        // old UI.
        if(!isBillingStarted && !isFullGame && !isNewTnbUi && !AppUtils.isPreferenceSet("PREFERENCES_GAME_UNLOCKED"))
        {
            isBillingStarted = true;
            DemoUnlockSettings.requestPhonePermission();
        }
        if(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDLET-FULLVERSION-URL") != null)
            fullVersionUrl = javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDLET-FULLVERSION-URL");
        if(backgroundDrawable == null)
            backgroundDrawable = resources.getDrawable(R.drawable.background_sms);
        // The disclaimer counts as pending unless KEY_ENTER_CONFIRMED says otherwise.
        if(useDisclaimerPopup)
            disclaimerPending = DeviceInfo.getSharedBoolean("KEY_ENTER_CONFIRMED", true, Start.activity.getPackageName());
        wrapperPackage = resources.getResourcePackageName(R.drawable.wrapper_background);
        // getIdentifier returns 0 for a missing logo, which makes setLayout skip that logo screen.
        operatorLogoId = resources.getIdentifier("operator_logo", "drawable", wrapperPackage);
        solsatraLogoId = resources.getIdentifier("solsatra_logo", "drawable", wrapperPackage);
        AppUtils.log("SMSModel: ***** m_strPackageName: " + wrapperPackage);
        AppUtils.log("SMSModel: ***** m_iOperator_Logo_Id: " + operatorLogoId);
        AppUtils.log("SMSModel: ***** m_iSolsatra_Logo_Id: " + solsatraLogoId);
        TelephonyManager telephonymanager = (TelephonyManager)Start.activity.getApplicationContext().getSystemService("phone");
        simCountryIso = telephonymanager.getSimCountryIso().trim();
        if(GameFlags.simCountryOverride != null)
            simCountryIso = GameFlags.simCountryOverride;
        // Operator codes shorter than five characters leave MCC and MNC at their previous values,
        // empty at class load.
        if((simOperatorCode = telephonymanager.getSimOperator()) != null && simOperatorCode.length() >= 5)
        {
            MCC = simOperatorCode.substring(0, 3);
            MNC = simOperatorCode.substring(3, simOperatorCode.length());
        }
        String cheatCountryCode = AppUtils.getConfigValue("CountryCode");
        AppUtils.log("CheatMCCMNCCode= " + cheatCountryCode);
        // A non-empty CountryCode config replaces MCC and MNC and is persisted. For example,
        // "12345" gives MCC "123" and MNC "45"; the value needs at least three characters.
        if(cheatCountryCode != null && (cheatCountryCode == null || cheatCountryCode.length() > 0))
        {
            MCC = cheatCountryCode.substring(0, 3);
            MNC = cheatCountryCode.substring(3, cheatCountryCode.length());
            AppUtils.setPreference("PREFERENCES_USE_CHEAT_COUNTRYCODE", cheatCountryCode);
        }
        AppUtils.log("SMSModel: onCreate(): Infomation of Sim card ");
        AppUtils.log("Infomation of Sim card : SimCountryIso : " + telephonymanager.getSimCountryIso());
        AppUtils.log("Infomation of Sim card : NetworkCountryIso : " + telephonymanager.getNetworkCountryIso());
        AppUtils.log("Infomation of Sim card : SimOperator : " + telephonymanager.getSimOperator());
        AppUtils.log("Infomation of Sim card : MCC : " + MCC);
        AppUtils.log("Infomation of Sim card : MNC : " + MNC);
        AppUtils.log("Infomation of Sim card : SimOperatorName : " + telephonymanager.getSimOperatorName());
        AppUtils.log(" isFullGame : " + isFullGame);
        AppUtils.log(" isUse_New_TnB_UI : " + isNewTnbUi);
        AppUtils.log(" useTnBPromo : " + useTnbPromo);
        AppUtils.log(" use_encrypted_content : " + useEncryptedContent);
        gameShareAgeList = AppUtils.getConfigValue("SMSListGameShareAge");
        AppUtils.setPreference("PREFERENCES_LIST_GAME_SHARE_AGE", gameShareAgeList);
        // Latam builds use the Latam settings for a listed MCC, or when no SIM is found and the
        // no-SIM rule is on.
        if(Start.useDemoLatam && (isLatamMcc() || useLatamNoSim && !isSimCheckRequired()))
        {
            String latamDemoTime = AppUtils.getConfigValue("SMSDemoTimeLatam");
            if(latamDemoTime != null && latamDemoTime.length() > 0)
                demoTime = Integer.parseInt(latamDemoTime);
            String latamDemoTrials = AppUtils.getConfigValue("SMSDemoTrialsLatam");
            if(latamDemoTrials != null && latamDemoTrials.length() > 0)
                demoTrials = Integer.parseInt(latamDemoTrials);
            if(useLatamNoSim && !isSimCheckRequired())
                GameFlags.latamNoSimDemo = true;
        } else
        {
            String demoTimeText = AppUtils.getConfigValue("SMSDemoTime");
            if(demoTimeText != null && demoTimeText.length() > 0)
                demoTime = Integer.parseInt(demoTimeText);
            String demoTrialsText = AppUtils.getConfigValue("SMSDemoTrials");
            if(demoTrialsText != null && demoTrialsText.length() > 0)
                demoTrials = Integer.parseInt(demoTrialsText);
        }
        AppUtils.log(" Demo Time = " + demoTime + " Trails= " + demoTrials);
        // The raw demo time must lie between 10000 and 500000 inclusive, else the game exits. For
        // example, 60000 passes; with no config, the starting value 0 fails.
        if(demoTime > 500000L || demoTime < 10000L)
            Start.activity.exitGame();
        demoTime = AppUtils.encodeTime(demoTime);
        // A trial count of -1 is accepted only with unlimited trial time.
        if(demoTrials == -1 && !unlimitedTrialTime)
            Start.activity.exitGame();
        demoTrials = AppUtils.encodeAttempts(demoTrials);
        if(isLatamMcc())
            GameFlags.detectLanguageBySim = true;
        if(useTnbPromo)
        {
            isPromoState = AppUtils.isPreferenceTrue("PREFERENCES_PROMO_STATE");
            AppUtils.log(" isPromoState = " + isPromoState);
            AppUtils.setPreference("PREFERENCES_MIDLET_NAME", javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDlet-Name"));
        } else
        {
            SmsProfile.MAX_PROPERTIES = 17;
        }
        if(smsWrapper == null)
        {
            smsWrapper = LocaleManager.getInstance(Start.activity);
            if(!isNewTnbUi && !isFullGame && (languageCode == null || languageCode != null && languageCode.equalsIgnoreCase("")))
                DemoUnlockSettings.setLanguage(AppUtils.getPreferenceStringOrDefault("PREFERENCES_SELECTED_LANGUAGE", LocaleManager.getOriginalLocale().getLanguage()), false);
        }
        if(isProfilesReady)
        {
            if(smsWrapper == null)
                smsWrapper = LocaleManager.getInstance(Start.activity);
            LocaleManager.onResumeLocale();
        }
        String uniqueNumber = AppUtils.generateUniqueNumber();
        AppUtils.log("SMSModel: ***** unique_number: " + uniqueNumber);
        String storedCode = AppUtils.getPreferenceString("PREFERENCES_UNIQUE_CODE");
        // The unique code is stored only once, so later starts keep the code the unlock check was
        // built on.
        if(storedCode == null || storedCode.equalsIgnoreCase(""))
            AppUtils.setPreference("PREFERENCES_UNIQUE_CODE", uniqueNumber);
        long buyTime = AppUtils.getPreferenceLong("PREFERENCES_BUY_TIME", 0L);
        // A purchase within the last 120000 ms counts as recent; a buy time in the future does
        // not.
        if(buyTime > 0L && System.currentTimeMillis() - buyTime <= 120000L && System.currentTimeMillis() - buyTime > 0L)
            isRecentlyBought = true;
        AppUtils.setPreference("PREFERENCES_DEMO_APPLICATION_END", Boolean.valueOf(true));
        AppUtils.setPreference("PREFERENCES_DEMO_STARTED", Boolean.valueOf(false));
        // A second running instance exits at once.
        if(GameSettings.runningInstances > 1)
        {
            Start.activity.exitGame();
            return;
        }
        if(AppUtils.isPreferenceSet("PREFERENCES_GAME_UNLOCKED"))
            useSilentBilling = false;
        // A demo that has already ended skips the flow and shows the demo-ended screen.
        if(isDemoEnded)
        {
            AppUtils.setPreference("PREFERENCES_DEMO_APPLICATION_END", Boolean.valueOf(false));
            Start.activity.getWindow().setBackgroundDrawable(backgroundDrawable);
            setLayout(R.layout.layout_demo_ended);
        } else
        if(useDisclaimerPopup && disclaimerPending)
        {
            Start.activity.runOnUiThread(new DisclaimerDialogTask(this));
        } else
        {
            startSmsFlow();
        }
    }

    /**
     * Saves typed code, age and gender so setLayout can restore them. On a logo screen it cancels
     * the pending timer and flags it, and onWindowFocusChanged schedules it again.
     */
    public final void onPause()
    {
        isPaused = true;
        if(currentLayoutId == R.layout.layout_input_code)
            enteredCode = ((EditText)Start.activity.findViewById(R.id.editText_input_code)).getText().toString();
        if(currentLayoutId == R.layout.layout_age_gate)
        {
            EditText ageInput = (EditText)Start.activity.findViewById(R.id.editText_Age);
            if(((CheckBox)Start.activity.findViewById(R.id.chk_Male)).isChecked())
                isMaleChecked = true;
            else
                isMaleChecked = false;
            if(((CheckBox)Start.activity.findViewById(R.id.chk_Female)).isChecked())
                isFemaleChecked = true;
            else
                isFemaleChecked = false;
            enteredAge = ageInput.getText().toString();
        }
        int i = AppUtils.getPreferenceInt("PREFERENCES_CURRENT_LAYOUT", 0);
        if((i == R.layout.layout_gameloftlogo || i == R.layout.layout_operator) && layoutTimer != null)
        {
            isTimerPaused = true;
            layoutTimer.cancel();
            layoutTimer = null;
        }
    }

    /**
     * Stops on the same checks as onCreate. It redraws only when the window already had focus, and
     * storing that state lets onWindowFocusChanged redraw once otherwise.
     */
    public final void onResume()
    {
        if(Start.usePiracyCheck && !PiracyChecker.isGenuine())
            return;
        if(Start.checkNeededGame && !DeviceInfo.isNeededGameInstalled())
            return;
        if(Start.checkNeededGame && !DeviceSupportChecker.isDeviceSupported())
            return;
        AppUtils.log(" ************************** SMSModel onReume  ************************** ");
        isPaused = false;
        if(hadFocusOnResume = hasWindowFocus)
            setLayout(currentLayoutId);
    }

    /**
     * On gaining focus without an onResume redraw and while not paused, it resets the background.
     * A logo timer that onPause cancelled is rescheduled, with the logo ids read again so those
     * screens show again. It then reapplies the locale and redraws.
     */
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        hasWindowFocus = hasFocus;
        AppUtils.log("SMSModel: ***** onWindowFocusChanged ***** s_iCurrentLayoutId " + currentLayoutId + " hasFocus " + hasFocus
                + " hasFocusOnResume " + hadFocusOnResume + " s_bPaused " + isPaused);
        if(hasFocus && !hadFocusOnResume && !isPaused)
        {
            backgroundDrawable = AppUtils.getContext().getResources().getDrawable(R.drawable.background_sms);
            Start.activity.getWindow().setBackgroundDrawable(backgroundDrawable);
            AppUtils.log("useSilentBillingSmsBilling = ".replace("SilentBillingSms", "SilentSms") + useSilentBilling);
            if(isTimerPaused)
            {
                Resources resources = Start.activity.getResources();
                operatorLogoId = resources.getIdentifier("operator_logo", "drawable", wrapperPackage);
                solsatraLogoId = resources.getIdentifier("solsatra_logo", "drawable", wrapperPackage);
                // Going back to the persisted layout restarts the logo step that was interrupted,
                // with the same target after logoDisplayDelay.
                currentLayoutId = savedLayout;
                scheduleLayout(savedLayoutNumber, logoDisplayDelay, 0L);
            }
            hadFocusOnResume = hasWindowFocus;
            if(isProfilesReady)
                LocaleManager.reapplySelectedLocale();
            setLayout(currentLayoutId);
        }
    }
}
