/*
 * Shows a fixed, non-clickable list of feed rows in a pinned-section list: four rows for the
 * current user and two for anyone else. getItemViewType maps each position to one of four layouts,
 * and getView binds it. The four layouts are a header that is collapsed or expandable, a tip, a
 * loading image that rocks on a looping animator while help is shown, and a player row. The player
 * row's button toggles a MediaPlayer that sits in a field and is shared between the click listener
 * and PlayCompletionListener, so only one clip plays at a time.
 */
package com.autonavi.love;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.autonavi.love.anim.AnimationHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.handmark.pulltorefresh.library.PinnedSectionListView;

public class FeedAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	private MainActivity activity;
	private LayoutInflater inflater;
	/**
	 * Set once in the constructor; it fixes both the row count and the position-to-type map.
	 */
	private boolean hasAudio = false;
	/**
	 * Null means idle: created on the first play click, then released and nulled on a stop click
	 * or on completion.
	 */
	MediaPlayer player;
	/**
	 * Frame animation of the play button's background, started after each play click.
	 */
	AnimationDrawable animation;
	/**
	 * Built only on the first bind of the loading row with help showing, then reused, so it stays
	 * bound to that first ImageView.
	 */
	private ObjectAnimator loadingAnimator;

	public FeedAdapter(MainActivity activity, String uid) {
		this.activity = activity;
		this.inflater = this.activity.getLayoutInflater();
		hasAudio = FriendshipManager.getInstance().isCurrentUser(uid);
	}

	@Override
	public int getCount() {
		// Four rows (types 0 to 3) for the current user, otherwise two (tip and player); see
		// getItemViewType.
		return hasAudio ? 4 : 2;
	}

	@Override
	public Object getItem(int position) {
		// No backing data; the boxed position itself serves as the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		FeedViewHolder holder;
		// Switches on the view type rather than the position, and the list recycles convertView
		// only within the same type.
		switch (getItemViewType(position)) {
		case 0:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.click_to_open, parent, false);
			}

			// A recycled header may arrive collapsed, so both branches set height and child
			// visibility explicitly; clicking the expanded header collapses it to nothing.
			if (MainActivity.serviceEnabled) {
				collapseView((ViewGroup) convertView);
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AnimationHelper.collapseAndRemove(view, activity.getResources().getDimensionPixelSize(R.dimen.title_height));
					}
				});
				expandView((ViewGroup) convertView, activity.getResources().getDimensionPixelSize(R.dimen.title_height));
			}
			break;
		case 1:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feed_tip, parent, false);
			}
			break;
		case 2:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feed_loading, parent, false);
				// The holder caches the ImageView so that rebinding skips findViewById.
				holder = new FeedViewHolder();
				holder.loadingImage = (ImageView) convertView.findViewById(R.id.img_loading);
				convertView.setTag(holder);
			} else {
				holder = (FeedViewHolder) convertView.getTag();
			}

			if (GuidePrefs.shouldShowHelp(activity)) {
				// The animator is created once; on later binds only start() runs.
				if (loadingAnimator == null) {
					// 0 15 30 40 45 30 -10 -15 -50 -70 -65 0
					PropertyValuesHolder frameRotation = PropertyValuesHolder.ofKeyframe("rotation",
							new Keyframe[] { Keyframe.ofFloat(0.0f, 0.0f), Keyframe.ofFloat(0.1658f, 15.0f), Keyframe.ofFloat(0.1708f, 30.0f), Keyframe.ofFloat(0.1841f, 40.0f), Keyframe.ofFloat(0.3367f, 45.0f),
									Keyframe.ofFloat(0.4992f, 30.0f), Keyframe.ofFloat(0.5025f, -10.0f), Keyframe.ofFloat(0.6667f, -15.0f), Keyframe.ofFloat(0.6716f, -50.0f), Keyframe.ofFloat(0.8292f, -70.0f),
									Keyframe.ofFloat(0.8342f, -65.0f), Keyframe.ofFloat(1.0f, 0.0f), });
					// Keyframe fractions scale by the 6030 ms duration: 0.1658 × 6030 ≈ 1000 ms to
					// reach 15 degrees, and 0.5025 × 6030 ≈ 3030 ms for the swing to -10.
					loadingAnimator = ObjectAnimator.ofPropertyValuesHolder(holder.loadingImage, new PropertyValuesHolder[] { frameRotation });
					loadingAnimator.setDuration(6030L);
					loadingAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
					// repeat forever
					loadingAnimator.setRepeatCount(-1);
					// Stop when the image leaves the window; the next bind that shows help starts it again.
					holder.loadingImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
						@Override
						public void onViewAttachedToWindow(View v) {
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
							if (loadingAnimator != null) {
								loadingAnimator.cancel();
							}
						}
					});
				}
				// Runs on every bind that shows help, which restarts the loop after a detach
				// cancelled it.
				loadingAnimator.start();
			} else {
				// With help off, the loading row is squashed to zero height instead of being
				// removed from the count.
				collapseView((ViewGroup) convertView);
			}
			break;
		case 3:
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feed_player, parent, false);
				holder = new FeedViewHolder();
				holder.playButton = (ImageButton) convertView.findViewById(R.id.btn_play);
				convertView.setTag(holder);
			} else {
				holder = (FeedViewHolder) convertView.getTag();
			}

			// The listener uses the clicked view, not the holder, so it stays correct when the row
			// is recycled.
			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (player == null) {
						// Loads the raw clip; the completion listener keeps the button so it can
						// restore the idle icon.
						player = MediaPlayer.create(activity.getApplicationContext(), R.raw.lzl_48k);
						player.setOnCompletionListener(new PlayCompletionListener((ImageButton)view));
					}
					// Stopping releases and nulls the player, so the next click builds a fresh one
					// instead of restarting a stopped player.
					if (player.isPlaying()) {
						player.stop();
						player.release();
						player = null;
						view.setBackgroundResource(R.drawable.hp_fresh_voice_2);
					} else {
						player.start();
						// audio_bg must be an AnimationDrawable or the cast below throws; start is
						// posted so it runs after this click handler returns.
						view.setBackgroundResource(R.drawable.audio_bg);
						animation  = (AnimationDrawable) view.getBackground();
						view.post(new Runnable() {
							@Override
							public void run() {
								animation.start();
							}
						});
					}
				}
			});
			break;
		default:
			break;
		}

		return convertView;
	}

	class PlayCompletionListener implements MediaPlayer.OnCompletionListener {
		private ImageButton button;

		public PlayCompletionListener(ImageButton button) {
			this.button = button;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Mirrors the stop branch: release and null the shared player so the next click
			// recreates it, then reset the icon.
			player.stop();
			player.release();
			player = null;
			if(button != null) {				
				button.setBackgroundResource(R.drawable.hp_fresh_voice_2);
			}
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// No row reacts as a list item; taps reach only the listeners set inside the rows.
		return false;
	}

	// 0: click-to-open header, 1: tip, 2: loading, 3: player
	@Override
	public int getItemViewType(int position) {
		// Current user: positions 0 to 3 map to types 0 to 3. Anyone else: position 0 is the tip
		// (1) and position 1 is the player (3).
		if (position == 0) {
			return hasAudio ? 0 : 1;
		} else if (position == 1) {
			return hasAudio ? 1 : 3;
		} else {
			return position == 2 ? 2 : 3;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must cover all four types from getItemViewType, or recycling would hand a view the wrong
		// layout.
		return 4;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return false;
	}

	/**
	 * Per-row cache of child views stored in the row's tag; each row type fills only its own
	 * field.
	 */
	static class FeedViewHolder {
		public ImageView loadingImage;
		public ImageButton playButton;
	}

	/**
	 * Needs existing LayoutParams, which rows inflated with a parent have. It hides the row by
	 * zero height and GONE children, and expandView reverses this.
	 */
	public static void collapseView(ViewGroup viewGroup) {
		ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
		params.height = 0;
		viewGroup.setLayoutParams(params);
		int size = viewGroup.getChildCount();
		for (int i = 0; i < size; i++) {
			viewGroup.getChildAt(i).setVisibility(View.GONE);
		}
	}

	public static void expandView(ViewGroup viewGroup, int height) {
		ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
		params.height = height;
		viewGroup.setLayoutParams(params);
		int size = viewGroup.getChildCount();
		for (int i = 0; i < size; i++) {
			viewGroup.getChildAt(i).setVisibility(View.VISIBLE);
		}
	}
}
