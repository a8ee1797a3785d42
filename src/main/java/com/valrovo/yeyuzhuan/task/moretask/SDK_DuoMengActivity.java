package com.valrovo.yeyuzhuan.task.moretask;

/**
 * 多盟渠道页：与有米渠道页相同，在积分墙上取积分，以duomeng上报（AddCoin sdk）
 */
public class SDK_DuoMengActivity extends SDK_YouMiActivity {

	public SDK_DuoMengActivity() {
		sdk = "duomeng";
		firstkey = "dfirst";
	}
}
