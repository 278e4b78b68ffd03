/*
 * Pairs a section's pane with the callback that adds a new entry.
 */
package com.prilelia.desktop.controller.contacts

import javafx.scene.layout.Pane

class PaneWithCreator<T>(
    val pane: Pane,
    val createNewEntry: () -> Unit)
