package com.prilelia.desktop.foundation;

/**
 * Marks work that runs off the FX thread (created where such work starts).
 */
public class BackgroundJob {
}
