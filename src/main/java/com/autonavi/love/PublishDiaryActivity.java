/*
 * Loads a place's memos into a paged list and keeps a text header above them for drafting a new
 * one. loadData binds the adapter to the shared memos list and calls refreshMemos from time 0,
 * which clears and refills it. Scrolling to the bottom then calls loadMemos with the last loaded
 * memo's create_time to append the next page. hasMore and memoCount, set by each response, gate
 * those follow-up loads. On leaving, the list is stored in AppHelper.memos, and onDestroy returns
 * its first entry as the activity result.
 */
package com.autonavi.love;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.PublishDiaryListAdapter;
import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Memo;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.server.aos.request.MemoListRequest;
import com.autonavi.server.aos.responsor.MemoListResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

/**
 * Lists memos for placeId under an editable header. The publish button opens PublicDiscussActivity
 * for the same place, with the header's text.
 */
public class PublishDiaryActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private PublishDiaryListAdapter adapter;
    private ImageButton backButton;
    /**
     * Shared by reference with the adapter, so additions show only after notifyDataSetChanged; it
     * is also handed to AppHelper.memos on exit.
     */
    public ArrayList<Memo> memos;
    /**
     * Defaults to 0 here, unlike the -1 default forwarded to PublicDiscussActivity in onClick.
     */
    private long placeId = 0;
    private LinearLayout waitingView;
    /**
     * True when the last page came back full (30 items) or the request failed; onScroll clears it
     * as soon as it starts a load, so one bottom reach sends one request.
     */
    private boolean hasMore = false;
    private boolean loadingFlag = false;
    private TextView publishButton;
    private EditText diaryEdit;
    private TextView myPlaceView;
    /**
     * Size of the most recent page only, not of the whole list; onScroll loads further only while
     * it is non-zero.
     */
    private int memoCount;


    @Override
    protected void initViews() {
        super.initViews();
        placeId = getIntent().getLongExtra("bundle_key_placeId", 0);
        setContentView(R.layout.activity_publish_diary);
        listView = (ListView) findViewById(R.id.listview);
        waitingView = (LinearLayout) findViewById(R.id.waiting);
        backButton = (ImageButton) findViewById(R.id.btn_img_left);
        backButton.setVisibility(View.VISIBLE);
        ((TextView) (findViewById(R.id.txt_title))).setText("日记");

        publishButton = (TextView) findViewById(R.id.btn_right);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setText("发表");
        publishButton.setTextColor(getResources().getColor(R.color.dynamic_blue));
        // Starts disabled; the header's watcher enables it once the text has non-whitespace
        // content.
        publishButton.setEnabled(false);

        // Inflated with no parent and added as a list header, so it scrolls with the memos and
        // counts as one item in onScroll's totalItemCount.
        View headerView = getLayoutInflater().inflate(R.layout.edit_diary, null);
        diaryEdit = (EditText) headerView.findViewById(R.id.edit_diary);
        myPlaceView = (TextView) headerView.findViewById(R.id.my_place);
        diaryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // getTrimmedLength ignores leading and trailing whitespace, e.g. "  " gives 0 and
                // keeps the button grey and disabled, while " a " gives 1.
                int length = TextUtils.getTrimmedLength(s);
                if (length == 0) {
                    publishButton.setEnabled(false);
                    publishButton.setTextColor(Color.GRAY);
                } else {
                    publishButton.setEnabled(true);
                    publishButton.setTextColor(getResources().getColor(R.color.title));
                }
            }
        });
        diaryEdit.requestFocus();
        // On older platform versions, ListView accepts header views only before setAdapter, which
        // this class calls in loadData.
        listView.addHeaderView(headerView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        publishButton.setOnClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Reuses an existing list when one is already set, so the adapter and the field point at
        // the same object.
        if (memos == null)
            memos = new ArrayList<Memo>();
        adapter = new PublishDiaryListAdapter(this, memos, R.layout.diary_listitem);
        listView.setAdapter(adapter);
        // beforeTime 0 makes refreshMemos clear the list before adding the first page.
        refreshMemos(0, 0);
    }

    /**
     * Appends the page of memos before beforeTime (request type 1) and hides the bottom waiting
     * view; unlike refreshMemos, it never clears the list and passes no dialog to the helper.
     */
    private void loadMemos(long beforeTime) {
        MemoListRequest request = new MemoListRequest(getApplicationContext(), ""
                + placeId, beforeTime, 1);
        HttpHelper.getWithDialog(this, request.buildUrl(),
                new TypeToken<MemoListResponsor>() {
                }, new FutureCallback<MemoListResponsor>() {
                    @Override
                    public void onCompleted(Exception e, MemoListResponsor result) {
                        // Hidden on every completion, success or failure.
                        waitingView.setVisibility(View.GONE);
                        if (result != null && result.result) {
                            memos.addAll(result.memo_list);
                            adapter.notifyDataSetChanged();
                            memoCount = result.memo_list.size();
                            // A page of fewer than 30 means the end was reached, e.g. 12 results
                            // set hasMore false, while exactly 30 leaves it true for another load.
                            if (result.memo_list.size() < 30) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }
                        } else {
                            // A null result or a false result flag sets hasMore true, so the next
                            // bottom reach retries.
                            hasMore = true;
                        }
                    }
                }, null);
    }

    /**
     * Same page fetch as loadMemos but with a caller-chosen type and the loading dialog; when
     * beforeTime is 0, the list is cleared before the page is added, so it replaces rather than
     * appends.
     */
    private void refreshMemos(long beforeTime, int type) {
        MemoListRequest request = new MemoListRequest(getApplicationContext(), "" + placeId,
                beforeTime, type);
        HttpHelper.getWithDialog(this, request.buildUrl(),
                new TypeToken<MemoListResponsor>() {
                }, new FutureCallback<MemoListResponsor>() {
                    @Override
                    public void onCompleted(Exception e, MemoListResponsor result) {
                        // Dismissed on every completion, before the result is checked.
                        mLoadingDialog.dismiss();
                        if (result != null && result.result) {
                            if (beforeTime == 0)
                                memos.clear();
                            memos.addAll(result.memo_list);
                            memoCount = result.memo_list.size();
                            adapter.notifyDataSetChanged();
                            if (result.memo_list.size() < 30) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }
                        } else {
                            hasMore = true;
                        }
                    }
                }, mLoadingDialog);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_img_left:
                // Hands the current list to AppHelper.memos before closing, the same as the back
                // key does.
                AppHelper.memos = memos;
                finish();
                break;
            case R.id.btn_right:
                // Publishing requires MainActivity.loggedIn; otherwise a toast is shown and
                // nothing opens.
                if (!MainActivity.loggedIn) {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(this, PublicDiscussActivity.class);
                intent.putExtra("bundle_key_post_type", 0);
                // Place extras are copied from this activity's own intent; placeId defaults to -1
                // here, which PublicDiscussActivity's submitPost treats as no place and refuses to
                // send.
                intent.putExtra("bundle_key_placeId", getIntent().getLongExtra("bundle_key_placeId", -1));
                intent.putExtra("bundle_key_place_name", getIntent().getStringExtra("bundle_key_place_name"));
                intent.putExtra("bundle_key_placeId_address", getIntent().getStringExtra("bundle_key_placeId_address"));
                // The header's draft becomes the prefill that PublicDiscussActivity shows and
                // compares against in confirmExit.
                intent.putExtra("bundle_key_beizhu", diaryEdit.getText().toString());
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // True when the last visible row is the last item, i.e. the list is at the bottom; e.g.
        // rows 20 to 29 visible out of 30 gives 20 + 10 == 30.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (hasMore) {
                waitingView.setVisibility(View.VISIBLE);
                // A zero memoCount (last page empty) shows the waiting view but sends nothing;
                // otherwise the last memo's create_time is the cursor for the next page, and
                // hasMore stays cleared until that response sets it again.
                if (memoCount != 0) {
                    loadMemos(memos.get(memos.size() - 1).create_time);
                    hasMore = false;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a non-empty list sets a result: its first memo is returned under "MEMO" with result
        // code 1.
        if (memos.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("MEMO", memos.get(0));
            setResult(1, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled like the back button; true is returned for every key, so no key reaches default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppHelper.memos = memos;
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // data may be null, e.g. when the child finishes without a result, so the parcel
                // is read only when present; a Discuss only triggers a redraw, and memos itself is
                // unchanged.
                Discuss discuss = data != null ? (Discuss) data.getParcelableExtra("bundle_key_new_discuss") : null;
                if (discuss != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
