/*
 * Checked exception type with no members of its own; callers must declare or catch it.
 */
package com.prilelia.desktop.persistency.toodledo;

public final class ToodledoException extends Exception {
}
