/*
 * Mutable folder record with public fields; the private flag is kept as an int and read or written
 * through isPrivate and setPrivate.
 */
package com.prilelia.desktop.persistency.toodledo.model;

public class ToodledoFolder {
	public int id;
	public String name;
	public int privateflag;
	public int archived;
	public int ord;

	public ToodledoFolder() {
		
	}
	public ToodledoFolder(int id, String name) {
		this.id=id;
		this.name=name;
	}
	
	/**
	 * Returns the raw int flag rather than a boolean, so callers compare it themselves.
	 */
	public int isPrivate() {
		return privateflag;
	}
	
	public void setPrivate(int p) {
		privateflag=p;
	}
}
