/*
 * Exception without a message, thrown when a requested message isn't found.
 */
package com.prilelia.desktop.network.imap

class ImapAbortException : Exception()
