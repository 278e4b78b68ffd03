/*
 * Supplies a JavaFX Region when getRegion is called.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.layout.Region;

public interface RegionSupplier {

    public abstract Region getRegion();
}
