/*
 * Holds a stored mail thread for one account: its id, history id, snippet, message id list, and a
 * link to its newest message.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.desktop.model.db.PrimaryKeyed;

import java.math.BigInteger;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

@Entity
public class MailThread implements PrimaryKeyed {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk() { return pk; }
	public void setPk(int pk) { this.pk = pk;}
	public int fkMailAccount;

	public String threadId;

	public BigInteger historyId;

	@Column(columnDefinition = "int default 0")
	public int fkNewestMessage;

	/**
	 * Not compared by isIdenticalTo, and neither is fkNewestMessage.
	 */
	public Date internalDateNewestMessage;
	
	public String snippet;

  /**
   * The thread's message ids are kept as one string, so isIdenticalTo compares the whole list as
   * text.
   */
  @Lob
	@Column(columnDefinition = "clob")
	public String messageIds;
	
	public MailThread() {}
	
	public MailThread(int fkMailAccount, String threadId, String snippet, BigInteger historyId, String messageIds) {
		this.fkMailAccount = fkMailAccount;
		this.threadId = threadId;
		this.snippet = snippet;
		this.historyId = historyId;
		this.messageIds = messageIds;
	}
	
	/**
	 * Two threads are identical only when thread id, history id, snippet, message ids, account and
	 * pk all match; null history ids compare equal through Objects.equals.
	 */
	public boolean isIdenticalTo(@NotNull MailThread thread) {
		return StringUtils.equals(threadId, thread.threadId) &&
				Objects.equals(historyId, thread.historyId) &&
				StringUtils.equals(snippet, thread.snippet) &&
				StringUtils.equals(messageIds, thread.messageIds) &&
				fkMailAccount == thread.fkMailAccount && pk == thread.pk;
	}
}
