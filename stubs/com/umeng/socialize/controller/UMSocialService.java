package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Umeng share SDK (which can't be had): the share service. There is no WeChat to
 * hand a share to, so postShare records it in POSTED (and logs it), has the WeChat stand-in answer
 * the app's WXEntryActivity as WeChat does, and reports success, provided a handler for the platform
 * was added (UMWXHandler.addToSocialSDK).
 */
public class UMSocialService {
	/** One share that went out: its platform, text and media. */
	public static class Post {
		public final SHARE_MEDIA platform;
		public final String content;
		public final UMImage media;

		Post(SHARE_MEDIA platform, String content, UMImage media) {
			this.platform = platform;
			this.content = content;
			this.media = media;
		}
	}

	/** Every share posted so far, oldest first. */
	public static final List<Post> POSTED = Collections.synchronizedList(new ArrayList<Post>());

	private String content;
	private UMImage media;

	UMSocialService() {
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setShareMedia(UMImage media) {
		this.media = media;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		SocializeConfig.setSelectedPlatfrom(platform);
		int code = StatusCode.ST_CODE_ERROR;
		for (int requestCode : new int[] { 10086, 10085 }) {
			if (SocializeConfig.getSocializeConfig().getSsoHandler(requestCode) != null
					&& SocializeConfig.getSocializeConfig().getSsoHandler(requestCode).getTargetPlatform() == platform) {
				code = StatusCode.ST_CODE_SUCCESSED;
			}
		}
		if (code == StatusCode.ST_CODE_SUCCESSED) {
			POSTED.add(new Post(platform, content, media));
			Log.i("UMSocialService", "shared to " + platform + ": " + content + " "
					+ (media == null ? "" : media.getTitle() + " " + media.getImageUrl() + " " + media.getTargetUrl()));
			WXAPIFactory.answerShare(context);
		}
		if (listener != null) {
			listener.onComplete(platform, code, new SocializeEntity());
		}
	}
}
