/*
 * Class with no members; its private constructor blocks instances.
 */
package com.prilelia.desktop.network.imap

class ImapConstants private constructor()
