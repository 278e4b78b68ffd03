package com.prilelia.desktop.persistency;

/**
 * période du parsing de la ligne.
 */
enum  ParseState {
	/** caractères normaux. */
	NORMAL,
	/** caratères entre guillemets. */
	IN_ANFUEHRUNGSSTRICHEN
};
