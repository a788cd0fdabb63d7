package com.renvoria.waimai.model;

/**
 * The shop server's answer to every api call, as Gson reads it: {error, message, data}. An error of
 * "0" means success; otherwise message says what went wrong.
 */
public class JHRepo {
	/** "0" on success, any other code on failure. */
	public String error;
	/** The server's message, shown to the user on failure. */
	public String message;
	/** What the api returned. */
	public DataInfos data;
}
