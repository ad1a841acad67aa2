/*
 * Value object for one desktop offered to the user. toString gives a different label for named and
 * unnamed desktops.
 */
package com.sun.vda.client.model;

import com.sun.vda.client.ui.I18N;

/**
 * Representation of a Desktop.
 */
public class Desktop {

    private String mId;
    private String mName;
    private String mPool;
    private String mKind;
    private boolean mEnabled;

    public Desktop(String id, String name, String pool, String kind, String enabled) {
        // An empty id is stored as null, so getId never returns an empty string.
        if ((id != null) && (id.length() > 0)) {
            mId = id;
        } else {
            mId = null;
        }
        mName = name;
        mPool = pool;
        mKind = kind;
        // Only a case-insensitive "true" gives true; null or any other text gives false.
        mEnabled = Boolean.valueOf(enabled).booleanValue();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPool() {
        return mPool;
    }

    public String getAssignmentOrigin() {
        return mKind;
    }

    public boolean isTokenAssigned() {
        // True when the assignment origin text starts with "Token".
        return mKind.startsWith("Token");
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public String toString() {
        // A non-empty name selects the message with both name and pool; otherwise only the pool is
        // shown.
        if ((mName != null) && (mName.length() > 0)) {
            // Desktop name is set, this is a dedicated desktop
            return I18N.get("selection_specific_desktop", mName, mPool);
        } else {
            // No name set, this is a floating desktop
            return I18N.get("selection_unspecific_desktop", mPool);
        }
    }
}
