/*
 * Package-private callback that receives a raw-typed ComboBox to set up.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.control.ComboBox;

interface ComboBoxConfigurer {
    void configureComboBox(ComboBox comboBox);
}
