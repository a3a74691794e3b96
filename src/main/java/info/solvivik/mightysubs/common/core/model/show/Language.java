package info.solvivik.mightysubs.common.core.model.show;

import java.util.Collection;
import java.util.Locale;

public enum Language
{
	EN("English", "eng"),
	BR("Brazilian", "pob"),
	BG("Bulgarian", "bul"),
	HR("Croatian", "hrv"),
	NL("Dutch", "dut"),
	FR("French", "fre"),
	DE("German", "ger"),
	EL("Greek", "ell"),
	/**
	 * IW and IN are the legacy codes that some Java runtimes return from Locale.getLanguage() for
	 * Hebrew and Indonesian.
	 */
	IW("Hebrew", "heb"),
	IN("Indonesian", "ind"),
	IT("Italian", "ita"),
	NB("Norwegian", "nor"),
	FA("Persian", "per"),
	PL("Polish", "pol"),
	PT("Portuguese", "por"),
	RO("Romanian", "rum"),
	ES("Spanish", "spa"),
	SV("Swedish", "swe"),
	AR("Arabic", "ara"),
	RU("Russian", "rus"),
	CS("Czech", "cze"),
	VI("Vietnamese", "vie"),
	ZH("Chinese", "chi");

	private String label;
	private String code3;

	private Language(String label, String code3)
	{
		this.label = label;
		this.code3 = code3;
	}

	public String getLabel()
	{
		return label;
	}

	public String getCode3()
	{
		return code3;
	}

	public static String[] getKeys()
	{
		return getAsArray(true);
	}

	public static String[] getLabels()
	{
		return getAsArray(false);
	}

	/**
	 * Both arrays follow declaration order, so the same index gives a key and its label.
	 */
	private static String[] getAsArray(boolean keys)
	{
		int i = 0;
		String[] res = new String[values().length];
		for (Language l : values())
			res[i++] = keys ? l.name() : l.getLabel();
		return res;
	}

	public static Language fromLocale(Locale locale)
	{
		Language res;
		try {
			// The country is tried before the language, and kept only for a variant of that
			// language (codes sharing two letters). pt_BR gives BR, while es_AR and en_IN fall back
			// to the language, giving ES and EN, as en_US does. If nothing matches, or the locale is
			// null, the result is null.
			res = Language.valueOf(locale.getCountry().toUpperCase());
			if (!res.getCode3().startsWith(locale.getISO3Language().substring(0, 2)))
				throw new IllegalArgumentException(locale.toString());
		}
		catch (Exception e) {
			try {
				res = Language.valueOf(locale.getLanguage().toUpperCase());
			}
			catch (Exception e2) {
				res = null;
			}
		}
		return res;
	}

	/**
	 * Matches case-insensitively against the constant name, then the three-letter code, then the
	 * label. For example, "pt", "por" and "Portuguese" all give PT. Null or unknown input gives
	 * null.
	 */
	public static Language fromString(String lang)
	{
		// Try from name
		for (Language l : Language.values())
			if (lang != null && lang.equalsIgnoreCase(l.name()))
				return l;

		// Try from code3
		for (Language l : Language.values())
			if (lang != null && lang.equalsIgnoreCase(l.getCode3()))
				return l;

		// Try from label
		for (Language l : Language.values())
			if (lang != null && lang.equalsIgnoreCase(l.getLabel()))
				return l;

		return null;
	}

	public static String getLanguageLabel(Collection<Language> langs)
	{
		// Joins constant names, not labels: [EN, FR] gives "EN, FR". An empty collection gives "".
		StringBuffer sb = new StringBuffer();
		for (Language lang : langs) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(lang.name());
		}
		return sb.toString();
	}
}
