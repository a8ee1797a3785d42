package com.valrovo.yeyuzhuan.task.moretask;

/**
 * 力美渠道页：与有米渠道页相同，在积分墙上取积分，以limei上报（AddCoin sdk）
 */
public class SDK_LiMeiActivity extends SDK_YouMiActivity {

	public SDK_LiMeiActivity() {
		sdk = "limei";
		firstkey = "lfirst";
	}
}
