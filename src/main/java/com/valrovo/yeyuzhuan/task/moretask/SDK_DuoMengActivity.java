package com.valrovo.yeyuzhuan.task.moretask;

/**
 * 多盟渠道页：本渠道没有自己的积分墙，沿用有米积分墙，积分以有米上报（AddCoin sdk），同一积分只记一次
 */
public class SDK_DuoMengActivity extends SDK_YouMiActivity {
}
