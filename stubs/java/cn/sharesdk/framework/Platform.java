/* Stand-in for the ShareSDK platform: share() posts the shared fields (kept in ShareSDK.posted) and reports completion to the listener at once, with them as result. */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	public static final int SHARE_WEBPAGE = 1;
	private static final int ACTION_SHARE = 1;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * ShareSDK's share() posts through the platform and calls back later on another thread; this
	 * stub only records to ShareSDK.posted and calls onComplete before returning.
	 */
	public void share(ShareParams params) {
		HashMap<String, Object> res = new HashMap<String, Object>(params.fields);
		res.put("platform", name);
		ShareSDK.posted.add(res);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}

	public static class ShareParams {
		final HashMap<String, Object> fields = new HashMap<String, Object>();

		public void setShareType(int shareType) {
			fields.put("shareType", shareType);
		}

		public void setTitle(String title) {
			fields.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			fields.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			fields.put("text", text);
		}

		public void setImagePath(String imagePath) {
			fields.put("imagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) {
			fields.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			fields.put("url", url);
		}

		public void setSite(String site) {
			fields.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			fields.put("siteUrl", siteUrl);
		}
	}
}
