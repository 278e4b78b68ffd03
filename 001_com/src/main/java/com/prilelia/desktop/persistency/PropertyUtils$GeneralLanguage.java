package com.prilelia.desktop.persistency;

public enum PropertyUtils$GeneralLanguage {

	DEFAULT(0), ENGLISH(1), GERMAN(2), FRENCH(3), ITALIAN(4), POLISH(6), RUSSIAN(7), PORTUGUESE_BRAZIL(17), SPANISH(16),
	
	;
	
	// Android language code of this language.
	private int androidLanguageCode;

	PropertyUtils$GeneralLanguage(int androidLanguageCode) {
		this.androidLanguageCode = androidLanguageCode;
	}

	/**
	 * @return the androidLanguageCode
	 */
	public final int getAndroidLanguageCode() {
		return androidLanguageCode;
	}
	
}
