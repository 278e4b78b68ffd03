/*
 * Mutable task record made only of public fields, with no methods or checks. Time-like values are
 * longs and flags such as status, star and priority are ints. Each field stays zero or null until
 * a caller fills it.
 */
package com.prilelia.desktop.persistency.toodledo.model;

public class ToodledoTask {

	public int id;
	public String title;
	public String tag;
	public int folder;
	public int context;
	public int goal;
	public String location;
	public int parent;
	public int children;
	public int order;
	public long duedate;
	public int duedatemod;
	public long startdate;
	public long duetime;
	public long starttime;
	public int remind;
	public String repeat;
	public int repeatfrom;
	public int status;
	public int length;
	public int priority;
	public int star;
	public long modified;
	public long completed;
	public long added;
	public int timer;
	public long timeron;
	public String note;
	public String meta;
	public int num;
	public int total;
	
}
