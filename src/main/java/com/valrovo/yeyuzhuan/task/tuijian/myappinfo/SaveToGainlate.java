package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;


// PLACEHOLDER: to be replaced by the real class
public class SaveToGainlate {
	public void CreateText(android.content.Context context, String url) throws Exception {
	}
}
