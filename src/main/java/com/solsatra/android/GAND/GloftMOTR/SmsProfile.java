/*
 * Holds one operator profile as 20 string slots, with slot 0 the id. Slot 14 keys a map of
 * per-language text records and slot 2 keys a map of country records. setProperty fills the slots
 * or these maps; getProperty reads them back and swaps two characters in the result.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.HashMap;

/**
 * Profile with up to MAX_PROPERTIES string slots; slot 0 holds the profile id.
 */
public final class SmsProfile {

	/**
	 * Not final; each profile sizes its array when constructed, so a change affects only profiles
	 * created later.
	 */
	public static int MAX_PROPERTIES = 20;
	private String[] properties;
	private HashMap languages;
	private HashMap countries;

	public SmsProfile(String id) {
		properties = new String[MAX_PROPERTIES];
		languages = new HashMap();
		countries = new HashMap();

		properties[0] = id;
	}

	public final void setProperty(int key, String[] values) {
		if (key >= MAX_PROPERTIES) {
			AppUtils.log("SMSProfile: property " + key
					+ " exceeds PROFILE_MAX");
			return;
		} else if (values.length > 1) {
			if (key == 14) {

				// values[0] is the language code, and values[1] onwards fill text1 to text13 in
				// order. Entries past the 13th are dropped, and missing ones stay unset.
				String language = values[0];
				String languageName = values[1];

				StringFields textFields = new StringFields();
				textFields.text1 = language;
				textFields.text2 = languageName;

				if (values.length > 2) {
					textFields.text3 = values[2];
				}
				if (values.length > 3) {
					textFields.text4 = values[3];
				}
				if (values.length > 4) {
					textFields.text5 = values[4];
				}
				if (values.length > 5) {
					textFields.text6 = values[5];
				}
				if (values.length > 6) {
					textFields.text7 = values[6];
				}
				if (values.length > 7) {
					textFields.text8 = values[7];
				}
				if (values.length > 8) {
					textFields.text9 = values[8];
				}
				if (values.length > 9) {
					textFields.text10 = values[9];
				}
				if (values.length > 10) {
					textFields.text11 = values[10];
				}
				if (values.length > 11) {
					textFields.text12 = values[11];
				}
				if (values.length > 12) {
					textFields.text13 = values[12];
				}
				languages.put(language, textFields);

				// Slot 14 always points at the most recently added language, which getProperty
				// uses as the current one.
				properties[14] = language;

			} else if (key == 2) {

				// values[4] is read, so a country entry needs at least five values; values[3] is
				// skipped.
				String countryName = values[0];
				String mcc = values[1];
				String iso2 = values[2];
				String countryUrl = values[4];

				CountryInfo profileInfo = new CountryInfo();
				profileInfo.countryName = countryName;
				profileInfo.countryCodeMcc = mcc;
				profileInfo.countryCodeIso2 = iso2;
				profileInfo.url = countryUrl;
				countries.put(countryName, profileInfo);

				// Only the first country sets slot 2. For example, adding "France" and then
				// "Spain" keeps "France" as the profile's country.
				if (properties[2] == null) {
					properties[2] = countryName;
				}
			}
		} else {
			// A single value goes straight into the slot, replacing any earlier one.
			properties[key] = values[0];
		}
	}

	public final String getProperty(int key, int index) {
		String value = "";
		if (key >= MAX_PROPERTIES) {
			AppUtils.log("SMSProfile: property " + key
					+ " exceeds PROFILE_MAX");
			return null;
		} else if (key == 14) {
			// Reads the record for the current language code; indexes outside 0 to 12 return an
			// empty string.
			StringFields fields = (StringFields) languages
					.get(properties[14]);

			if (index == 0) {
				value = fields.text1;
			} else if (index == 1) {
				value = fields.text2;
			} else if (index == 2) {
				value = fields.text3;
			} else if (index == 3) {
				value = fields.text4;
			} else if (index == 4) {
				value = fields.text5;
			} else if (index == 5) {
				value = fields.text6;
			} else if (index == 6) {
				value = fields.text7;
			} else if (index == 7) {
				value = fields.text8;
			} else if (index == 8) {
				value = fields.text9;
			} else if (index == 9) {
				value = fields.text10;
			} else if (index == 10) {
				value = fields.text11;
			} else if (index == 11) {
				value = fields.text12;
			} else if (index == 12) {
				value = fields.text13;
			}
		} else if (key == 2) {
			// Only index 0 (name) and index 1 (MCC) are answered; other indexes return "".
			CountryInfo info = (CountryInfo) countries
					.get(properties[2]);
			if (index == 0) {
				value = info.countryName;
			} else if (index == 1) {
				value = info.countryCodeMcc;
			}
		} else if (key == 4) {
			// For the language code "AR", key 4 returns slot 16, a space, then slot 10, instead of
			// slot 4.
			if (SmsModel.languageCode.equalsIgnoreCase("AR")) {
				value = properties[16] + " "
						+ properties[10];
			} else {
				value = properties[key];
			}
		} else {
			value = properties[key];
		}
		AppUtils.log("property = " + key + " value " + value);

		// A null slot is returned as null without replacement.
		if (value != null) {
			value = value.replace('\u0080', '\u20AC'); // euro sign
			value = value.replace('\u0092', '`'); // apostrophe
		}

		return value;
	}

	public final void setValue(int key, String value) {
		// Wraps one value, so setProperty stores it directly in the slot.
		String[] values = { value };
		setProperty(key, values);
	}

	public final String getValue(int key) {
		return getProperty(key, 0);
	}

	/**
	 * The key argument is not used; this always returns the language codes.
	 */
	public final String[] getKeys(int key) {
		String[] keys = null;
		try {
			// Returns null if converting the key set throws.
			keys = AppUtils.toStringArray(languages.keySet().toArray());
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return keys;
	}

	public final CountryInfo getCountry() {
		return (CountryInfo) countries
				.get(properties[2]);
	}

}
