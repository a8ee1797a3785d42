package com.valrovo.yeyuzhuan.screenlock.download;


// PLACEHOLDER: to be replaced by the real class
public class ImageDownloader {
	public void imageDownload(String url, String dir, android.content.Context context, OnImageDownload download) {
	}
	public void removeTaskFormMap(String url) {
	}
}
