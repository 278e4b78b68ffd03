/*
 * Checked exception with no members of its own; it carries only its type and the state inherited
 * from Exception.
 */
package com.prilelia.desktop.foundation;

public final class SyncException extends Exception {


}
