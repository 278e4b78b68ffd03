/*
 * Checked exception type for controller code that adds no fields or behaviour.
 */
package com.prilelia.desktop.controller;

public final class ControllerException extends Exception {
}
