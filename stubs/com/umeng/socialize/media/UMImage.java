package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for the Umeng share SDK (which can't be had): an image (by its url) with a title and a link. */
public class UMImage {
	private final String imageUrl;
	private String title;
	private String targetUrl;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/** The page the shared item opens. */
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
