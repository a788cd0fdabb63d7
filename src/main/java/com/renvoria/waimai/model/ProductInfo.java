package com.renvoria.waimai.model;

import java.io.Serializable;

/**
 * One product line of an order's details.
 */
public class ProductInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String product_name;
	public String product_number;
	public String product_price;
}
