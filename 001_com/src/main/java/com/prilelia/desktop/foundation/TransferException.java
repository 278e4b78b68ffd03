/*
 * IOException subclass with no members of its own; it carries only its type and the state
 * inherited from IOException.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;

public final class TransferException extends IOException {


}
