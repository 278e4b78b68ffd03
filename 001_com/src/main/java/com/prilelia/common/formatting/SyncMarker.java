/*
 * Empty final class with no members; HtmlToText's constructors take one.
 */
package com.prilelia.common.formatting;

public final class SyncMarker {
}
