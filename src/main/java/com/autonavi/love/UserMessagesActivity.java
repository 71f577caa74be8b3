/*
 * Shows the comments addressed to the user whose profile arrives in the launching intent, as a
 * pull-to-refresh list. onCreate reads the profile and wires the views. onStart fetches the list
 * behind the loading dialog and installs a fresh ReplyAdapter. onRefresh sends the same request
 * without the dialog and swaps the new list into the current adapter. Both callbacks pass the
 * response through checkResult, which decides whether the data is used and which toast appears,
 * and ReplyAdapter draws each Reply with avatar, nickname, time and content, reusing rows through
 * ReplyViewHolder.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Reply;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.BbsCommentsRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.UserMessagesResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserMessagesActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener {

    /**
     * Set in onCreate. onStart returns early while it is still null, so no request is sent before
     * the layout exists.
     */
    private PullToRefreshListView messagesList;
    /**
     * Read from the intent extra. If it or its uid is null, onStart sends nothing and onRefresh
     * shows the connection toast instead.
     */
    private Profile profile = null;
    /**
     * Built once in onCreate with memory and disc caching on, and read by ReplyAdapter.getView for
     * every avatar load.
     */
    private DisplayImageOptions imageOptions;

    private TextView titleView;
    private ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_messages_detail);

        Intent intent = getIntent();
        profile = intent.getParcelableExtra("bundle_key_profile");

        messagesList = (PullToRefreshListView) findViewById(R.id.messages_list);
        messagesList.setOnRefreshListener(this);

        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText("消息");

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

        // Guards against onStart running before onCreate has set the list view.
        if (messagesList == null) {
            return;
        }

        // Closes any dialog left over from an earlier start before the new request opens it again.
        mLoadingDialog.dismiss();

        if (profile != null && profile.uid != null && HttpHelper.isNetworkAvailable(this, false)) {
            // Each start builds the request from the current clock, and the last argument is 0. No
            // time is kept between loads, unlike the shout screen.
            long lastRefreshTime = System.currentTimeMillis();
            BbsCommentsRequest discussListRequest = new BbsCommentsRequest(this, profile.uid, lastRefreshTime, 0);

            // getWithDialog is handed mLoadingDialog, and handleResult dismisses it on every
            // outcome, success or failure.
            HttpHelper.getWithDialog(this, discussListRequest.buildUrl(), new TypeToken<UserMessagesResponsor>(){}, new FutureCallback<UserMessagesResponsor>(){

                @Override
                public void onCompleted(Exception e, UserMessagesResponsor result) {
                    handleResult(e, result);
                }

                public void handleResult(Exception e, UserMessagesResponsor result) {
                    if (checkResult(e, result)) {
                        // comments may be null. The ReplyAdapter constructor turns null into an
                        // empty list, so getCount stays valid.
                        List<Reply> replies = result.comments;
                        ReplyAdapter replyAdapter = new ReplyAdapter(replies);
                        // A new adapter is set on every successful load, and onRefresh later casts
                        // back to it. If no adapter is set yet, onRefresh sets one itself.
                        messagesList.setAdapter(replyAdapter);

                        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            }
                        });
                    }
                    mLoadingDialog.dismiss();
                }

            }, mLoadingDialog);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Same preconditions as onStart. If any of them fails, the else branch shows the
        // connection toast and still ends the pull gesture, so the header does not stay open.
        if (profile != null && profile.uid != null && HttpHelper.isNetworkAvailable(this, false)) {
            long lastRefreshTime = System.currentTimeMillis();
            BbsCommentsRequest discussListRequest = new BbsCommentsRequest(this, profile.uid, lastRefreshTime, 0);

            // Plain get with no loading dialog. Progress here is the list's own refresh header,
            // which handleResult closes through onRefreshComplete.
            HttpHelper.get(this, discussListRequest.buildUrl(), new TypeToken<UserMessagesResponsor>(){}, new FutureCallback<UserMessagesResponsor>(){

                @Override
                public void onCompleted(Exception e, UserMessagesResponsor result) {
                    handleResult(e, result);
                }

                public void handleResult(Exception e, UserMessagesResponsor result) {
                    if (checkResult(e, result)) {
                        // The cast relies on onStart having installed a ReplyAdapter. A null
                        // adapter means no earlier load succeeded, so this branch creates one from
                        // the refresh result.
                        ReplyAdapter adapter = (ReplyAdapter) messagesList.getAdapter();
                        if (adapter == null) {
                            messagesList.setAdapter(new ReplyAdapter(result.comments));
                        } else {
                            // Null comments become an empty list, the same rule the constructor
                            // keeps, so getCount never reads null.
                            adapter.replies = result.comments != null ? result.comments : new ArrayList<Reply>();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    mLoadingDialog.dismiss();
                    // Runs after every outcome, so a failed refresh still collapses the header.
                    messagesList.onRefreshComplete();
                }

            });
        } else {
            Toast.makeText(this, getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
            messagesList.onRefreshComplete();
        }
    }

    /**
     * Returns true only if there was no exception and the result flag is set. A failure with code
     * 25 is silent, and every other failure shows the server message.
     */
    private boolean checkResult(Exception e, AosResponsor responsor) {
        // When e is null the responsor's fields are read with no null check, so a callback must
        // pass either an exception or a non-null response.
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

    public class ReplyAdapter extends BaseAdapter {
        /**
         * Never null after construction, because the constructor and onRefresh both swap a null
         * list for an empty one. onRefresh replaces it directly and then calls
         * notifyDataSetChanged.
         */
        private List<Reply> replies;
        private LayoutInflater inflater;

        public ReplyAdapter(List<Reply> replies) {
            if (replies != null) {
                this.replies = replies;
            } else {
                this.replies = new ArrayList<Reply>();
            }
            // Uses the activity's inflater, which is reachable because ReplyAdapter is an inner
            // class.
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        public Reply getReply(int position) {
            return replies.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getReply(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Any int modulo 1 is 0, so the test is always false and every row reports type 1. For
            // example, position 3 gives 3 % 1 = 0, so the method returns 1.
            return position % 1 != 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two types are declared. The count must stay above the largest returned type, here 1,
            // as the adapter contract requires.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ReplyViewHolder holder;

            // A row is inflated only when no recycled view is offered. The holder is stored as the
            // view's tag, so later binds skip findViewById.
            if (convertView == null) {
                holder = new ReplyViewHolder();

                convertView = inflater.inflate(R.layout.poi_threads_list_item, parent, false);

                holder.avatarView = (ImageView) convertView.findViewById(R.id.discuss_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.discuss_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.discuss_time);
                holder.contentView = (TextView) convertView.findViewById(R.id.discuss_content);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }

            final Reply reply = getReply(position);

            // The placeholder is set on every bind, so a recycled row never keeps the previous
            // reply's avatar when this reply has no avatar URL.
            holder.avatarView.setImageResource(R.drawable.photo_default_list);

            if (reply.profile != null) {
                if (!TextUtils.isEmpty(reply.profile.avatar)) {
                    ImageLoader.getInstance().displayImage(reply.profile.avatar, holder.avatarView, imageOptions);
                }
            }

            // A missing profile gives an empty name instead of leaving the recycled row's old
            // text.
            holder.nameView.setText(reply.profile != null ? reply.profile.nickname : "");
            // create_time goes straight into Date, which takes milliseconds since the epoch, and
            // is shown in Date's default toString form.
            holder.timeView.setText(new Date(reply.create_time).toString());
            holder.contentView.setText(reply.content);

            return convertView;
        }

        class ReplyViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView timeView;
            TextView contentView;
        }
    }
}
