package com.prilelia.desktop.persistency;

/**
 * Type of the previous item while chaining the orders.
 */
enum TemplatesManager$Type { FOLDER, EVENT };
