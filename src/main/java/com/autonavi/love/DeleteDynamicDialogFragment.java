/*
 * Shows a centred confirm dialog and, on confirm, deletes one Dynamic in two ways: through the
 * engine's deleteStay and through a StayFootprintRemoveRequest sent to the server. When the server
 * reports success, the local StayDao row is removed and the list that opened the dialog is
 * updated; that list is picked by the "from_type" argument. The arguments must hold
 * "bundle_key_dynamic", "TAG_MODIFY_POSITION" and "from_type". The host must be a BaseActivity,
 * and MyApplication.fragmentActivity must be a MainActivity. The host's mLoadingDialog is shown on
 * confirm and dismissed by the server callback, by onCallback, or straight away when there is no
 * network.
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
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.StayFootprintRemoveRequest;
import com.autonavi.server.aos.responsor.DelCommentsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

public class DeleteDynamicDialogFragment extends DialogFragment implements View.OnClickListener, CallbackListener {
    private BaseActivity baseActivity;
    /**
     * Entry being deleted, read from the arguments; its stay supplies both stay_id and
     * poi.place_id.
     */
    public Dynamic dynamic;
    public CardRouteDynamicActivity cardRouteActivity;
    private MainActivity mainActivity;
    /**
     * Index of the entry in the list that opened the dialog; it is used to remove that row after
     * the server succeeds.
     */
    public int modifyPosition;
    /**
     * Overwritten in onCreateDialog by Bundle.getString, which returns null when the key is
     * absent, so every comparison below checks for null first.
     */
    public String fromType = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not a BaseActivity; every later step uses this
        // reference for its loading dialog and fragment manager.
        baseActivity = (BaseActivity)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments() must have been set before the dialog is shown, or this line fails.
        dynamic = args.getParcelable("bundle_key_dynamic");
        modifyPosition = args.getInt("TAG_MODIFY_POSITION");
        fromType =  args.getString("from_type");
        // Read from a static application field rather than the host, so the local-cache step can
        // reach currentUid even when the host is another activity.
        mainActivity = (MainActivity)MyApplication.fragmentActivity;

        Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
        dialog.setContentView(R.layout.delete_confirm);
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        // Wraps to the content, centres in the window, and cancels on an outside touch without
        // running any delete.
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView title = (TextView)dialog.findViewById(R.id.description);
        title.setText("您确认要删除此条记录吗 ?");
        // Only the single prompt line is shown, so the secondary text view is hidden.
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
        // The cancel button has no case of its own and falls through to default, so it only
        // dismisses.
        switch (view.getId()) {
            case R.id.confirm: {
                baseActivity.mLoadingDialog.show();
                // The fragment tagged "FeedDetailFragment" receives the engine's deleteStay
                // result; it is null when that fragment is not in the host.
                CallbackListener listener = (CallbackListener)baseActivity.getSupportFragmentManager().findFragmentByTag("FeedDetailFragment");
                if (null != dynamic) {
                    // The engine delete and the server request are both started here, and neither
                    // one waits for the other.
                    EngineFacade.getExistingInstance().getEngineState().deleteStay(dynamic.stay.stay_id, listener);
                    deleteDynamic();
                }
                break;
            }
            default:
                break;
        }

        // Runs for both buttons. The server callback uses baseActivity and this object's fields,
        // not the dialog's views, so it can still run after dismissal.
        dismiss();
    }

    private void deleteDynamic() {

        baseActivity.mLoadingDialog.show();

        // Without a network the loading dialog is closed and no server request is sent, though the
        // engine delete has already been issued.
        if (HttpHelper.isNetworkAvailable(baseActivity, false)) {

            baseActivity.mLoadingDialog.setMessage("正在处理...");
            baseActivity.mLoadingDialog.show();

            // The server removes by place_id and MainActivity.ixnoriaUid, while the local cache
            // below removes by stay_id.
            StayFootprintRemoveRequest request = new StayFootprintRemoveRequest(
                    baseActivity,
                    dynamic.stay.poi.place_id,
                    MainActivity.ixnoriaUid);

            // The loading dialog is passed as the last argument so the helper can tie it to the
            // request.
            HttpHelper.getWithDialog(baseActivity, request.buildUrl(), new TypeToken<DelCommentsResponsor>() {},
                    new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result) {
                            handleResult(e, (DelCommentsResponsor) result);
                        }

                        public void handleResult(Exception e, DelCommentsResponsor responsor) {
                            baseActivity.mLoadingDialog.dismiss();
                            // Success needs both a parsed response and result == true; the
                            // exception argument is not inspected, so any failure shows the retry
                            // toast.
                            if (responsor != null && responsor.result) {
                                Toast.makeText(baseActivity, "已删除...", Toast.LENGTH_SHORT).show();

                                // The cache is opened, changed and closed around this one delete;
                                // it is skipped when no current uid is set.
                                if (mainActivity.currentUid != null) {
                                    StayDao.getInstance().openDatabase();
                                    StayDao.getInstance().deleteFeedForUid(dynamic.stay.stay_id, mainActivity.currentUid);
                                    StayDao.getInstance().closeDatabase();
                                }
                                // "2" removes the row from MyDynamicFragment and flags
                                // NewDynamicFragment for refresh; "0" does the reverse; "4" edits
                                // the host CardRouteDynamicActivity directly. Any other value,
                                // including "" or null, updates no list.
                                if (fromType != null && "2".equals(fromType)) {
                                    MyDynamicFragment myDynamicFragment = (MyDynamicFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                                    DynamicFeedFragment newdynamicFragment = (DynamicFeedFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
                                    if (newdynamicFragment != null) {
                                        newdynamicFragment.needsRefresh = true;
                                    }
                                    if (myDynamicFragment != null) {
                                        myDynamicFragment.removeItem(modifyPosition);
                                    }
                                } else if (fromType != null && "0".equals(fromType)) {
                                    MyDynamicFragment myDynamicFragment = (MyDynamicFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
                                    DynamicFeedFragment newdynamicFragment = (DynamicFeedFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
                                    if (myDynamicFragment != null) {
                                        myDynamicFragment.needsRefresh = true;
                                    }
                                    if (newdynamicFragment != null) {
                                        newdynamicFragment.removeItem(modifyPosition);
                                    }
                                }else if(fromType!=null&&"4".equals(fromType)){
                                    cardRouteActivity = (CardRouteDynamicActivity)baseActivity;
                                    // Removes by index, so modifyPosition must still match the
                                    // row's position in dynamics.
                                    cardRouteActivity.dynamics.remove(modifyPosition);
                                    cardRouteActivity.adapter.notifyDataSetChanged();
                                }
                                // If the detail fragment tagged "FootOneDetailDialogFragment" is
                                // present, one back-stack entry is popped to leave it.
                                FeedDetailFragment fragment = (FeedDetailFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("FootOneDetailDialogFragment");
                                if (fragment != null) {
                                    baseActivity.getSupportFragmentManager().popBackStack();
                                }
                            } else {
                                Toast.makeText(baseActivity, "提交失败，请稍后重试...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, baseActivity.mLoadingDialog);
        } else {
            baseActivity.mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onCallback(ServerCallbackType type, Object item) {
        // Dismisses the host's loading dialog whatever the type or item.
        baseActivity.mLoadingDialog.dismiss();
    }

}
