/*
 * Shows a bottom menu of actions for the Dynamic passed in the fragment arguments under
 * "bundle_key_dynamic". onCreateDialog compares the dynamic's author uid with the current friend's
 * uid and shows the position-correction and erase buttons only when they match. onClick hands the
 * same arguments bundle to a follow-up dialog fragment, or opens UserStayListActivity for the
 * dynamic's place, and then closes this menu. The activity field is set in onAttach, which must
 * run before either method, because both use it.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.helper.FriendshipManager;

public class DynamicMenuDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach; onCreateDialog uses it for the cancel label and onClick for fragment
     * transactions and the Intent.
     */
    private FragmentActivity activity;
    public Bundle arguments;
    /**
     * onCreateDialog only ever sets this to true, never back to false.
     */
    public Boolean isOwnDynamic = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so onClick can pass this exact bundle to the next dialog.
        arguments = getArguments();
        Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
        dialog.setContentView(R.layout.bbs_setting_menu);

        Dynamic dynamic = arguments.getParcelable("bundle_key_dynamic");
        String currentUserId = FriendshipManager.getInstance().getCurrentFriend().uid;
        // The bundle must hold a dynamic with from_user set. Equal uid strings mark the dynamic as
        // the current user's own.
        if (dynamic.from_user.uid.equals(currentUserId)) {
            isOwnDynamic = true;
        }

        dialog.setCanceledOnTouchOutside(true);
        // Full width, content height and bottom gravity make the dialog a strip along the bottom
        // of the screen.
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        Button choiceOne = (Button) dialog.findViewById(R.id.choice_one);
        choiceOne.setText("修正位置");
        choiceOne.setOnClickListener(this);
        Button choiceTwo = (Button) dialog.findViewById(R.id.choice_two);
        choiceTwo.setText("修改备注");
        choiceTwo.setOnClickListener(this);
        // Choice two is hidden in both branches below, so it never appears.
        choiceTwo.setVisibility(View.GONE);
        Button choiceThree = (Button) dialog.findViewById(R.id.choice_three);
        choiceThree.setText("抹掉");
        choiceThree.setOnClickListener(this);
        Button choiceFour = (Button) dialog.findViewById(R.id.choice_four);
        choiceFour.setText("查看当地人口");
        choiceFour.setOnClickListener(this);
        // Example: if the author uid equals the current uid, choices one, three and four are
        // shown; otherwise only choice four and cancel are.
        if (isOwnDynamic) {
            choiceOne.setVisibility(View.VISIBLE);
            choiceThree.setVisibility(View.VISIBLE);
        } else {
            choiceOne.setVisibility(View.GONE);
            choiceTwo.setVisibility(View.GONE);
            choiceThree.setVisibility(View.GONE);
        }

        Button cancelBtn = (Button) dialog.findViewById(R.id.cancel);
        cancelBtn.setText(activity.getString(R.string.cancel));
        cancelBtn.setOnClickListener(this);

        dialog.getWindow().setWindowAnimations(R.style.custom_dlg_animation);
        return dialog;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.choice_one:
            // The back stack is popped before the next dialog is added in its own commit;
            // dismiss() at the end of onClick closes this menu.
            activity.getSupportFragmentManager().popBackStack();
            DynamicPoiCorrectDialog dynamicPoiCorrectDialog = new DynamicPoiCorrectDialog();
            dynamicPoiCorrectDialog.setArguments(arguments);
            activity.getSupportFragmentManager().beginTransaction().add(
                    dynamicPoiCorrectDialog, "CandinatesDynamicFragment").commit();
            break;
        case R.id.choice_three:
            activity.getSupportFragmentManager().popBackStack();
            DeleteDynamicDialogFragment deleteDynamicDialogFragment = new DeleteDynamicDialogFragment();
            deleteDynamicDialogFragment.setArguments(arguments);
            activity.getSupportFragmentManager().beginTransaction().add(
                    deleteDynamicDialogFragment, "DeleteConfirmDynamicFragment").commit();
            break;
        case R.id.choice_four:

            Dynamic dynamic = arguments.getParcelable("bundle_key_dynamic");
            Intent intent = new Intent(activity, UserStayListActivity.class);
            // Appending "" turns place_id and total_visitor into the string extras the list screen
            // is given.
            if (dynamic != null) {
                intent.putExtra("bundle_key_placeId", dynamic.stay.poi.place_id + "");
                intent.putExtra(UserStayListActivity.USER_NUM_EXTRA, dynamic.stay.poi.total_visitor + "");
                startActivity(intent);
            }

            break;
        default:
            break;
        }
        // Runs for every click, including cancel, which falls through to default.
        dismiss();
    }
}
