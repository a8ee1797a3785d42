/*
 * Appends one URL plus a newline to the queue file while holding the class lock that
 * GainAfterOnback takes to read and delete that file, so each append lands wholly before the read
 * or after the delete.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 保存待领取的奖励地址，每行一个，由GainAfterOnback稍后发送
 */
public class SaveToGainlate {
	public static final String FILENAME = "gainlate.txt";

	public void CreateText(Context context, String url) throws Exception {
		synchronized (SaveToGainlate.class) {
			File file = new File(context.getFilesDir(), FILENAME);
			FileOutputStream out = new FileOutputStream(file, true);
			try {
				out.write((url + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}
}
