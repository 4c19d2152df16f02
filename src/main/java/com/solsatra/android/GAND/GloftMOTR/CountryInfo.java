package com.solsatra.android.GAND.GloftMOTR;

/**
 * Country of a profile, from profile field 2 "Name(mcc|mcc:ISO:...:url)". Two entries are equal
 * when all four fields are, so country lists can drop duplicates with contains().
 */
public final class CountryInfo
{
	public String countryName;
	public String countryCodeMcc;
	public String countryCodeIso2;
	public String url;

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public final boolean equals(Object o)
	{
		if (!(o instanceof CountryInfo))
			return false;
		CountryInfo other = (CountryInfo) o;
		return same(countryName, other.countryName) && same(countryCodeMcc, other.countryCodeMcc)
				&& same(countryCodeIso2, other.countryCodeIso2) && same(url, other.url);
	}

	@Override
	public final int hashCode()
	{
		return (countryName + "|" + countryCodeMcc + "|" + countryCodeIso2 + "|" + url).hashCode();
	}
}
