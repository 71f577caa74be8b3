/*
 * Shows the users who stayed at the place given by the placeId extra, with the count from another
 * extra in the header. onCreate installs an empty UserAdapter over the activity's users list,
 * sends a first StayPoiUsersRequest behind the loading dialog and replaces users with the returned
 * list. When the last row becomes visible, loadUsers asks for the next page with direction 1,
 * starting from the last user's last_startTime, and appends the result. UserAdapter reads the
 * outer users field on every call, so each reassignment or append shows after
 * notifyDataSetChanged.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.UserList;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.StayPoiUsersRequest;
import com.autonavi.server.aos.responsor.PoiUserResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 留在这个地方的用户列表界面
 */
public class UserStayListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key for the user count shown in the header.
     */
    public static String USER_NUM_EXTRA = "user_num";
    TextView userNumView;
    public PullToRefreshListView listView;
    UserAdapter adapter;
    /**
     * Shared by both request callbacks and UserAdapter. The first load replaces it, and later
     * pages are appended to it.
     */
    ArrayList<UserList> users = new ArrayList<UserList>();
    public String placeId = "";
    public int pageIndex = 0;
    TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_saty_list_view);

        String userNum = getIntent().getStringExtra(USER_NUM_EXTRA);

        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText("当地人口");

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        // The adapter starts with no display options, showing the empty list until the first
        // response arrives.
        adapter = new UserAdapter(this, null);
        listView.setAdapter(adapter);

        userNumView = (TextView) findViewById(R.id.txt_user_num);
        // The count arrives as a string extra and is shown in parentheses. String concatenation
        // turns a missing extra into the text null.
        userNumView.setText("(" + userNum + ")");

        findViewById(R.id.btn_left).setOnClickListener(this);
        placeId = getIntent().getStringExtra("bundle_key_placeId");
        mLoadingDialog.setMessage("请稍后...");

        StayPoiUsersRequest poiUsersRequest = new StayPoiUsersRequest(UserStayListActivity.this);
        poiUsersRequest.setPlaceId(placeId);

        HttpHelper.getWithDialog(UserStayListActivity.this, poiUsersRequest.buildUrl(), new TypeToken<PoiUserResponsor>(){}, new FutureCallback<PoiUserResponsor>(){

            @Override
            public void onCompleted(Exception e, PoiUserResponsor result) {
                handleResult(e, result);
            }

            public void handleResult(Exception e, PoiUserResponsor result) {
                // A null result and a false result flag both lead to the same retry toast. The
                // exception argument is not examined.
                if (result != null && result.result) {
                    // Reassigning the field is enough because UserAdapter reads users on each call
                    // rather than keeping its own reference. A null list becomes empty so getCount
                    // works.
                    users = result.user_list;
                    if (users == null) {
                        users = new ArrayList<UserList>();
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(UserStayListActivity.this, "获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                mLoadingDialog.dismiss();
            }

        }, mLoadingDialog);

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

            @Override
            public void onLastItemVisible() {
                // Asks for the next page from the last loaded user's last_startTime, with
                // direction 1.
                loadUsers(users.get(users.size() - 1).last_startTime, 1);
            }

        });
    }

    class UserStayHolder{
        ImageView avatarView;
        TextView nameView;
        TextView arriveTimeView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
        }
    }

    /**
     * lastStartTime and direction go into the request as parameters. The direction is turned into
     * a string by concatenation, so 1 becomes "1".
     */
    public void loadUsers(long lastStartTime, int direction) {
        // Dismissing and then showing restarts the dialog whatever its state, before getWithDialog
        // receives the same dialog.
        mLoadingDialog.dismiss();
        mLoadingDialog.show();

        StayPoiUsersRequest poiUsersRequest = new StayPoiUsersRequest(UserStayListActivity.this);
        poiUsersRequest.setPlaceId(placeId);
        poiUsersRequest.setDirection(direction + "");
        poiUsersRequest.setLastStartTime(lastStartTime);

        HttpHelper.getWithDialog(UserStayListActivity.this, poiUsersRequest.buildUrl(), new TypeToken<PoiUserResponsor>(){}, new FutureCallback<PoiUserResponsor>() {

            @Override
            public void onCompleted(Exception e, PoiUserResponsor result) {
                handleResult(e, result);
            }

            public void handleResult(Exception e, PoiUserResponsor result) {
                // Unlike the first load, a failed page gets no toast. Only the dialog is
                // dismissed.
                if (result != null && result.result) {
                    // A page that carries no list is dropped, but the success toast still shows.
                    if (users != null && result.user_list != null) {
                        users.addAll(result.user_list);
                    }

                    adapter.notifyDataSetChanged();
                    Toast.makeText(UserStayListActivity.this, "加载完毕 ....", Toast.LENGTH_SHORT).show();
                }
                mLoadingDialog.dismiss();
            }

        }, mLoadingDialog);
    }

    class UserAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{

        Context context;
        DisplayImageOptions imageOptions;

        public UserAdapter(Context context, DisplayImageOptions imageOptions) {
            this.context = context;
            this.imageOptions = imageOptions;
        }

        public int getCount() {
            return users.size();
        }

        public Object getItem(int position) {
            return users.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            UserStayHolder holder;
            if (convertView == null) {
                // Rows are inflated once and reused. The holder, stored as the tag, saves the
                // three lookups on later binds.
                convertView = LayoutInflater.from(context).inflate(R.layout.row_userstay, null);
                holder = new UserStayHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.user_nick_name);
                holder.arriveTimeView = (TextView) convertView.findViewById(R.id.arrive_time);
                convertView.setTag(holder);
            } else {
                holder = (UserStayHolder) convertView.getTag();
            }

            final UserList user = (UserList) getItem(position);

            // A click opens ProfileActivity only for users with a profile and an avatar value.
            // Otherwise the listener is cleared, so a recycled row does not open an earlier user's
            // profile.
            if (user != null && user.profile!=null && user.profile.avatar != null) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // jump profile detail!
                        Intent intent = new Intent(context, ProfileActivity.class);
                        // ProfileActivity is given a Friendship that wraps the tapped user's
                        // profile, under the extra key friendship.
                        Friendship f = new Friendship();
                        f.setProfile(user.profile);
                        intent.putExtra("friendship", f);
                        context.startActivity(intent);
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }

            // last_startTime is multiplied by 1000 in long arithmetic before formatting, so 1500
            // becomes 1500000.
            holder.arriveTimeView.setText(TimeFormatter.formatTime(user.last_startTime * 1000L));

            // The default avatar is set on every bind, so a recycled row whose user has no avatar
            // URL shows the placeholder.
            holder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
            if (user != null && user.profile != null) {
                holder.nameView.setText(user.profile.nickname);
                if (!TextUtils.isEmpty(user.profile.avatar) && user.profile != null) {
                    ImageLoader.getInstance().displayImage(user.profile.avatar, holder.avatarView, imageOptions);
                }
            }

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int poi) {
            // No row type is pinned, so the pinned-section list behaves as a plain list.
            return false;
        }
    }
}
