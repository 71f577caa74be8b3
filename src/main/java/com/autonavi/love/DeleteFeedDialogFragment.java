/*
 * Shows a centred confirm dialog over a BbsDynamicActivity and, on confirm, deletes the activity's
 * stayInfo feed in two ways: through the engine's deleteStay and through a
 * StayFootprintRemoveRequest sent to the server. When the server reports success, the local
 * StayDao row is removed and matching entries leave MainActivity's footprint list. The host
 * activity is then finished. Unlike DeleteDynamicDialogFragment, it reads no arguments: the feed
 * and its poi come from the host. The host's mLoadingDialog is dismissed by the server callback,
 * by onCallback, or at once when there is no network.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.core.EngineFacade;
import com.autonavi.love.data.Feed;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.StayFootprintRemoveRequest;
import com.autonavi.server.aos.responsor.DelCommentsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class DeleteFeedDialogFragment extends DialogFragment implements View.OnClickListener, CallbackListener {
    private BbsDynamicActivity bbsActivity;
    /**
     * Captured from the host when the dialog is created; the server callback reads
     * bbsActivity.stayInfo again, not this field.
     */
    private Feed feed;
    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException unless the host is a BbsDynamicActivity; the feed, loading
        // dialog and finish() all come from it.
        bbsActivity = (BbsDynamicActivity)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null stayInfo makes confirm skip both deletes and only dismiss.
        feed = bbsActivity.stayInfo;
        mainActivity = (MainActivity)MyApplication.fragmentActivity;

        Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
        dialog.setContentView(R.layout.delete_confirm);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView title = (TextView)dialog.findViewById(R.id.description);
        title.setText("您确认要删除此条记录吗 ?");
        dialog.findViewById(R.id.sub_description).setVisibility(View.GONE);

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        TextView confirm = (TextView)dialog.findViewById(R.id.confirm);
        confirm.setText("删除");
        confirm.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel falls through to default, so it only dismisses the dialog.
            case R.id.confirm: {
                bbsActivity.mLoadingDialog.show();
                // The fragment tagged "FeedDetailFragment" receives the engine's result; it is
                // null if that fragment is not in the host.
                CallbackListener listener = (CallbackListener)bbsActivity.getSupportFragmentManager().findFragmentByTag("FeedDetailFragment");
                if (null != feed) {
                    EngineFacade.getExistingInstance().getEngineState().deleteStay(feed.stay_id, listener);
                    deleteFeed();
                }
                break;
            }
            default:
                break;
        }

        // Runs for both buttons; the server callback works through bbsActivity and mainActivity,
        // not through the dialog.
        dismiss();
    }

    private void deleteFeed() {

        bbsActivity.mLoadingDialog.show();

        // Without a network the loading dialog is closed and no server request is sent, though the
        // engine delete has already started.
        if (HttpHelper.isNetworkAvailable(bbsActivity, false)) {

            bbsActivity.mLoadingDialog.setMessage("正在处理...");
            bbsActivity.mLoadingDialog.show();

            StayFootprintRemoveRequest request = new StayFootprintRemoveRequest(
                    bbsActivity,
                    bbsActivity.stayInfo.poi.place_id,
                    MainActivity.ixnoriaUid);

            HttpHelper.getWithDialog(bbsActivity, request.buildUrl(), new TypeToken<DelCommentsResponsor>() {},
                    new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result) {
                            handleResult(e, (DelCommentsResponsor) result);
                        }

                        public void handleResult(Exception e, DelCommentsResponsor responsor) {
                            bbsActivity.mLoadingDialog.dismiss();
                            // Success needs both a parsed response and result == true; otherwise a
                            // retry toast is shown and the host stays open.
                            if (responsor != null && responsor.result) {
                                Toast.makeText(bbsActivity, "已删除...", Toast.LENGTH_SHORT).show();

                                // The cache is opened, changed and closed around this single
                                // delete, and only when a current uid exists.
                                if (mainActivity.currentUid != null) {
                                    StayDao.getInstance().openDatabase();
                                    StayDao.getInstance().deleteFeedForUid(bbsActivity.stayInfo.stay_id, mainActivity.currentUid);
                                    StayDao.getInstance().closeDatabase();
                                }
                                // The footprint list lives in MainActivity's fragment manager, not
                                // the host's, so it is looked up there; its adapter and list must
                                // both exist.
                                final FootPrintFragment footFragment = (FootPrintFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("MyFootPrintListFragment");
                                if (footFragment != null && footFragment.footAdapter != null && footFragment.footList != null) {
                                    // The list edit and notifyDataSetChanged are posted to
                                    // MainActivity's UI thread, where that adapter's views belong;
                                    // the adapter is notified even if nothing matched.
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Feed> list = footFragment.footList;
                                            for (int i = 0; i < list.size(); i++) {
                                                if (list.get(i).stay_id == bbsActivity.stayInfo.stay_id) {
                                                    footFragment.footList.remove(i);
                                                }
                                            }
                                            footFragment.footAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                // Finishes the host on success whether or not the footprint list
                                // was found.
                                bbsActivity.finish();

                            } else {
                                Toast.makeText(bbsActivity, "提交失败，请稍后重试...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, bbsActivity.mLoadingDialog);

        } else {
            bbsActivity.mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onCallback(ServerCallbackType type, Object item) {
        bbsActivity.mLoadingDialog.dismiss();
    }

}
