package com.solsatra.android.GAND.GloftMOTR;

/**
 * Texts of the disclaimer popup (use_show_popup_disclaimer_agreement), one entry per language code; index 0 is the
 * fallback.
 */
final class DisclaimerConfig {
	static final String[] LANGUAGE_CODES = { "en" };
	static final int[] MAIN_CONTENT = { R.string.DISCLAIMER_CONTENT_EN };
	static final int[] AGREE = { R.string.DISCLAIMER_AGREE_EN };
	static final int[] DISAGREE = { R.string.DISCLAIMER_DISAGREE_EN };
}
