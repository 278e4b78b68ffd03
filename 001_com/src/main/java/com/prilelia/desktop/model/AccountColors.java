package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.ColorEntry;

import java.util.HashMap;
import java.util.Map;

final class AccountColors {
    public Map<String, ColorEntry> primaryEntries = new HashMap<String, ColorEntry>();
    public Map<String, ColorEntry> secondaryEntries = new HashMap<String, ColorEntry>();
}
