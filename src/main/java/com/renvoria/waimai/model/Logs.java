package com.renvoria.waimai.model;

import java.io.Serializable;

/**
 * One step of an order's or errand's progress: its text, time, the phone to call and who wrote it
 * ("shop", "staff", "payment").
 */
public class Logs implements Serializable {
	private static final long serialVersionUID = 1L;

	public String log;
	public String dateline;
	public String mobile;
	public String from;
	public String type;
}
