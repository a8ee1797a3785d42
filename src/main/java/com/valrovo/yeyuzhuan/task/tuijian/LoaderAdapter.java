/*
 * Binds a set of parallel string lists (icons, names, sizes, coin amounts, short details, detail
 * URLs and visit flags) into list rows, one row per position, and opens a detail screen when a row
 * is tapped. All lists share the same position index, and the adapter reports mCount rows, so
 * every list read by position must hold at least mCount entries. getView reads the icon list
 * modulo its size. Tapping a row writes "1" into the shared visit list and calls refresh, which
 * rebuilds the image loader and makes the list rebind its rows so the "new" badge goes away.
 * Callers also use refresh to swap in new data.
 */
package com.valrovo.yeyuzhuan.task.tuijian;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovo.yeyuzhuan.R;
import com.valrovo.yeyuzhuan.task.cache.ImageLoader;
import com.valrovo.yeyuzhuan.task.tuijian.myappinfo.TJTaskActivity_Info;
import com.valrovo.yeyuzhuan.utils.Utils;

import java.util.List;

/**
 * 
 * 推荐任务列表的适配器
 * 
 */

public class LoaderAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Parallel lists indexed by row position; refresh replaces these references with the caller's
	 * lists rather than copying their contents.
	 */
	private List<String> name;
	private List<String> size;
	private List<String> canget;

	private List<String> minidetail;

	/**
	 * Icon URLs, indexed in getView with position % size, so this list may be shorter than the row
	 * count but must not be empty.
	 */
	private List<String> urlArrays;

	private List<String> detailurl;

	/**
	 * Entries equal to "0" show the badge; onClick writes "1" into this list in place, so the
	 * caller must pass a mutable list.
	 */
	private List<String> isvisited; // 是否已访问

	/**
	 * Once set true by a click, getView stops resetting each row's icon to the default drawable.
	 */
	private boolean hasClicked = false;

	/**
	 * Row count reported to the list view, kept separately from the sizes of the lists.
	 */
	private int mCount;
	
	/**
	 * url and viewHolder are fields shared by every getView call rather than held per row.
	 */
	String url;
	private ImageLoader mImageLoader;
	private boolean mBusy = false;
	ViewHolder viewHolder = null;

	/**
	 * 推荐任务构造方法
	 */
	public LoaderAdapter(int count, Context context, List<String> icons,
			 List<String> allDetails_name,
			 List<String> allDetails_size,
			 List<String> allDetails_canget,
			 List<String> allDetails_minidetail,
			 List<String> detail_url,
			 List<String> detail_visit) {
		mCount = count;
		mContext = context;
		this.urlArrays = icons;
		
		this.name = allDetails_name;
		this.size = allDetails_size;
		this.canget = allDetails_canget;
		this.minidetail = allDetails_minidetail;
		this.detailurl = detail_url;
		this.isvisited = detail_visit;
		
		mImageLoader = new ImageLoader(context); // 获取活动中的图片 加载图片
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	/**
	 * Replaces every data reference and the image loader, then notifies the list so visible rows
	 * are bound again; onClick calls this with the adapter's own lists just to redraw after
	 * marking a row visited.
	 */
	public void refresh(int count, Context context, List<String> icons,
			 List<String> allDetails_name,
			 List<String> allDetails_size,
			 List<String> allDetails_canget,
			 List<String> allDetails_minidetail,
			 List<String> detail_url,
			 List<String> detail_visit) {
		
		mCount = count;
		mContext = context;
		this.urlArrays = icons;

		this.name = allDetails_name;
		this.size = allDetails_size;
		this.canget = allDetails_canget;
		this.minidetail = allDetails_minidetail;
		this.detailurl = detail_url;
		this.isvisited = detail_visit;
		
		mImageLoader = new ImageLoader(context); // 获取活动中的图片 加载图片
		
		notifyDataSetChanged();

	}

	/**
	 * Releases only the name, size, coin and detail lists; the icon, URL and visit lists and
	 * mCount are kept.
	 */
	public void clear() {
		name = null;
		size = null;
		canget = null;
		minidetail = null;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	@Override
	public int getCount() {
		// Returns the count passed in, not the size of any list.
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as both item and id; no data object is exposed.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates only when the list offers no recycled view; the holder stored as the view's tag
		// lets recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.task_tuijian_item, null);
			viewHolder = new ViewHolder();

			viewHolder.NameView = (TextView) convertView
					.findViewById(R.id.NameView);
			viewHolder.SizeView = (TextView) convertView
					.findViewById(R.id.SizeView);
			viewHolder.CanGetView = (TextView) convertView
					.findViewById(R.id.CanGetView);
			viewHolder.MiniDetailView = (TextView) convertView
					.findViewById(R.id.MiniDetailView);
			viewHolder.MiniDetailView.setSingleLine();
			viewHolder.MiniDetailView.setEllipsize(TextUtils.TruncateAt.END);

			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.iv_image);
			viewHolder.new_image = (ImageView) convertView
					.findViewById(R.id.new_image);
			
			viewHolder.newimage_layout = (LinearLayout) convertView.findViewById(R.id.newimage_layout);
			
			// Set only at inflation, so a recycled row keeps the tag of the position it was first
			// created for.
			viewHolder.newimage_layout.setTag("layout"+position);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		url = "";

		// Screen size feeds adjustFontSize and the special case for 480-pixel-wide screens below.
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();

		// Wraps icons when there are fewer URLs than rows, e.g. 3 URLs at position 4 gives index
		// 1.
		url = urlArrays.get(position % urlArrays.size());

		// 未点击过任务时先显示默认图标
		if(hasClicked){
			System.err.println("");
		}
		else{
			// Default icon shown before the loader is asked for the row's real image.
			Bitmap bm = Utils.readBitMap(this.mContext, R.drawable.task_tuijian_itemicon);
			BitmapDrawable bd = new BitmapDrawable(bm);
			viewHolder.mImageView.setImageDrawable(bd);
		}
		
		// 未访问的任务显示“新”图标
		if (isvisited.get(position).equals("0")) {
			// A flag of "0" shows the badge and any other value clears it; the clear matters
			// because a recycled row may still carry a badge from its previous position.
			Bitmap bm = Utils.readBitMap(this.mContext,
					R.drawable.task_tuijian_new);
			BitmapDrawable bd = new BitmapDrawable(bm);
			viewHolder.new_image.setImageDrawable(bd);
		} else {
			viewHolder.new_image.setImageDrawable(null);
		}
		
		
		viewHolder.NameView.setText(name.get(position));
		viewHolder.NameView.setTextSize(adjustFontSize(screenWidth, screenHeight));
		viewHolder.SizeView.setText(size.get(position));
		viewHolder.SizeView.setTextSize(adjustFontSize(screenWidth, screenHeight));
		viewHolder.CanGetView.setText("可赚" + canget.get(position) + "金币");
		// A width of exactly 480 px uses a fixed size of 11; every other width uses
		// adjustFontSize.
		if(screenWidth == 480){
			viewHolder.CanGetView.setTextSize(11);
		}else{
			viewHolder.CanGetView.setTextSize(adjustFontSize(screenWidth, screenHeight));
		}
		
		viewHolder.MiniDetailView.setText(minidetail.get(position));

		if (!mBusy) {
			mImageLoader.DisplayImage(url, viewHolder.mImageView, false);
		} else {
			mImageLoader.DisplayImage(url, viewHolder.mImageView, false);
		}

		// Even positions get the first colour, odd positions the second.
		if (position % 2 == 0) {
			convertView.setBackgroundColor(0xFFF9F08C);
		} else {
			convertView.setBackgroundColor(0xFFFDC642);
		}

		// 任务列表的点击监听
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The extras url, name, size and iconurl carry this row's data to the detail
				// screen.
				Intent intent = new Intent(mContext, TJTaskActivity_Info.class); // 启动活动
				intent.putExtra("url", detailurl.get(position)); // 第一个参数为键,后面为传递内容
				intent.putExtra("name", name.get(position));
				intent.putExtra("size", size.get(position));
				intent.putExtra("iconurl", urlArrays.get(position));
				mContext.startActivity(intent); // 开始新的活动
				
				// Marks the row visited in the caller's list; the refresh after it rebinds the
				// rows so the badge is no longer drawn.
				isvisited.set(position, "1");
				refresh(mCount, mContext, urlArrays, 
						name, 
						size, 
						canget, 
						minidetail, 
						detailurl, 
						isvisited);
				hasClicked = true;
				
				viewHolder.new_image.setImageDrawable(null);
				
				if(viewHolder.newimage_layout.getId() == position){
					if(viewHolder.newimage_layout.getVisibility() == View.VISIBLE){
						viewHolder.newimage_layout.setVisibility(View.GONE);
					}else{
						viewHolder.newimage_layout.setVisibility(View.VISIBLE);
					}
				}else{
					System.err.println("");
				}
				
			}
		});

		return convertView;
	}

	private void name() {}

	/**
	 * Caches a row's child views so that rebinding a recycled row needs no lookups.
	 */
	class ViewHolder {
		ImageView mImageView;
		TextView NameView;// 列表中的任务名称
		TextView SizeView;
		TextView CanGetView;// 可以得的金币
		TextView MiniDetailView;
		ImageView new_image; // “新”图标
		LinearLayout newimage_layout;
	}
	
	/**
	 * 根据屏幕分辨率 动态调整 字体大小
	 * 
	 * @param width
	 *            屏幕的宽度
	 * @param height
	 *            屏幕的高度
	 * @return 处理之后的字体大小
	 */
	public int adjustFontSize(int width, int height) {
		// Orients the pair so screenHeight is always the longer side, which makes portrait and
		// landscape give the same result.
		int screenWidth = 0;
		int screenHeight = 0;
		if (width <= height) {
			screenWidth = width;
			screenHeight = height;
		} else {
			screenWidth = height;
			screenHeight = width;
		}

		// Truncates 5 × longer side / 720, then floors it at 13; a 1280 side gives 8, so the
		// result is 13, while a 2160 side gives 15.
		int rate = (int) (5 * (float) screenHeight / 720);// 按屏幕较长的一边计算
		if (rate < 13) {
			rate = 13;
		}
		return rate;
	}

}
