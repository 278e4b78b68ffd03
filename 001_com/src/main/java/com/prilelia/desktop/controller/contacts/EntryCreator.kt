/*
 * Holds a pane plus a callback that creates an entry at a screen position.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.layout.Pane

class EntryCreator<T> (val pane: Pane, val createNewEntry: (ScreenPosition) -> Unit)
