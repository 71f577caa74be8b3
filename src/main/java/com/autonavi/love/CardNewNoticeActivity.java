/*
 * Lists card notices. Cached notices for the current account are shown first, then notices fetched
 * from the server are merged in. The server result is de-duplicated on a new thread, and the merge
 * into notices and the adapter refresh are posted through handler. notices is the list the adapter
 * displays, so each change to it is followed by notifyDataSetChanged. onPause asks
 * NoticeCacheManager to save under the current friend's phone number.
 */
package com.autonavi.love;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.adapter.CardNoticeAdapter;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeCacheManager;
import com.autonavi.love.holder.CardNoticeHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.NoticeResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CardNewNoticeActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private Button backButton;
    private TextView clearButton;

    private CardNoticeAdapter adapter;
    private List<NoticeItem> notices;

    /**
     * When set, any scroll of the list calls scrollToStart on it.
     */
    public SwipeItem swipeItem;

    /**
     * Read from the "notice" extra, 0 when absent.
     */
    private  int noticeType;//通知类型

    /**
     * Server notices are de-duplicated on a worker thread, and the list merge and adapter updates
     * are posted through this handler.
     */
    public static Handler handler = new Handler();

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_card_new_notice);
        listView = (ListView) findViewById(R.id.listview);
        backButton = (Button) findViewById(R.id.btn_left);
        clearButton = (TextView) findViewById(R.id.btn_right);
        ((TextView)findViewById(R.id.txt_title)).setText("卡牌提醒");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void loadData() {
        super.loadData();
        clearButton.setTextColor(getResources().getColor(R.color.card_new_notice_btn_clear));
        clearButton.setText("清空");
        // The cache key is the current friend's phone number when logged in with a known friend,
        // otherwise the empty string.
        if(MainActivity.loggedIn && null != FriendshipManager.getInstance().getCurrentFriend())
            notices = NoticeCacheManager.getInstance().getNotices(FriendshipManager.getInstance().getCurrentFriend().phone_number);
        else
            notices = NoticeCacheManager.getInstance().getNotices("");

        // A null from the cache becomes an empty list, so the adapter and the later merge always
        // have a list to work on.
        if(null == notices) notices = new ArrayList<NoticeItem>();

        adapter = new CardNoticeAdapter(this, notices, R.layout.card_notice_list_item, CardNoticeHolder.class);
        listView.setAdapter(adapter);
        noticeType = getIntent().getIntExtra("notice", 0);
        loadNotices();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (swipeItem != null)
                    swipeItem.scrollToStart();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:

                // The list is cleared only when the confirm action runs, which first dismisses the
                // dialog and then empties notices in place.
                DialogHelper.showConfirmDialog(this,new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        DialogHelper.dismissDialog();
                        notices.clear();
                        adapter.notifyDataSetChanged();
                    }
                },"确定清空所有内容吗？");

                break;
        }
    }

    private void loadNotices() {

        NoticeRequest request = new NoticeRequest(this, "2,3,17");
        HttpHelper.getWithDialog(this,request.buildUrl(),
                new TypeToken<NoticeResponsor<NoticeItem>>() {
                }, new FutureCallback() {
                    public void onCompleted(Exception e, Object result) {
                        handleResult(e, (NoticeResponsor<NoticeItem>) result);
                    }

                    public void handleResult(Exception e, final NoticeResponsor<NoticeItem> task) {
                        // Dismissed before the result is checked, so the dialog also closes on an
                        // error or a false result.
                        mLoadingDialog.dismiss();
                        if (task != null && task.result) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    final List<NoticeItem> currents = new ArrayList<NoticeItem>();

                                    // Keeps the first of any items that are equal under
                                    // NoticeItem.equals, in server order. contains is a linear
                                    // scan, so this loop is quadratic in the response size.
                                    if (task.notice_list != null && task.notice_list.size() > 0) {
                                        for (NoticeItem n : task.notice_list) {
                                            if (!currents.contains(n)) {
                                                currents.add(n);
                                            }
                                        }
                                    }

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                    if(currents.size() > 0){
                                        for(NoticeItem item : currents){
                                            // For each fresh item, removes at most one cached
                                            // notice with an equal profile, the same type and the
                                            // same cardID, so a matching cached entry is replaced
                                            // rather than shown twice.
                                            for(Iterator<NoticeItem> it = notices.iterator(); it.hasNext();){
                                                NoticeItem oldNotice = it.next();
                                                if(item.getProfile().equals(oldNotice.getProfile())
                                                        && item.getType() == oldNotice.getType()
                                                        && oldNotice.cardID == item.cardID){
                                                    it.remove();
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Fresh notices go to the top in server order, ahead of the
                                    // cached ones that remain.
                                    notices.addAll(0, currents);

                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();


                        }
                    }
                }
                , mLoadingDialog
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving happens only when logged in with a known current friend; the empty-key cache used
        // otherwise is not saved here.
        if (MainActivity.loggedIn && null != FriendshipManager.getInstance().getCurrentFriend())
            NoticeCacheManager.getInstance().saveNotices(FriendshipManager.getInstance().getCurrentFriend().phone_number);
    }
}
