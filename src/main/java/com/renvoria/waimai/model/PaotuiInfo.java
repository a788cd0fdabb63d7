package com.renvoria.waimai.model;

/**
 * The errand (跑腿) price formula: a start price that covers start_kg and start_km, and the price
 * of each further kg and km. The server sends whole numbers as text.
 */
public class PaotuiInfo {
	public String start_price;
	public String start_kg;
	public String start_km;
	public String addkg_price;
	public String addkm_price;
}
