package com.renvoria.waimai.model;

import java.io.Serializable;

/**
 * The courier of an order.
 */
public class Staff implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mobile;
}
