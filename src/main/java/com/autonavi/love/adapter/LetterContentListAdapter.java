/*
 * Renders a conversation as a list of letter rows, each shown with either a left or a right
 * holder. getItemType compares each letter's sender with the current user, the base adapter builds
 * or reuses the matching holder, and handleView fills it. For each row, handleView adds an image
 * for a leading face tag in the body and builds an optional caption from the letter's feed. It
 * then sets the time and avatar, and shows or hides a loading indicator according to the letter's
 * type. toFriendship and me supply the avatars, the name put into right-row captions and the
 * profile opened from a left avatar click.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.autonavi.love.AppResources;
import com.autonavi.love.BaseActivity;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Letter;
import com.autonavi.love.data.Profile;
import com.autonavi.love.holder.LetterContentListAdpterLeftHolder;
import com.autonavi.love.holder.LetterContentListAdpterRightHolder;
import com.autonavi.love.util.TimeFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class LetterContentListAdapter extends MoreHolderBaseAdpter<Letter>
	implements View.OnClickListener {

	/**
	 * Set in setListener to the most recently created left holder. onClick compares a clicked
	 * view's id with this holder's avatar id, so it matches the avatar of every left row, because
	 * all left rows inflate the same layout.
	 */
	private LetterContentListAdpterLeftHolder mleftHolder;
	private LetterContentListAdpterRightHolder mrightHolder;
	/**
	 * The other party: its avatar is shown on left rows, its name replaces the first 你 in
	 * right-row captions, and it is passed to ProfileActivity when a left avatar is clicked.
	 */
	private Friendship toFriendship;
	/**
	 * The current user: getItemType compares each letter's sender_uid with its uid, and its avatar
	 * is shown on right rows.
	 */
	private Profile me;

	public LetterContentListAdapter(BaseActivity activity,
			List<Letter> dataList, Map<String, Integer> holderClazzAndLayout,Friendship toFriendship,Profile me) {
		super(activity, dataList, holderClazzAndLayout);
		this.toFriendship = toFriendship;
		this.me = me;
	}

	/**
	 * Avatars are cached in memory and on disk, and the same default avatar is shown while
	 * loading, for an empty URI and when loading fails.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.showImageForEmptyUri(R.drawable.userinfo_avatar_blue)
	.showImageOnFail(R.drawable.userinfo_avatar_blue)
	.showStubImage(R.drawable.userinfo_avatar_blue).build();
	
	/**
	 * The holder was built for the class name getItemType returned for this same position, so the
	 * instanceof check lands on the side getItemType chose.
	 */
	@Override
	protected void handleView(Object holder, int position) {

		Letter letter = mDataList.get(position);

		if (holder instanceof LetterContentListAdpterLeftHolder) {// 左侧视图
			LetterContentListAdpterLeftHolder h = (LetterContentListAdpterLeftHolder) holder;
			parseShowBody(h.content, letter.body);

			// Views are recycled, so the frame is hidden explicitly when there is no feed. The
			// icon is made visible again because fillSouceInfo hides it for an unknown source on
			// an earlier row.
			if(letter.feed != null){//有附加信息
				h.sourceFrame.setVisibility(View.VISIBLE);
				h.sourceIcon.setVisibility(View.VISIBLE);
		   		 
				fillSouceInfo(letter,h);
			}else{				
				h.sourceFrame.setVisibility(View.GONE);
			}
			
			// The 1000L factor makes the multiplication long before create_time is handed to
			// TimeFormatter.formatTime.
			h.time.setText(TimeFormatter.formatTime(letter.create_time*1000L));
			if (!TextUtils.isEmpty(toFriendship.avatar)) {
				ImageLoader.getInstance().displayImage(toFriendship.avatar,
								h.avatar,options);
			} else {
				h.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			// Only types 0, 1 and 2 touch the indicator; any other value leaves the visibility a
			// recycled view already had.
			switch(letter.type){
			case 0://发送成功
				h.loading.setVisibility(View.GONE);
				break;
			case 1://未发送成功
				h.loading.setVisibility(View.VISIBLE);
				break;
			case 2://已读
				h.loading.setVisibility(View.GONE);
			}
			h.avatar.setTag(position);
			
		} else {// 右侧视图
			LetterContentListAdpterRightHolder h = (LetterContentListAdpterRightHolder) holder;
			parseShowBody(h.content, letter.body);

			if(letter.feed != null){//有附加信息
				h.sourceFrame.setVisibility(View.VISIBLE);
				h.sourceIcon.setVisibility(View.VISIBLE);
		   		 
				fillSouceInfo(letter,h);
			}else{				
				h.sourceFrame.setVisibility(View.GONE);
			}
			
			h.time.setText(TimeFormatter.formatTime(letter.create_time*1000L));

			if (!TextUtils.isEmpty(me.avatar)) {
				ImageLoader.getInstance().displayImage(me.avatar, h.avatar,options);
			} else {
				h.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			h.avatar.setTag(position);
			
			switch(letter.type){
			case 0://发送成功
				h.loading.setVisibility(View.GONE);
				break;
			case 1://未发送成功
				h.loading.setVisibility(View.VISIBLE);
				break;
			case 2://已读
				h.loading.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * Builds the caption and icon for a right row. The caption's first 你 is then replaced by the
     * other party's name.
     */
    private void fillSouceInfo(Letter letter,LetterContentListAdpterRightHolder h){
    	
    	String lable = "";

        // Each source sets an icon and a caption; an unlisted source hides the icon and leaves the
        // caption empty.
        switch(letter.feed.source){
        case 8://缘分推荐
        	lable = "天赐良缘，缘分推荐";
        	h.sourceIcon.setImageResource(R.drawable.sixin_yuanfen);
        	break;
        case 7://快乐签到卡
        	
        	// A cardID other than 1 to 3 leaves the caption empty and the icon showing whatever
        	// image the recycled view last had.
        	switch(letter.feed.cardID){
			case 1://快乐雷达
				h.sourceIcon.setImageResource(R.drawable.sixin_kaojin);
				lable = "你开启了雷达卡";
				break;
			case 2://晴雨卡
				h.sourceIcon.setImageResource(R.drawable.sixin_qingyu);
				lable = "你开启了晴雨卡";
				break;
			case 3://出没卡
				h.sourceIcon.setImageResource(R.drawable.sixin_daoda);
				lable = "你开启了出没卡";
				break;
			default:
        		break;
        	}
        	
        	break;
        	
        case 6://感应靠近:
        	h.sourceIcon.setImageResource(R.drawable.sixin_kaojin);
			lable = "我们彼此靠近" + letter.feed.distance + "米";
			break;
        case 5://感应晴雨:
        case 4://快乐签到基于天气签到
        	h.sourceIcon.setImageResource(R.drawable.sixin_qingyu);
			
			// A weather code with no case leaves the caption empty while the rain icon stays
			// visible.
			switch(letter.feed.weather.code){
			case 5:
				lable = "你那儿雷阵雨并伴有冰雹";
				break;
			case 6:
				lable = "你那儿雨夹雪";
				break;
			case 7:
				lable = "你那儿在下小雨";
				break;
			case 8:
				lable = "你那儿在下中雨";
				break;
			case 9:
				lable = "你那儿在下大雨";
				break;
			case 10:
				lable = "你那儿在下暴雨";
				break;
			case 11:
				lable = "你那儿在下大暴雨";
				break;
			case 12:
				lable = "你那儿在下特大暴雨";
				break;
			case 14:
				lable = "你那儿在下小雪";
				break;
			case 15:
				lable = "你那儿在下中雪";
				break;
			case 16:
				lable = "你那儿在下大雪";
				break;
			case 17:
				lable = "你那儿在下暴雪";
				break;
			case 18:
				lable = "你那儿有雾";
				break;
			case 19:
				lable = "你那儿在下冻雨";
				break;
			case 20:
				lable = "你那儿有沙尘暴";
				break;
			case 29:
				lable = "你那儿有浮尘";
				break;
			case 30:
				lable = "你那儿有扬沙";
				break;
			case 31:
				lable = "你那儿有强沙尘暴";
				break;
			case 32:
				lable = "你那儿出现飑，气温骤降，要下雨";
				break;
			case 33:
				lable = "你那儿有龙卷风";
				break;
			case 53:
				lable = "你那儿有霾";
				break;
			}
			break;
        case 3:
        	h.sourceIcon.setImageResource(R.drawable.sixin_daoda);
     	    // Reads letter.feed.stay.poi.name, so stay and poi must be present for source 3.
     	    lable = "你到达了“"+ letter.feed.stay.poi.name + "”";
        	break;
        default:
        	h.sourceIcon.setVisibility(View.GONE);
     	    break;
        };

        // Only the first 你 is replaced, and quoteReplacement keeps any $ or \ in the name literal.
        // For example, 你开启了雷达卡 with the name A becomes A开启了雷达卡, while 我们彼此靠近… has no 你 and is
        // unchanged.
        lable = lable.replaceFirst("你", Matcher.quoteReplacement(toFriendship.getName()));
        h.sourceContent.setText(lable);
    } 
	
    /**
     * Uses the same mapping as the right-holder overload, but the caption keeps its literal 你 with
     * no name substitution.
     */
    private void fillSouceInfo(Letter letter,LetterContentListAdpterLeftHolder h){
    	
    	String lable = "";

        switch(letter.feed.source){
        case 8://缘分推荐
        	lable = "天赐良缘，缘分推荐";
        	h.sourceIcon.setImageResource(R.drawable.sixin_yuanfen);
        	break;
        case 7://快乐签到卡
        	
        	switch(letter.feed.cardID){
			case 1://快乐雷达
				h.sourceIcon.setImageResource(R.drawable.sixin_kaojin);
				lable = "你开启了雷达卡";
				break;
			case 2://晴雨卡
				h.sourceIcon.setImageResource(R.drawable.sixin_qingyu);
				lable = "你开启了晴雨卡";
				break;
			case 3://出没卡
				h.sourceIcon.setImageResource(R.drawable.sixin_daoda);
				lable = "你开启了出没卡";
				break;
			default:
        		break;
        	}
        	
        	break;
        	
        case 6://感应靠近:
        	h.sourceIcon.setImageResource(R.drawable.sixin_kaojin);
			lable = "我们彼此靠近" + letter.feed.distance + "米";
			break;
        case 5://感应晴雨:
        case 4://快乐签到基于天气签到
        	h.sourceIcon.setImageResource(R.drawable.sixin_qingyu);
			
			switch(letter.feed.weather.code){
			case 5:
				lable = "你那儿雷阵雨并伴有冰雹";
				break;
			case 6:
				lable = "你那儿雨夹雪";
				break;
			case 7:
				lable = "你那儿在下小雨";
				break;
			case 8:
				lable = "你那儿在下中雨";
				break;
			case 9:
				lable = "你那儿在下大雨";
				break;
			case 10:
				lable = "你那儿在下暴雨";
				break;
			case 11:
				lable = "你那儿在下大暴雨";
				break;
			case 12:
				lable = "你那儿在下特大暴雨";
				break;
			case 14:
				lable = "你那儿在下小雪";
				break;
			case 15:
				lable = "你那儿在下中雪";
				break;
			case 16:
				lable = "你那儿在下大雪";
				break;
			case 17:
				lable = "你那儿在下暴雪";
				break;
			case 18:
				lable = "你那儿有雾";
				break;
			case 19:
				lable = "你那儿在下冻雨";
				break;
			case 20:
				lable = "你那儿有沙尘暴";
				break;
			case 29:
				lable = "你那儿有浮尘";
				break;
			case 30:
				lable = "你那儿有扬沙";
				break;
			case 31:
				lable = "你那儿有强沙尘暴";
				break;
			case 32:
				lable = "你那儿出现飑，气温骤降，要下雨";
				break;
			case 33:
				lable = "你那儿有龙卷风";
				break;
			case 53:
				lable = "你那儿有霾";
				break;
			}
			break;
        case 3:
        	h.sourceIcon.setImageResource(R.drawable.sixin_daoda);
     	    lable = "你到达了“"+ letter.feed.stay.poi.name + "”";
        	break;
        default:
        	h.sourceIcon.setVisibility(View.GONE);
     	    break;
        };

        h.sourceContent.setText(lable);
    } 

	/**
	 * 显示消息内容，开头的表情标记替换为对应图片
	 */
	private void parseShowBody(TextView content, String body) {
		// Only a face tag at the very start of body is recognised, tested in the order listed. A
		// null body leaves the TextView untouched, so a recycled row keeps its previous text.
		int resID = 0;
		if (body != null) {

			int code = -1;
			if (body.indexOf("[坏笑]") == 0) {

				code = 1;

			} else if (body.indexOf("[开心]") == 0) {

				code = 2;

			} else if (body.indexOf("[有趣]") == 0) {

				code = 3;

			} else if (body.indexOf("[羡慕]") == 0) {

				code = 4;

			} else if (body.indexOf("[赞]") == 0) {

				code = 5;

			} else if (body.indexOf("[尴尬]") == 0) {

				code = 6;

			} else if (body.indexOf("[惊讶]") == 0) {

				code = 7;

			} else if (body.indexOf("[难过]") == 0) {

				code = 8;

			}

			if (code == -1) {
				content.setText(body);
			} else {
				try {

					// Reads the static field face<code> of AppResources.DrawableIds by reflection;
					// for example, code 3 reads face3. A missing field throws
					// NoSuchFieldException, which is caught, and the text is then not set.
					resID = Integer.parseInt(AppResources.DrawableIds.class
							.getDeclaredField("face" + code).get(null)
							.toString());
					Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resID);
					ImageSpan imgSpan = new ImageSpan(activity, bitmap);
					SpannableString spanString = new SpannableString(body);
					// The image replaces just the tag: [赞] is three characters, so code 5 spans
					// 0–3, while every other tag, such as [开心], spans 0–4. The rest of body stays
					// text.
					spanString.setSpan(imgSpan, 0, code == 5 ? 3 : 4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Clearing before appending replaces any text the recycled view still held.
					content.setText("");
					content.append(spanString);
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The base adapter calls this once per newly created holder. Only holders whose class is
	 * exactly the left holder get an avatar click listener.
	 */
	@Override
	protected void setListener(Object holder) {
		super.setListener(holder);
		if (holder.getClass() == LetterContentListAdpterLeftHolder.class) {
			mleftHolder = (LetterContentListAdpterLeftHolder) holder;
			mleftHolder.avatar.setOnClickListener(this);
		}
	}

	@Override
	public String getItemType(int position) {
		// A letter sent by someone other than me uses the left holder; my own letters use the
		// right holder.
		return !mDataList.get(position).sender_uid.equals(me.uid) ? 
				LetterContentListAdpterLeftHolder.class.getName() 
			  : LetterContentListAdpterRightHolder.class.getName();
	}

	@Override
	public void onClick(View v) {

		// Matching is by view id, not by row: any left avatar opens the other party's profile.
		if (v.getId() == mleftHolder.avatar.getId()) {

			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("friendship", toFriendship);
			activity.startActivity(intent);
		}else if (v.getId() == mrightHolder.avatar.getId()) {

			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("friendship", me);
			activity.startActivity(intent);
		}
	}
}
