package com.renvoria.waimai.utils;

import android.content.Context;
import android.content.Intent;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Opens the image picker to pick several photos; the picker answers with their paths (see
 * MultiImageSelectorActivity.EXTRA_RESULT).
 */
public class PhotoPickerIntent extends Intent {

	public PhotoPickerIntent(Context context) {
		super(context, MultiImageSelectorActivity.class);
		putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
	}

	/** The most photos that may be picked. */
	public void setPhotoCount(int photoCount) {
		putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, photoCount);
	}
}
