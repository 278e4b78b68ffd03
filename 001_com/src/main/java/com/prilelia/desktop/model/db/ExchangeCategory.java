package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A named category with a color and shortcut, tied to an account and marked as belonging to either
 * calendars or tasks.
 */
@Entity
public class ExchangeCategory implements PrimaryKeyed {
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;
	public int getPk(){
		return pk;
	}
	public void setPk(final int pk){
		this.pk=pk;
	}
	
	private int fkAccount;
	private AccountType accountType;
	private String name;
	private int colorCode;
	private String keyboardShortcut;
	private String guid;
	private boolean useCustomColor;
	private int customColor;
	
	/**
	 * JPA needs a no-argument constructor to instantiate loaded rows.
	 */
	public ExchangeCategory(){
		
	}

	/**
	 * useCustomColor and customColor are not set here, so they start as false and 0 until the
	 * setters are called.
	 */
	public ExchangeCategory(int fkAccount, AccountType accountType, String name, int colorCode, String keyboardShortcut, String guid) {
		this.fkAccount = fkAccount;
		this.accountType = accountType;
		this.name = name;
		this.colorCode = colorCode;
		this.keyboardShortcut = keyboardShortcut;
		this.guid = guid;
	}

	/**
	 * @return the fkAccount
	 */
	public int getFkAccount() {
		return fkAccount;
	}

	/**
	 * @param fkAccount the fkAccount to set
	 */
	public void setFkAccount(final int fkAccount) {
		this.fkAccount = fkAccount;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the colorCode
	 */
	public int getColorCode() {
		return colorCode;
	}

	/**
	 * @param colorCode the colorCode to set
	 */
	public void setColorCode(final int colorCode) {
		this.colorCode = colorCode;
	}

	/**
	 * @return the keyboardShortcut
	 */
	public String getKeyboardShortcut() {
		return keyboardShortcut;
	}

	/**
	 * @param keyboardShortcut the keyboardShortcut to set
	 */
	public void setKeyboardShortcut(final String keyboardShortcut) {
		this.keyboardShortcut = keyboardShortcut;
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * @param guid the guid to set
	 */
	public void setGuid(final String guid) {
		this.guid = guid;
	}

	/**
	 * @return the accountType
	 */
	public AccountType getAccountType() {
		return accountType;
	}

	/**
	 * @param accountType the accountType to set
	 */
	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	/**
	 * @return the useCustomColor
	 */
	public boolean isUseCustomColor() {
		return useCustomColor;
	}

	/**
	 * @param useCustomColor the useCustomColor to set
	 */
	public void setUseCustomColor(final boolean useCustomColor) {
		this.useCustomColor = useCustomColor;
	}

	/**
	 * @return the customColor
	 */
	public int getCustomColor() {
		return customColor;
	}

	/**
	 * @param customColor the customColor to set
	 */
	public void setCustomColor(final int customColor) {
		this.customColor = customColor;
	}

	public enum AccountType {
		CALENDAR,
		/**
		 * Distinguishes calendar categories from task categories for the same account.
		 */
		TASKS}
}
