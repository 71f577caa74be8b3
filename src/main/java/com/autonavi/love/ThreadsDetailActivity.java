/*
 * Shows one discussion post, its comments and its favour state, and lets the user favour or
 * unfavour the post, reply to it, and delete the post or their own comments. onCreate reads the
 * post id and the current user's profile from the launching intent, wires the views and calls
 * loadComments. Its callback fills the header through addDiscussHeader, builds a ReplyAdapter and
 * seeds the shared fields bbs, replyCount and favourCount, which later clicks, pull-to-refresh,
 * reply results and deletions keep updating. Every network callback passes through checkResult
 * before it touches state. Leaving through back or the back button returns the post and both
 * counts with result code 3. Deleting the post also returns code 3, with a deletion flag set.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Reply;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsCancelFavourRequest;
import com.autonavi.server.aos.request.BbsCommentDelRequest;
import com.autonavi.server.aos.request.BbsCommentsRequest2;
import com.autonavi.server.aos.request.BbsDelRequest;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.CommentsResponsor;
import com.autonavi.server.aos.responsor.DelCommentsResponsor;
import com.autonavi.server.aos.responsor.DelDiscussResponsor;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ThreadsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so they are shared by every instance of this activity; onCreate starts a new thread
     * and handler each time and overwrites both, and onDestroy quits the looper and clears them.
     */
    public static HandlerThread workerThread;
    public static Handler workerHandler;
    private PullToRefreshListView listView;
    private PinnedSectionListView pinnedListView;
    /**
     * Null until the first successful loadComments response builds it; refreshComments checks for
     * null before it swaps in new comments.
     */
    public ReplyAdapter replyAdapter;
    /**
     * Inflated once in onCreate so its child views can be found early, but it is only added to the
     * list as a header after the first successful load, in addDiscussHeader.
     */
    private LinearLayout discussHeader;
    private DisplayImageOptions imageOptions;
    /**
     * -1 when the intent has no id; loadComments and refreshComments send no request while it is
     * negative.
     */
    private long bbsId;
    /**
     * Millisecond timestamp sent with each comments request; it starts at 0, so the first request
     * uses the current time, and it is reset to now after each successful response.
     */
    private long lastLoadTime;
    /**
     * Post from the last successful load; onClick ignores every click while it is null, and
     * finishWithResult returns it as is.
     */
    private Discuss bbs;
    /**
     * favourCountView is not set in onCreate but in addDiscussHeader, which runs before any code
     * that writes to it.
     */
    private TextView favourCountView, hideNameView, commentCountView, levelNameView;
    public ImageView avatarView;
    private ImageView favourIcon;
    private ImageView favourAvatar0, favourAvatar1, favourAvatar2, favourAvatar3, levelImageView;
    private LinearLayout favoriteContainer;
    private Button backButton, deleteButton;
    /**
     * Profile passed in by the caller; its uid is compared with post and comment authors to decide
     * which delete buttons are shown.
     */
    private Profile currentUser = null;

    public RelativeLayout replyLayout;
    private TextView titleView;

    private Profile bbsAuthor = null;
    /**
     * Replaced by the server's list on each successful load; showFavourAvatars shows at most four
     * of its entries.
     */
    public List<Favorite> favourUsers = new ArrayList<Favorite>();
    /**
     * The four avatar slots, in order; showFavourAvatars appends them again on every call, so
     * indices 0 to 3 always point at the same four views.
     */
    public List<ImageView> favourAvatars = new ArrayList<ImageView>();
    /**
     * Local counters seeded from the server on load and then adjusted by replies, comment
     * deletions and favour changes; finishWithResult hands both back to the caller.
     */
    private int replyCount = 0;
    private int favourCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_threads_detail);
        // Defaults to -1 so a missing extra fails the bbsId < 0 guards later.
        bbsId = this.getIntent().getLongExtra("bundle_key_bbsId", -1);
        currentUser = getIntent().getParcelableExtra("bundle_key_profile");
        listView = (PullToRefreshListView) findViewById(R.id.threads_list);
        // The pull-to-refresh wrapper holds the real PinnedSectionListView; headers and footers
        // are added to that inner view.
        pinnedListView = listView.getRefreshableView();
        // Avatars are cached in memory and on disk; every avatar load on this screen shares these
        // options.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

        replyLayout = (RelativeLayout) findViewById(R.id.reply_layout);
        // Both the reply bar and its edit field go to onClick, which opens the reply screen for
        // either one.
        replyLayout.setOnClickListener(this);
        findViewById(R.id.post_content_edit).setOnClickListener(this);

        workerThread = new HandlerThread("closeThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Inflated with no parent, so its layout params come from the list once it is added as a
        // header.
        discussHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.discuss_reply_detail, null);

        LinearLayout emptyListBottom = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.list_bottom, null);

        // Passing false for isSelectable keeps the bottom footer from reacting to clicks or
        // selection.
        pinnedListView.addFooterView(emptyListBottom, null, false);

        favoriteContainer = (LinearLayout) discussHeader.findViewById(R.id.favorite_btn_content);
        avatarView = (ImageView) discussHeader.findViewById(R.id.discuss_avatar);
        favourAvatar0 = (ImageView) discussHeader.findViewById(R.id.favorite_user_icon0);
        favourAvatar1 = (ImageView) discussHeader.findViewById(R.id.favorite_user_icon1);
        favourAvatar2 = (ImageView) discussHeader.findViewById(R.id.favorite_user_icon2);
        favourAvatar3 = (ImageView) discussHeader.findViewById(R.id.favorite_user_icon3);
        favourIcon = (ImageView) discussHeader.findViewById(R.id.favorite_icon);
        commentCountView = (TextView) discussHeader.findViewById(R.id.comment_info);
        hideNameView = (TextView) discussHeader.findViewById(R.id.hide_name);
        deleteButton = (Button) discussHeader.findViewById(R.id.del_bbs);

        // The delete button only becomes visible in the load callback, and only when the current
        // user wrote the post.
        deleteButton.setOnClickListener(this);
        discussHeader.findViewById(R.id.ll_comment_praise).setOnClickListener(this);

        levelNameView = (TextView) discussHeader.findViewById(R.id.level_name);
        levelImageView = (ImageView) discussHeader.findViewById(R.id.level_image);

        titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText("日记");
        backButton = (Button) findViewById(R.id.btn_left);
        // The title-bar back button and the hardware back key both go through finishWithResult, so
        // the caller always receives the current counts.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        // The wrapper is passed on so refreshComments can end the refresh animation and set its
        // last-updated label.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
                refreshComments(refreshView);
            }
        });
        // First load; until it succeeds there is no header, no adapter, and clicks are ignored.
        loadComments();
    }

    public void loadComments() {
        // Guards against being called before onCreate has found the list.
        if (listView == null) {
            return;
        }
        mLoadingDialog.dismiss();
        // With no post id or no network, no request is sent and the screen stays empty.
        if (bbsId < 0 || !HttpHelper.isNetworkAvailable(this, false)) {
            return;
        }

        // The stored time is only replaced when it is unset; for example a first call with
        // lastLoadTime 0 sends the current time.
        lastLoadTime = (lastLoadTime <= 0) ? System.currentTimeMillis() : lastLoadTime;
        BbsCommentsRequest2 request = new
                BbsCommentsRequest2(this, bbsId, lastLoadTime, 1,
                4);
        // Unlike refreshComments, this request passes the loading dialog to getWithDialog.
        HttpHelper.getWithDialog(this,
                request
                        .buildUrl(), new TypeToken<CommentsResponsor>() {
                }, new FutureCallback<CommentsResponsor>() {
                    @Override
                    public void onCompleted(Exception e, CommentsResponsor result) {
                        handleResponse(e, result);
                    }

                    public void handleResponse(Exception e, CommentsResponsor result) {
                        if (checkResult(e, result)) {
                            // The callback expects result.bbs to be present whenever checkResult
                            // succeeds, since its profile and counts are read right away.
                            bbs = result.bbs;
                            bbsAuthor = bbs.profile;
                            // Fills the header from the post and adds it to the list; this happens
                            // once per successful load.
                            addDiscussHeader(discussHeader, bbs);
                            List<Reply> list = result.comments;
                            // favourUsers keeps its previous list when the response has no post.
                            if (result.bbs != null) {
                                favourUsers = result.favour_users;
                            }
                            showFavourAvatars();
                            commentCountView.setText(result.bbs.comment_count + "");
                            replyCount = result.bbs.comment_count;

                            // favourCountView was assigned by addDiscussHeader just above, so it
                            // is set by this point.
                            if (favourUsers != null) {
                                favourCountView.setText(bbs.favour_count + "");
                            }
                            favourCount = bbs.favour_count;

                            // is_favour equal to 1 means the current user already favoured the
                            // post; the header click reads the same flag to choose between
                            // cancelling and favouring.
                            if (bbs.is_favour == 1) {
                                favourIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.approve_icon_red));
                            } else {
                                favourIcon.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.approve_icon));
                            }

                            // Every uid is null-checked before the comparison; when they differ,
                            // the delete button keeps its layout visibility.
                            if (bbsAuthor != null
                                    && currentUser != null && bbsAuthor.uid != null
                                    && currentUser.uid != null
                                    && bbsAuthor.uid.equals(currentUser.uid)) {

                                deleteButton.setVisibility(View.VISIBLE);
                            }

                            if (result.bbs.profile != null && result.bbs.profile.level != null) {
                                // levelNames is indexed by level minus one; for example level 3
                                // shows levelNames[2] followed by "Lv3", and the drawable uses the
                                // same index 2.
                                levelNameView.setText(AppHelper.levelNames[result.bbs.profile.level.level - 1] + "Lv" + result.bbs.profile.level.level + "");
                                levelImageView.setImageDrawable(AppHelper.getLevelDrawable(ThreadsDetailActivity.this, result.bbs.profile.level.level - 1));
                            }

                            // A new adapter is built on each successful load, replacing any
                            // earlier one along with its list.
                            replyAdapter = new ReplyAdapter(result.bbs, list);
                            listView.setAdapter(replyAdapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                }
                            });

                            // Returning false leaves long presses unconsumed.
                            listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    return false;
                                }
                            });

                            // The header avatar opens the author's profile only when
                            // setProfileClick's conditions hold.
                            setProfileClick(avatarView, bbs.profile);
                            // Moved forward only on success, so a failed load keeps the previous
                            // timestamp for the next request.
                            lastLoadTime = System.currentTimeMillis();
                        }
                        // Dismissed after both success and failure.
                        mLoadingDialog.dismiss();
                    }
                }, mLoadingDialog);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler was built on the worker thread's looper, so quitting it stops that thread's
        // message loop; both static fields are cleared so a later onCreate builds fresh ones.
        if (workerHandler != null) {
            workerHandler.getLooper().quit();
            workerHandler = null;
        }
        if (workerThread != null && workerThread.getLooper() != null) {
            workerThread.getLooper().quit();
            workerThread = null;
        }

    }

    public void refreshComments(final PullToRefreshBase<PinnedSectionListView> base) {
        // The first check is called with true and the second with false; when the first fails,
        // only the refresh animation is ended.
        if (!HttpHelper.isNetworkAvailable(this, true)) {
            // Ending the refresh is posted to the view's queue so it runs after the current
            // refresh dispatch returns.
            base.post(new Runnable() {
                @Override
                public void run() {
                    base.onRefreshComplete();
                }
            });
            return;
        } else if (bbsId < 0 || !HttpHelper.isNetworkAvailable(this, false)) {
            Toast.makeText(this, getResources().getString(R.string.connect_exception),
                    Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }
        lastLoadTime = (lastLoadTime <= 0) ? System.currentTimeMillis() : lastLoadTime;
        BbsCommentsRequest2 request = new
                BbsCommentsRequest2(this, bbsId, lastLoadTime, 1,
                4);
        // No loading dialog is passed here; the pull-to-refresh header shows progress instead.
        HttpHelper.get(this, request
                        .buildUrl(), new TypeToken<CommentsResponsor>() {
                }, new FutureCallback<CommentsResponsor>() {
                    @Override
                    public void onCompleted(Exception e, CommentsResponsor result) {
                        handleResponse(e, result);
                    }

                    public void handleResponse(Exception e, CommentsResponsor result) {
                        if (checkResult(e, result)) {
                            // The adapter's list is only swapped for a non-empty result, so an
                            // empty or null comment list leaves the old comments on screen; with
                            // no adapter yet, only the counts are updated.
                            if (replyAdapter != null && result.comments != null
                                    && result.comments.size() > 0) {
                                replyAdapter.replies = result.comments;
                                replyAdapter.notifyDataSetChanged();
                            }

                            commentCountView.setText(result.bbs.comment_count + "");
                            replyCount = result.bbs.comment_count;
                            lastLoadTime = System.currentTimeMillis();
                            // Today's date and time, abbreviated, become the pull header's
                            // last-updated label.
                            String label = DateUtils.formatDateTime(getApplicationContext(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                            base.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                        }
                        // The refresh is ended after both success and failure so the spinner never
                        // stays up.
                        listView.onRefreshComplete();
                        mLoadingDialog.dismiss();
                    }
                });
    }

    /**
     * Fills the header's avatar, name, time and content from the post, wires the favour button and
     * adds the header to the list; loadComments passes the bbs field itself, so discuss and bbs
     * are the same object.
     */
    private void addDiscussHeader(LinearLayout headerView, final Discuss discuss) {
        ImageView aView = (ImageView) headerView.findViewById(R.id.discuss_avatar);
        TextView tv1 = (TextView) headerView.findViewById(R.id.discuss_name);
        TextView tv2 = (TextView) headerView.findViewById(R.id.discuss_time);
        TextView tv3 = (TextView) headerView.findViewById(R.id.discuss_content);
        favourCountView = (TextView) headerView.findViewById(R.id.favorite_btn);
        // The default image is set first; the loader replaces it only when the post has an avatar
        // URL.
        aView.setImageResource(R.drawable.photo_default_list);

        if (discuss != null && discuss.profile != null && !TextUtils.isEmpty(discuss.profile.avatar)) {
            ImageLoader.getInstance().displayImage(discuss.profile.avatar, aView, imageOptions);
        }

        // A named author with an empty avatar gets the blue placeholder; an author with no
        // nickname gets the fixed anonymous label and image, a visible hide-name marker and hidden
        // level views.
        if (discuss.profile != null && !TextUtils.isEmpty(discuss.profile.nickname)) {
            tv1.setText(discuss.profile.nickname);
            if (discuss != null && discuss.profile != null && TextUtils.isEmpty(discuss.profile.avatar)) {
                aView.setImageResource(R.drawable.userinfo_avatar_blue);
            }
            hideNameView.setVisibility(View.GONE);
        } else {
            tv1.setText("匿名用户");
            hideNameView.setVisibility(View.VISIBLE);
            levelNameView.setVisibility(View.GONE);
            levelImageView.setVisibility(View.GONE);
            aView.setImageResource(R.drawable.dicuss_hide_image);
        }

        // create_time is in seconds and is scaled to milliseconds; for example 1400000000 becomes
        // 1400000000000.
        tv2.setText(TimeFormatter.formatTime(discuss.create_time * 1000l));
        tv3.setText(discuss.content);
        // Captured because the click listener below needs a final reference.
        final TextView countView = favourCountView;
        favoriteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favour action runs only when AppHelper.ensureLoggedIn returns false; onClick
                // gates replying with the same test.
                if (!AppHelper.ensureLoggedIn(ThreadsDetailActivity.this)) {

                    // The favour callbacks change bbs.is_favour, which is this same object, so
                    // each click sees the state left by the previous one.
                    if (discuss.is_favour == 1) {
                        cancelFavour(discuss);
                    } else {
                        favourBbs(countView, discuss.bbs_id);
                    }

                }

            }
        });

        // Added as a non-selectable header, so list item clicks and selection skip it.
        pinnedListView.addHeaderView(headerView, null, false);
    }

    /**
     * On success the count is raised locally rather than read from the server, the post is marked
     * favoured and the icon turns red; on failure the plain icon is restored and a toast is shown.
     */
    private void favourBbs(final TextView countView, long bbsId) {
        BbsFavourRequest request = new BbsFavourRequest(this, bbsId);
        HttpHelper.get(this, request
                        .buildUrl(), new TypeToken<FavoritePublishResponsor>() {
                }, new FutureCallback<FavoritePublishResponsor>() {
                    @Override
                    public void onCompleted(Exception e, FavoritePublishResponsor result) {
                        handleFavour(e, result);
                    }

                    public void handleFavour(Exception e, FavoritePublishResponsor result) {
                        if (checkResult(e, result)) {
                            favourIcon.setImageDrawable(getResources().getDrawable(
                                    R.drawable.approve_icon_red));
                            favourCount++;
                            bbs.is_favour = 1;
                            favourCountView.setText(favourCount + "");
                        } else {
                            favourIcon.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.approve_icon));
                            Toast.makeText(ThreadsDetailActivity.this, "提交失败，请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Mirror of favourBbs: on success the icon goes back to plain, the local count drops by one,
     * the post is marked not favoured and a confirmation toast is shown.
     */
    private void cancelFavour(final Discuss discuss) {
        BbsCancelFavourRequest request = new BbsCancelFavourRequest(this, discuss.bbs_id);
        HttpHelper.get(this, request
                        .buildUrl(), new TypeToken<FavoritePublishResponsor>() {
                }, new FutureCallback<FavoritePublishResponsor>() {
                    @Override
                    public void onCompleted(Exception e, FavoritePublishResponsor result) {
                        handleFavour(e, result);
                    }

                    public void handleFavour(Exception e, FavoritePublishResponsor result) {
                        if (checkResult(e, result)) {
                            favourIcon.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.approve_icon));
                            favourCount--;
                            favourCountView.setText(favourCount + "");
                            bbs.is_favour = 0;

                            Toast.makeText(ThreadsDetailActivity.this, "取消赞成功!",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ThreadsDetailActivity.this, "提交失败，Toast请稍后重试",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    // Failures with code 25 are not reported to the user
    private boolean checkResult(Exception e, AosResponsor result) {
        // When e is null, result must be non-null, because its result flag is read right away.
        boolean success = false;
        if (e != null) {
            // A transport error shows the generic connection message; server-side failures show
            // the server's own message instead.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.connect_exception),
                    Toast.LENGTH_LONG
            ).show();
        } else if (result.result) {
            success = true;
        } else {
            if (result.code != 25) {
                Toast.makeText(getApplicationContext(), result.message, Toast.LENGTH_SHORT).show();
            }
        }
        return success;
    }

    /**
     * Shows up to four favouring users' avatars, in list order, in the four header slots.
     */
    public void showFavourAvatars() {
        favourAvatars.add(favourAvatar0);
        favourAvatars.add(favourAvatar1);
        favourAvatars.add(favourAvatar2);
        favourAvatars.add(favourAvatar3);

        // With no favour list, all four slots keep their layout visibility.
        if (favourUsers == null) {
            return;
        }
        // Both branches run the same loop; the bound is the list size capped at four, so for
        // example six users fill all four slots and the last two are not shown.
        if (favourUsers.size() <= 4) {

            for (int i = 0; i < favourUsers.size(); i++) {
                Favorite favorite = favourUsers.get(i);
                // A missing entry, profile or avatar URL gets the blue placeholder instead of a
                // loaded image.
                if (favorite == null || favorite.profile == null || favorite.profile.avatar == null) {
                    favourAvatars.get(i).setImageResource(R.drawable.userinfo_avatar_blue);
                    favourAvatars.get(i).setVisibility(View.VISIBLE);
                } else {
                    favourAvatars.get(i).setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(favorite.profile.avatar,
                            favourAvatars.get(i), imageOptions);
                }
            }

        } else {

            for (int i = 0; i < 4; i++) {
                Favorite favorite = favourUsers.get(i);
                if (favorite == null || favorite.profile == null || favorite.profile.avatar == null) {
                    favourAvatars.get(i).setImageResource(R.drawable.userinfo_avatar_blue);
                    favourAvatars.get(i).setVisibility(View.VISIBLE);
                } else {
                    favourAvatars.get(i).setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(favorite.profile.avatar,
                            favourAvatars.get(i), imageOptions);
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every click handled here is ignored until a load has succeeded.
        if (bbs == null) {
            return;
        }
        final long bbs_id = bbs.bbs_id;
        switch (v.getId()) {
            case R.id.ll_comment_praise:
                final Intent profileIntent = new Intent(ThreadsDetailActivity.this,
                        BbsVisitorsActivity.class);
                // This screen receives the id and the favour count as strings, while the reply
                // screen below receives the id as a long.
                profileIntent.putExtra("bundle_key_bbsId", bbs_id + "");
                profileIntent.putExtra("bundle_key_praise_num", favourCount + "");
                startActivity(profileIntent);
                break;
            case R.id.post_content_edit:
            case R.id.reply_layout:
                if (!AppHelper.ensureLoggedIn(this)) {
                    final Intent intent0 = new Intent(ThreadsDetailActivity.this,
                            DiscussReplyActivity.class);
                    intent0.putExtra("bundle_key_bbsId", bbs_id);
                    // Request code 2 is matched in onActivityResult to insert the posted reply.
                    startActivityForResult(intent0, 2);
                }
                break;
            case R.id.del_bbs:
                // The first listener only closes the dialog; the second closes it and then deletes
                // the post.
                DialogHelper.showDialog(this, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogHelper.dismissDialog();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogHelper.dismissDialog();
                                deleteBbs(bbs);
                            }
                        }, "", "您确定要删除么?", "取消",
                        "确定"

                );

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2, from the reply screen, is handled; any other code is only passed to
        // the superclass.
        switch (requestCode) {
            case 2:
                final Reply reply = data.getParcelableExtra("bundle_key_post_reply");
                if (reply != null) {
                    // The new reply is put at the top of the list, and the local count is raised
                    // without asking the server.
                    replyAdapter.replies.add(0, reply);
                    replyAdapter.notifyDataSetChanged();
                    replyCount++;
                    commentCountView.setText(replyCount + "");
                }
                break;
        }
    }

    /**
     * On success the deleted post is returned with result code 3 and the deletion flag set to
     * true, and the screen closes; code 3 is also used by finishWithResult, so the caller has to
     * check that flag.
     */
    private void deleteBbs(final Discuss discuss) {
        BbsDelRequest request=new BbsDelRequest(this,discuss.bbs_id);
        HttpHelper.get(this, request
                .buildUrl(), new TypeToken<DelDiscussResponsor>() {
        }, new FutureCallback<DelDiscussResponsor>() {
            @Override
            public void onCompleted(Exception e, DelDiscussResponsor result) {
                handleDelete(e, result);
            }

            public void handleDelete(Exception e, DelDiscussResponsor result) {
                if (checkResult(e, result)) {
                    Toast.makeText(ThreadsDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();

                    Intent delIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_key_post_reply_discuss", discuss);
                    delIntent.putExtras(bundle);
                    delIntent.putExtra("bundle_key_rdel_discuss", true);
                    setResult(3, delIntent);
                    finish();

                } else {
                    Toast.makeText(ThreadsDetailActivity.this, "提交失败，Toast请稍后重试",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Returns true for every key, so all key events are consumed here; only back does anything,
     * through finishWithResult.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return true;
    }

    /**
     * If no load succeeded, bbs is null and the caller receives a null post together with the zero
     * counts.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_post_reply_discuss", bbs);
        intent.putExtras(bundle);
        intent.putExtra("bundle_key_reply_num", replyCount);
        intent.putExtra("bundle_key_reply_praise_num", favourCount);
        setResult(3, intent);
        finish();
    }

    /**
     * Comment list adapter; it also satisfies PinnedSectionListView's adapter interface, but no
     * view type is ever pinned.
     */
    public class ReplyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        public List<Reply> replies;
        private LayoutInflater inflater;
        private Discuss bbs;

        /**
         * A null comment list becomes an empty one, so getCount and getView never see null; the
         * list object itself is shared, so outside changes to replies show up after
         * notifyDataSetChanged.
         */
        public ReplyAdapter(Discuss bbs, List<Reply> comments) {
            if (bbs != null) {
                this.bbs = bbs;
            }
            if (comments != null) {
                replies = comments;
            } else {
                replies = new ArrayList<Reply>();
            }

            inflater = getLayoutInflater();
        }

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
            // The position is used as the id, so ids move when replies are inserted or removed.
            return position;
        }

        // Every position maps to view type 1
        @Override
        public int getItemViewType(int position) {
            return (position % 1 == 0 ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {
            // The count has to be larger than every value getItemViewType returns; since that is
            // always 1, a count of 2 is the minimum.
            return 2;
        }

        /**
         * Holds each row's child views, stored as the row's tag so recycled rows skip the
         * findViewById calls.
         */
        class ReplyViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView timeView;
            TextView contentView;
            TextView levelNameView;
            ImageView levelImageView;
            Button deleteButton;
            TextView hideNameView;
        }

        /**
         * Rows are recycled, so every branch below sets visibility, images and listeners again;
         * otherwise a row would keep the state of the comment it showed before.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            ReplyViewHolder viewHolder;
            String time;
            if (convertView == null) {
                viewHolder = new ReplyViewHolder();
                convertView = inflater.inflate(R.layout.poi_threads_list_item, parent, false);
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.discuss_avatar);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.discuss_name);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.discuss_time);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.discuss_content);
                viewHolder.levelNameView = (TextView) convertView.findViewById(R.id.level_name);
                viewHolder.levelImageView = (ImageView) convertView.findViewById(R.id.level_image);
                viewHolder.deleteButton = (Button) convertView.findViewById(R.id.del_bbs);
                viewHolder.hideNameView = (TextView) convertView.findViewById(R.id.hide_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ReplyViewHolder) convertView.getTag();
            }

            final Reply reply = getReply(position);
            // Reset first so a recycled row never shows the previous comment's avatar while the
            // new one loads.
            viewHolder.avatarView.setImageResource(R.drawable.photo_default_list);
            if (reply.profile != null
                    && !TextUtils.isEmpty(reply.profile.avatar)) {
                ImageLoader.getInstance().displayImage(reply.profile.avatar, viewHolder.avatarView,
                        imageOptions);
            } else {
                viewHolder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
            }
            if (reply != null && reply.profile != null && !TextUtils.isEmpty(reply.profile.avatar)) {
                ImageLoader.getInstance().displayImage(reply.profile.avatar, viewHolder.avatarView, imageOptions);
            }

            // Named commenters get level views and a clickable avatar; anonymous ones get the
            // fixed label, the anonymous image, a hide-name marker and hidden level views.
            if (reply.profile != null
                    && !TextUtils.isEmpty(reply.profile.nickname)) {
                viewHolder.nameView.setText(reply.profile.nickname);
                if (ThreadsDetailActivity.this.bbs != null && reply.profile != null && TextUtils.isEmpty(reply.profile.avatar)) {
                    viewHolder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
                }

                viewHolder.hideNameView.setVisibility(View.GONE);
                viewHolder.avatarView.setClickable(true);
                viewHolder.levelNameView.setVisibility(View.VISIBLE);
                viewHolder.levelImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setText("匿名用户");
                viewHolder.avatarView.setImageResource(R.drawable.dicuss_hide_image);
                // In the anonymous branch the avatar is made unclickable, so a listener left over
                // from a recycled row does not fire.
                viewHolder.avatarView.setClickable(false);
                viewHolder.hideNameView.setVisibility(View.VISIBLE);
                viewHolder.levelNameView.setVisibility(View.GONE);
                viewHolder.levelImageView.setVisibility(View.GONE);
            }
            if (reply.profile != null
                    && !TextUtils.isEmpty(reply.profile.nickname)) {
                viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ThreadsDetailActivity.this, ProfileActivity.class);
                        Friendship friendship = new Friendship();
                        friendship.setProfile(reply.profile);
                        intent.putExtra("friendship", friendship);
                        startActivity(intent);
                    }
                });
            }
            if (reply.profile != null && reply.profile.nickname != null) {
                viewHolder.nameView.setText(reply.profile.nickname);
            }

            // Same level-minus-one indexing as the header, with the text color also chosen by that
            // index.
            if (reply.profile != null && reply.profile.level != null) {
                viewHolder.levelNameView.setText(AppHelper.levelNames[reply.profile.level.level - 1] + "Lv" + reply.profile.level.level + "");
                viewHolder.levelImageView.setImageDrawable(AppHelper.getLevelDrawable(ThreadsDetailActivity.this, reply.profile.level.level - 1));
                viewHolder.levelNameView.setTextColor(AppHelper.getLevelColor(ThreadsDetailActivity.this, reply.profile.level.level - 1));
            }
            // The delete button is shown only on the current user's own comments and is hidden
            // again on every other row, including recycled ones.
            if (reply.profile != null && currentUser != null && reply.profile.uid != null &&
                    currentUser.uid != null
                    && reply.profile.uid.equals(currentUser.uid)) {

                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showDialog(ThreadsDetailActivity.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DialogHelper.dismissDialog();
                                        // The loading dialog is shown before the request and
                                        // passed to getWithDialog, and it is dismissed in the
                                        // callback whatever the outcome.
                                        mLoadingDialog.show("请稍后...");
                                        BbsCommentDelRequest responsor = new BbsCommentDelRequest
                                                (ThreadsDetailActivity.this, reply.comment_id);
                                        HttpHelper.getWithDialog(ThreadsDetailActivity.this,
                                                responsor
                                                        .buildUrl(), new TypeToken<DelCommentsResponsor>() {
                                        }, new FutureCallback<DelCommentsResponsor>() {
                                            @Override
                                            public void onCompleted(Exception e, DelCommentsResponsor result) {
                                                handleDelComment(e, result);
                                            }

                                            public void handleDelComment(Exception e,
                                                                         DelCommentsResponsor result) {
                                                if (checkResult(e, result)) {
                                                    Toast.makeText(ThreadsDetailActivity.this, "删除成功",
                                                            Toast.LENGTH_SHORT).show();
                                                    // The reply object captured for this row is removed
                                                    // from the shared list, and the local count is
                                                    // lowered without asking the server.
                                                    replies.remove(reply);
                                                    replyCount--;
                                                    commentCountView.setText(replyCount + "");
                                                    notifyDataSetChanged();
                                                } else {
                                                    Toast.makeText(ThreadsDetailActivity.this, "提交失败，请稍后重试",
                                                            Toast.LENGTH_SHORT).show();

                                                }
                                                mLoadingDialog.dismiss();
                                            }
                                        }, mLoadingDialog);

                                    }
                                }, "", "您确定要删除么?", "取消",
                                "确定"

                        );
                    }
                });
            } else {
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

            // A create_time of 0 shows a fixed placeholder text; any other value is taken as
            // seconds and scaled to milliseconds.
            time = 0 != reply.create_time ? TimeFormatter.formatTime(reply.create_time * 1000l)
                    : "未知";

            viewHolder.timeView.setText(time);

            viewHolder.contentView.setText(reply.content);

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // No view type is pinned, so the list never shows sticky section headers.
            return false;
        }
    }

    /**
     * Opens the profile screen for the given profile, but only when it has a non-null avatar and a
     * non-empty nickname; otherwise no listener is attached and the view keeps whatever listener
     * it had.
     */
    public void setProfileClick(final View aView, final Profile profile) {
        if (profile != null && profile.avatar != null && !TextUtils.isEmpty(profile.nickname)) {
            aView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ThreadsDetailActivity.this, ProfileActivity.class);
                    Friendship friendship = new Friendship();
                    friendship.setProfile(profile);
                    intent.putExtra("friendship", friendship);
                    startActivity(intent);
                }
            });
        }
    }

}
