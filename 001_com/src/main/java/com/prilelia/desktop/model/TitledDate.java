package com.prilelia.desktop.model;

import java.util.Date;

/**
 * Date information with title.
 */
public final class TitledDate {

	/**
	 * Date.
	 */
	public Date date;
	
	/**
	 * Flag.
	 */
	public boolean flag;
	
	/**
	 * Title.
	 */
	public String title;
	
	/**
	 * Empty constructor.
	 */
	public TitledDate() {
	}

	/**
	 * Constructor.
	 * @param flag Flag.
	 * @param title Title.
	 * @param date Date.
	 */
	public TitledDate(boolean flag, String title, Date date) {
		super();
		this.flag = flag;
		this.title = title;
		this.date = date;
	}
	
}
