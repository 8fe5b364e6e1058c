package priletec.common;

import java.util.Locale;

public class SBRegionInfo {
	public static boolean sJapanSpecific = false;
	public static boolean sWorldSpecific = false;
	public static boolean sEastAsiaSpecific = false;
	SBRegionInfo() {
	}
	
	/**
	 * Matches the whole locale including country, for example ja_JP; any other Japanese locale
	 * is East Asian too. Flags are only ever set to true, never cleared.
	 */
	public static void initRegion() {
		Locale currentLocale = Locale.getDefault();
		if(Locale.JAPAN.equals(currentLocale)) {
			sJapanSpecific = true;
			sEastAsiaSpecific = true;
		} else if (Locale.JAPANESE.getLanguage().equals(currentLocale.getLanguage())) {
			sEastAsiaSpecific = true;
		} else if (Locale.CHINA.equals(currentLocale)) {
			sEastAsiaSpecific = true;
		} else if (Locale.KOREA.equals(currentLocale)) {
			sEastAsiaSpecific = true;
		} else if (Locale.TAIWAN.equals(currentLocale)) {
			sEastAsiaSpecific = true;
		} else {
			sWorldSpecific = true;
		} 
	}
}
