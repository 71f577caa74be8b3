/*
 * Lists the posts published by the user whose profile arrives in the intent, with pull-to-refresh
 * and a favourite button on each row. onStart loads the list behind the loading dialog and
 * installs a new DiscussAdapter. onRefresh reloads into whatever adapter is current. Both use the
 * lastRefreshTime field as the request time and move it to the current clock after each successful
 * load. DiscussAdapter binds each Discuss, opens PublicDiscussActivity from the reply button and
 * sends a BbsFavourRequest from the favourite button, judging responses with its own checkResult.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Profile;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.request.PoiBbsListByUserRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.DiscussListByUserResponsor;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserShoutActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener {

    private PullToRefreshListView shoutList;
    private Profile profile = null;
    private DisplayImageOptions imageOptions;

    private TextView titleView;
    private ImageButton backButton;

    /**
     * Zero until first use, then set to the clock just before the first request. It advances after
     * every success, so later requests use the time of the last successful load, not the moment of
     * the call.
     */
    private long lastRefreshTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_shout_detail);

        Intent intent = getIntent();
        profile = intent.getParcelableExtra("bundle_key_profile");

        shoutList = (PullToRefreshListView) findViewById(R.id.discuss_list);
        shoutList.setOnRefreshListener(this);

        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText("放话");

        backButton = (ImageButton) findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without the list view there is nothing to fill, so onStart stops before touching the
        // dialog or the network.
        if (shoutList == null) {
            return;
        }

        mLoadingDialog.dismiss();

        // Fills the time only on first use. Later starts keep the value from the last success, so
        // a failed load leaves it unchanged.
        if (lastRefreshTime <= 0) {
            lastRefreshTime = System.currentTimeMillis();
        }

        if (profile != null && profile.uid != null && HttpHelper.isNetworkAvailable(this, false)) {
            // Built from the kept time and a last argument of 0, exactly as in onRefresh, so both
            // paths ask for the same page.
            final PoiBbsListByUserRequest discussListRequest = new PoiBbsListByUserRequest(this, profile.uid, lastRefreshTime, 0);

            // The dialog passed here is dismissed by handleResult on every outcome.
            HttpHelper.getWithDialog(this, discussListRequest.buildUrl(), new TypeToken<DiscussListByUserResponsor>(){}, new FutureCallback<DiscussListByUserResponsor>(){

                @Override
                public void onCompleted(Exception e, DiscussListByUserResponsor result) {
                    handleResult(e, result);
                }

                public void handleResult(Exception e, DiscussListByUserResponsor result) {
                    if (checkResult(e, result)) {
                        ArrayList<Discuss> discusses = result.bbs_list;
                        // The whole adapter is replaced on each onStart success, and onRefresh
                        // casts to this adapter type. A refresh sets the adapter itself if no
                        // earlier load has set one.
                        shoutList.setAdapter(new DiscussAdapter(UserShoutActivity.this, discusses, imageOptions));
                        // The list itself is made non-clickable. Taps are handled by the reply and
                        // favourite listeners that getView sets on each row.
                        shoutList.setClickable(false);
                        // Advanced only after a success, so a retry after a failure reuses the
                        // same time.
                        lastRefreshTime = System.currentTimeMillis();
                    }
                    mLoadingDialog.dismiss();
                }

            }, mLoadingDialog);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        if (profile != null && profile.uid != null && HttpHelper.isNetworkAvailable(this, false)) {
            // Covers a refresh that arrives before any onStart has set the time.
            if (lastRefreshTime <= 0) {
                lastRefreshTime = System.currentTimeMillis();
            }

            final PoiBbsListByUserRequest discussListRequest = new PoiBbsListByUserRequest(this, profile.uid, lastRefreshTime, 0);

            HttpHelper.get(this, discussListRequest.buildUrl(), new TypeToken<DiscussListByUserResponsor>(){}, new FutureCallback<DiscussListByUserResponsor>(){

                @Override
                public void onCompleted(Exception e, DiscussListByUserResponsor result) {
                    handleResult(e, result);
                }

                public void handleResult(Exception e, DiscussListByUserResponsor result) {
                    // Collapses the header before the result is checked, so it closes even when
                    // checkResult returns false.
                    shoutList.onRefreshComplete();

                    if (checkResult(e, result)) {
                        // The cast assumes onStart installed a DiscussAdapter. Null means none
                        // has, so one is created from this response.
                        DiscussAdapter adapter = (DiscussAdapter) shoutList.getAdapter();
                        if (adapter == null) {
                            shoutList.setAdapter(new DiscussAdapter(UserShoutActivity.this, result.bbs_list, imageOptions));
                        } else {
                            // A null bbs_list becomes an empty list, keeping the adapter's rule
                            // that discusses is never null.
                            adapter.discusses = result.bbs_list != null ? result.bbs_list : new ArrayList<Discuss>();
                            adapter.notifyDataSetChanged();
                        }
                        lastRefreshTime = System.currentTimeMillis();
                    }
                    mLoadingDialog.dismiss();
                }

            });
        } else {
            // With no profile, no uid or no network, the user gets the connection toast and the
            // pull gesture is ended at once.
            Toast.makeText(this, getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
            shoutList.onRefreshComplete();
        }
    }

    /**
     * Same rules as in UserMessagesActivity. There is no exception and the result flag is set.
     * Code 25 failures show no toast.
     */
    private boolean checkResult(Exception e, AosResponsor responsor) {
        if (e != null) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
            return false;
        }

        if (responsor.result) {
            return true;
        } else if (responsor.code != 25) {
            Toast.makeText(getApplicationContext(), responsor.message, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    public class DiscussAdapter extends BaseAdapter {
        /**
         * Public so onRefresh can swap the list in place. The constructor and onRefresh both keep
         * it non-null.
         */
        public List<Discuss> discusses;
        private LayoutInflater inflater;
        private Context context;
        private DisplayImageOptions imageOptions;

        public DiscussAdapter(Context context, List<Discuss> discusses, DisplayImageOptions options) {
            if (discusses != null) {
                this.discusses = discusses;
            } else {
                this.discusses = new ArrayList<Discuss>();
            }
            this.context = context;
            inflater = LayoutInflater.from(context);
            imageOptions = options;
        }

        @Override
        public int getCount() {
            return discusses.size();
        }

        public Discuss getDiscuss(int position) {
            return discusses.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getDiscuss(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int realPosition = position;
            // Position 0 returns type 0. Every other position gives realPosition % 1 = 0, so the
            // test is false and type 2 is returned; for example, position 5 gives 2. Type 1 is
            // never produced.
            if (realPosition == 0) {
                return 0;
            }
            return (realPosition % 1 != 0 ? 1 : 2);
        }

        @Override
        public int getViewTypeCount() {
            // Three types are declared so the returned values 0 and 2 both stay below the count,
            // as the adapter contract requires.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            DiscussViewHolder holder;

            // A row is inflated and its five views looked up only when no recycled view is
            // offered. The holder rides on the view's tag for later binds.
            if (convertView == null) {
                holder = new DiscussViewHolder();

                convertView = inflater.inflate(R.layout.user_shout_list_item, parent, false);

                holder.nameView = (TextView) convertView.findViewById(R.id.poi_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.discuss_time);
                holder.contentView = (TextView) convertView.findViewById(R.id.discuss_content);
                holder.replyButton = (TextView) convertView.findViewById(R.id.reply_btn);
                holder.favoriteButton = (TextView) convertView.findViewById(R.id.favorite_btn);
                convertView.setTag(holder);
            } else {
                holder = (DiscussViewHolder) convertView.getTag();
            }

            Discuss discuss = getDiscuss(position);

            // discuss.profile is read with no null check, so each Discuss given to this adapter
            // must carry a profile.
            holder.nameView.setText(discuss.profile.nickname);
            holder.timeView.setText(new Date(discuss.create_time).toString());
            holder.contentView.setText(discuss.content);

            // A final copy lets the anonymous click listeners below capture the post.
            final Discuss discuss_ = discuss;

            // A positive comment_count shows the number. Zero or less clears the text, so a
            // recycled row does not keep another post's count. Both branches clear the button's
            // compound drawables.
            if (discuss_.comment_count > 0) {
                holder.replyButton.setText(String.valueOf(discuss_.comment_count));
                holder.replyButton.setCompoundDrawables(null, null, null, null);
            } else {
                holder.replyButton.setText("");
                holder.replyButton.setCompoundDrawables(null, null, null, null);
            }
            // A new listener is set on every bind and replaces the one left from the row's
            // previous post. A tap therefore opens the thread of the post now shown, passed by its
            // bbs_id.
            holder.replyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PublicDiscussActivity.class);
                    intent.putExtra("bundle_key_bbsId", discuss_.bbs_id);
                    context.startActivity(intent);
                }
            });

            if (discuss_.is_favour == 0) {
                holder.favoriteButton.setCompoundDrawables(null, null, null, null);
            } else {
                holder.favoriteButton.setCompoundDrawables(null, null, null, null);
            }
            // The view and the id are copied as finals at bind time. A tap sends the id of the
            // post that was bound when the listener was set.
            final TextView favoriteView = holder.favoriteButton;
            final long bbsId = discuss_.bbs_id;
            holder.favoriteButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    toggleFavorite(favoriteView, bbsId);
                }

            });

            return convertView;
        }

        private void toggleFavorite(final TextView favoriteView, long bbsId) {
            // Each tap sends one request carrying only the post id. The Discuss object's is_favour
            // value is not changed here.
            BbsFavourRequest favoriteRequest = new BbsFavourRequest(context, bbsId);

            HttpHelper.get(context, favoriteRequest.buildUrl(), new TypeToken<FavoritePublishResponsor>(){}, new FutureCallback<FavoritePublishResponsor>(){

                @Override
                public void onCompleted(Exception e, FavoritePublishResponsor result) {
                    handleResult(e, result);
                }

                public void handleResult(Exception e, FavoritePublishResponsor result) {
                    // Any false result shows the failure toast. After an exception the connection
                    // toast appears as well.
                    if (checkResult(e, result)) {
                        // On success only the button's compound drawables are cleared. Its text
                        // and the Discuss data stay as they were.
                        favoriteView.setCompoundDrawables(null, null, null, null);
                    } else {
                        Toast.makeText(context, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }

        /**
         * Applies the activity's rules, but uses the adapter's context for its toasts and string
         * resources.
         */
        private boolean checkResult(Exception e, AosResponsor responsor) {
            if (e != null) {
                e.printStackTrace();
                Toast.makeText(context, context.getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
                return false;
            }

            if (responsor.result) {
                return true;
            } else if (responsor.code != 25) {
                Toast.makeText(context, responsor.message, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        class DiscussViewHolder {
            TextView nameView;
            TextView timeView;
            TextView contentView;
            TextView replyButton;
            TextView favoriteButton;
        }
    }
}
