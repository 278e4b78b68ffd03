/*
 * Exposes ConvertTranslations in this package and adds no members of its own.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.android.ConvertTranslations;

public final class TranslationConverter extends ConvertTranslations {
	
}
