package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for Fresco's SimpleDraweeView: the served Fresco (com.facebook.fresco) decodes through
 * native libraries built for Android devices (libimagepipeline.so), which do not load under
 * Robolectric. This one is a plain ImageView that shows a local file (file: uri) decoded from its
 * path; other uris go to ImageView.
 */
public class SimpleDraweeView extends ImageView {

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageURI(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme())) {
			setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		} else {
			super.setImageURI(uri);
		}
	}
}
