/*
 * Routes every wrapper menu button by its view id. Routes lead to layout changes, billing, demo or
 * full-game start, store and URL opening, and age and code checks. Clicks are ignored while
 * SmsModel.isClickLocked or isDialogOpen is set. Ids the switch does not return on reach the
 * dynamic country and operator buttons, and then the language ids known to smsWrapper. Most state
 * is read and written through SmsModel's static fields.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

final class MenuButtonClickListener implements View.OnClickListener {

	private SmsModel game;

	MenuButtonClickListener(SmsModel game) {
		this.game = game;
	}

	public final void onClick(View v) {
		// Both flags block the click, so a dialog or a running action cannot be interrupted by
		// another button.
		if (!SmsModel.isClickLocked && !SmsModel.isDialogOpen) {
			// A view that is not a Button throws ClassCastException here, and the id is then read
			// as an ImageButton.
			try {
				SmsModel.clickedButtonId = ((Button) v).getId();
			} catch (Exception ex) {
				SmsModel.clickedButtonId = ((ImageButton) v).getId();
			}

			switch (SmsModel.clickedButtonId) {
			case R.id.sk_back_button:
				game.onBackKey();
				return;

			case R.id.button_exit:
				// The exiting flag is set before exitGame, so it is already true while the exit
				// runs.
				SmsModel.isExiting = true;
				Start.activity.exitGame();
				return;

			case R.id.button_play_full_game:
				// The full game is started before the SMS receiver is unregistered. If
				// unregistering throws, the error is only logged and isSmsReceiverRegistered stays
				// unchanged.
				SmsModel.isFinishOnStart = true;
				game.startFullGame2();
				try {
					Start.activity.unregisterReceiver(Start.smsReceiver);
					Start.isSmsReceiverRegistered = false;
				} catch (Exception e) {
					AppUtils
							.log("********* button_play_full_game: Cannot unregisterReceiver: Exception: "
									+ e);
				}
				return;

			case R.id.button_play_demo:
			case R.id.button_play_demo_now:
				boolean internetConnected = SmsModel.adsInDemo;
				SmsModel.startDemo2();
				return;

			case R.id.button_get_the_game_confirmed:
			case R.id.button_get_the_game_confirmed_2:
				// Bills directly in promo builds or when profile field 2 names none of the three
				// listed countries. For example, "Germany" without promo shows layout_sms_confirm
				// first.
				if (SmsModel.useTnbPromo
						|| (!SmsModel.getProfileField(2)
								.equalsIgnoreCase(
										"United Kingdom")
								&& !SmsModel.getProfileField(
										2)
										.equalsIgnoreCase(
												"Germany") && !SmsModel
								.getProfileField(2)
								.equalsIgnoreCase("Austria"))) {
					game.startSmsBilling();
				} else {
					game.setLayout(R.layout.layout_sms_confirm);
				}
				return;

			case R.id.button_buy_now_confirm:
				game.startSmsBilling();
				return;

			case R.id.button_get_the_game:
			case R.id.button_get_the_game_ads:
				// Airtel bills at once. Otherwise there is no return, so control falls into the
				// button_get_the_game_2 case below.
				if (SmsModel.isAirtel) {
					game.startSmsBilling();
					return;
				}
			case R.id.button_get_the_game_2:
				// SIM state 1 or 0 (TelephonyManager ABSENT or UNKNOWN) shows a network toast and
				// stops. Every other path runs the current action.
				if (Start.useDemoLatam && GameFlags.latamNoSimDemo) {
					if (SmsModel.simInfo.getSimState() == 1
							|| SmsModel.simInfo.getSimState() == 0) {
						Toast.makeText(
								Start.activity.getApplicationContext(),
								Start.activity
										.getString(R.string.NETWORK_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
						return;
					}
					game.handleAction(SmsModel.getAction());
					return;
				}
				game.handleAction(SmsModel.getAction());
				return;
			case R.id.button_sms_try_again:
				game.startSmsBilling();
				return;

			case R.id.button_insert_code:
				game.setLayout(R.layout.layout_input_code);
				return;

			case R.id.button_support:
			case R.id.button_help:
				game.setLayout(R.layout.layout_help);
				return;

			case R.id.button_recover_IGP_MO:
				game.openWapStore();
				return;

			case R.id.button_recover_IGP:
				// Same SIM check as the get-the-game buttons, ending in the current action.
				if (Start.useDemoLatam && GameFlags.latamNoSimDemo) {
					if (SmsModel.simInfo.getSimState() == 1
							|| SmsModel.simInfo.getSimState() == 0) {
						Toast.makeText(
								Start.activity.getApplicationContext(),
								Start.activity
										.getString(R.string.NETWORK_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
						return;
					}
					game.handleAction(SmsModel.getAction());
					return;
				}
				game.handleAction(SmsModel.getAction());

				return;

			case R.id.button_note_recovery:
				game.setLayout(R.layout.layout_country_selection);
				return;

			case R.id.button_get_new_unlock_code:
				// A GL club code leads to the buy menu; without one the recovery note is shown.
				if (SmsModel.glClubEnabled && SmsModel.hasGlClubCode()) {
					game.setLayout(R.layout.layout_sms_buy_menu);
				} else {
					game.setLayout(R.layout.layout_note_recovery);
				}
				return;

			case R.id.button_other_countries:
				game.openWapStore();
				return;

			case R.id.button_glclub_buy:
				game.setLayout(R.layout.layout_join_glclub);
				return;

			case R.id.button_legal:
				if (SmsModel.glClubEnabled && SmsModel.hasGlClubCode()) {
					game.setLayout(R.layout.layout_legal_glclub);
				} else {
					game.setLayout(R.layout.layout_legal);
				}
				return;

			case R.id.button_join_glclub:
				SmsModel.checkSimAndSend(game);
				return;

			case R.id.button_legal_glclub_direct_buy:
				game.setLayout(R.layout.layout_legal);
				return;
			case R.id.button_legal_join_glclub:
				game.setLayout(R.layout.layout_glclub_tyc);
				return;

			case R.id.button_legal_glclub_free_game:
				game.setLayout(R.layout.layout_glclub_tyc);
				return;

			case R.id.button_full_tyc:
				game.setLayout(R.layout.layout_glclub_more_tyc);
				return;

			case R.id.button_confirm_code:
				// On the wrong-code screen of the new UI, this button returns to code entry
				// instead of checking the code again.
				if (SmsModel.isNewTnbUi
						&& SmsModel.currentLayoutId == R.layout.layout_input_wrong_code) {
					game.setLayout(R.layout.layout_input_code);
				} else {
					SmsModel.checkUnlockCode(game);
				}
				return;

			case R.id.button_popup_confirm_buy:
				SmsModel.isPopupSkipped = true;
				game.setLayout(R.layout.layout_sms_buy_menu);
				return;

			case R.id.button_popup_confirm_later:
				game.updateBackInBuyMenu();
				return;

			case R.id.button_reset_age:
			case R.id.button_wrong_age:
				game.setLayout(R.layout.layout_age_gate);
				return;

			case R.id.button_accept:
				SmsModel.submitAgeGate(game);
				return;

			case R.id.button_main_menu_IGP:
				game.setLayout(R.layout.layout_main_menu);
				return;
			// Sets the skipped flag and shows country selection, then breaks instead of returning,
			// so id 222 goes on through the checks after the switch.
			case 222:
				SmsModel.setCountrySelectionSkipped(true);

				game.setLayout(R.layout.layout_country_selection);
				break;
			case 333:
				game.openWapStore();
				return;
			case R.id.button_policy:
				String language = SmsModel.languageCode;

				// An empty language code falls back to the wrapper's original locale language.
				if (TextUtils.isEmpty(SmsModel.languageCode)) {
					language = SmsModel.smsWrapper.getOriginalLocale()
							.getLanguage();
				}

				// Age and gender are passed on only when a share age above 0 is stored. Gender 1
				// maps to "male" and any other value to "female".
				if (DemoUnlockSettings.getGameShareAge() > 0) {
					String age = "" + DemoUnlockSettings.getGameShareAge();
					String gender = (com.solsatra.android.wrapper.DeviceInfo
							.getGender() == 1) ? "male"
							: "female";

					com.solsatra.android.wrapper.DeviceInfo.setAge(age);
					com.solsatra.android.wrapper.DeviceInfo.setGender(gender);
				}

				String url = com.solsatra.android.wrapper.DeviceInfo
						.getPrivacyPolicyUrl(language);
				game.openUrl(url);
				return;

			case R.id.button_main_menu:
				if (SmsModel.isNewTnbUi) {
					game.setLayout(R.layout.layout_input_code);
				} else {
					// Demo mode is switched back on only when the demo-end preference was never
					// set.
					if (!AppUtils.isPreferenceSet("PREFERENCES_DEMO_APPLICATION_END"))
						SmsModel.isDemoMode = true;

					game.setLayout(R.layout.layout_main_menu);
				}
				return;

			default:
				break;
			}

			// The profile name count sets how many dynamic button ids exist. With 3 names, country
			// ids run 5445 to 5447 and operator ids 2245 to 2247.
			int length = SmsModel.profileManager.getProfileNames(
					2, 2)
					.length;

			for (int i = 0; i < length; i++) {
				if (SmsModel.clickedButtonId == 5445 + i) {
					// Country buttons carry their CountryInfo as the view tag.
					SmsModel.selectedCountry = (CountryInfo) v.getTag();

					SmsModel.onCountrySelected(game,
							(CountryInfo) (v.getTag()));
				}

				if (SmsModel.clickedButtonId == 2245 + i) {

					// Operator buttons carry their SmsProfile as the view tag.
					final SmsProfile profile = (SmsProfile) v.getTag();

					// In recovery mode, a backup is saved only when none exists yet, so later
					// choices never overwrite the first one. Promo builds save the standard
					// profile; others save the current one.
					if (SmsModel.isRecoveryMode
							&& SmsModel.profileManager.getBackupProfile() == null) {
						if (SmsModel.useTnbPromo) {
							SmsModel.profileManager
									.setBackupProfile(SmsModel.profileManager
											.getStandardProfile());
						} else {
							SmsModel.profileManager
									.setBackupProfile(SmsModel.profileManager
											.getCurrentProfile());
						}
					}

					AppUtils
							.log(" setCurrentProfile 4444444444444444444444444444444444444444444444444444444 ");
					SmsModel.profileManager.setCurrentProfile(profile);

					// When the two lists have the same length, the standard profile is taken at
					// the same index as the chosen one. For example, a chosen profile at index 1
					// gives standardProfiles.get(1).
					if (SmsModel.matchingProfiles != null
							&& SmsModel.matchingProfiles.size() == SmsModel.standardProfiles
									.size()) {

						final SmsProfile standardProfile = (SmsProfile) SmsModel.standardProfiles
								.get(SmsModel.matchingProfiles.indexOf(profile));
						SmsModel.profileManager
								.setStandardProfile(standardProfile);
					}

					SmsModel.selectedProfileText = SmsModel.getProfileText(
							14, 0);
					if (GameFlags.detectLanguageBySim) {
						SmsModel.smsWrapper.clearLocaleState();
					}
					game.setLayout(R.layout.layout_sms_buy_menu);

				}

			}

			// Runs for every id that reaches this point, including dynamic ones. A recognised
			// language clears the buy hint, stores the language and moves on to the after-demo
			// layout.
			if (SmsModel.smsWrapper.selectLanguageById(SmsModel.clickedButtonId)) {
				SmsModel.showBuyHint = false;
				// the wrapper takes the language with its profiles: the operator's entry in that language, the
				// profiles reloaded for it
				SmsModel.profileManager.setCurrentProfile(SmsModel.profileManager.getProfile(SmsModel.profileManager
						.getOperatorField(SmsModel.MCC, SmsModel.MNC, SmsProfileManager.getPromoState())));
				DemoUnlockSettings.setLanguage(SmsModel.languageCode, true);
				game.setLayout(game.getAfterDemoLayout());
			}
		}
	}
}
