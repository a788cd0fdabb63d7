/*
 * Binds a list of Data review records to list rows, one review per row. setItems stores the list,
 * and getCount, getItem and getView read it by position. getView inflates a row once, caches its
 * child views in a ViewHolder kept as the row's tag, and fetches that holder again when the row is
 * reused. Each bind sets every optional part (comment text, photo strip, merchant reply) to
 * visible or gone, so a recycled row carries nothing over from the review it showed before.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class ShopEvaluationAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	List<Data> items;

	public ShopEvaluationAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list by reference and sends no change notification, so a list already on
	 * screen keeps its old rows until notifyDataSetChanged is called.
	 */
	public void setItems(List<Data> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested before setItems supplies one.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id names a different review once the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is free for reuse: the view lookups below then run once
		// per inflated row, and later binds of that row take the else branch.
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent the root's layout_ attributes are ignored and the list supplies
			// its own layout parameters.
			convertView = mInflater.inflate(R.layout.adapter_shop_evaluation,
					null);
			holder.mMobileTv = (TextView) convertView
					.findViewById(R.id.shop_evaluation_mobile);
			holder.mEvaluationTv = (TextView) convertView
					.findViewById(R.id.shop_evaluation_eva);
			holder.mTimeTv = (TextView) convertView
					.findViewById(R.id.shop_evaluation_time);
			holder.mHeaderIv = (ImageView) convertView
					.findViewById(R.id.shop_evaluation_icon);
			holder.mServerRb = (RatingBar) convertView
					.findViewById(R.id.shop_evaluation_fuwu);
			holder.mFoodRb = (RatingBar) convertView
					.findViewById(R.id.shop_evaluation_kouwei);
			holder.mReplyLl = (LinearLayout) convertView
					.findViewById(R.id.eva_bottom);
			holder.mReplyTimeTv = (TextView) convertView
					.findViewById(R.id.eva_reply_time);
			holder.mReplyTv = (TextView) convertView.findViewById(R.id.eva_reply);
			holder.mPicLl = (LinearLayout) convertView.findViewById(R.id.shop_evaluation_pic_ll);
			holder.mPic_1 = (ImageView) convertView.findViewById(R.id.shop_evaluation_pic1);
			holder.mPic_2 = (ImageView) convertView.findViewById(R.id.shop_evaluation_pic2);
			holder.mPic_3 = (ImageView) convertView.findViewById(R.id.shop_evaluation_pic3);
			holder.mPic_4 = (ImageView) convertView.findViewById(R.id.shop_evaluation_pic4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//昵称
		holder.mMobileTv.setText(items.get(position).nickname);
		//评价
		if ((Utils.isEmpty(items.get(position).content))) {
			holder.mEvaluationTv.setVisibility(View.GONE);
		} else {
			holder.mEvaluationTv.setVisibility(View.VISIBLE);
			holder.mEvaluationTv.setText(items.get(position).content);
		}
		//图片
		if(items.get(position).photos == null || items.get(position).photos.isEmpty()){
			// A null or empty photo list hides the whole picture strip.
			holder.mPicLl.setVisibility(View.GONE);
		}else{
			holder.mPicLl.setVisibility(View.VISIBLE);
			// 复用的行可能隐藏过图片，先全部恢复显示
			holder.mPic_1.setVisibility(View.VISIBLE);
			holder.mPic_2.setVisibility(View.VISIBLE);
			holder.mPic_3.setVisibility(View.VISIBLE);
			holder.mPic_4.setVisibility(View.VISIBLE);
			// Each photo name is appended to the attachs base URL. Photo N goes into slot N, for
			// at most four photos; a longer list shows its first four.
			switch(items.get(position).photos.size()){
			case 1:
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(0),holder.mPic_1);
				holder.mPic_2.setVisibility(View.INVISIBLE);
				holder.mPic_3.setVisibility(View.INVISIBLE);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			// With two photos, slots 1 and 2 load and slots 3 and 4 go INVISIBLE rather than GONE,
			// so they keep their width and the loaded images stay the same size and place.
			case 2:
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(0),holder.mPic_1);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(1),holder.mPic_2);
				holder.mPic_3.setVisibility(View.INVISIBLE);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			case 3:
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(0),holder.mPic_1);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(1),holder.mPic_2);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(2),holder.mPic_3);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			// Four or more photos land here. A list of six loads photos 0 to 3 and ignores the
			// rest, and size zero never arrives because the check above hides the strip first.
			case 4:
			default:
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(0),holder.mPic_1);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(1),holder.mPic_2);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(2),holder.mPic_3);
				Utils.displayImage("http://www.takeout.example/attachs/"+items.get(position).photos.get(3),holder.mPic_4);
				break;
			}
		}
		//时间
		String time = Utils.convertDate(items.get(position).dateline, "yyyy-MM-dd HH:mm");
		holder.mTimeTv.setText(time);
		//服务和口味评分
		holder.mServerRb.setRating(items.get(position).score_fuwu);
		holder.mFoodRb.setRating(items.get(position).score_kouwei);
		//商家回复
		if ((Utils.isEmpty(items.get(position).reply))) {
			holder.mReplyLl.setVisibility(View.GONE);
		} else {
			holder.mReplyLl.setVisibility(View.VISIBLE);
			holder.mReplyTv.setText(items.get(position).reply);
			holder.mReplyTimeTv.setText(Utils.convertDate(items.get(position).reply_time, "yyyy-MM-dd HH:mm"));
		}
		
		return convertView;
	}

	/**
	 * Caches one row's child views so findViewById runs only when the row is first inflated; as a
	 * non-static inner class, each holder also keeps a reference to its adapter.
	 */
	private final class ViewHolder {
		//昵称
		private TextView mMobileTv;
		//头像
		private ImageView mHeaderIv;
		//评价
		private TextView mEvaluationTv;
		//图片
		private LinearLayout mPicLl;
		private ImageView mPic_1;
		private ImageView mPic_2;
		private ImageView mPic_3;
		private ImageView mPic_4;
		//时间
		private TextView mTimeTv;
		//服务和口味评分
		private RatingBar mServerRb;
		private RatingBar mFoodRb;
		//商家回复
		private LinearLayout mReplyLl;
		private TextView mReplyTv;
		private TextView mReplyTimeTv;
		
	}
	
}
