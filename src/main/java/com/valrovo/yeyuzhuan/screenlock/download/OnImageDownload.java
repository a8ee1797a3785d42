/*
 * Callback for a finished image download, given the image title.
 */
package com.valrovo.yeyuzhuan.screenlock.download;

public interface OnImageDownload {

	void onDownloadSucc(String ImageTitle);
	
}
