/*
 * Builds a vertical list of task-step rows inside a caller-supplied LinearLayout, all from the
 * constructor. For each step the constructor adds an 8dp strip, a row from AddLayout, then another
 * strip from MidLayout, so neighbouring rows are separated by two strips. The fields rowToggle and
 * midToggle carry the alternating background between calls: AddLayout flips rowToggle after
 * colouring a row, and MidLayout follows it one strip late, so each row and the strips on both
 * sides share one colour.
 */
package com.valrovo.yeyuzhuan.task.tuijian.myappinfo;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;

import java.util.ArrayList;

public class App_Info_layouat {
	// 步骤行背景色交替标记
	int rowToggle = 1;

	// 间隔层背景色交替标记
	int midToggle = 1;

	private int Require_num;
	private Context context;
	private Boolean one = true;

	// Require_num 步骤个数 context 上下文，app_require_layout 布局容器，Require_and_Coins
	// 步骤和元宝
	// step 完成步骤数
	public App_Info_layouat(int Require_num, Context context,
			LinearLayout app_require_layout,
			ArrayList<MyRequireAndCoins> Require_and_Coins, int step) {
		// Require_num must not exceed the size of Require_and_Coins, since entry i-1 is read for
		// each i up to it; zero or a negative count adds nothing.
		this.Require_num = Require_num;
		this.context = context;
		// 8dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
		int MidLayout_Height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources()
						.getDisplayMetrics());

		LinearLayout.LayoutParams MidParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, MidLayout_Height);

		for (int i = 1; i <= Require_num; i++) {
			// 插入中间层布局
			MidLayout(app_require_layout, MidParams, context);

			// The condition reduces to i < step: with step = 3 and four steps, steps 1 and 2 get
			// stepok false, steps 3 and 4 get true.
			if (i != step && i <= step) {

				AddLayout(false, i, Require_and_Coins.get(i - 1).Require,
						Require_and_Coins.get(i - 1).Coins, app_require_layout);
			} else {
				AddLayout(true, i, Require_and_Coins.get(i - 1).Require,
						Require_and_Coins.get(i - 1).Coins, app_require_layout);
			}
			// 插入中间层布局
			MidLayout(app_require_layout, MidParams, context);
		}

	}

	/**
	 * Colours each strip from midToggle and flips midToggle only when it no longer matches
	 * rowToggle. Traced from 1 and 1: the strip before row 1 is qianhuang; AddLayout sets
	 * rowToggle to -1, so the strip after row 1 flips midToggle to -1 but is still qianhuang; the
	 * strips around row 2 are baihuang, and the one after it flips midToggle back to 1.
	 */
	public void MidLayout(LinearLayout app_require_layout,
			LinearLayout.LayoutParams MidParams, Context context) {
		LinearLayout Midlayout = new LinearLayout(context);
		if (midToggle > 0) {

			if (rowToggle < 0) {
				midToggle = midToggle * -1;
			}
			Midlayout.setBackgroundColor(context.getResources().getColor(
					R.color.qianhuang));

		} else {
			// midToggle only ever holds 1 or -1, so this test holds whenever the outer one fails.
			if (midToggle < 0) {
				if (rowToggle > 0) {
					midToggle = midToggle * -1;
				}
				Midlayout.setBackgroundColor(context.getResources().getColor(
						R.color.baihuang));
			}
		}
		app_require_layout.addView(Midlayout, MidParams);
	}

	// 添加布局
	public void AddLayout(Boolean stepok, int num, String require,
			String AddCoin, LinearLayout app_require_layout) {

		// 每个步骤的的布局大容器app_require_layout_child,分为圆圈图左边的空布局容器、圆圈图和释放容器，以及步骤和元宝Text容器
		LinearLayout app_require_layout_child = new LinearLayout(context);
		// Children are laid left to right in addView order: a 10dp spacer, the 45dp circle holder,
		// then the text column.
		app_require_layout_child.setOrientation(LinearLayout.HORIZONTAL);

		// 圆圈图左边的空布局容器----------------------------------------------------
		RelativeLayout round_before_layout = new RelativeLayout(context);
		int round_before_layout_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
						.getDisplayMetrics());
		LinearLayout.LayoutParams round_before_layout_layoutParams = new LinearLayout.LayoutParams(
				round_before_layout_width, LinearLayout.LayoutParams.FILL_PARENT);

		// 圆圈图状态指示释放容器----------------------------------------------------
		RelativeLayout round_layout = new RelativeLayout(context);
		int round_layout_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources()
						.getDisplayMetrics());
		LinearLayout.LayoutParams round_layout_layoutParams = new LinearLayout.LayoutParams(
				round_layout_width, LinearLayout.LayoutParams.FILL_PARENT);

		// 圆圈----------------------------------------------------
		ImageView round_view = new ImageView(context);
		// Which drawable marks a finished step is decided by the constructor's i < step test.
		if (stepok) {
			round_view.setBackgroundResource(R.drawable.task_appinfo_round);
		} else {
			round_view.setBackgroundResource(R.drawable.task_appinfo_round1);
		}

		// 圆圈内数字----------------------------------------------------
		TextView round_view_num = new TextView(context);
		round_view_num.setText(num + "");
		round_view_num.setTextColor(Color.BLACK);
		round_view_num.setTextSize(17);

		// 设置圆圈参数
		int round_px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources()
						.getDisplayMetrics());
		int round_py = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources()
						.getDisplayMetrics());
		// Both sides are 35dp, so the circle is square and centred in the 45dp holder.
		RelativeLayout.LayoutParams Round_layoutParams = new RelativeLayout.LayoutParams(
				round_py, round_px);
		Round_layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// 圆圈内的文字的参数
		RelativeLayout.LayoutParams Round_layoutParams_num = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		Round_layoutParams_num.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// 所有组件存入圆圈图布局容器
		round_layout.addView(round_view, Round_layoutParams);
		// Added after the image, so the number draws on top of the circle.
		round_layout.addView(round_view_num, Round_layoutParams_num);

		// Require
		LinearLayout RequireAndAddCoins_layout = new LinearLayout(context);
		RequireAndAddCoins_layout.setOrientation(LinearLayout.VERTICAL);
		TextView Require = new TextView(context);
		Require.setTextColor(Color.BLACK);
		Require.setTextSize(17);
		Require.setText(require);
		Require.setPadding(0, 0, 10, 0);

		// AddCoins
		TextView AddCoins = new TextView(context);
		AddCoins.setTextColor(Color.RED);
		AddCoins.setTextSize(17);
		AddCoins.setText(AddCoin);
		RequireAndAddCoins_layout.addView(Require);
		RequireAndAddCoins_layout.addView(AddCoins);

		// 将布局放入管理器中
		app_require_layout_child.addView(round_before_layout,
				round_before_layout_layoutParams);
		app_require_layout_child.addView(round_layout,
				round_layout_layoutParams);
		app_require_layout_child.addView(RequireAndAddCoins_layout);

		// 设置布局颜色黄色
		if (rowToggle > 0) {
			app_require_layout_child.setBackgroundColor(context.getResources()
					.getColor(R.color.qianhuang));
		} else {
			app_require_layout_child.setBackgroundColor(context.getResources()
					.getColor(R.color.baihuang));
		}
		rowToggle = rowToggle * -1;

		app_require_layout.addView(app_require_layout_child);
	}

}
