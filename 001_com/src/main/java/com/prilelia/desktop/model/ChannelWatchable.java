/*
 * Stored record that can be watched through a channel, with its channel id, expiry date and watch
 * URL.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import java.util.Date;

public interface ChannelWatchable extends PrimaryKeyed {
    public String getChannelId();
    public void setChannelId(String s);

    public Date getChannelExpiration();
    public void setChannelExpiration(Date d);

    public String createWatchURL();
}
