/*
 * Holds one step's requirement text and reward text; App_Info_layouat reads the public fields
 * directly for each row.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

public class MyRequireAndCoins {
	public String Require;
	public String Coins;

	public void SetRequire(String Require) {
		this.Require = Require;
	}

	public void SetCoins(String Coins) {
		this.Coins = Coins;
	}
}
