/*
 * Shows the current user's footprint list (places stayed at, with counts and arrival time) in a
 * pull-to-refresh list, and lets the user open a place's board or delete a footprint. onAttach
 * stores the host MainActivity, which every other method uses for dialogs, flags and services, so
 * it must run before onCreateView. onCreateView builds the list and calls loadFootList;
 * pull-to-refresh calls refreshFootList. Both requests end by creating a FootAdapter, whose
 * constructor puts the response list into the fragment's footList field. deleteFoot and onResume
 * change that same list and notify the adapter. updateHeaderVisibility and updateEmptyHeader add
 * or remove two hint headers from MainActivity.serviceEnabled and from whether footList is empty.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Feed;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.StayFootprintRemoveRequest;
import com.autonavi.server.aos.request.StayFootprintRequest;
import com.autonavi.server.aos.responsor.DelCommentsResponsor;
import com.autonavi.server.aos.responsor.MyFootPrintResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class FootPrintFragment extends Fragment {
    /**
     * Set from MainActivity.ixnoriaUid on each load or refresh, or to an empty string when that
     * uid is null.
     */
    public String userId;
    private View rootView;
    private PullToRefreshListView listView;
    /**
     * Zero until the first load; afterwards it holds the time of the latest successful load or
     * refresh, in milliseconds.
     */
    private long lastLoadTime;
    private static Handler handler = new Handler();
    /**
     * Owned by the current FootAdapter: its constructor replaces this reference, so after each
     * load the adapter reads exactly the list that deleteFoot and onResume change. It stays null
     * until the first successful response, and updateEmptyHeader does nothing while it is null.
     */
    public List<Feed> footList;
    private TextView titleView;
    private ImageButton leftButton;
    private TextView rightTextView;
    public FootAdapter footAdapter;
    /**
     * The one row that getView records as swiped; the listener scrolls it back when another row is
     * swiped, so at most one recorded row stays open.
     */
    private SwipeItem swipedItem;

    private MainActivity activity;
    /**
     * Header asking the user to turn the service on; it is shown only while
     * MainActivity.serviceEnabled is false.
     */
    public View openHintView;
    /**
     * Header that updateEmptyHeader adds when the loaded list is empty.
     */
    public  View locationHintView;
    private Boolean pendingFlag = false;

    /**
     * Keeps updateEmptyHeader from adding locationHintView a second time while the list stays
     * empty.
     */
    public Boolean emptyHeaderShown = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without a parent, so it takes no layout params from the
        // container.
        rootView = inflater.inflate(R.layout.my_foot_print_detail, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.my_print_list);
        titleView = (TextView) rootView.findViewById(R.id.txt_title);

        titleView.setText("我的足迹");

        openHintView = LayoutInflater.from(activity).inflate(R.layout.click_to_open, null);
        locationHintView = LayoutInflater.from(activity).inflate(R.layout.show_location, null);

        // The hint's first visibility follows the global service flag; updateHeaderVisibility
        // applies the same rule again on each resume.
        if (MainActivity.serviceEnabled) {
            openHintView.setVisibility(View.INVISIBLE);
        } else {
            openHintView.setVisibility(View.VISIBLE);
        }

        openHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch is sent to the server only for a logged-in user; a user who is not
                // logged in gets the local preference written below instead.
                if (MainActivity.loggedIn) {
                    AppHelper.updateFootprintSwitch(true, activity);
                }
                // Services are started only when the engine is not ready, so a second tap does not
                // start them again; a failing start is caught and printed, and the header is still
                // removed.
                if (!activity.ixnoriaService.isEngineReady()) {
                    try {
                        activity.startServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                activity.getResources().getDimensionPixelSize(R.dimen.title_height);

                openHintView.setVisibility(View.INVISIBLE);
                ((PinnedSectionListView) listView.getRefreshableView()).removeHeaderView(openHintView);
                // The switch is persisted only when not logged in. Its key is suffixed with the
                // current friend's phone number, so a value is stored per number, and none without a
                // current friend.
                if (!MainActivity.loggedIn) {
                    MainActivity.serviceEnabled = true;
                    if (null != FriendshipManager.getInstance().getCurrentFriend()) {
                        MyApplication.sharedPreferences.edit().putBoolean("key_service_switch" + FriendshipManager.getInstance().getCurrentFriend().phone_number, MainActivity.serviceEnabled).commit();
                    }
                }
            }
        });

        ((PinnedSectionListView) listView.getRefreshableView()).addHeaderView(openHintView);


        rightTextView = (TextView) rootView.findViewById(R.id.tv_right);
        rightTextView.setVisibility(View.GONE);
        leftButton = (ImageButton) rootView.findViewById(R.id.btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A pull gesture reloads the whole list through refreshFootList, which also ends the
        // refresh animation.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
                refreshFootList(refreshView);
            }
        });

        loadFootList();

        // Records the login state that this first load used; onResume compares against it to
        // decide whether to reload.
        lastServiceSwitch = MainActivity.loggedIn;
        return rootView;
    }

    public void loadFootList() {

        // listView is null until onCreateView has run, so a call made before that does nothing at
        // all.
        if (listView != null) {
            activity.mLoadingDialog.dismiss();
            if (HttpHelper.isNetworkAvailable(activity, false)) {
                if (lastLoadTime <= 0) {
                    lastLoadTime = System.currentTimeMillis();
                }
                // A null uid is sent as an empty string and is not skipped, so the request still
                // goes out.
                userId = MainActivity.ixnoriaUid == null ? "" : MainActivity.ixnoriaUid;
                StayFootprintRequest request = new StayFootprintRequest(activity, userId);
                HttpHelper.getWithDialog(getActivity(), request.buildUrl(), new TypeToken<MyFootPrintResponsor>() {
                }, new FutureCallback<MyFootPrintResponsor>() {
                    @Override
                    public void onCompleted(Exception e, MyFootPrintResponsor result) {
                        if (result != null && result.result) {
                            List<Feed> footlist = result.foot_list;
                            // The response carries one level for the whole list; it is copied onto
                            // every Feed so that each row has it. With a null level the feeds keep
                            // their own values.
                            if (result.level != null && footlist != null) {
                                for (Feed footprint : footlist) {
                                    footprint.level = result.level;
                                }
                            }
                            // Building a new adapter replaces footList (see the FootAdapter
                            // constructor), which is why updateEmptyHeader can only run after this
                            // line.
                            footAdapter = new FootAdapter(footlist);
                            listView.setAdapter(footAdapter);

                            lastLoadTime = System.currentTimeMillis();
                            updateEmptyHeader();
                        }
                        // Dismissed on both success and failure, so a failed load never leaves the
                        // dialog on screen.
                        activity.mLoadingDialog.dismiss();
                    }
                }, activity.mLoadingDialog);
            }
        }
    }

    /**
     * Does the same request as loadFootList, but without the blocking dialog, and it also updates
     * the pull-to-refresh header.
     */
    public void refreshFootList(final PullToRefreshBase<PinnedSectionListView> refreshView) {

        if (!HttpHelper.isNetworkAvailable(getActivity(), true)) {
            // Completion is posted rather than called at once, so it runs after the current
            // refresh callback has returned.
            refreshView.post(new Runnable() {
                @Override
                public void run() {
                    refreshView.onRefreshComplete();
                }
            });
        } else {
            // Asks about the network a second time, with the other flag value; only the else
            // branch of this check shows the connection toast.
            if (HttpHelper.isNetworkAvailable(activity, false)) {
                if (lastLoadTime <= 0) {
                    lastLoadTime = System.currentTimeMillis();
                }
                userId = MainActivity.ixnoriaUid == null ? "" : MainActivity.ixnoriaUid;
                StayFootprintRequest request = new StayFootprintRequest(activity, userId);
                HttpHelper.get(getActivity(), request.buildUrl(), new TypeToken<MyFootPrintResponsor>() {
                }, new FutureCallback<MyFootPrintResponsor>() {
                    @Override
                    public void onCompleted(Exception e, MyFootPrintResponsor result) {
                        if (result != null && result.result) {
                            List<Feed> footlist = result.foot_list;
                            if (result.level != null && footlist != null) {
                                for (Feed footprint : footlist) {
                                    footprint.level = result.level;
                                }
                            }

                            // A fresh adapter is made from the response each time, so rows deleted
                            // locally come back if the server still returns them.
                            footAdapter = new FootAdapter(footlist);
                            listView.setAdapter(footAdapter);
                            footAdapter.notifyDataSetChanged();

                            lastLoadTime = System.currentTimeMillis();
                            updateEmptyHeader();
                        }
                        activity.mLoadingDialog.dismiss();

                        // Update the LastUpdatedLabel
                        String label = DateUtils.formatDateTime(
                                activity.getApplicationContext(), System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        // Runs whether the request succeeded or not, so the label shows the time
                        // of the last try, not of the last success.
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        listView.onRefreshComplete();
                        // The refresh is ended on both the inner list and the refresh view passed
                        // to the callback, so the spinner stops whatever the result.
                        refreshView.onRefreshComplete();
                    }
                });
            } else {
                Toast.makeText(activity, getResources().getString
                        (R.string.connect_exception), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Deletes one footprint on the server by its poi's place_id and the current uid; on success it
     * also deletes the stored row by stay_id and drops the Feed from the shared list.
     */
    private void deleteFoot(final Feed footprint) {
        // The dialog is shown before the network check and dismissed in the else branch, so the
        // no-network case does not leave it showing.
        activity.mLoadingDialog.show();
        if (HttpHelper.isNetworkAvailable(activity, false)) {
            activity.mLoadingDialog.setMessage("正在处理...");
            activity.mLoadingDialog.show();
            StayFootprintRemoveRequest stayFootprintRemoveRequest = new StayFootprintRemoveRequest(activity, footprint.poi.place_id, MainActivity.ixnoriaUid);
            HttpHelper.getWithDialog(activity, stayFootprintRemoveRequest.buildUrl(), new TypeToken<DelCommentsResponsor>() {
            }, new FutureCallback<DelCommentsResponsor>() {
                @Override
                public void onCompleted(Exception e, DelCommentsResponsor result) {
                    activity.mLoadingDialog.dismiss();
                    if (result != null && result.result) {

                        Toast.makeText(activity, "已抹掉...", Toast.LENGTH_SHORT).show();

                        // The local table is keyed by stay_id and currentUid, so a null currentUid
                        // skips the local delete while the on-screen row is still removed.
                        if (activity.currentUid != null) {
                            // Opens and closes the database around the single delete so that no
                            // open handle stays behind.
                            StayDao.getInstance().openDatabase();
                            StayDao.getInstance().deleteFeedForUid(footprint.stay_id, activity.currentUid);
                            StayDao.getInstance().closeDatabase();
                        }

                        if (footAdapter != null && footList != null) {
                            System.out.println("kkkkkk66666" + footList.size());
                            // List.remove(Object) removes the first element equal to the Feed that
                            // the row captured in getView; notifyDataSetChanged then makes the
                            // adapter redraw from the smaller list.
                            footList.remove(footprint);
                            List<Feed> remaining = footList;
                            System.out.println("kkkkkk" + remaining.size());
                            footAdapter.notifyDataSetChanged();

                            // Headers are checked again only when the last row is gone, so that
                            // the empty-list hint appears, e.g. deleting the only footprint leaves
                            // size 0 and adds locationHintView.
                            if (footList.size() == 0) {
                                updateHeaderVisibility();
                                updateEmptyHeader();
                            }
                        }
                        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(activity, "提交失败，请稍后重试...", Toast.LENGTH_SHORT).show();
                    }
                }
            }, activity.mLoadingDialog);
        } else {
            activity.mLoadingDialog.dismiss();
        }
    }

    /**
     * Named as a switch, but it holds MainActivity.loggedIn as it was at the last load, e.g.
     * logging in while paused makes it differ on resume and forces a reload.
     */
    public Boolean lastServiceSwitch = false;

    @Override
    public void onResume() {
        super.onResume();

        updateHeaderVisibility();

        updateEmptyHeader();

        // When the login state has changed, the old rows are cleared and shown empty first, so the
        // previous user's footprints are not visible while the new request runs.
        if (lastServiceSwitch != MainActivity.loggedIn) {
            if (footList != null) {
                footList.clear();
                if (footAdapter != null) {
                    footAdapter.notifyDataSetChanged();
                }
            }
            loadFootList();
            lastServiceSwitch = MainActivity.loggedIn;
        }
    }

    /**
     * Keeps openHintView in the header list only while the service is off.
     */
    public void updateHeaderVisibility() {
        if (openHintView != null && listView != null && listView.getRefreshableView() != null) {
            if (MainActivity.serviceEnabled) {
                openHintView.setVisibility(View.INVISIBLE);
                ((PinnedSectionListView) listView.getRefreshableView()).removeHeaderView(openHintView);
            } else {
                openHintView.setVisibility(View.VISIBLE);
                // getHeaderViewsCount counts every header, locationHintView included. When it is
                // above one, openHintView is removed up to that many times, each call taking off
                // one copy, and then exactly one copy is added back.
                int counts = ((PinnedSectionListView) listView.getRefreshableView()).getHeaderViewsCount();
                if (counts > 1) {
                    for (int i = 0; i < counts; i++) {
                        ((PinnedSectionListView) listView.getRefreshableView()).removeHeaderView(openHintView);
                    }
                }

                ((PinnedSectionListView) listView.getRefreshableView()).addHeaderView(openHintView);
            }
        }
    }

    /**
     * Adds locationHintView once when the loaded list is empty and removes it when the list has
     * rows; a null list, meaning nothing has loaded yet, leaves the headers as they are.
     */
    public void updateEmptyHeader() {
        if (footList != null) {
            if (footList != null && footList.size() == 0 && !emptyHeaderShown) {
                emptyHeaderShown = true;
                ((PinnedSectionListView) listView.getRefreshableView()).addHeaderView(locationHintView);
            } else if (footList != null && footList.size() != 0) {
                emptyHeaderShown = false;
                ((PinnedSectionListView) listView.getRefreshableView()).removeHeaderView(locationHintView);

            }
        }
    }


    /**
     * Rows come straight from the fragment's footList, so any change made to that list followed by
     * notifyDataSetChanged shows up here.
     */
    public class FootAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private LayoutInflater inflater;
        private LinearLayout infoLayout;

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // No view type is pinned, so the pinned-section list keeps no section header fixed at
            // the top.
            return false;
        }

        public FootAdapter(List<Feed> footList) {
            if (footList != null) {
                // Shares the response list instead of copying it, so the fragment and this adapter
                // always work on one list.
                FootPrintFragment.this.footList = footList;
            } else {
                // A null response list becomes an empty list, so getCount returns 0 and
                // updateEmptyHeader treats it as empty instead of skipping.
                FootPrintFragment.this.footList = new ArrayList<Feed>();
            }
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return FootPrintFragment.this.footList.size();
        }

        public Feed getFoot(int position) {
            return FootPrintFragment.this.footList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFoot(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids move when a row above is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final Feed feed;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.my_foot_list_item, parent, false);

                // The row layout's root must be a SwipeItem; the cast fails for any other root.
                final SwipeItem swipeItem = (SwipeItem) convertView;

                // Registered only when a row is first inflated; a reused row keeps its listener,
                // and that listener compares against the shared swipedItem field.
                swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
                    @Override
                    public void onScrollFinished(int startX) {
                        // Only when a scroll ends with startX equal to 1 on a different row is the
                        // earlier row scrolled back and this one recorded as swiped.
                        if (startX == 1 && swipeItem != swipedItem) {
                            // scroll the previously swiped item back
                            if (swipedItem != null) {
                                swipedItem.scrollToPosition(0);
                            }

                            swipedItem = swipeItem;

                        }
                    }
                });

                holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_poi_name);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_poi_address);
                holder.bbsCountView = (TextView) convertView.findViewById(R.id.tv_laba_num);
                holder.visitorCountView = (TextView) convertView.findViewById(R.id.tv_person_num);
                holder.memoCountView = (TextView) convertView.findViewById(R.id.tv_message_num);
                holder.arriveTimeView = (TextView) convertView.findViewById(R.id.tv_arrive_time);
                holder.clearButton = (Button) convertView.findViewById(R.id.clear_btn);

                infoLayout = (LinearLayout) convertView.findViewById(R.id.foot_content_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            feed = getFoot(position);

            // A reused view may still be scrolled open from its earlier row, so it is reset before
            // new data is bound to it.
            if (convertView == swipedItem) {
                swipedItem.scrollToStart();
            }

            // The user's remark takes the place of the poi name when it is not empty. Either text
            // is cut to 13 characters plus "...", e.g. a 15-character name shows its first 13
            // characters followed by "...".
            String poiName = feed.remark;
            if (poiName == null || "".equals(poiName)) {
                if (feed.poi.name.length() > 13) {
                    poiName = feed.poi.name.substring(0, 13) + "...";
                    holder.nameView.setText(poiName);
                } else {
                    holder.nameView.setText(feed.poi.name);
                }
            } else {
                if (feed.remark.length() > 13) {
                    poiName = feed.remark.substring(0, 13) + "...";
                    holder.nameView.setText(poiName);
                } else {
                    holder.nameView.setText(feed.remark);
                }
            }

            // The address is cut to 20 characters plus "..."; a null address would throw here,
            // just as a null name would above.
            if (feed.poi.address.length() > 20) {
                String poiAddress = feed.poi.address.substring(0, 20) + "...";
                holder.addressView.setText(poiAddress);
            } else {
                holder.addressView.setText(feed.poi.address);
            }
            holder.bbsCountView.setText(feed.poi.total_bbs + "");
            holder.visitorCountView.setText(feed.poi.total_visitor + "");
            holder.memoCountView.setText(feed.total_memo + "");
            // last_startTime is in seconds and is multiplied by 1000 for milliseconds, e.g. 1000
            // becomes 1000000 ms; a value of 0 means no time, and the text is left unchanged.
            if (0L != feed.last_startTime) {
                holder.arriveTimeView.setText(TimeFormatter.formatTime(feed.last_startTime * 1000L) + " 到达");
            }
            // The first row's arrival time uses its own colour and every other row uses the normal
            // time colour; both branches set it because views are reused.
            if (position == 0) {
                holder.arriveTimeView.setTextColor(activity.getResources().getColor(R.color.newfriend_routestatus_agree));
            } else {
                holder.arriveTimeView.setTextColor(activity.getResources().getColor(R.color.time_txt_bg));
            }

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BbsDynamicActivity.class);
                    // Each extra has "" appended, so it is always a String, and a null value
                    // arrives as the text "null".
                    intent.putExtra("bundle_key_placeId", feed.poi.place_id + "");
                    intent.putExtra("bundle_key_place_name", feed.poi.name + "");
                    intent.putExtra("bundle_key_placeId_address", feed.poi.address + "");
                    startActivity(intent);
                }
            });

            // Deletion needs confirming in a dialog; the first listener only dismisses it, while
            // the second dismisses it and then deletes the feed this row was bound to.
            holder.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showDialog(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.dismissDialog();
                            deleteFoot(feed);
                        }
                    }, "", "您确定要删除么?", "取消", "确定");
                }
            });

            return convertView;
        }


        /**
         * Holds the row's child views so that a reused row skips the findViewById lookups.
         */
        class ViewHolder {
            RelativeLayout rowLayout;
            TextView nameView, addressView, bbsCountView, visitorCountView, memoCountView, arriveTimeView;
            Button clearButton;
        }

    }


}
