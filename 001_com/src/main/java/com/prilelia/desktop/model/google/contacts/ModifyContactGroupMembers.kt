package com.prilelia.desktop.model.google.contacts

/**
 * Body for modifying contact group members.
 */
public class ModifyContactGroupMembers {
    /**
     * Either list may stay null when only adding or only removing members.
     */
    public var resourceNamesToAdd: List<String>? = null
    public var resourceNamesToRemove: List<String>? = null
}
