/*
 * Empty final subclass of Throwable that adds no state or behavior.
 */
package com.prilelia.desktop.foundation;

public final class AppThrowable extends Throwable {
}
