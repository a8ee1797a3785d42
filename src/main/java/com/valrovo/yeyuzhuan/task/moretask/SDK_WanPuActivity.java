package com.valrovo.yeyuzhuan.task.moretask;

/**
 * 万普渠道页：与有米渠道页相同，在积分墙上取积分，以wanpu上报（AddCoin sdk）
 */
public class SDK_WanPuActivity extends SDK_YouMiActivity {

	public SDK_WanPuActivity() {
		sdk = "wanpu";
		firstkey = "wfirst";
	}
}
