/*
 * Holds a message for a receiver tied to an event, with a minute count, contact name, send status,
 * result text and send time. The notification round-trips through a pipe-separated tag:
 * get_AsTagString writes it, and buildFromString reads back the tag's inner fields and fills
 * eventPk from the event. replaceKeywords fills the message's uppercase placeholders from the
 * event and its calendar.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.CalendarDataManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@Entity
public class CustomerNotification implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	@Override
	public int getPk() {
		return pk;
	}
	@Override
	public void setPk(final int pk) {
		this.pk = pk;
	}
	/**
	 * Placeholders are matched case-sensitively as plain substrings, and their order must stay
	 * parallel to the replacement array in replaceKeywords.
	 */
	public static final String[] _KEYWORDS = { "TIME", "DATE", "TITLE", "CALENDAR", "NAME", "LOCATION", "DESCRIPTION" };

	private int fkEvent;
	private String eventPk;
	private int minutes;
	@Column(length = 32000)
	private String message;
	@Column(length = 32000)
	private String receiver;
	@Column(length = 32000)
	private String contactName;
	private Status status = Status.NOT_SEND;
	private String result;
	private Date sentAt;

	// Tag format: [CN:minutes|receiver|contactName|status|result|message|sentAt]
	
	public static CustomerNotification buildFromString(final String notificationSring, final SimpleEvent simpleEvent,
													   final Calendar calendar, final Account account) {

		// The limit -1 keeps trailing empty fields, so an empty sentAt still counts as a seventh
		// part. The string must exclude the [CN: prefix and the closing bracket, since the first
		// part is parsed as the minute count and the last as a long.
		final String[] maxParts = Pattern.compile("\\|").split(notificationSring, -1);
		CustomerNotification result;
		// Fewer than six fields means no notification, and the method returns null.
		if (maxParts.length >= 6) {
			result = new CustomerNotification();
			result.minutes = Integer.parseInt(maxParts[0]);
			result.receiver = maxParts[1];
			result.contactName = maxParts[2];
			// Status is stored by ordinal, so reordering the Status constants would change the
			// meaning of stored tags.
			result.status = Status.values()[Integer.parseInt(maxParts[3])];
			result.result = maxParts[4];
			// With seven or more parts, the last part is the send time, and everything from index
			// 5 up to it is the message, rejoined with pipes. For 15|+1|Ann|1|ok|Hi|there|1000,
			// the message is Hi|there and sentAt is 1000 ms.
			result.message = maxParts.length >= 7 ? StringUtils.join(maxParts, "|", 5, maxParts.length - 1) : maxParts[5];
			if (maxParts.length>=7){
				final String time=maxParts[maxParts.length - 1];
				result.sentAt=StringUtils.isBlank(time)?null: new Date(Long.parseLong(time));
			}
			result.setEventPk(simpleEvent.getIntentPk(account, calendar));
		} else {
			result = null;
		}
		return result;
	}
	
	public static final String _TAG_NAME = "CN";

	public String get_AsTagString() {
		// Null strings are written as empty fields and a missing send time as an empty last field.
		// The output therefore always has seven fields and parses back through the seven-part
		// branch.
		return "[" + _TAG_NAME + ":" + this.minutes + "|" + StringUtils.defaultString(receiver) + "|" + StringUtils.defaultString(contactName) + "|" + this.status.ordinal() + "|" + StringUtils.defaultString(result)
				+ "|" + StringUtils.defaultString(message) + "|" + (sentAt!=null?sentAt.getTime():"")+ "]";
	}

	/**
	 * @return the fkEvent
	 */
	public int getFkEvent() {
		return fkEvent;
	}

	/**
	 * @param fkEvent the fkEvent to set
	 */
	public void setFkEvent(final int fkEvent) {
		this.fkEvent = fkEvent;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * @param minutes the minutes to set
	 */
	public void setMinutes(final int minutes) {
		this.minutes = minutes;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * @return the receiver
	 */
	public String getReceiver() {
		return receiver;
	}

	/**
	 * @param receiver the receiver to set
	 */
	public void setReceiver(final String receiver) {
		this.receiver = receiver;
	}

	/**
	 * @return the contactName
	 */
	public @Nullable String getContactName() {
		return contactName;
	}

	/**
	 * @param contactName the contactName to set
	 */
	public void setContactName(final String contactName) {
		this.contactName = contactName;
	}

	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(final Status status) {
		this.status = status;
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(final String result) {
		this.result = result;
	}

	/**
	 * @return the eventPk
	 */
	public String getEventPk() {
		return eventPk;
	}

	/**
	 * @param eventPk the eventPk to set
	 */
	public void setEventPk(final String eventPk) {
		this.eventPk = eventPk;
	}

	/**
	 * @return the message with replaced keywords
	 */
	public String getMessageWithReplacedKeywords(CalendarDataManager _db, final SimpleEvent simpleEvent) {
		return replaceKeywords(_db, simpleEvent, getMessage(), this.contactName);
	}

	/**
	 * Replaces all keyword-shortcuts in the given String.
	 */
	public static String replaceKeywords(final CalendarDataManager _db, final SimpleEvent simpleEvent, final String message, final String contactName) {
		String result;
		// Without the event or the data manager, the message comes back unchanged, possibly null.
		if (simpleEvent==null || _db==null){
			/*
			 * We need the event to display the values.
			 */
			result=message;
		}
		else {
			final Calendar calendar = _db.getCalendarOf(simpleEvent);
			final String title;
			if (calendar!=null) {
				title = calendar.getDisplayTitle();
			} else {
				/*
				 * Ignore, if we cannot fetch the calendar.
				 */
				title = "";
			}
			final DateFormat timeformat = _db.getTimeFormat();
			final DateFormat dateFormat = _db.getDateFormat();
			// Each keyword is replaced by the value at the same index: the time and date of the
			// event start, the event title, the calendar title, the contact name, the location and
			// the comment. Null values become empty strings.
			result = StringUtils.replaceEach(StringUtils.defaultString(message), _KEYWORDS, new String[]{timeformat.format(simpleEvent.getStartTime()), dateFormat.format(simpleEvent.getStartTime()),
					simpleEvent.getDisplayTitle(_db), title, StringUtils.defaultString(contactName),
					StringUtils.defaultString(simpleEvent.getLocation()), StringUtils.defaultString(simpleEvent.getDisplayComment())});
		}
		return result;
	}

	public static CharSequence getFormattedMessage(final String message) {
		return message;
	}

	public String getContactAndPhone() {
		return (StringUtils.defaultString(getContactName()))+"|"+StringUtils.defaultString(getReceiver());
	}

	public void setContactAndPhone(String contactAndPhone) {
		/* split by last | */
		int pos=contactAndPhone.lastIndexOf("|");
		if (pos>=0){
			this.setContactName(contactAndPhone.substring(0, pos));
			this.setReceiver(contactAndPhone.substring(pos+1));
		}
		else{
			this.setReceiver(contactAndPhone);
		}
	}


	/**
	 * @return the sentAt
	 */
	public Date getSentAt(){
		return sentAt;
	}

	/**
	 * @param sentAt the sentAt to set
	 */
	public void setSentAt(final Date sentAt){
		this.sentAt=sentAt;
	}	

	public enum Status {
		NOT_SEND,
		SEND,
		RESPONSE_RECEIVED ;
	}

	public enum Type {
		SMS ;
	}
}
