/*
 * Shows the phone contact list as possible friends, with a search box that filters by name or by
 * digits in the phone number. Rows with friendStatus 1 show an avatar and an add label; other rows
 * show an invite label. When a digit-only search matches nobody, a separate add-phone row shows
 * the typed number, and it becomes clickable only if PhoneValidator accepts the number. The full
 * list stays in allFriends while the adapter's own list is swapped for each filter result.
 */
package com.autonavi.love;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.PhoneValidator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once when the class loads, and used as the context for inflation, strings and colors on
     * this screen.
     */
    private static MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
    private ListView listView;
    private DisplayImageOptions imageOptions;
    /**
     * Known friendships indexed by phone number. The friendship at index 0 is kept aside in
     * firstPhoneNumber instead.
     */
    private SimpleArrayMap<String, Friendship> friendsByPhone;
    private ArrayList<Friendship> allFriends;
    private String firstPhoneNumber;
    private View addPhoneView;

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.add_friends);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getString(R.string.contact_title));
        EditText filterView = (EditText) findViewById(R.id.edit_filter);
        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reruns the filter. Typing before loadData has built the adapter
                // has no effect.
                if (friendAdapter != null) {
                    friendAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listView = (ListView) findViewById(R.id.list_view);
        // The footer is a spacer whose height is 11 dp converted to pixels.
        View bottomView = mainActivity.getLayoutInflater().inflate(R.layout.list_footer, null);
        bottomView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AppHelper.dpToPx(mainActivity, 11)));
        listView.addFooterView(bottomView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
        addPhoneView = findViewById(R.id.add_phone);
        addPhoneView.setOnClickListener(this);
        friendsByPhone = new SimpleArrayMap<String, Friendship>();
        // Index 0 of FriendshipManager's friendships is recorded only as firstPhoneNumber. Entries
        // from index 1 on go into friendsByPhone, where a repeated phone number keeps the later
        // friendship.
        for (int i = 0; i < FriendshipManager.getInstance().friendships.size(); i++) {
            Friendship friendship = FriendshipManager.getInstance().friendships.get(i);
            if (i == 0) {
                firstPhoneNumber = friendship.phone_number;
            } else {
                friendsByPhone.put(friendship.phone_number, friendship);
            }
        }
        // Avatars are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The cast requires getFriendList(false) to return an ArrayList. The same list is held as
        // allFriends for filtering and is also given to the first adapter.
        allFriends = (ArrayList<Friendship>) ContactSync.getInstance().getFriendList(false);
        showFriends(allFriends);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Each call makes a new adapter, which replaces the one the search box filters.
     */
    private void showFriends(ArrayList<Friendship> friends) {
        friendAdapter = new FriendAdapter(mainActivity, friends);
        listView.setAdapter(friendAdapter);
    }

    public FriendAdapter friendAdapter;

    /**
     * friends holds the currently shown list, and each filter result replaces it. Searches always
     * start from allFriends, so a query can widen the list again as well as narrow it.
     */
    public final class FriendAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;
        ArrayList<Friendship> friends;

        FriendAdapter(Context context, ArrayList<Friendship> inDatas) {
            this.inflater = LayoutInflater.from(context);
            this.friends = inDatas;
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in a recycled row's tag, which avoids repeating the
            // findViewById calls.
            FriendViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_friends_item, parent, false);
                holder = new FriendViewHolder();
                holder.faceIcon = (ImageView) convertView.findViewById(R.id.face_icon);
                holder.alphaView = convertView.findViewById(R.id.alpha);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.subTitleText = (TextView) convertView.findViewById(R.id.sub_title);
                holder.dividerView = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (FriendViewHolder) convertView.getTag();
            }
            Friendship friendship = friends.get(position);
            holder.nameText.setText(friendship.getName());
            if (friendship.friendStatus == 1) {
                holder.faceIcon.setVisibility(View.VISIBLE);
                // The default photo is set first so a recycled row never keeps the previous
                // person's photo when avatar is empty.
                holder.faceIcon.setImageResource(R.drawable.photo_default_list);
                String avatar = friendship.avatar;
                if (!TextUtils.isEmpty(avatar)) {
                    ImageLoader.getInstance().displayImage(avatar, holder.faceIcon, imageOptions);
                }
                holder.subTitleText.setText(mainActivity.getString(R.string.add));
                holder.subTitleText.setTextColor(mainActivity.getResources().getColor(R.color.datenum));
            } else {
                // Hiding the icon matters here because a recycled row may have had it shown.
                holder.faceIcon.setVisibility(View.GONE);
                holder.subTitleText.setText(mainActivity.getString(R.string.invite));
                holder.subTitleText.setTextColor(mainActivity.getResources().getColor(R.color.datenum));
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<Friendship> newFriendImports = new ArrayList<Friendship>();
                    if (constraint != null) {
                        if (allFriends != null && allFriends.size() > 0) {
                            for (Friendship friendImport : allFriends) {
                                if (friendImport.getName().toLowerCase(Locale.CHINA).contains(constraint
                                        .toString().toLowerCase(Locale.CHINA))) {
                                    newFriendImports.add(friendImport);
                                } else if (TextUtils.isDigitsOnly(constraint) && friendImport
                                        .phone_number.contains(constraint)) {//可能是电话号码
                                    newFriendImports.add(friendImport);
                                }
                            }
                        }
                        results.values = newFriendImports;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread, and the adapter shows the filtered list until the
                    // next query.
                    friends = (ArrayList<Friendship>) results.values;
                    notifyDataSetChanged();
                    // The add-phone row appears only when nothing matched and the query is all
                    // digits; otherwise it is hidden.
                    if ((friends == null || friends.size() == 0)
                            && TextUtils.isDigitsOnly(constraint)) {
                        addPhoneView.setVisibility(View.VISIBLE);
                        TextView nameView = (TextView) addPhoneView.findViewById(R.id.name);
                        nameView.setText(constraint);
                        TextView subTitleView = (TextView) addPhoneView.findViewById(R.id.sub_title);
                        // A valid number gets the normal color and a click listener. An invalid
                        // one gets the subtitle color and its listener removed.
                        if (PhoneValidator.isValidPhone(constraint.toString())) {
                            subTitleView.setTextColor(mainActivity.getResources().getColor(R.color.datenum));
                            addPhoneView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        } else {
                            subTitleView.setTextColor(mainActivity.getResources().getColor(R.color.subtitle));
                            addPhoneView.setOnClickListener(null);
                        }
                    } else {
                        addPhoneView.setVisibility(View.GONE);
                    }
                }

            };
            return filter;
        }
    }

    /**
     * Caches a row's views and is stored as that row's tag.
     */
    static final class FriendViewHolder {
        TextView nameText, subTitleText;
        ImageView faceIcon;
        View alphaView, dividerView;
    }
}
