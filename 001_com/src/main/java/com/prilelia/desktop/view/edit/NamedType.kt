/*
 * Pairs a name with an optional type string, both fixed once constructed.
 */
package com.prilelia.desktop.view.edit

class NamedType(val name: String, val type: String?)
