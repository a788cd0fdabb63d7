/*
 * Fills a list of customer reviews from Data items. Each row shows a nickname, the optional review
 * text, up to four photos, the posting time, service and taste ratings, and an optional shop
 * reply. Items come from setItems, and rows are recycled through a ViewHolder. For that reason
 * every visibility is set on each getView call, so nothing shown or hidden for an earlier item
 * carries over to the next one.
 */
package com.brivevel.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brivevel.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class ShopEvaluationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The reviews shown; null until setItems is called, which getCount treats as an empty list.
	 */
	List<Data> items;

	private Context context;
	
	public ShopEvaluationAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only stores the reference and does not call notifyDataSetChanged, so a list view already
	 * showing old items is not told of the change here.
	 */
	public void setItems(List<Data> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items==null ? 0 :items.size();
	}

	@Override
	public Object getItem(int position) {
		// Requires setItems to have been called with a list that covers the position.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_shop_evaluation, null);
			holder.mMobileTv=(TextView) convertView.findViewById(R.id.shop_evaluation_mobile);
			holder.mEvaluationTv=(TextView) convertView.findViewById(R.id.shop_evaluation_eva);
			holder.mTimeTv=(TextView) convertView.findViewById(R.id.shop_evaluation_time);
			holder.mHeaderIv=(ImageView) convertView.findViewById(R.id.shop_evaluation_icon);
			holder.mServerRb=(RatingBar) convertView.findViewById(R.id.shop_evaluation_fuwu);
			holder.mFoodRb=(RatingBar) convertView.findViewById(R.id.shop_evaluation_kouwei);
			holder.mReplyLl=(LinearLayout) convertView.findViewById(R.id.eva_bottom);
			holder.mReplyTimeTv=(TextView) convertView.findViewById(R.id.eva_reply_time);
			holder.mReplyTv=(TextView) convertView.findViewById(R.id.eva_reply);
			holder.mPicLl=(LinearLayout) convertView.findViewById(R.id.shop_evaluation_pic_ll);
			holder.mPic_1=(ImageView) convertView.findViewById(R.id.shop_evaluation_pic1);
			holder.mPic_2=(ImageView) convertView.findViewById(R.id.shop_evaluation_pic2);
			holder.mPic_3=(ImageView) convertView.findViewById(R.id.shop_evaluation_pic3);
			holder.mPic_4=(ImageView) convertView.findViewById(R.id.shop_evaluation_pic4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mMobileTv.setText(items.get(position).nickname);
		
		// Empty review text removes the text view with GONE, so the row collapses instead of
		// showing a blank line.
		if (Utils.isEmpty(items.get(position).content)) {
			holder.mEvaluationTv.setVisibility(View.GONE);
		} else {
			holder.mEvaluationTv.setVisibility(View.VISIBLE);
			holder.mEvaluationTv.setText(items.get(position).content);
		}
		
		
		// A null or empty photo list hides the whole picture strip.
		if (items.get(position).photos==null || items.get(position).photos.isEmpty()) {
			holder.mPicLl.setVisibility(View.GONE);
		} else {
			holder.mPicLl.setVisibility(View.VISIBLE);
			// recycled rows may still have pictures hidden from an earlier item
			holder.mPic_2.setVisibility(View.VISIBLE);
			holder.mPic_3.setVisibility(View.VISIBLE);
			holder.mPic_4.setVisibility(View.VISIBLE);
			// A list of more than four photos shows its first four.
			switch(items.get(position).photos.size()){
			// Unused slots become INVISIBLE rather than GONE, which keeps their space so the shown
			// photos stay in fixed positions; for example, two photos fill slots one and two and
			// leave three and four blank.
			case 1:
				// Each photo name is appended to a fixed image-host prefix and loaded into its
				// slot by Utils.displayImage.
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(0), holder.mPic_1);
				holder.mPic_2.setVisibility(View.INVISIBLE);
				holder.mPic_3.setVisibility(View.INVISIBLE);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			case 2:
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(0), holder.mPic_1);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(1), holder.mPic_2);
				holder.mPic_3.setVisibility(View.INVISIBLE);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			case 3:
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(0), holder.mPic_1);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(1), holder.mPic_2);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(2), holder.mPic_3);
				holder.mPic_4.setVisibility(View.INVISIBLE);
				break;
			// Case 4 falls through to default, so exactly four photos and any larger count are
			// loaded the same way.
			case 4:
			default:
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(0), holder.mPic_1);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(1), holder.mPic_2);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(2), holder.mPic_3);
				Utils.displayImage("http://cdn.example/attachs/"+items.get(position).photos.get(3), holder.mPic_4);
				break;
			}
		}
		
		
		// The dateline value is formatted by Utils.convertDate in year-month-day hour:minute form.
		String time=Utils.convertDate(items.get(position).dateline, "yyyy-MM-dd HH:mm");
		holder.mTimeTv.setText(time);
		// The service and taste scores go straight to the two rating bars.
		holder.mServerRb.setRating(items.get(position).score_fuwu);
		holder.mFoodRb.setRating(items.get(position).score_kouwei);
		// The reply block is shown only when the shop has replied, with its reply time formatted
		// like the posting time; otherwise GONE removes the whole block.
		if (Utils.isEmpty(items.get(position).reply)) {
			holder.mReplyLl.setVisibility(View.GONE);
		} else {
			holder.mReplyLl.setVisibility(View.VISIBLE);
			holder.mReplyTv.setText(items.get(position).reply);
			holder.mReplyTimeTv.setText(Utils.convertDate(items.get(position).reply_time, "yyyy-MM-dd HH:mm"));
		}
		
		return convertView;
	}

	/**
	 * Holds the row's views so recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {
		private TextView mMobileTv;
		private TextView mEvaluationTv;
		private TextView mTimeTv;
		private ImageView mHeaderIv;
		private RatingBar mServerRb;
		private RatingBar mFoodRb;
		private LinearLayout mReplyLl;
		private TextView mReplyTimeTv;
		private TextView mReplyTv;
		private LinearLayout mPicLl;
		private ImageView mPic_1;
		private ImageView mPic_2;
		private ImageView mPic_3;
		private ImageView mPic_4;
	}

}
