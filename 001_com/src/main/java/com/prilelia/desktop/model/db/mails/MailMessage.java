/*
 * Holds one stored mail message: its headers, IMAP flag state, thread and history ids, and two
 * body columns that can be loaded later. Header values arrive through parseHeader, flags through
 * setFlagsFrom, and Gmail labels through setLabelsFrom, which syncs them with the label storage.
 * asJavaMailMessage goes the other way and builds a JavaMail MimeMessage from the stored fields.
 * After wasLoadedWithoutBody, the body getters fetch both bodies from the database once through
 * loadBody, and until then getSkipColumnsOnSave names the body columns a save must leave alone.
 * Change listeners are created on first request and notified through DialogUtils.runOnFxThread.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.common.formatting.ListSyncer;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ListenerRegistry;
import com.prilelia.desktop.foundation.mails.EmailPriority;
import com.prilelia.desktop.model.db.PrimaryKeyed;
import com.prilelia.desktop.network.mail.FolderUid;
import com.prilelia.desktop.network.mail.MailAttachments;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailParser;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.SkipColumnsProvider;
import com.sun.mail.gimap.GmailMessage;
import com.sun.mail.imap.IMAPFolder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity
@Table(name = "MailMessage", indexes = {
		@Index(name = "MailMailId", columnList = "fkMailAccount,mailId"),
		@Index(name = "MailMessageId", columnList = "fkMailAccount,messageId"),
})
public class MailMessage implements PrimaryKeyed, SkipColumnsProvider {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}
	public int fkMailAccount;
	
	public String mailId;

	public String messageId;

	public String threadId;

	public BigInteger historyId;

  @Nullable
  public Type mailType;

  @Nullable
	public String mailFrom;

	@Nullable
  @Lob
	@Column(columnDefinition = "clob")
	public String mailTo;

	@Nullable
	@Lob
	@Column(columnDefinition = "clob")
	public String mailCc;

	@Nullable
  @Column(length = 32000)
	public String mailBcc;

	@Nullable
	@Lob
	@Column(columnDefinition = "clob")
	public String mailReplyTo;
		
	public String mailDate;
	public Date mailDateAsDate;

	@Nullable
  @Column(length = 32000)
	public String mailDNT;

	@Lob
	@Column(columnDefinition = "clob")
	public String mailListUnsubscribe;

	@Lob
	@Column(columnDefinition = "clob")
	public String mailDeliveredTo;

	@Nullable
	@Lob
	@Column(columnDefinition = "clob")
	public String mailReferences;

	@Column(columnDefinition = "boolean default false")
	public boolean answered;

	@Column(columnDefinition = "boolean default false")
	public boolean deleted;

	@Column(columnDefinition = "boolean default false")
	public boolean draft;

	@Column(columnDefinition = "boolean default false")
	public boolean flagged;
	
	@Column(columnDefinition = "boolean default false")
	public boolean recent;
	
	@Column(columnDefinition = "boolean default false")
	public boolean seen;
	
	@Column(columnDefinition = "boolean default false")
	public boolean forwarded;

	@Column(columnDefinition = "boolean default false")
	public boolean needsUpload;
	
		// The -1 default counts as "no attachments" in isHasAttachments, the same as 0;
		// takeContentFrom resets it to the real list size.
		@Column(columnDefinition = "int default -1")
	public int attachmentsCount = -1;
	// Shared result of getMailReferencesList when there are no references, so that method never
	// returns null.
	private final static String[] _emptyStringArray = new String[]{};

  @Transient
  public boolean _isReply = true;

  @Transient
  private ListenerRegistry<ChangeType> _changedListeners;

  @Nullable
	@Lob
	@Column(columnDefinition = "clob")
  public String subject;

	@Lob
	@Column(columnDefinition = "clob")
	public String snippet;

  // Compares each of the six system flags and the custom "$Forwarded" keyword with the stored
  // boolean, overwrites only those that differ, and returns true if at least one changed. For
  // example, seen=false and flags containing SEEN sets seen to true and returns true; identical
  // flags return false and write nothing.
  public boolean setFlagsFrom(Flags flags) {
		boolean changed = false;
		
		if (answered != flags.contains(Flags.Flag.ANSWERED)) {
			answered = flags.contains(Flags.Flag.ANSWERED);
			changed = true;
		}
		if (deleted != flags.contains(Flags.Flag.DELETED)) {
			deleted = flags.contains(Flags.Flag.DELETED);
			changed = true;
		}
		if (draft != flags.contains(Flags.Flag.DRAFT)) {
			draft = flags.contains(Flags.Flag.DRAFT);
			changed = true;
		}
		if (flagged != flags.contains(Flags.Flag.FLAGGED)) {
			flagged = flags.contains(Flags.Flag.FLAGGED);
			changed = true;
		}
		if (recent != flags.contains(Flags.Flag.RECENT)) {
			recent = flags.contains(Flags.Flag.RECENT);
			changed = true;
		}
		if (seen != flags.contains(Flags.Flag.SEEN)) {
			seen = flags.contains(Flags.Flag.SEEN);
			changed = true;
		}
		
		// "Forwarded" is a named custom flag, not a system flag.
		if (forwarded != flags.contains("$Forwarded")) {
      forwarded = flags.contains("$Forwarded");
			changed = true;
		}
				
		return changed;
	}

	/**
	 * Set the "labels" for a GMail message.
	 * If there is no label corresponding to the folder of the IMAP folder, the method will add
	 * the corresponding label.
	 */
  @SneakyThrows
  public boolean setLabelsFrom(@NotNull GmailMessage gmailMessage, @NotNull MailAccount mailAccount, @NotNull
			Folder folder) {
		// True if a label for the current folder had to be added or the stored label set differs
		// from the message's labels.
		boolean changed = false;
		
		// Collect the labels of the message, creating the ones we don't know yet.
		List<MailLabel> labels = new ArrayList<>();
		for (String labelName : gmailMessage.getLabels()) {
			labels.add(MailManager.getMailStorage().labelMessages.findLabelByName(mailAccount.pk, labelName, true));
		}
		
		// Add a label for the current folder.
		String currentFolderName = folder.getFullName();
    // Labels match the folder by exact, case-sensitive full name, so a folder whose name differs
    // only in case gets a label of its own.
    long matchingLabels = labels.stream().filter(label -> StringUtils.equals(label.label, currentFolderName))
				.count();
		
		// Amend a label for the current folder that does not yet exist.
		if (matchingLabels == 0) {
			labels.add(MailManager.getMailStorage().labelMessages.findLabelByName(mailAccount.pk,
          currentFolderName, true));
			changed = true;
		}
		
    List<MailLabel> existingLabels = MailManager.getMailStorage().labelMessages.getMessageLabels(this);
		
		// Sync the labels with the stored ones (add labels we don't know, remove labels we have
		// but the message doesn't).
		boolean[] labelsChanged = new boolean[]{false};
		// Labels are identical when their pk matches. updated always returns true, so only added
		// or deleted labels set labelsChanged; a label present on both sides does not count as a
		// change.
		ListSyncer.syncLists(labels, existingLabels, new ListSyncer.SyncListener<MailLabel,
        MailLabel>() {
			@Override
			public boolean isIdentical(MailLabel existingObject, MailLabel newObject) {
				return existingObject.pk == newObject.pk;
			}
			
			@Override
			public void deleted(MailLabel existingObject) {
				labelsChanged[0] = true;
			}
			
			@Override
			public boolean updated(MailLabel existingObject, MailLabel newObject) {
				return true;
			}
			
			@Override
			public void added(MailLabel newObject) {
				labelsChanged[0] = true;
			}
		});
		
		// The UID is looked up only when the labels must be rewritten; if getUID throws,
		// MailLabelToMessage._UNKNOWN_UID is stored with the folder name instead.
		if (labelsChanged[0]) {
      Long uid = null;
			try {
				uid = ((IMAPFolder) folder).getUID(gmailMessage);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
			
			MailManager.getMailStorage().labelMessages.syncLabels(this, labels,
          Collections.singletonList(new FolderUid(folder.getFullName(), uid != null ? uid :
							MailLabelToMessage._UNKNOWN_UID)));
			changed = true;
		}
				
		return changed;
	}
	
	// Synchronized so that two threads asking at once get the same lazily created registry.
	public synchronized ListenerRegistry<ChangeType> get_changedListeners() {
		if (_changedListeners == null) {
      _changedListeners = new ListenerRegistry<>();
		}
		return _changedListeners;
	}

	// Does nothing until get_changedListeners has been called once, since no registry exists
	// before that. Otherwise the listeners run on the FX thread, not on the caller's thread.
	public void fireChangedListener(ChangeType... changeType) {
		if (_changedListeners != null) {
      DialogUtils.runOnFxThread(() -> _changedListeners.fireChanged(changeType));
		}
	}

  @NotNull
  public String[] getMailReferencesList() {
		if (mailReferences != null) {
      return mailReferences.split(",");
		}
		return _emptyStringArray;
	}
		
	public Date internalDate = new Date();

	// The body columns are loaded lazily: [_bodyPlainLoaded] and [_bodyHtmlLoaded] are false
	// while the corresponding body has not been read from the database.
	@Lob
	@Column(columnDefinition = "clob")
	private String bodyPlain;
	// True by default, so a newly built message counts its body as present; only
	// wasLoadedWithoutBody clears this flag.
	private boolean _bodyPlainLoaded = true;

  // Lock used only by loadBody, so a body load never contends with the synchronized listener
  // getter.
  private final Object _mutexBodyLoad = new Object();

	@Lob
	@Column(columnDefinition = "clob")
	private String bodyHtml;
	private boolean _bodyHtmlLoaded = true;

	public EmailPriority emailPriority = EmailPriority.DEFAULT;

  @Nullable
  @Transient
	public List<MailAttachment> _attachments;

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public enum Type {
		MAIL,
		MEETING_CANCELLATION,
		CALENDAR_INVITATION;
	}

	/**
	 * Parse, and set, a standard header field.
	 * @param key The field name.
	 * @param value The field value.
	 */
	public void parseHeader(@Nullable String key, @Nullable String value) {
		// Header names match case-insensitively and unknown keys are ignored. A null value clears
		// the matching field, except for Subject, where a decode failure leaves the old subject in
		// place.
		if (StringUtils.equalsIgnoreCase("From", key)) {
			mailFrom = value;
		} else if (StringUtils.equalsIgnoreCase("To", key)) {
			mailTo = value;
		} else if (StringUtils.equalsIgnoreCase("Subject", key)) {
		  try {
        subject = value != null ? MimeUtility.decodeText(value) : null;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else if (StringUtils.equalsIgnoreCase("Cc", key)) {
			mailCc = value;
		} else if (StringUtils.equalsIgnoreCase("Reply-To", key)) {
			mailReplyTo = value;
		} else if (StringUtils.equalsIgnoreCase("Message-ID", key)) {
			messageId = value;
		} else if (StringUtils.equalsIgnoreCase("List-Unsubscribe", key)) {
			mailListUnsubscribe = value;
		} else if (StringUtils.equalsIgnoreCase("Delivered-To", key)) {
			mailDeliveredTo = value;
		} else if (StringUtils.equalsIgnoreCase("In-Reply-To", key)) {
			// substring keeps at most the first 256 characters and passes null through as null.
			mailInReplyTo = StringUtils.substring(value, 0, 256);
    } else if (StringUtils.equalsIgnoreCase("References", key)) {
			mailReferences = value;
		} else if (StringUtils.equalsIgnoreCase("Date", key)) {
			mailDate = value;
			if (value != null) {
        try {
          // A value containing a comma is read as having a weekday prefix such as "Tue, ";
          // otherwise the prefix-free pattern is used. An unparsable value keeps the raw mailDate
          // but leaves mailDateAsDate unchanged.
          mailDateAsDate = (StringUtils.contains(value, ',') ? new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
              Locale.ENGLISH) : new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)).parse(value);
        } catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Was the content (body plain or HTML) already downloaded?
	 */
	public boolean isContentDownloaded() {
		// Calling the getters here can start a database read through loadBody when the bodies were
		// not loaded.
		return getBodyHtml() != null || getBodyPlain() != null;
	}

	/**
	 * Take the content from a different message.
	 */
	public void takeContentFrom(@NotNull MailMessage body) {
		setBodyPlain(body.getBodyPlain());
		setBodyHtml(body.getBodyHtml());
		// attachmentsCount is taken from the copied list, and is 0 when the source has no
		// attachment list.
		_attachments = AppUtils.copyAttachments(body._attachments);
		attachmentsCount = _attachments != null ? _attachments.size() : 0;
		MailAttachments.saveAttachments(this);
	}

	/**
	 * Get a JavaMail message object so that we can fill in the data in this object.
	 * @return The JavaMail message object.
	 */
	@SneakyThrows
	public Message asJavaMailMessage(Session session) {
    MimeMessage mailMessage = new MimeMessage(session);
		if (mailFrom != null) {
      mailMessage.setFrom(new InternetAddress(mailFrom));
    }

		mailMessage.setSubject(subject);
		
		if (!StringUtils.isBlank(mailTo)) {
      mailMessage.setRecipients(Message.RecipientType.TO, MailParser.parseAddresses(mailTo));
    }
		if (!StringUtils.isBlank(mailCc)) {
      mailMessage.setRecipients(Message.RecipientType.CC, MailParser.parseAddresses(mailCc));
    }
		if (!StringUtils.isBlank(mailBcc)) {
      mailMessage.setRecipients(Message.RecipientType.BCC, MailParser.parseAddresses(mailBcc));
    }
		if (mailInReplyTo != null) {
      mailMessage.addHeader("In-Reply-To", mailInReplyTo);
    }
		if (mailReferences != null) {
      mailMessage.addHeader("References", mailReferences);
    }
		if (mailReplyTo != null) {
      mailMessage.addHeader("Reply-To", mailReplyTo);
    }
		if (messageId != null) {
      mailMessage.addHeader("Message-ID", messageId);
    }
		if (mailDate != null) {
      mailMessage.addHeader("Date", mailDate);
    }
		if (mailDNT != null) {
      mailMessage.addHeader("Disposition-Notification-To", mailDNT);
    }
		
		// Without attachments the whole message content is this single HTML part, and bodyPlain is
		// not sent at all.
		mailMessage.setContent(getBodyHtml(), "text/html; charset=UTF-8");
		
		if (_attachments != null && _attachments.size() > 0) {
      // With attachments the layout is multipart/related: first a part wrapping a multipart/mixed
      // that holds the HTML text and ordinary attachments, then inline parts referenced from the
      // HTML.
      MimeMultipart mp = new MimeMultipart("mixed");
      MimeMultipart relatedContainer = new MimeMultipart("related");
			
			// Add the message text as one body part, i.e., the text and HTML part are supposed to be in the first body part.
      mailMessage.setContent(relatedContainer, "related");
      MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(mp);
      relatedContainer.addBodyPart(bodyPart);
      MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(getBodyHtml(), "text/html; charset=UTF-8");
			mp.addBodyPart(htmlPart);
			
			// Add attachments.
			for (MailAttachment ma : _attachments) {
				String contentType = new ContentType(ma.mimeType).getBaseType().toLowerCase();
        MimeBodyPart attachPart = new MimeBodyPart();

				if (StringUtils.equals("text/xml", contentType)) {
					// XML is passed as a data source.
          attachPart.setContent(new ByteArrayDataSource(ma.data, contentType), contentType);
				} else if (StringUtils.equals("text/plain", contentType)) {
					// Plain text is passed as a string.
					attachPart.setContent(new String(ma.data), contentType);
				} else {
					// Everything else is handled as raw data.
					attachPart.setDataHandler(new DataHandler(new ByteArrayDataSource(ma.data, ma.mimeType)));
				}

				// The Content-ID is wrapped in angle brackets, the form that "cid:" references in
				// the HTML resolve against.
				attachPart.setContentID("<" + ma.cid + ">");
				try {
					// The file name falls back to the "name" parameter of the attachment's MIME
					// type, then to an empty string, and is encoded for non-ASCII text.
					attachPart.setFileName(MimeUtility.encodeText(StringUtils.defaultString(ma.filename,
									StringUtils.defaultString(new ContentType(ma.mimeType).getParameter(
													"name")))));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// A part goes into the related container only if it is flagged as a body part and
				// its cid appears in the HTML text; otherwise it stays a normal attachment in the
				// mixed part.
				if (ma.isBodyPart && getBodyHtml().contains(ma.cid)) {
					// Embedded as a body part, e.g., to insert it directly in the HTML text.
					relatedContainer.addBodyPart(attachPart);
				} else {
          mp.addBodyPart(attachPart);
        }
			}
			
			// A count of 1 means every attachment went to the related container. The mixed wrapper
			// is then replaced by the bare HTML part at index 0, so the HTML comes before the
			// inline parts.
			if (mp.getCount() == 1) {
				// If we only have the HTML text, there is no need for a multipart/mixed message.
        relatedContainer.removeBodyPart(bodyPart);
        relatedContainer.addBodyPart(htmlPart, 0);
			}
		}
		
		return mailMessage;
	}

	// Compares ids, address headers, subject, both bodies, snippet, the flags other than
	// forwarded, and needsUpload. It ignores fkMailAccount, historyId, mailDate, attachmentsCount,
	// mailType and emailPriority. Reading the bodies may trigger loadBody on either message.
	public boolean isEqualTo(@NotNull MailMessage m2) {
		boolean equal = true;
		
		equal = pk == m2.pk && StringUtils.equals(mailId, m2.mailId) &&
				StringUtils.equals(messageId, m2.messageId) && StringUtils.equals(threadId, m2.threadId) &&
				StringUtils.equals(mailFrom, m2.mailFrom) && StringUtils.equals(mailTo, m2.mailTo) &&
				StringUtils.equals(mailCc, m2.mailCc) && StringUtils.equals(mailBcc, m2.mailBcc) &&
				StringUtils.equals(mailReplyTo, m2.mailReplyTo) && StringUtils.equals(mailInReplyTo, m2.mailInReplyTo) &&
				StringUtils.equals(mailDeliveredTo, m2.mailDeliveredTo) && StringUtils.equals(mailReferences, m2.mailReferences) &&
				StringUtils.equals(subject, m2.subject) && StringUtils.equals(getBodyHtml(), m2.getBodyHtml()) &&
				StringUtils.equals(getBodyPlain(), m2.getBodyPlain()) && StringUtils.equals(snippet, m2.snippet) &&
        answered == m2.answered && deleted == m2.deleted && draft == m2.draft && flagged == m2.flagged
        && recent == m2.recent &&
				seen == m2.seen && needsUpload == m2.needsUpload;
		
		return equal;
	}

	/**
	 * Has attachments?
	 */
	public boolean isHasAttachments() {
		return attachmentsCount > 0;
	}

	/**
	 * @return The plain mail content.
	 */
	public String getBodyPlain() {
		// When the body is marked not loaded, loadBody fetches both bodies at once, so a later
		// getBodyHtml needs no further query.
		if (_bodyPlainLoaded) {
			return bodyPlain;
		}
		
		loadBody();
		
		return bodyPlain;
	}
	
	/**
	 * @param bodyPlain Set the plain mail content.
	 */
	public void setBodyPlain(String bodyPlain) {
		this.bodyPlain = bodyPlain;
		// Marking the body as loaded keeps loadBody from replacing this value and makes a save
		// include the column again.
		_bodyPlainLoaded = true;
	}
	
	/**
	 * @return The HTML mail content.
	 */
	public String getBodyHtml() {
		if (_bodyHtmlLoaded) {
			return bodyHtml;
		}
		
		loadBody();
		
		return bodyHtml;
	}
	
	/**
	 * @param bodyHtml Set the HTML mail content.
	 */
	public void setBodyHtml(String bodyHtml) {
		this.bodyHtml = bodyHtml;
		_bodyHtmlLoaded = true;
	}
	
	/**
	 * Load the body columns that are not loaded yet from the database.
	 */
	private void loadBody() {
		// Synchronize on an object that is only used here.
		synchronized (_mutexBodyLoad) {
			// A body field that already holds text counts as loaded, so its value is kept rather
			// than replaced by the database copy.
			if (this.bodyPlain != null) {
				this._bodyPlainLoaded = true;
			}
			if (this.bodyHtml != null) {
				this._bodyHtmlLoaded = true;
			}
			
			if (!this._bodyPlainLoaded || !this._bodyHtmlLoaded) {
				MailMessage m2;
				// If no stored row has this pk, the bodies stay null but are still marked loaded
				// below, so later calls do not query again.
				if ((m2 = Database.getInstance().findByPk(getPk(), MailMessage.class)) != null) {
					if (!this._bodyHtmlLoaded) {
						this.bodyHtml = m2.bodyHtml;
					}
					if (!this._bodyPlainLoaded) {
						this.bodyPlain = m2.bodyPlain;
					}
				}
				
				// Mark them as loaded so we don't reload them again and again.
				this._bodyHtmlLoaded = true;
				this._bodyPlainLoaded = true;
			}
		}
	}


	/**
	 * Marks the body as not loaded, so that it is loaded lazily and skipped when saving.
	 */
	public void wasLoadedWithoutBody() {
		this.bodyHtml = null;
		this.bodyPlain = null;
		this._bodyPlainLoaded = false;
		this._bodyHtmlLoaded = false;
	}

	public String mailInReplyTo;
	
	private static final TreeSet<String> _noColumns = new TreeSet<>();
	private static final TreeSet<String> _onlyBodyHtml = stringSetOf("bodyHtml");
	private static final TreeSet<String> _onlyBodyPlain = stringSetOf("bodyPlain");
	private static final TreeSet<String> _bodyHtmlAndBodyPlain = stringSetOf("bodyHtml", "bodyPlain");
	
	private static TreeSet<String> stringSetOf(String... params) {
		TreeSet<String> set = new TreeSet<>();
		Collections.addAll(set, params);
		return set;
	}
	
	@Override
	public TreeSet<String> getSkipColumnsOnSave() {
		if (_bodyHtmlLoaded) {
			if (_bodyPlainLoaded) {
				return _noColumns;
			} else {
				return _onlyBodyPlain;
			}
		} else {
			if (_bodyPlainLoaded) {
				return _onlyBodyHtml;
			} else {
				return _bodyHtmlAndBodyPlain;
			}
		}
	}

  public String mimetypePlain;

  public enum ChangeType {
		LABELS,
		DELETED,
		FLAGS,
		NEEDSUPLOAD,
	}
}
