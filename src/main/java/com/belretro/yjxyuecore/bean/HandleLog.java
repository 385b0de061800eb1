/*
 * Serializable pair of an event id and the long time value recorded with it. Both are set in the
 * constructor and can be changed later through setters.
 */
package com.belretro.yjxyuecore.bean;

import java.io.Serializable;

public class HandleLog implements Serializable {
	private static final long serialVersionUID = -3003740497433939848L;
	private int eventId;
	private long opetime;
	
	public HandleLog(int eventId, long opetime){
		super();
		this.eventId = eventId;
		this.opetime = opetime;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public long getOpetime() {
		return opetime;
	}

	public void setOpetime(long opetime) {
		this.opetime = opetime;
	}
}
