/*
 * A stored event template that copies values out of an Event, keeps each group of values with its
 * own "use" flag, and later writes them back into another Event. readFromEvent fills the value
 * fields. writeDataIntoEvent copies each group whose flag is set, or every group when forced, and
 * hands start time and duration to writeOnlyStartTimeIntoEvent and writeOnlyDurationIntoEvent.
 * Reminders and attendees live in separate TemplateReminder and TemplateAttendee rows keyed by
 * this template's pk; the copy methods fill those rows and the getters read them back.
 * fkParentFolder, fkPrevFolder and fkPrevEvent place the template among its siblings in a folder
 * tree, and createJSON turns them into sync ids before Jackson serialises the bean.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.network.calengooserver.sync.SyncIds;
import com.prilelia.desktop.network.calengooserver.sync.SyncItem;
import com.prilelia.desktop.network.calengooserver.templates.TemplatesApi;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.IcalRecurrenceParser;
import com.prilelia.desktop.persistency.NotPersisted;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Under TABLE_PER_CLASS the entity gets its own table, and pk comes from the database identity
 * column.
 */
@Entity
@Inheritance(strategy= InheritanceType.TABLE_PER_CLASS)
public class TemplateEvent implements TemplateOrder, PrimaryKeyed, TemplatesApi {

	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)	
	public int pk;
	private int fkParentFolder;
	/**
	 * setPrevObject sets at most one of fkPrevFolder and fkPrevEvent to a non-zero value, because
	 * it zeroes the key that does not match the predecessor's type; 0 means no predecessor of that
	 * kind.
	 */
	private int fkPrevFolder;
	private int fkPrevEvent;
	private String syncID;
	private long syncChangeStamp;
	/**
	 * The syncDeleted, parentSyncID and prevSyncID fields are not stored in the database;
	 * createJSON fills parentSyncID and prevSyncID freshly on every call.
	 */
	@NotPersisted
	private boolean syncDeleted;
	@NotPersisted
	private String parentSyncID;
	@NotPersisted
	private String prevSyncID;

	/**
	 * Each useX flag only decides whether writeDataIntoEvent copies the matching value; the value
	 * itself is stored and read from events whatever the flag says.
	 */
	private boolean useFkCalendar;
	private int fkCalendar;
	/**
	 * createJSON fills this with the calendar's display title, so the JSON names the calendar
	 * after the local fkCalendar key has been stripped.
	 */
	@Transient
	private String _fkCalendarName;

	private boolean useTitle;
	@Column(length=32000)
	private String title;
	private boolean useStartTime;
	private Date startTime;
	private boolean useDuration;
	/**
	 * Whole minutes from the event's start to its end, computed in readFromEvent; for example
	 * 09:00 to 10:30 gives 90.
	 */
	private int durationInMinutes;
	private boolean allday;
	private boolean useLocation;
	@Column(length=32000)
	private String location;
	private boolean useRecurrence;
	@Column(length=32000)
	private String recurrence;
	/**
	 * A parsed recurrence held only in memory and never written to the table.
	 */
	@Transient
	private ParsedRecurrence _parsedRecurrence;
	private boolean useComment;
	@Column(length=32000)
	private String comment;
	private boolean useVisibility;
	private SimpleEvent.VisibilityType visibility;
	private boolean useTransparency;
	private SimpleEvent.TransparencyType transparency;
	private boolean useIcon;
	private String iconWeblink;
	private boolean useReminders;
	private boolean useAttendees;
	private boolean sendNotifications;
    private boolean canGuestsInviteOthers;
    private boolean canGuestsModify;
    private boolean canGuestsSeeGuests;
    private String googleColorIndex;
    private String exchangeCategories;

	@Override
	public int getPk() {
		return pk;
	}

	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}

	/**
	 * JPA entities need a no-argument constructor for loading; every field keeps its Java default
	 * here, so all use flags are false.
	 */
	public TemplateEvent() {
	}
	
	/**
	 * Intialize all fields with existing values, but set the "use" fields to default values.
	 */
	public TemplateEvent(Event event) {
		readFromEvent(event);
		
		useAttendees = true;
		useComment = true;
		useDuration = true;
		useFkCalendar = true;
		useIcon = true;
		useLocation = true;
		useRecurrence = true;
		useReminders = true;
		// The start time is the only group switched off, so applying a fresh template keeps the
		// target event's own start unless the user opts in.
		useStartTime = false;
		useTitle = true;
		useTransparency = true;
		useVisibility = true;
	}
	
	/**
	 * Reads the values for this template from an existing event.
	 */
	public void readFromEvent(Event event) {
		fkCalendar = event.getFkCalendar();
		title = event.getTitle();
		location = event.getLocation();
		iconWeblink = event.getWeblink();
		transparency = event.getTransparency();
		visibility = event.getVisibility();
		recurrence = event.getRecurrence();
		comment = event.getComment();
		sendNotifications = event.isSendNotifications();
        canGuestsInviteOthers = event.isCanGuestsInviteOthers();
        canGuestsModify = event.isCanGuestsModify();
        canGuestsSeeGuests = event.isCanGuestsSeeGuests();
        googleColorIndex = event.getEventColorIndex();
        exchangeCategories = event.getExchangeCategories();

        startTime = event.getStartTime();
        // Both event times must be non-null. Integer division drops the leftover seconds, so 90
        // minutes 30 seconds is stored as 90.
        durationInMinutes = ((int)((event.getEndTime().getTime() - event.getStartTime().getTime())/60/1000));
        allday = event.isAllday();
	}
	
	/**
	 * Writes the values from this template into the event. The parameter "force"
	 * forces all values to be taken over, rather than only those with the use
	 * fields enabled.
	 */
	public void writeDataIntoEvent(Event event, boolean force, CalendarDataManager dataManager) {
		// The blocks run in a fixed order. The start time is set before the duration and the
		// recurrence, because both of those read event.getStartTime() after it has been applied.
		if (useTitle || force) {
			event.setTitle(title);
		}
		if (useLocation || force) {
			event.setLocation(location);
		}
		if (useFkCalendar || force) {	
			// If the stored calendar pk no longer resolves, the data manager's default edit
			// calendar is used instead. The color index and the categories travel with this same
			// flag.
			if (dataManager.getCalendarByPk(fkCalendar)!=null) { 
				event.setFkCalendar(fkCalendar);
			} else {
				event.setFkCalendar(dataManager.getDefaultEditCalendar().getPk());
			}
            event.setEventColorIndex(googleColorIndex);
            event.setExchangeCategories(exchangeCategories);
		}
		if (useReminders || force) {
			// New Reminder objects go only into the event's cache; nothing is saved here, and each
			// one takes the event's current pk.
			List<Reminder> reminders = new ArrayList<Reminder>();
			for (TemplateReminder templateReminder: getReminders()) {
				Reminder reminder = new Reminder();
				reminder.setFkEvent(event.getPk());
				reminder.setDays(templateReminder.getDays());
				reminder.setHours(templateReminder.getHours());
				reminder.setMinutes(templateReminder.getMinutes());
				reminder.setMethod(templateReminder.getMethod());
				reminders.add(reminder);
			}
			
			event.set_cachedReminders(reminders);
		}
		if (useStartTime || force) {
			writeOnlyStartTimeIntoEvent(event, dataManager);
		}
		if (useDuration || force) {
			// The duration is applied only when the event has a start time. With useStartTime off
			// and an event that has no start, the end and all-day values stay as they are.
			if (event.getStartTime()!=null) {
				writeOnlyDurationIntoEvent(event, dataManager);
			}
		}
		if (useRecurrence || force) {
			// A blank template recurrence, or a target event whose fkOrigEvent is non-zero, clears
			// the event's recurrence instead of copying it.
			if (StringUtils.isBlank(recurrence) || event.getFkOrigEvent()!=0) {
				event.setRecurrence(null);
			} else {
				dataManager.getCalendarByPk(fkCalendar);
				// The template's own end is its start plus the duration, computed in long so large
				// minute counts cannot overflow int; 90 minutes adds 5,400,000 ms. startTime must
				// be non-null on this path.
				Date newEndDate = new Date(startTime.getTime()+(long)durationInMinutes*60L*1000L);
				try {
					ParsedRecurrence r = new IcalRecurrenceParser().parse(recurrence, dataManager, startTime, newEndDate);
                    // If the rule has an UNTIL limit, it moves by the whole days between the
                    // rule's start and the event's start in the data manager's time zone, so the
                    // series keeps its span. For example, a start on day 1 with UNTIL on day 31,
                    // applied to an event on day 10, gives 9 days and moves UNTIL to day 40.
                    if (r.getUntilDatetime()!=null) {
                        if (r.getStartDateTime() != null) {
                            int daysSinceStart = Days.daysBetween(new DateTime(r.getStartDateTime(), DateTimeZone.forTimeZone(dataManager.getTimeZone())), new DateTime(event.getStartTime(), DateTimeZone.forTimeZone(dataManager.getTimeZone()))).getDays();
                            r.setUntilDatetime(dataManager.addDays(daysSinceStart, r.getUntilDatetime()));
                        }
                    }
                    // The rule is then anchored to the event's own start and end. When the
                    // duration group is also applied, the end and the all-day flags are taken from
                    // the template values instead.
                    r.setStartDateTime(event.getStartTime());
					r.setStartHasTime(!event.isAllday());
					r.setEndDateTime(event.getEndTime());
					r.setEndHasTime(!event.isAllday());
					if (useDuration || force) {
						r.setEndDateTime(newEndDate);
						r.setStartHasTime(!allday);
						r.setEndHasTime(!allday);
					}
					String rr = r.createRecurrenceString(event, dataManager);
					event.setRecurrence(rr);
					event.set_parsedRecurrence(r);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
		}
		if (useComment || force) {
			event.setCommentAndParseEmbeddedObjects(comment, dataManager);
		}
		if (useAttendees || force) {
			List<Attendee> attendees = new ArrayList<Attendee>();
			for (TemplateAttendee templateAttendee: getAttendees()) {
				Attendee attendee = new Attendee();
				attendee.setFkEvent(event.getPk());
				attendee.setEmail(templateAttendee.getEmail());
				attendee.setRelation(templateAttendee.getRelation());
				// Every copied attendee starts as INVITED, whatever status was stored in the
				// template row. The guest permission and notification flags travel with this same
				// attendee flag.
				attendee.setStatus(Attendee.StatusType.INVITED);
				attendee.setValue(templateAttendee.getValue());
				attendees.add(attendee);
			}
			event.setCanGuestsInviteOthers(canGuestsInviteOthers);
			event.setCanGuestsModify(canGuestsModify);
			event.setCanGuestsSeeGuests(canGuestsSeeGuests);
			event.setSendNotifications(sendNotifications);
			event.set_cachedAttendees(attendees);
		}
		if (useVisibility || force) {
			event.setVisibility(visibility);
		}
		if (useTransparency || force) {
			event.setTransparency(transparency);
		}
		if (useIcon || force) {
			event.setWeblink(iconWeblink);
			// The web type is image/gif when a link is set and null when the link is blank, so the
			// two fields always change together.
			event.setWebtype(StringUtils.isBlank(iconWeblink)?null:"image/gif");
		}
	}

	/**
	 * Needs a non-null event start. For all-day templates the start is first passed through
	 * adjustDate, and then end = start + duration; for example a start at 10:00 with 60 minutes
	 * ends at 11:00.
	 */
	public void writeOnlyDurationIntoEvent(Event event, CalendarDataManager dataManager) {
		if (allday) {
			event.setStartTime(dataManager.adjustDate(event.getStartTime()));
		} 
		event.setEndTime(new Date(event.getStartTime().getTime()+(long)durationInMinutes*60L*1000L));
		event.setAllday(allday);
	}

	/**
	 * Keeps the event's date but takes hour, minute and second from the template's start, read
	 * through the data manager's calendar. For example, an event at 14:00 with a template at 09:30
	 * becomes 09:30 on the same day. The two calendars must be separate objects, or setting the
	 * source time would overwrite the target.
	 */
	public void writeOnlyStartTimeIntoEvent(Event event, CalendarDataManager dataManager) {
		if (event.getStartTime()!=null) {
			java.util.Calendar targetCalendar = dataManager.getCalendar();
			java.util.Calendar sourceCalendar = dataManager.getCalendar();
			targetCalendar.setTime(event.getStartTime());
			sourceCalendar.setTime(startTime);
			
			targetCalendar.set(java.util.Calendar.HOUR_OF_DAY, sourceCalendar.get(java.util.Calendar.HOUR_OF_DAY));
			targetCalendar.set(java.util.Calendar.MINUTE, sourceCalendar.get(java.util.Calendar.MINUTE));
			targetCalendar.set(java.util.Calendar.SECOND, sourceCalendar.get(java.util.Calendar.SECOND));
			
			event.setStartTime(targetCalendar.getTime());
		} else {
			// An event with no start gets the template's full start date and time.
			event.setStartTime(startTime);
		}
	}
	

	public void copyRemindersToThisTemplate(Event fromEvent, ConvertTranslations convertTranslations, CalendarDataManager dataManager) {
		// Existing reminder rows for this pk are deleted first, so copying again replaces them
		// instead of adding duplicates. The template must already have its pk so the new rows link
		// to it.
		Database.getInstance().deleteWhere("fkEvent=?", TemplateReminder.class, Collections.singletonList(getPk()));
		for (Reminder reminder: fromEvent.getReminders(convertTranslations, dataManager)) {
			TemplateReminder templateReminder = new TemplateReminder();
			templateReminder.setFkEvent(getPk());
			templateReminder.setDays(reminder.getDays());
			templateReminder.setHours(reminder.getHours());
			templateReminder.setMinutes(reminder.getMinutes());
			templateReminder.setMethod(reminder.getMethod());
			
			Database.getInstance().save(templateReminder);
		}
	}
	public void copyAttendeesToThisTemplate(Event fromEvent, ConvertTranslations convertTranslations, CalendarDataManager dataManager) {
		Database.getInstance().deleteWhere("fkEvent=?", TemplateAttendee.class, Collections.singletonList(getPk()));
		for (Attendee attendee: fromEvent.getAttendees(convertTranslations, dataManager)) {
			// The organizer is skipped, so only the remaining attendees are stored in the
			// template.
			if (attendee.getRelation()!=Attendee.RelationType.ORGANIZER) {			
				TemplateAttendee templateAttendee = new TemplateAttendee();
				templateAttendee .setFkEvent(getPk());
				templateAttendee.setEmail(attendee.getEmail());
				templateAttendee.setRelation(attendee.getRelation());
				templateAttendee.setStatus(attendee.getStatus());
				templateAttendee.setValue(attendee.getValue());
				
				Database.getInstance().save(templateAttendee);
			}
		}
	}

	/**
	 * Each call queries the database again; nothing is cached on the template.
	 */
	public List<TemplateReminder> getReminders() {
		return Database.getInstance().selectWhereArgs(TemplateReminder.class, "fkEvent=?", getPk());
	}
	public List<TemplateAttendee> getAttendees() {
		return Database.getInstance().selectWhereArgs(TemplateAttendee.class, "fkEvent=?", getPk());
	}
	
	
	@Override
	public int getFkParentFolder() {
		return fkParentFolder;
	}

	@Override
	public void setFkParentFolder(int fkParentFolder) {
		this.fkParentFolder = fkParentFolder;
	}

	@Override
	public int getFkPrevFolder() {
		return fkPrevFolder;
	}

	@Override
	public void setFkPrevFolder(int fkPrevFolder) {
		this.fkPrevFolder = fkPrevFolder;
	}

	@Override
	public int getFkPrevEvent() {
		return fkPrevEvent;
	}

	@Override
	public void setFkPrevEvent(int fkPrevEvent) {
		this.fkPrevEvent = fkPrevEvent;
	}

	public boolean isUseFkCalendar() {
		return useFkCalendar;
	}

	public void setUseFkCalendar(boolean useFkCalendar) {
		this.useFkCalendar = useFkCalendar;
	}

	public int getFkCalendar() {
		return fkCalendar;
	}

	public void setFkCalendar(int fkCalendar) {
		this.fkCalendar = fkCalendar;
	}

	public boolean isUseTitle() {
		return useTitle;
	}

	public void setUseTitle(boolean useTitle) {
		this.useTitle = useTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isUseStartTime() {
		return useStartTime;
	}

	public void setUseStartTime(boolean useStartTime) {
		this.useStartTime = useStartTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public boolean isUseDuration() {
		return useDuration;
	}

	public void setUseDuration(boolean useDuration) {
		this.useDuration = useDuration;
	}

	public int getDurationInMinutes() {
		return durationInMinutes;
	}

	public void setDurationInMinutes(int durationInMinutes) {
		this.durationInMinutes = durationInMinutes;
	}

	public boolean isAllday() {
		return allday;
	}

	public void setAllday(boolean allday) {
		this.allday = allday;
	}

	public boolean isUseLocation() {
		return useLocation;
	}

	public void setUseLocation(boolean useLocation) {
		this.useLocation = useLocation;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isUseRecurrence() {
		return useRecurrence;
	}

	public void setUseRecurrence(boolean useRecurrence) {
		this.useRecurrence = useRecurrence;
	}

	public String getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(String recurrence) {
		this.recurrence = recurrence;
	}

	public boolean isUseComment() {
		return useComment;
	}

	public void setUseComment(boolean useComment) {
		this.useComment = useComment;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isUseVisibility() {
		return useVisibility;
	}

	public void setUseVisibility(boolean useVisibility) {
		this.useVisibility = useVisibility;
	}

	public SimpleEvent.VisibilityType getVisibility() {
		return visibility;
	}

	public void setVisibility(SimpleEvent.VisibilityType visibility) {
		this.visibility = visibility;
	}

	public boolean isUseTransparency() {
		return useTransparency;
	}

	public void setUseTransparency(boolean useTransparency) {
		this.useTransparency = useTransparency;
	}

	public SimpleEvent.TransparencyType getTransparency() {
		return transparency;
	}

	public void setTransparency(SimpleEvent.TransparencyType transparency) {
		this.transparency = transparency;
	}

	public boolean isUseIcon() {
		return useIcon;
	}

	public void setUseIcon(boolean useIcon) {
		this.useIcon = useIcon;
	}

	public String getIconWeblink() {
		return iconWeblink;
	}

	public void setIconWeblink(String iconWeblink) {
		this.iconWeblink = iconWeblink;
	}

	public boolean isUseReminders() {
		return useReminders;
	}

	public void setUseReminders(boolean useReminders) {
		this.useReminders = useReminders;
	}

	public boolean isUseAttendees() {
		return useAttendees;
	}

	public void setUseAttendees(boolean useAttendees) {
		this.useAttendees = useAttendees;
	}

	public boolean isSendNotifications() {
		return sendNotifications;
	}

	public void setSendNotifications(boolean sendNotifications) {
		this.sendNotifications = sendNotifications;
	}

	public boolean isCanGuestsInviteOthers() {
		return canGuestsInviteOthers;
	}

	public void setCanGuestsInviteOthers(boolean canGuestsInviteOthers) {
		this.canGuestsInviteOthers = canGuestsInviteOthers;
	}

	public boolean isCanGuestsModify() {
		return canGuestsModify;
	}

	public void setCanGuestsModify(boolean canGuestsModify) {
		this.canGuestsModify = canGuestsModify;
	}

	public boolean isCanGuestsSeeGuests() {
		return canGuestsSeeGuests;
	}

	public void setCanGuestsSeeGuests(boolean canGuestsSeeGuests) {
		this.canGuestsSeeGuests = canGuestsSeeGuests;
	}

	public String getGoogleColorIndex() {
		return googleColorIndex;
	}

	public void setGoogleColorIndex(String googleColorIndex) {
		this.googleColorIndex = googleColorIndex;
	}

	@JsonIgnore
	public ParsedRecurrence get_parsedRecurrence() {
		return _parsedRecurrence;
	}

	public void set_parsedRecurrence(ParsedRecurrence _parsedRecurrence) {
		this._parsedRecurrence = _parsedRecurrence;
	}

	public String get_fkCalendarName() {
		return _fkCalendarName;
	}

	public void set_fkCalendarName(String _fkCalendarName) {
		this._fkCalendarName = _fkCalendarName;
	}

	@Override
	public void setPrevObject(TemplateOrder object) {
		// The predecessor's type picks which key is set. A null or other predecessor clears both
		// keys to 0, which marks this template as first among its siblings.
		setFkPrevEvent(object instanceof TemplateEvent?object.getPk():0);
		setFkPrevFolder(object instanceof TemplateFolder?object.getPk():0);
	}

	public String getExchangeCategories() {
		return exchangeCategories;
	}

	public void setExchangeCategories(String exchangeCategories) {
		this.exchangeCategories = exchangeCategories;
	}

	@Nullable
	@Override
	public String getSyncID() {
		return syncID;
	}

	@Override
	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}

	public long getSyncChangeStamp() {
		return syncChangeStamp;
	}

	@Override
	public void setSyncChangeStamp(long syncChangeStamp) {
		this.syncChangeStamp = syncChangeStamp;
	}

	public boolean isSyncDeleted() {
		return syncDeleted;
	}

	public void setSyncDeleted(boolean syncDeleted) {
		this.syncDeleted = syncDeleted;
	}

	public String getParentSyncID() {
		return parentSyncID;
	}

	public void setParentSyncID(String parentSyncID) {
		this.parentSyncID = parentSyncID;
	}

	public String getPrevSyncID() {
		return prevSyncID;
	}

	public void setPrevSyncID(String prevSyncID) {
		this.prevSyncID = prevSyncID;
	}

	@NotNull
	public JsonNode createJSON(@NotNull ValueProvider parentSyncIdProvider, @NotNull LayoutContext layoutContext) {
		// The parent's sync id comes from the provider's value, cast to SyncItem. prevSyncID is
		// reset so a value from an earlier call cannot leak into this one.
		setParentSyncID(SyncIds.syncIdOf((SyncItem)parentSyncIdProvider.get()));
		setPrevSyncID(null);

		// Falls back to the default edit calendar when fkCalendar no longer resolves, so a
		// calendar name is always sent.
		Calendar calendar = layoutContext.dataManager.getCalendarByPk(getFkCalendar());
		if (calendar == null) {
			calendar = layoutContext.dataManager.getDefaultEditCalendar();
		}
		set_fkCalendarName(calendar.getDisplayTitle());

		if (fkPrevFolder > 0) {
			TemplateFolder prevFolder = Database.getInstance().findByPk(fkPrevFolder, TemplateFolder.class);
			if (prevFolder != null) {
				setPrevSyncID(SyncIds.syncIdOf(prevFolder));
			}
		}
		// If both keys were set, the event predecessor would win because it is checked last. A
		// predecessor row that cannot be found leaves prevSyncID null.
		if (fkPrevEvent > 0) {
			TemplateEvent prevEvent = Database.getInstance().findByPk(fkPrevEvent, TemplateEvent.class);
			if (prevEvent != null) {
				setPrevSyncID(SyncIds.syncIdOf(prevEvent));
			}
		}

		// Jackson converts the bean through its getters. The local primary keys are then stripped,
		// so placement is sent only as parentSyncID and prevSyncID, and the calendar only as
		// _fkCalendarName.
		ObjectNode node = new ObjectMapper().convertValue(this, ObjectNode.class);

		node.remove("pk");
		node.remove("fkParentFolder");
		node.remove("fkPrevFolder");
		node.remove("fkPrevEvent");
		node.remove("fkCalendar");


		return node;
	}

	public void updateFromJsonNode(@NotNull JsonNode node) {
	}
}
