/*
 * Shows the posts of the user whose Profile arrives in the launch intent as a ListView with an
 * edit header and a footer. onCreate fetches the posts once with a user-bbs request and stores
 * them in bbsList, which the inner adapter reads directly on every call. Launch extras decide
 * whether the publish button and place label show, and publishing forwards the same place extras.
 * A post returned with request code 1 is rebuilt as a MyBbs and put first in the list. deleteBbs
 * removes an entry after the server confirms. Each row opens a detail screen, and rows owned by
 * the current uid also get an operation dialog.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.UserList;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsDelRequest;
import com.autonavi.server.aos.request.BbsUserBbsRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.DelDiscussResponsor;
import com.autonavi.server.aos.responsor.UserBbsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class MyWordsPublishActivity extends BaseActivity implements
        View.OnClickListener {
    
    /**
     * The adapter has no copy of its own; after any change to bbsList, notifyDataSetChanged must
     * be called or the list shows stale rows.
     */
    public MyWordsAdapter adapter;

    public TextView diaryNumText;

    public View headerView;

    public String fromTypeDefault = "0";

    public Button leftButton;

    TextView placeText;

    TextView editDiaryText;

    TextView titleText;

    TextView rightButton;

    ListView listView;

    public String placeName;

    public String placeAddress;

    public long placeId;

    public static String FROM_TYPE_KEY = "myWordsFromType";

    /**
     * Read from the "from_type" extra with default 0; 0 hides the publish button and place label,
     * and any other value shows them.
     */
    public int fromType = 0;

    /**
     * Taken from MyApplication.fragmentActivity and cast; getView compares its currentUid with
     * each post's author uid to decide who may operate on a row.
     */
    public MainActivity mainActivity;

    /**
     * Starts empty, so getCount is 0 until the response arrives. The response replaces it as a
     * whole, onActivityResult prepends to it and deleteBbs removes from it.
     */
    ArrayList<MyBbs> bbsList = new ArrayList<MyBbs>();

    /**
     * Assigned at the end of onCreate; deleteBbs and checkResponse use it for toasts and
     * resources, so they depend on onCreate having run.
     */
    public Context context;

    /**
     * Filled from "bundle_key_profile"; onCreate reads profile.uid at once, so the extra must be
     * present, and a null uid is sent as an empty string.
     */
    private Profile profile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        leftButton = (Button)findViewById(R.id.btn_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView)findViewById(R.id.txt_title);
        rightButton = (TextView)findViewById(R.id.btn_right);
        mainActivity = (MainActivity)MyApplication.fragmentActivity;
        rightButton.setText("发表");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        listView = (ListView)findViewById(R.id.list_view);
        LayoutInflater mInflater = LayoutInflater.from(this);
        LinearLayout v = (LinearLayout)mInflater.inflate(R.layout.list_bottom, null);
        headerView = LayoutInflater.from(this).inflate(R.layout.edit_diary, null);
        placeText = (TextView)headerView.findViewById(R.id.my_place);
        editDiaryText = (TextView)headerView.findViewById(R.id.edit_diary);
        diaryNumText = (TextView)headerView.findViewById(R.id.diary_num);
        // Header and footer are added before setAdapter, which older ListView versions require;
        // both are non-selectable and carry no data.
        listView.addFooterView(v, null, false);
        listView.addHeaderView(headerView, null, false);
        adapter = new MyWordsAdapter(this, null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        // Replaces the anonymous listener set above with this activity's onClick; both paths end
        // in finish().
        findViewById(R.id.btn_left).setOnClickListener(this);

        profile = getIntent().getParcelableExtra("bundle_key_profile");
        // -1 is the value used when the caller passed no place id.
        placeId = getIntent().getLongExtra("bundle_key_placeId", -1);
        fromType = getIntent().getIntExtra("from_type", 0);
        if (fromType == 0) {
            rightButton.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);
        }

        placeName = getIntent().getStringExtra("bundle_key_place_name");
        placeAddress = getIntent().getStringExtra("bundle_key_placeId_address");
        if (placeName != null) {
            placeText.setText(placeName);
        }
        titleText.setText("我的日记");
        // The dialog is shown before the request and dismissed in handleUserBbs on both the
        // success and the failure path.
        mLoadingDialog.show("请稍后...");

        BbsUserBbsRequest userBbsRequest = new BbsUserBbsRequest(this,
                profile.uid == null ? "" : profile.uid);
        HttpHelper.getWithDialog(this, userBbsRequest.buildUrl(), new TypeToken<UserBbsResponsor>() {
        }, new FutureCallback<UserBbsResponsor>() {

            @Override
            public void onCompleted(Exception e, UserBbsResponsor result) {
                handleUserBbs(e, result);
            }

            public void handleUserBbs(Exception e, UserBbsResponsor result) {
                // Success needs a non-null response whose result flag is true; the exception is
                // not inspected, so any failure just shows the retry toast.
                if (result != null && result.result) {
                    bbsList = result.bbs_list;
                    if (bbsList == null) {
                        bbsList = new ArrayList<MyBbs>();
                    }
                    adapter.notifyDataSetChanged();
                    // For example, three posts give "3  篇  " and an empty list gives the zero
                    // form.
                    if (bbsList != null && bbsList.size() > 0) {
                        diaryNumText.setText(bbsList.size() + "  篇  ");
                    } else {
                        diaryNumText.setText("0   篇  ");
                    }
                } else {
                    Toast.makeText(MyWordsPublishActivity.this, "获取失败，请稍后重试", Toast.LENGTH_SHORT)
                            .show();
                }
                mLoadingDialog.dismiss();
            }

        }, mLoadingDialog);
        context = this;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left: {
                finish();
                break;
            }
            case R.id.btn_right: {

                publishDiscuss();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Sends a delete request for bbs_id and, only on a checked success, removes the entry by
     * equals(); if the object is not in bbsList, ArrayList.remove leaves the list unchanged.
     */
    public void deleteBbs(final MyBbs bbs) {

        BbsDelRequest delRequest = new BbsDelRequest(context, bbs.bbs_id);
        HttpHelper.get(context, delRequest.buildUrl(), new TypeToken<DelDiscussResponsor>() {
        }, new FutureCallback<DelDiscussResponsor>() {
            @Override
            public void onCompleted(Exception e, DelDiscussResponsor result) {
                handleDelete(e, result);
            }

            public void handleDelete(Exception e, DelDiscussResponsor result) {
                if (checkResponse(e, result)) {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    bbsList.remove(bbs);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "提交失败，Toast请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Returns true only when no exception occurred and response.result is true. An exception logs
     * and shows the connection error. A failed response with code 25 shows nothing, and any other
     * code shows the server message. When e is null, response is dereferenced, so it must not be
     * null then.
     */
    private boolean checkResponse(Exception e, AosResponsor response) {
        boolean result = false;
        if (e != null) {
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.connect_exception),
                    Toast.LENGTH_LONG).show();
        } else if (response.result) {
            result = true;
        } else if (response.code != 25) {
            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Blocks publishing unless MainActivity.loggedIn is set. The place extras are copied unchanged
     * from this screen's own launch intent, so a missing place id travels on as -1. Request code 1
     * is the one onActivityResult handles.
     */
    public void publishDiscuss() {
        if (!MainActivity.loggedIn) {
            Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Intent it = new Intent(this, PublicDiscussActivity.class);
            it.putExtra("bundle_key_post_type", 0);
            it.putExtra("bundle_key_placeId",
                    getIntent().getLongExtra("bundle_key_placeId", -1));
            it.putExtra("bundle_key_place_name",
                    getIntent().getStringExtra("bundle_key_place_name"));
            it.putExtra("bundle_key_placeId_address",
                    getIntent().getStringExtra("bundle_key_placeId_address"));
            startActivityForResult(it, 1);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean isUserList = view.getTag() instanceof UserList ? true : false;
        }
    };

    /**
     * Only request code 1 is handled; the detail screen's code 3 and any result without data fall
     * through without changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                if (data == null) {
                    break;
                }
                Discuss newDiscuss = data
                        .getParcelableExtra("bundle_key_new_discuss");
                // new an MyBbs
                if (newDiscuss != null) {
                    // The new entry combines the returned Discuss fields with this screen's place
                    // fields and the current friend's profile. getView later reads poi.name and
                    // profile.uid, so both objects have to be set here.
                    MyBbs myBbs = new MyBbs();
                    Poi poi = new Poi();
                    myBbs.create_time = newDiscuss.create_time;
                    myBbs.content = newDiscuss.content;
                    myBbs.is_anonymity = newDiscuss.is_anonymity;
                    myBbs.bbs_id = newDiscuss.bbs_id;
                    poi.place_id = placeId;
                    poi.name = placeName;
                    poi.address = placeAddress;
                    myBbs.poi = poi;
                    myBbs.profile = FriendshipManager.getInstance().getCurrentFriend();
                    // Inserting at index 0 keeps the newly published post at the top of the list.
                    bbsList.add(0, myBbs);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the outer bbsList on every call, so replacing that field in the fetch callback takes
     * effect without creating a new adapter.
     */
    class MyWordsAdapter extends BaseAdapter {

        Context c;

        DisplayImageOptions options;

        public MyWordsAdapter(Context c, DisplayImageOptions options) {
            this.c = c;
            this.options = options;
        }

        @Override
        public int getCount() {
            return bbsList.size();
        }

        @Override
        public Object getItem(int location) {
            return bbsList.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the id, so ids change when a post is inserted or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered, and its holder is kept
            // in the view tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(c).inflate(R.layout.my_bbs_list_item, null);
                holder = new ViewHolder();
                holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.item_lly);
                holder.timeText = (TextView)convertView.findViewById(R.id.discuss_time);
                holder.contentText = (TextView)convertView.findViewById(R.id.bbs_content);
                holder.operationButton = (Button)convertView.findViewById(R.id.opration_btn);
                holder.addressText = (TextView)convertView.findViewById(R.id.discuss_address);
                holder.showButton = (Button)convertView.findViewById(R.id.is_show);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final MyBbs bbs = (MyBbs)getItem(position);
            // create_time is multiplied by 1000 before formatting, so a value of 1500 is passed on
            // as 1500000.
            holder.timeText.setText(TimeFormatter.formatTime(bbs.create_time * 1000));
            holder.contentText.setText(bbs.content);
            // The button shows only when both uids are non-empty and equal. The else branch must
            // hide it, because a recycled row would otherwise keep the previous post's button. The
            // listener is set on each bind so it captures the current bbs.
            if (!TextUtils.isEmpty(mainActivity.currentUid) && !TextUtils.isEmpty(bbs.profile.uid)
                    && mainActivity.currentUid.equals(bbs.profile.uid)) {
                holder.operationButton.setVisibility(View.VISIBLE);
                holder.operationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BbsOperationDialog dialog = new BbsOperationDialog();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("bundle_key_bbs", bbs);
                        dialog.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction()
                                .add(dialog, "DiaryOprationFragment").commit();
                    }
                });

            } else {
                holder.operationButton.setVisibility(View.GONE);
            }
            // bbs.poi must be non-null. A missing name writes an empty string so a recycled row
            // does not keep the previous address.
            if (bbs.poi.name != null) {
                holder.addressText.setText(bbs.poi.name);
            } else {
                holder.addressText.setText("");
            }
            // The whole row and its inner layout get identical handlers that open the detail
            // screen for this bbs_id with request code 3.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long detailBbsId = bbs.bbs_id;
                    Intent intent = new Intent(MyWordsAdapter.this.c,
                            ThreadsDetailActivity.class);
                    intent.putExtra("bundle_key_bbsId", detailBbsId);
                    Bundle mBundle = new Bundle();
                    // The profile sent is the current friend's from FriendshipManager, not the
                    // profile this screen was launched with.
                    mBundle.putParcelable("bundle_key_profile", FriendshipManager.getInstance().getCurrentFriend());
                    intent.putExtras(mBundle);
                    startActivityForResult(intent, 3);
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long detailBbsId = bbs.bbs_id;
                    Intent intent = new Intent(MyWordsAdapter.this.c,
                            ThreadsDetailActivity.class);
                    intent.putExtra("bundle_key_bbsId", detailBbsId);
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable("bundle_key_profile", FriendshipManager.getInstance().getCurrentFriend());
                    intent.putExtras(mBundle);
                    startActivityForResult(intent, 3);
                }
            });
            // Only an is_anonymity value of 1 shows the marker; every other value hides it, which
            // also clears it on recycled rows.
            if (bbs.is_anonymity == 1) {
                holder.showButton.setVisibility(View.VISIBLE);
            } else {
                holder.showButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Holds the six row views so that findViewById runs only once for each inflated row.
     */
    class ViewHolder {
        LinearLayout itemLayout;

        TextView timeText;

        TextView contentText;

        Button operationButton;

        TextView addressText;

        Button showButton;
    }
}
