/*
 * Persisted description of one calendar: its names and remote id, colors, access level, sync
 * bookkeeping, push-channel data, event edit permissions and per-calendar settings, plus the enums
 * these use. Derived getters combine the stored fields: titles fall back from display name to
 * name, the color may be swapped through ColorCache, and access level and calendar type decide
 * writability and feature support. Google default reminders are the one kind of related row this
 * class reads and writes itself through the Database singleton. They are kept in a transient list
 * that is loaded lazily and then cleared after each reconcile so the next read reloads it.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.common.http.OkHttpHelper;
import com.prilelia.desktop.model.ChannelWatchable;
import com.prilelia.desktop.model.ColorCache;
import com.prilelia.desktop.model.Downloadconfig;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.oauth2.EventListReminder;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;

import app.content.UiUtils;

import unnamed.PrileLiaHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Entity
public class Calendar implements ChannelWatchable, PrimaryKeyed {

    /**
     * Filled in by the database identity column on insert; the default-reminder methods use it as
     * the fkCalendar value of their rows.
     */
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    public int pk;
    private int fkAccount;

    /**
     * When changes were last checked.
     */
    private String lastmodifiedChecked;

    /**
     * This class only stores and returns the sync strings and never reads their contents.
     */
    private String syncToken;

    private String syncState;

    /**
     * New CalDAV sync token received while syncing.
     */
    public String _newCalDAVSyncToken;

    private String name;

    private String displayName;

    /**
     * Name shown in the CalBar.
     */
    private String calbarName;

    private String idurl;

    /**
     * Current color components, combined into ARGB by getColorInt and getColorIntAlpha.
     */
    private int colorR;
    private int colorG;
    private int colorB;

    /**
     * Kept apart from the current colorR/G/B; this class only stores and returns them and never
     * combines them into a color.
     */
    private int origColorR;
    private int origColorG;
    private int origColorB;

    /**
     * Holds 9999 until setSortOrder is called.
     */
    private int sortOrder = 9999;

    /**
     * When non-null and the newGCalCols flag is on, getColorInt looks this index up in ColorCache
     * together with the RGB color.
     */
    private String colorIndex;

    /**
     * Font color from the OAuth2 API.
     */
    private int v3foreground = 0;

    /**
     * Background color from the OAuth2 API.
     */
    private int v3background = 0;

    /**
     * Whether the user has chosen a custom color.
     */
    private boolean customColor;

    /**
     * Only counts for visibility while downloadconfig is GOOGLE_VISIBILITY; see isVisible.
     */
    private boolean selected;

    /**
     * A flag that is only stored and returned here.
     */
    private boolean needsUpload;

    private String iconurl;

    /**
     * Vibration pattern used for this calendar.
     */
    private String vibrationpattern;

    /**
     * Transient cache of this calendar's rows; null means not loaded yet, and
     * set_googleDefaultReminders resets it to null.
     */
    @Transient
    private List<GoogleCalendarDefaultReminder> _googleCalendarDefaultReminders;

    /**
     * Controls what the user may change in this calendar.
     */
    private boolean allowUserToEditTime = true;
    /**
     * Like allowUserToEditTime, this flag and the four after it start as true, so a new calendar
     * permits every edit until a setter turns one off.
     */
    private boolean allowUserToEditTimeSameWeek = true;
    private boolean allowUserToEditTitle = true;
    private boolean allowUserToEditOtherfields = true;
    private boolean allowUserToDeleteEvent = true;
    private boolean allowUserToAddEvent = true;

    /**
     * How far an event may be moved.
     */
    private MoveEventByRestriction moveEventByRestriction = MoveEventByRestriction.UNLIMITED;

    /**
     * Channel ID for push notifications.
     */
    private String channelId;
    /**
     * Together with channelId this backs the ChannelWatchable getters and setters; createWatchURL
     * supplies the endpoint for that channel.
     */
    private Date channelExpiration;

    /**
     * When this calendar was last synced.
     */
    private Date lastSyncDate;

    /**
     * Force a full sync when this calendar is next synced.
     */
    private boolean forceFullSync;

    /**
     * Returns the OAuth2 foreground only when it is nonzero and the "oauth2fontcolors" property is
     * true (default false); otherwise it returns EventDisplayHelper's all-day font color.
     */
    @Transient
    public int get_alldayFontColor(int calendarSchemeBackgroundColor) {
        if (v3foreground != 0 && PropertyUtils.getBooleanPropertyOrDefault("oauth2fontcolors", false)) {
            return v3foreground;
        }
        return EventDisplayHelper.getAlldayFontColor();
    }

    /**
     * A nonzero v3foreground always wins here, with no property check; 0 is treated as no color,
     * so the scheme text color passed in is returned.
     */
    @Transient
    public int get_fontColor(int calendarSchemeTextColor) {
        if (v3foreground != 0) {
            return v3foreground;
        }
        return calendarSchemeTextColor;
    }

    public Calendar() {
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * True for every calendar type except LOCAL, and also when the type is null.
     */
    public boolean isSupportsAttendees() {
        return getCalendarType()!=CalendarType.LOCAL;
    }

    public boolean isSupportsPrivacyFlag() {
        return getCalendarType()!=CalendarType.LOCAL;
    }

    /**
     * Queries the Database once for rows whose fkCalendar equals this pk and keeps the result
     * until set_googleDefaultReminders sets the field back to null.
     */
    public List<GoogleCalendarDefaultReminder> get_googleCalendarDefaultReminders() {
        if (_googleCalendarDefaultReminders==null) {
            _googleCalendarDefaultReminders = Database.getInstance().selectWhereArgs(GoogleCalendarDefaultReminder.class,
                    "fkCalendar=?", getPk());
        }
        return _googleCalendarDefaultReminders;
    }

    /**
     * Updates the default reminders from Google: missing ones are saved, ones no longer present are deleted.
     * @param newlist List of overrides from Google.
     */
    public void set_googleDefaultReminders(
            List<EventListReminder.Overrides> newlist) {
        // A null list is treated as empty, so every stored default reminder gets deleted below.
        if (newlist==null) {
            newlist = new ArrayList<EventListReminder.Overrides>();
        }
        // Works on a copy so matched entries can be removed without changing the cached list.
        List<GoogleCalendarDefaultReminder> oldlist = new ArrayList<GoogleCalendarDefaultReminder>(this.get_googleCalendarDefaultReminders());

        // For each Google override, looks for a stored reminder with the same method and minutes;
        // a match is removed from the copy, so two equal overrides need two stored rows, or the
        // second is saved as new.
        for (EventListReminder.Overrides or: newlist) {
            BaseReminder.ReminderMethod rem = Reminder.getReminderMethodFromGoogleMethod(or.method);
            boolean found = false;
            for (Iterator<GoogleCalendarDefaultReminder> it = oldlist.iterator();it.hasNext();) {
                GoogleCalendarDefaultReminder oldrem = it.next();
                if (oldrem.getMethod()==rem && oldrem.getMinutes()==or.minutes) {
                    found = true;
                    it.remove();
                    break;
                }
            }

            // No match means Google has a reminder that is not stored yet, so it is saved right
            // away with this calendar's pk.
            if (!found) {
                GoogleCalendarDefaultReminder reminder = new GoogleCalendarDefaultReminder();
                reminder.setFkCalendar(getPk());
                reminder.setMinutes(or.minutes); // Only use minutes.
                reminder.setMethod(rem);
                Database.getInstance().save(reminder);
            }
        }
        // Whatever is left in the copy matched no override and is deleted. Example: stored {POPUP
        // 10, EMAIL 30}, Google sends {POPUP 10, POPUP 60}: POPUP 60 is saved and EMAIL 30 is
        // deleted.
        for (GoogleCalendarDefaultReminder gr: oldlist) {
            Database.getInstance().deleteEntity(gr);
        }
        // Newly saved rows are not in the cache, so it is dropped and the next
        // get_googleCalendarDefaultReminders reloads from the database.
        _googleCalendarDefaultReminders = null;
    }

    /**
     * With this default, visibility follows the selected flag; see isVisible.
     */
    private Downloadconfig downloadconfig = Downloadconfig.GOOGLE_VISIBILITY;

    /**
     * Index of the reminder sound.
     */
    private int soundindex;

    /**
     * New calendars count as GOOGLE until setCalendarType is called.
     */
    private CalendarType calendarType = CalendarType.GOOGLE;

    /**
     * Web link to the calendar.
     */
    private String alternateLink;

    /**
     * Has no default; while it is null, isWritable and isOwner both return false.
     */
    private Accesslevel accesslevel;

    /**
     * May be null; getTimezoneNotNull supplies a fallback.
     */
    private String timezone;

    /**
     * Sync interval for subscribed ICS calendars.
     */
    private SubscribeICSSyncInterval subscribeICSSyncInterval = SubscribeICSSyncInterval.MIDNIGHT;

    public Accesslevel getAccesslevel() {
        return accesslevel;
    }

    public void setAccesslevel(Accesslevel accesslevel) {
        this.accesslevel = accesslevel;
    }

    public int getColorB() {
        return colorB;
    }

    public void setColorB(int colorBlue) {
        this.colorB = colorBlue;
    }

    public int getColorG() {
        return colorG;
    }

    public void setColorG(int colorGreen) {
        this.colorG = colorGreen;
    }

    public int getColorR() {
        return colorR;
    }

    public void setColorR(int colorRed) {
        this.colorR = colorRed;
    }

    public Downloadconfig getDownloadconfig() {
        return downloadconfig;
    }

    public void setDownloadconfig(Downloadconfig downloadconfig) {
        this.downloadconfig = downloadconfig;
    }

    public String getLastmodifiedChecked() {
        return lastmodifiedChecked;
    }

    public void setLastmodifiedChecked(String lastmodifiedChecked) {
        this.lastmodifiedChecked = lastmodifiedChecked;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }



    public int getSoundindex() {
        return soundindex;
    }

    public void setSoundindex(int soundindex) {
        this.soundindex = soundindex;
    }

    public String getTimezone() {
        return timezone;
    }

    /**
     * Falls back to the JVM default time zone id when no zone is stored, so callers always get an
     * id.
     */
    public String getTimezoneNotNull() {
        String tz = getTimezone();
        if (tz==null) {
            return TimeZone.getDefault().getID();
        } else {
            return tz;
        }
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getIdurl() {
        return idurl;
    }

    public void setIdurl(String idurl) {
        this.idurl = idurl;
    }

    public String getAlternateLink() {
        return alternateLink;
    }

    public void setAlternateLink(String alternateLink) {
        this.alternateLink = alternateLink;
    }


    /**
     * Builds an opaque ARGB value from the stored RGB. It is replaced only when colorIndex is set,
     * PrileLiaHelper.newGCalCols is on and ColorCache reports the pair as known.
     */
    public int getColorInt() {
        int color = UiUtils.toOpaqueArgb(colorR, colorG, colorB);
        if (colorIndex!=null && PrileLiaHelper.newGCalCols) {
            if (ColorCache.getInstance().isKnownColor(colorIndex, color)) {
                color = ColorCache.getInstance().resolveColor(colorIndex, color);
            }
        }
        return color;
    }

    /**
     * Takes the raw RGB with the given alpha and skips the ColorCache lookup that getColorInt
     * does.
     */
    public int getColorIntAlpha(int alpha) {
        return UiUtils.toArgb(alpha, colorR, colorG, colorB);
    }


    /**
     * Only OWNER, EDITOR and ROOT can write; NONE, READ, FREEBUSY and null cannot.
     */
    public boolean isWritable() {
        return getAccesslevel()==Accesslevel.OWNER || getAccesslevel()==Accesslevel.EDITOR
                || getAccesslevel()==Accesslevel.ROOT;
    }

    public boolean isOwner() {
        return getAccesslevel()==Accesslevel.OWNER;
    }

    /**
     * Visible when the download config is always visible, or when it is GOOGLE_VISIBILITY and the
     * calendar is selected.
     */
    public boolean isVisible() {
        return (getDownloadconfig().isAlwaysVisible() || (getDownloadconfig()==Downloadconfig.GOOGLE_VISIBILITY && isSelected()));
    }


    public CalendarType getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(CalendarType calendarType) {
        this.calendarType = calendarType;
    }

    /**
     * Display name first, then name; returns null when both are null.
     */
    public String getDisplayTitle() {
        String result = getDisplayName();
        if (result==null) {
            result = getName();
        }
        return result;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getFkAccount() {
        return fkAccount;
    }

    public void setFkAccount(int fkAccount) {
        this.fkAccount = fkAccount;
    }

    public int getOrigColorR() {
        return origColorR;
    }

    public void setOrigColorR(int origColorRed) {
        this.origColorR = origColorRed;
    }

    public int getOrigColorG() {
        return origColorG;
    }
    public void setOrigColorG(int origColorGreen) {
        this.origColorG = origColorGreen;
    }

    public int getOrigColorB() {
        return origColorB;
    }

    public void setOrigColorB(int origColorBlue) {
        this.origColorB = origColorBlue;
    }

    public int getV3foreground() {
        return v3foreground;
    }

    public void setV3foreground(int v3foreground) {
        this.v3foreground = v3foreground;
    }

    public int getV3background() {
        return v3background;
    }

    public void setV3background(int v3background) {
        this.v3background = v3background;
    }


    public boolean isCustomColor() {
        return customColor;
    }

    public void setCustomColor(boolean customColor) {
        this.customColor = customColor;
    }

    public String getIconurl() {
        return iconurl;
    }
    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getVibrationpattern() {
        return vibrationpattern;
    }
    public void setVibrationpattern(String vibrationpattern) {
        this.vibrationpattern = vibrationpattern;
    }


    /**
     * Is the user allowed to change the time of events in the same week?
     * @return True if allowed.
     */
    public boolean isAllowUserToEditTimeSameWeek() {
        return allowUserToEditTimeSameWeek;
    }

    /**
     * Set if the user is allowed to change the time of events in the same week.
     * @param allowUserToEditTimeSameWeek New value.
     */
    public void setAllowUserToEditTimeSameWeek(boolean allowUserToEditTimeSameWeek) {
        this.allowUserToEditTimeSameWeek = allowUserToEditTimeSameWeek;
    }

    public boolean isAllowUserToEditTime() {
        return allowUserToEditTime;
    }

    public void setAllowUserToEditTime(boolean allowUserToEditTime) {
        this.allowUserToEditTime = allowUserToEditTime;
    }

    public boolean isAllowUserToEditOtherfields() {
        return allowUserToEditOtherfields;
    }

    public void setAllowUserToEditOtherfields(boolean allowUserToEditOtherfields) {
        this.allowUserToEditOtherfields = allowUserToEditOtherfields;
    }

    public boolean isAllowUserToDeleteEvent() {
        return allowUserToDeleteEvent;
    }

    public void setAllowUserToDeleteEvent(boolean allowUserToDeleteEvent) {
        this.allowUserToDeleteEvent = allowUserToDeleteEvent;
    }

    public boolean isAllowUserToAddEvent() {
        return allowUserToAddEvent;
    }

    public void setAllowUserToAddEvent(boolean allowUserToAddEvent) {
        this.allowUserToAddEvent = allowUserToAddEvent;
    }

    public boolean isAllowUserToEditTitle() {
        return allowUserToEditTitle;
    }

    public void setAllowUserToEditTitle(boolean allowUserToEditTitle) {
        this.allowUserToEditTitle = allowUserToEditTitle;
    }


    public MoveEventByRestriction getMoveEventByRestriction() {
        return moveEventByRestriction;
    }

    public void setMoveEventByRestriction(MoveEventByRestriction moveEventByRestriction) {
        this.moveEventByRestriction = moveEventByRestriction;
    }


    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public Date getChannelExpiration() {
        return channelExpiration;
    }

    @Override
    public void setChannelExpiration(Date channelExpiration) {
        this.channelExpiration = channelExpiration;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public boolean isForceFullSync() {
        return forceFullSync;
    }

    public void setForceFullSync(boolean forceFullSync) {
        this.forceFullSync = forceFullSync;
    }

    public boolean isNeedsUpload() {
        return needsUpload;
    }

    public void setNeedsUpload(boolean newUpload) {
        this.needsUpload = newUpload;
    }

    public String getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(String colorIndex) {
        this.colorIndex = colorIndex;
    }

    @Override
    public int getPk() {
        return pk;
    }


    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }


    public String getCalbarName() {
        return calbarName;
    }

    public void setCalbarName(String calbarName) {
        this.calbarName = calbarName;
    }

    /**
     * A calbar name wins unless StringUtils.isBlank finds it null, empty or whitespace; otherwise
     * the display title is used.
     */
    public String getDisplayTitleCalBar() {
        if (!StringUtils.isBlank(calbarName)) {
            return calbarName;
        }
        return getDisplayTitle();
    }

    /**
     * Appends a non-blank calbar name in parentheses; e.g. display title "Work" and calbarName "W"
     * give "Work (W)".
     */
    public String getDisplayTitleSettings() {
        if (!StringUtils.isBlank(calbarName)) {
            return getDisplayTitle()+" ("+calbarName+")";
        }
        return getDisplayTitle();
    }

    /**
     * Is this one of Google's holiday or sports calendars?
     * @return True for Google's holiday or sports calendars.
     */
    public boolean isGoogleHolidaysOrSportsCalendar() {
        // Matches on idurl alone, by a domain suffix or one exact id; StringUtils returns false
        // for a null idurl instead of throwing.
        return StringUtils.endsWith(idurl, "@group.v.calendar.google.com")
                || StringUtils.equals(idurl, "ht3jlfaac5lfd6263ulfh4tql8@group.calendar.google.com");
    }

    /**
     * Special calendar - weather.
     * @return Is this calendar a Google weather calendar?
     */
    public boolean isWeatherCalendar() {
        // Exact, null-tolerant comparison of idurl with one fixed id.
        return StringUtils.equals(idurl, "p%23weather@group.v.calendar.google.com");
    }

    /**
     * True for the BIRTHDAYS, ANNIVERSARIES and OTHERDATES types.
     */
    public boolean isBirthdaysOrAnniversariesCalendar() {
        return getCalendarType() == CalendarType.BIRTHDAYS || getCalendarType() == CalendarType.ANNIVERSARIES || getCalendarType() == CalendarType.OTHERDATES;
    }

    /**
     * Attachments need both write access and a GOOGLE or EXCHANGEEWS type; a read-only Google
     * calendar returns false.
     */
    public boolean isSupportsAttachments() {
        if (isWritable() && (this.calendarType==CalendarType.GOOGLE || this.calendarType==CalendarType.EXCHANGEEWS)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * URL-encodes idurl into the Google Calendar v3 events/watch endpoint, so ids containing '@'
     * or '#' stay one path segment.
     */
    @Override
    public String createWatchURL() {
        return "https://www.googleapis.com/calendar/v3/calendars/"+OkHttpHelper.urlEncode(this.getIdurl())+"/events/watch";
    }


    public SubscribeICSSyncInterval getSubscribeICSSyncInterval() {
        return subscribeICSSyncInterval;
    }

    public void setSubscribeICSSyncInterval(
            SubscribeICSSyncInterval subscribeICSSyncInterval) {
        this.subscribeICSSyncInterval = subscribeICSSyncInterval;
    }

    /**
     * Joins a subset of fields as space-separated key=value pairs; StringBuilder prints null
     * fields as "null".
     */
    @Override
    public String toString() {

        StringBuilder b = new StringBuilder();
        b.append("pk=");
        b.append(getPk());
        b.append(" fkAccount=");
        b.append(getFkAccount());
        b.append(" lastmodifiedChecked=");
        b.append(getLastmodifiedChecked());
        b.append(" name=");
        b.append(getName());
        b.append(" displayName=");
        b.append(getDisplayName());
        b.append(" idurl=");
        b.append(getIdurl());
        b.append(" colorR=");
        b.append(getColorR());
        b.append(" colorG=");
        b.append(getColorG());
        b.append(" colorB=");
        b.append(getColorB());
        b.append(" origColorR=");
        b.append(getOrigColorR());
        b.append(" origColorG=");
        b.append(getOrigColorG());
        b.append(" origColorB=");
        b.append(getOrigColorB());
        b.append(" customColor=");
        b.append(isCustomColor());
        b.append(" selected=");
        b.append(isSelected());
        b.append(" accesslevel=");
        b.append(getAccesslevel());
        b.append(" timezone=");
        b.append(getTimezone());
        b.append(" downloadconfig=");
        b.append(getDownloadconfig());
        b.append(" soundindex=");
        b.append(getSoundindex());
        b.append(" alternateLink=");
        b.append(getAlternateLink());
        return b.toString();
    }

    /**
     * Maps text values (primary or alternative) and numeric levels to one enum constant;
     * fromString and fromAndroidId both return NONE when nothing fits.
     */
    public enum Accesslevel {

        /**
         * No access level.
         */
        NONE("none"),

        /**
         * Read access.
         */
        READ("read", "reader"),

        /**
         * Free/busy access.
         */
        FREEBUSY("freebusy", "freeBusyReader"),

        /**
         * Write access.
         */
        EDITOR("editor", "writer"),

        /**
         * Owner access.
         */
        OWNER("owner"),

        /**
         * Root access.
         */
        ROOT("root");

        /**
         * Numeric levels in steps of 100, read by fromAndroidId; 300, 400 and 500 have no enum
         * constant of their own.
         */
        public static final int NO_ACCESS=0;

        /**
         * Free/busy access.
         */
        public static final int FREEBUSY_ACCESS=100;

        /**
         * Read access.
         */
        public static final int READ_ACCESS=200;
        public static final int RESPOND_ACCESS=300;
        public static final int OVERRIDE_ACCESS=400;
        public static final int CONTRIBUTOR_ACCESS=500;

        /**
         * Write access.
         */
        public static final int EDITOR_ACCESS=600;

        /**
         * Owner access.
         */
        public static final int OWNER_ACCESS=700;

        /**
         * Root access.
         */
        public static final int ROOT_ACCESS=800;

        /**
         * Primary text value; alternativeValue is a second accepted spelling and stays null for
         * constants built with one argument.
         */
        private String value;
        private String alternativeValue;


        Accesslevel(String value) {
            this.value = value;
        }

        Accesslevel(String value, String alternativeValue) {
            this.value = value;
            this.alternativeValue = alternativeValue;
        }

        public final String getValue() {
            return value;
        }

        public final String getAlternativeValue() {
            return alternativeValue;
        }

        /**
         * Checks each constant's primary value, then its alternative; e.g. "writer" gives EDITOR,
         * and unknown text or null gives NONE.
         */
        public static Accesslevel fromString(String text) {
            for (Accesslevel k: values()) {
                if (k.getValue().equals(text)) {
                    return k;
                } else if (k.getAlternativeValue()!=null && k.getAlternativeValue().equals(text)) {
                    return k;
                }
            }
            return NONE;
        }

        /**
         * Exact constants map directly; e.g. 300 and 400 give READ and 500 gives EDITOR.
         */
        public static Accesslevel fromAndroidId(int id) {
            switch (id) {
                case NO_ACCESS: return NONE;
                case FREEBUSY_ACCESS: return FREEBUSY;
                // Levels without an own constant map to the nearest one.
                case READ_ACCESS:
                case RESPOND_ACCESS:
                case OVERRIDE_ACCESS:
                    return READ;
                case CONTRIBUTOR_ACCESS:
                case EDITOR_ACCESS: return EDITOR;
                case OWNER_ACCESS: return OWNER;
                case ROOT_ACCESS: return ROOT;
                // Any other number is logged, then clamped: above 800 gives ROOT, everything else
                // (e.g. 250 or -1) gives NONE.
                default:
                    PrileLiaHelper.logWarning("PrileLia", "Unknown access level: "+id);
                    PrileLiaHelper.printInfo("Unknown access level: "+id);
                    if (id>ROOT_ACCESS) {
                        return ROOT;
                    } else {
                        return NONE;
                    }
            }
        }
    }

    /**
     * Each type has two fixed flags, passed to the constructor in the order savedInDB,
     * isSupportsIndividualIconsPerEvent.
     */
    public enum CalendarType {

        GOOGLE(true, true),

        ANDROID(false, false), LOCAL(true, true),
        EXCHANGEEWS(true, false),

        /**
         * Birthdays calendar.
         */
        BIRTHDAYS(false, false),
        /**
         * Anniversaries calendar.
         */
        ANNIVERSARIES(false, false),
        /**
         * Calendar with other dates.
         */
        OTHERDATES(false, false),

        /**
         * Evernote calendar.
         */
        EVERNOTE(true, false),

        /**
         * Weather calendar.
         */
        WEATHER(true, false),

        /**
         * CalDAV calendar.
         */
        CALDAV(true, true);

        private boolean savedInDB;
        private boolean isSupportsIndividualIconsPerEvent;

        /**
         * Example: EXCHANGEEWS(true, false) is saved in the database but does not support icons
         * per event.
         */
        CalendarType(boolean savedInDB, boolean isSupportsIndividualIconsPerEvent) {
            this.savedInDB = savedInDB;
            this.isSupportsIndividualIconsPerEvent = isSupportsIndividualIconsPerEvent;
        }

        public final boolean isSavedInDB() {
            return this.savedInDB;
        }

        public final boolean isSupportsIndividualIconsPerEvent() {
            return isSupportsIndividualIconsPerEvent;
        }
    }

    /**
     * Stored on Calendar as moveEventByRestriction with default UNLIMITED; this file does not
     * check it.
     */
    public enum MoveEventByRestriction {

        /**
         * No restriction.
         */
        UNLIMITED,

        /**
         * Limited to the same day.
         */
        WITHIN_DAY,

        /**
         * Limited to the same week.
         */
        WITHIN_WEEK,

        /**
         * Limited to the same month.
         */
        WITHIN_MONTH,

        /**
         * Limited to the same year.
         */
        WITHIN_YEAR,
        ;
    }

    /**
     * Calendar stores one of these with default MIDNIGHT.
     */
    public enum SubscribeICSSyncInterval {
        /**
         * Sync only at midnight.
         */
        MIDNIGHT,

        /**
         * As often as the device syncs.
         */
        AUTOSYNC,
        ;
    }
}
