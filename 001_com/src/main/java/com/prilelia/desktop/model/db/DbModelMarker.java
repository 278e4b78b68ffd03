package com.prilelia.desktop.model.db;

/**
 * Empty marker class.
 */
public final class DbModelMarker {

}
