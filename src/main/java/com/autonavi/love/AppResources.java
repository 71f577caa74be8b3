/*
 * Holds the app's integer resource ids in two static holders and runs no logic of its own; other
 * code only reads these fields. The styleable holder pairs each int array of attribute ids with
 * int constants that are positions in that array. Reading an attribute means passing the array to
 * Android's styled-attribute lookup and then indexing the returned TypedArray with the matching
 * constant. The drawable holder maps each name to a single id, and the values climb by one down
 * the list. Every int field is static final with a literal value, so it is a compile-time constant
 * copied into any class that reads it.
 */
package com.autonavi.love;

/**
 * Final top-level holder whose members are reached statically, for example
 * AppResources.DrawableIds.about_icon, which reads as 2130837504. Both nested holders are final
 * and declare only static fields, so there is no per-instance state. Because the int fields are
 * compile-time constants, a caller compiled against an old value keeps that value until it is
 * itself recompiled.
 */
public final class AppResources {

    /**
     * Attribute sets for custom views. Each int[] lists attribute ids in ascending numeric order,
     * which Android's obtainStyledAttributes requires of the array it is given. The TypedArray it
     * returns keeps the same positions, so the Name_attr constants declared after each array are
     * the indices to read. In every set here, the index constants cover 0 through length minus one
     * exactly once, and no attribute id appears in two arrays. Reordering an array without
     * renumbering its constants makes each reader fetch a different attribute.
     */
    public static final class StyleableIds {
        /**
         * Eight attribute ids. Indices 0 to 5 hold the six smaller values, and those are the ones
         * whose constants carry the android_ prefix; indices 6 and 7 hold the two larger values.
         * Keeping the smaller values first is what keeps the list ascending. A new id must
         * therefore be slotted in by value, and every index constant after its slot shifted up by
         * one.
         */
        public static final int[] AbsHListView = {16843003, 16843004,
                16843006, 16843009, 16843051,
                16843313, 2130772001, 2130772002};
        /**
         * Index 3, so a TypedArray obtained with AbsHListView returns the value stored for
         * AbsHListView[3], which is 16843009. The constant is a position, not an attribute id;
         * passing 16843009 itself as the index would fall far outside the eight-entry range.
         */
        public static final int AbsHListView_android_cacheColorHint = 3;
        /**
         * Index 4 selects AbsHListView[4], 16843051. It sits between 16843009 at index 3 and
         * 16843313 at index 5, as the ascending order demands.
         */
        public static final int AbsHListView_android_choiceMode = 4;
        /**
         * Index 1 selects AbsHListView[1] = 16843004. The constants are declared in name order,
         * not index order, so read the index from the value rather than from where the line sits.
         */
        public static final int AbsHListView_android_drawSelectorOnTop = 1;
        /**
         * Index 0 picks the first and smallest entry, 16843003.
         */
        public static final int AbsHListView_android_listSelector = 0;
        /**
         * Index 2 selects 16843006, the entry between the two above.
         */
        public static final int AbsHListView_android_scrollingCache = 2;
        /**
         * Index 5 selects 16843313, the last of the android_-prefixed entries; the next position
         * already holds a value from the larger range.
         */
        public static final int AbsHListView_android_smoothScrollbar = 5;
        /**
         * Index 6 selects 2130772001. That value is one above HListView's last entry, 2130772000,
         * yet the two arrays share no id.
         */
        public static final int AbsHListView_stackFromRight = 6;
        /**
         * Index 7 is the last valid position. AbsHListView has eight entries, so indices run 0 to
         * 7, and this one selects 2130772002; a constant of 8 would run past the end.
         */
        public static final int AbsHListView_transcriptMode = 7;
        /**
         * Eight ids. Indices 0 and 1 hold 16842930 and 16843049 and carry the android_ prefix.
         * Indices 2 to 7 hold 2130771995 through 2130772000, consecutive values, which keeps the
         * array ascending. As with AbsHListView, the array and its eight index constants must
         * change together.
         */
        public static final int[] HListView = {16842930, 16843049,
                2130771995, 2130771996, 2130771997,
                2130771998, 2130771999,
                2130772000};
        /**
         * Index 1 selects HListView[1] = 16843049.
         */
        public static final int HListView_android_divider = 1;
        /**
         * Index 0 selects HListView[0] = 16842930, the smallest id in this array.
         */
        public static final int HListView_android_entries = 0;
        /**
         * Index 2 is the first of the consecutive block: HListView[2] = 2130771995. For indices 2
         * to 7 the id equals 2130771993 plus the index.
         */
        public static final int HListView_dividerWidth = 2;
        /**
         * Index 4 gives 2130771993 + 4 = 2130771997. The footer constant is declared before the
         * header one but sits one position after it in the array.
         */
        public static final int HListView_footerDividersEnabled = 4;
        /**
         * Index 3 gives 2130771993 + 3 = 2130771996.
         */
        public static final int HListView_headerDividersEnabled = 3;
        /**
         * Index 7, the last of eight, gives 2130772000.
         */
        public static final int HListView_measureWithChild = 7;
        /**
         * Index 6 gives 2130771999.
         */
        public static final int HListView_overScrollFooter = 6;
        /**
         * Index 5 gives 2130771998. The header entry precedes the footer entry here, just as with
         * the divider pair at 3 and 4.
         */
        public static final int HListView_overScrollHeader = 5;
        /**
         * Single-entry set. A one-element array is already sorted, and its only valid index is 0,
         * declared next; reading index 1 from a TypedArray built on it would exceed its length.
         */
        public static final int[] xListView = {
                2130771990
        };
        /**
         * Index 0 selects 2130771990, the only entry.
         */
        public static final int xListView_headerInitNeedShow = 0;
        /**
         * Single entry 2130771968, the smallest of the larger-range ids anywhere in this holder.
         */
        public static final int[] HorizontalDrawer = {2130771968
        };
        /**
         * Index 0, the only position in HorizontalDrawer.
         */
        public static final int HorizontalDrawer_leftMargin = 0;
        /**
         * Nineteen consecutive ids, 2130771970 through 2130771988, so every entry equals
         * 2130771970 plus its index. The nineteen constants that follow use each of the indices 0
         * to 18 once; for example, ptrDrawableBottom at 18 gives 2130771988, the last slot.
         */
        public static final int[] PullToRefresh = {
                2130771970,
                2130771971,
                2130771972,
                2130771973,
                2130771974,
                2130771975,
                2130771976,
                2130771977,
                2130771978,
                2130771979,
                2130771980,
                2130771981,
                2130771982,
                2130771983,
                2130771984,
                2130771985,
                2130771986,
                2130771987,
                2130771988
        };
        /**
         * Index 16: 2130771970 + 16 = 2130771986.
         */
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        /**
         * Index 12 gives 2130771982.
         */
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        /**
         * Index 6 gives 2130771976. Start and End use 7 and 8, while Top and Bottom use 17 and 18,
         * so the drawable-related slots do not form one contiguous run.
         */
        public static final int PullToRefresh_ptrDrawable = 6;
        /**
         * Index 18 is the last of the nineteen positions and gives 2130771988.
         */
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        /**
         * Index 8 gives 2130771978.
         */
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        /**
         * Index 7 gives 2130771977.
         */
        public static final int PullToRefresh_ptrDrawableStart = 7;
        /**
         * Index 17 gives 2130771987, one below the Bottom entry.
         */
        public static final int PullToRefresh_ptrDrawableTop = 17;
        /**
         * Index 1 gives 2130771971.
         */
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        /**
         * Index 3 gives 2130771973, one slot after the text color at index 2.
         */
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        /**
         * Index 10 gives 2130771980.
         */
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        /**
         * Index 2 gives 2130771972.
         */
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        /**
         * Index 14 gives 2130771984.
         */
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        /**
         * Index 4 gives 2130771974.
         */
        public static final int PullToRefresh_ptrMode = 4;
        /**
         * Index 9 gives 2130771979.
         */
        public static final int PullToRefresh_ptrOverScroll = 9;
        /**
         * Index 0 gives the first and smallest id, 2130771970.
         */
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        /**
         * Index 15 gives 2130771985.
         */
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        /**
         * Index 13 gives 2130771983.
         */
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        /**
         * Index 5 gives 2130771975.
         */
        public static final int PullToRefresh_ptrShowIndicator = 5;
        /**
         * Index 11 gives 2130771981. Together with the other eighteen constants it covers every
         * position from 0 to 18 exactly once, leaving no gap and no duplicate.
         */
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        /**
         * Single entry 2130771969, one above HorizontalDrawer's id and one below PullToRefresh's
         * first.
         */
        public static final int[] VerticalLowerPager = {
                2130771969
        };
        /**
         * Index 0, the only position.
         */
        public static final int VerticalLowerPager_bottomPadding = 0;
        /**
         * Single entry 2130771989, one above PullToRefresh's last id.
         */
        public static final int[] ViewPagerIndicator = {2130771989};
        /**
         * Index 0 reads the only entry.
         */
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 0;
    }

    /**
     * Drawable ids: 802 constants running from 2130837504 to 2130838305. Values rise by exactly
     * one per line, and the names run in ASCII order, with underscore sorting below lowercase
     * letters and digits below both. An id minus 2130837504 therefore gives its position in the
     * list. Each value is a plain literal, so adding or renaming an entry renumbers nothing else.
     * An entry only works where its value matches the id the packaged app resources give the
     * same-named drawable.
     */
    public static final class DrawableIds {
        /**
         * about_icon opens the run at 2130837504, the base from which every later id is counted.
         */
        public static final int about_icon = 2130837504;
        public static final int about_us_logo = 2130837505;
        /**
         * acp_btn_hl, acp_btn_nor and acp_btn_selector hold 2130837506 to 2130837508. Where a stem
         * carries _hl, _nor and _selector suffixes, as here and for back_btn at 2130837534 to
         * 2130837536 and more_btn at 2130837941 to 2130837943, name order puts the _selector id
         * highest of the three.
         */
        public static final int acp_btn_hl = 2130837506;
        public static final int acp_btn_nor = 2130837507;
        public static final int acp_btn_selector = 2130837508;
        public static final int acp_list_btn_hl = 2130837509;
        public static final int acp_list_btn_nor = 2130837510;
        public static final int acp_list_btn_selector = 2130837511;
        public static final int add_boy = 2130837512;
        public static final int add_friend = 2130837513;
        public static final int add_friend_boy = 2130837514;
        public static final int add_friend_button = 2130837515;
        public static final int add_friend_checkbox_selector = 2130837516;
        public static final int add_friend_girl = 2130837517;
        public static final int add_girl = 2130837518;
        /**
         * add_list_btn_dis, at 2130837519, sorts ahead of the _hl, _nor and _selector ids for the
         * same stem, which take 2130837520 to 2130837522, because d precedes h.
         */
        public static final int add_list_btn_dis = 2130837519;
        public static final int add_list_btn_hl = 2130837520;
        public static final int add_list_btn_nor = 2130837521;
        public static final int add_list_btn_selector = 2130837522;
        /**
         * addfriend_checked follows add_list_btn_selector because underscore, code 95, sorts below
         * f, code 102. That keeps all add_ names in one run ahead of the addfriend_ pair at
         * 2130837523 and 2130837524.
         */
        public static final int addfriend_checked = 2130837523;
        public static final int addfriend_unchecked = 2130837524;
        public static final int aloha_notice_icon = 2130837525;
        public static final int aloha_notice_right = 2130837526;
        public static final int approve_btn = 2130837527;
        public static final int approve_btn_hl = 2130837528;
        public static final int approve_commentary = 2130837529;
        public static final int approve_icon = 2130837530;
        public static final int approve_icon_red = 2130837531;
        public static final int arrow_down = 2130837532;
        public static final int audio_bg = 2130837533;
        public static final int back_btn_hl = 2130837534;
        public static final int back_btn_nor = 2130837535;
        public static final int back_btn_selector = 2130837536;
        public static final int back_gray = 2130837537;
        /**
         * baoxue is 2130837538 and baoxue_big is 2130837539. In the table as it stands, every _big
         * name whose bare stem is also listed sits exactly one above it, as with location at
         * 2130837888 and location_big at 2130837889, because no other name falls between a stem
         * and its _big form in ASCII order.
         */
        public static final int baoxue = 2130837538;
        public static final int baoxue_big = 2130837539;
        public static final int baoyu = 2130837540;
        public static final int baoyu_big = 2130837541;
        public static final int bbs_bg = 2130837542;
        public static final int bbs_image = 2130837543;
        /**
         * bg_grade_bar_down and bg_grade_bar_up are 2130837544 and 2130837545, since down sorts
         * before up.
         */
        public static final int bg_grade_bar_down = 2130837544;
        public static final int bg_grade_bar_up = 2130837545;
        public static final int biji_image = 2130837546;
        public static final int black_content_bg = 2130837547;
        public static final int boy_share_bg = 2130837548;
        public static final int btn_add = 2130837549;
        public static final int btn_bbs_bg = 2130837550;
        public static final int btn_blue = 2130837551;
        public static final int btn_card_bg = 2130837552;
        public static final int btn_interest_bg = 2130837553;
        public static final int btn_q1 = 2130837554;
        public static final int btn_q2 = 2130837555;
        /**
         * button_00a99d_bg comes first among the button_ names because digits sort below lowercase
         * letters. Its value, 2130837556, is 52 above the base, matching its position.
         */
        public static final int button_00a99d_bg = 2130837556;
        public static final int button_blue_bg = 2130837557;
        public static final int button_border_gray_bg = 2130837558;
        public static final int button_color = 2130837559;
        public static final int button_gray_bg = 2130837560;
        public static final int button_green_bg = 2130837561;
        public static final int button_red_bg = 2130837562;
        public static final int button_white_bg = 2130837563;
        public static final int cajianerguo = 2130837564;
        public static final int card_bg = 2130837565;
        public static final int card_kaojin = 2130837566;
        public static final int card_list_add = 2130837567;
        public static final int card_near = 2130837568;
        public static final int card_near_image = 2130837569;
        public static final int card_notice_count = 2130837570;
        public static final int card_route = 2130837571;
        public static final int card_route_image = 2130837572;
        public static final int card_text_bg_big = 2130837573;
        public static final int card_tianqi = 2130837574;
        public static final int card_top = 2130837575;
        public static final int card_top_down = 2130837576;
        public static final int card_weather = 2130837577;
        public static final int card_weather_image = 2130837578;
        public static final int card_xingchenggongxiang = 2130837579;
        public static final int card_yuanfen = 2130837580;
        public static final int chumo_top = 2130837581;
        public static final int click_to_open_bg = 2130837582;
        public static final int collect_dynamic = 2130837583;
        public static final int collect_dynamic_hl = 2130837584;
        public static final int com_back_btn = 2130837585;
        public static final int comment_gray = 2130837586;
        public static final int common_bg = 2130837587;
        public static final int common_listview_selector = 2130837588;
        /**
         * common_logn has four ids, _disable, _hl, _selector and _usable, at 2130837589 to
         * 2130837592, so not every stem with a _selector id also has a _nor id.
         */
        public static final int common_logn_disable = 2130837589;
        public static final int common_logn_hl = 2130837590;
        public static final int common_logn_selector = 2130837591;
        public static final int common_logn_usable = 2130837592;
        public static final int common_rectangle_bg = 2130837593;
        public static final int common_rectangle_bg_gray = 2130837594;
        public static final int common_rectangle_bg_green = 2130837595;
        public static final int common_rectangle_bg_inside = 2130837596;
        public static final int common_rectangle_bg_route_bottom = 2130837597;
        public static final int common_refresh = 2130837598;
        public static final int common_refresh_hl = 2130837599;
        public static final int common_refresh_selector = 2130837600;
        public static final int common_signup_btn_hl = 2130837601;
        public static final int common_signup_btn_nor = 2130837602;
        public static final int common_signup_btn_selector = 2130837603;
        public static final int common_signup_input_hl = 2130837604;
        public static final int common_signup_input_nor = 2130837605;
        public static final int common_signup_input_selector = 2130837606;
        /**
         * common_titlebar_hide and common_titlebar_top take 2130837607 and 2130837608, and
         * costum_progress_bar follows at 2130837609 because o sorts after m.
         */
        public static final int common_titlebar_hide = 2130837607;
        public static final int common_titlebar_top = 2130837608;
        public static final int costum_progress_bar = 2130837609;
        public static final int custom_info_bubble = 2130837610;
        public static final int dabaoyu = 2130837611;
        public static final int dabaoyu_big = 2130837612;
        public static final int daodasanci = 2130837613;
        public static final int daxue = 2130837614;
        public static final int daxue_big = 2130837615;
        public static final int dayu = 2130837616;
        public static final int dayu_big = 2130837617;
        public static final int default_ptr_flip = 2130837618;
        public static final int default_ptr_rotate = 2130837619;
        public static final int dialog_black = 2130837620;
        public static final int diary_blue = 2130837621;
        public static final int diary_del = 2130837622;
        public static final int diary_edit_bg = 2130837623;
        public static final int diary_gray = 2130837624;
        public static final int diary_item_content_bg = 2130837625;
        public static final int diary_logo = 2130837626;
        public static final int diary_logo_big = 2130837627;
        public static final int diary_setting = 2130837628;
        public static final int dicuss_hide_image = 2130837629;
        public static final int discuss_reply_layout_bg = 2130837630;
        public static final int divider_listview_selector = 2130837631;
        public static final int dongyu = 2130837632;
        public static final int dongyu_big = 2130837633;
        public static final int drawer_bg = 2130837634;
        public static final int drawer_friend_photo_selector = 2130837635;
        public static final int drawer_login_color = 2130837636;
        public static final int drawer_module_color = 2130837637;
        public static final int drawer_stop_color = 2130837638;
        /**
         * drawer_switch_off is 2130837639 and drawer_switch_on is 2130837640, since off sorts
         * before on; switch_off and switch_on repeat that order at 2130838163 and 2130838164.
         */
        public static final int drawer_switch_off = 2130837639;
        public static final int drawer_switch_on = 2130837640;
        public static final int drawleft_information = 2130837641;
        public static final int drawleft_text_color = 2130837642;
        public static final int dynamic_alert_praize = 2130837643;
        public static final int dynamic_alert_praize_header = 2130837644;
        public static final int dynamic_alert_praize_r = 2130837645;
        public static final int dynamic_bg_icon_anim = 2130837646;
        public static final int dynamic_card_chumo = 2130837647;
        public static final int dynamic_card_leida = 2130837648;
        public static final int dynamic_card_qingyu = 2130837649;
        public static final int dynamic_card_qingyuan = 2130837650;
        public static final int dynamic_collect = 2130837651;
        public static final int dynamic_collect_hl = 2130837652;
        public static final int dynamic_guide = 2130837653;
        public static final int dynamic_guide_img = 2130837654;
        public static final int dynamic_item_bottom = 2130837655;
        public static final int dynamic_item_content_bg = 2130837656;
        public static final int dynamic_item_top_blue = 2130837657;
        public static final int dynamic_item_top_green = 2130837658;
        public static final int dynamic_item_top_red = 2130837659;
        public static final int dynamic_menu = 2130837660;
        public static final int dynamic_title_card = 2130837661;
        public static final int dynamic_yao = 2130837662;
        public static final int edit_bg = 2130837663;
        public static final int eidt_txt_bg = 2130837664;
        public static final int f1 = 2130837665;
        public static final int f2 = 2130837666;
        public static final int f3 = 2130837667;
        public static final int f4 = 2130837668;
        /**
         * face0 is 2130837669, but face0 + 1 is face0_hl at 2130837670, not face1. face1 through
         * face8 run from 2130837671 to 2130837678, so for n from 1 to 8 the id is 2130837670 + n,
         * and counting up from face0 across this run is off by one.
         */
        public static final int face0 = 2130837669;
        public static final int face0_hl = 2130837670;
        public static final int face1 = 2130837671;
        public static final int face2 = 2130837672;
        public static final int face3 = 2130837673;
        public static final int face4 = 2130837674;
        public static final int face5 = 2130837675;
        public static final int face6 = 2130837676;
        public static final int face7 = 2130837677;
        public static final int face8 = 2130837678;
        public static final int facetab_bg = 2130837679;
        public static final int feed_bg = 2130837680;
        public static final int feed_list_point = 2130837681;
        public static final int feed_masterbg = 2130837682;
        public static final int feed_selet_bg = 2130837683;
        /**
         * Five feedetail_cancel_emark ids run from 2130837684 to 2130837688: btn_dis, btn_hl and
         * btn_nor first, then icon_dis and icon_nor, because btn sorts before icon.
         */
        public static final int feedetail_cancel_emark_btn_dis = 2130837684;
        public static final int feedetail_cancel_emark_btn_hl = 2130837685;
        public static final int feedetail_cancel_emark_btn_nor = 2130837686;
        public static final int feedetail_cancel_emark_icon_dis = 2130837687;
        public static final int feedetail_cancel_emark_icon_nor = 2130837688;
        public static final int feedetail_corner = 2130837689;
        public static final int feedetail_custom_bottom_bg = 2130837690;
        public static final int feedetail_custom_loca = 2130837691;
        public static final int feedetail_custom_photo_bg = 2130837692;
        public static final int feedetail_custom_top_bg = 2130837693;
        public static final int feedetail_edit_poi = 2130837694;
        public static final int feedetail_poi_hl = 2130837695;
        /**
         * feedetail_tutorial_back_1 to _3 are 2130837696 to 2130837698, and the _yellow_1 to _3
         * set follows at 2130837699 to 2130837701. The plain and yellow ids for the same digit
         * therefore differ by exactly 3.
         */
        public static final int feedetail_tutorial_back_1 = 2130837696;
        public static final int feedetail_tutorial_back_2 = 2130837697;
        public static final int feedetail_tutorial_back_3 = 2130837698;
        public static final int feedetail_tutorial_back_yellow_1 = 2130837699;
        public static final int feedetail_tutorial_back_yellow_2 = 2130837700;
        public static final int feedetail_tutorial_back_yellow_3 = 2130837701;
        public static final int fengbao = 2130837702;
        public static final int fengbao_big = 2130837703;
        public static final int fengexian = 2130837704;
        public static final int fold_down = 2130837705;
        public static final int fold_right = 2130837706;
        public static final int fold_up = 2130837707;
        public static final int friend_add = 2130837708;
        public static final int friend_guide_img = 2130837709;
        public static final int friend_information = 2130837710;
        public static final int friend_notice = 2130837711;
        public static final int friends_detail_boy = 2130837712;
        public static final int friends_detail_girl = 2130837713;
        public static final int friends_detail_hid = 2130837714;
        public static final int friends_detail_inv_msm = 2130837715;
        public static final int friends_detail_photo_bg = 2130837716;
        public static final int friends_detail_photo_bg_hl = 2130837717;
        public static final int friends_detail_send_inv = 2130837718;
        public static final int friends_detail_tap_btn = 2130837719;
        public static final int friends_detail_top_bg = 2130837720;
        public static final int friends_list_block = 2130837721;
        public static final int friends_route_visible_icon = 2130837722;
        public static final int fuchen = 2130837723;
        public static final int fuchen_big = 2130837724;
        public static final int gangbi_blue = 2130837725;
        public static final int gender_bg_selector = 2130837726;
        public static final int girl_share_bg = 2130837727;
        public static final int gongtongshoucang = 2130837728;
        public static final int gray_content_bg = 2130837729;
        public static final int green_btn_bg = 2130837730;
        public static final int grid_icon_selector = 2130837731;
        /**
         * guide_1 to guide_4 hold 2130837732 to 2130837735, so guide_n equals 2130837731 + n for n
         * from 1 to 4. guide_background follows at 2130837736 because digits sort below letters.
         */
        public static final int guide_1 = 2130837732;
        public static final int guide_2 = 2130837733;
        public static final int guide_3 = 2130837734;
        public static final int guide_4 = 2130837735;
        public static final int guide_background = 2130837736;
        public static final int guide_enter = 2130837737;
        public static final int guide_light = 2130837738;
        public static final int heart_gray = 2130837739;
        public static final int heart_hl = 2130837740;
        public static final int help_back_bg = 2130837741;
        public static final int help_bubble_big = 2130837742;
        public static final int help_bubble_small = 2130837743;
        /**
         * help_hand_1 to help_hand_4 are 2130837744 to 2130837747, so help_hand_n is 2130837743 +
         * n; help_yellow_bg follows at 2130837748.
         */
        public static final int help_hand_1 = 2130837744;
        public static final int help_hand_2 = 2130837745;
        public static final int help_hand_3 = 2130837746;
        public static final int help_hand_4 = 2130837747;
        public static final int help_yellow_bg = 2130837748;
        public static final int hide_bg = 2130837749;
        public static final int hide_myself_a = 2130837750;
        public static final int hide_myself_b = 2130837751;
        public static final int hlv_overscroll_edge = 2130837752;
        public static final int hlv_overscroll_glow = 2130837753;
        /**
         * home_collect_hl, _nor, _not and _yes take 2130837754 to 2130837757. nor precedes not
         * because r, code 114, is below t, code 116.
         */
        public static final int home_collect_hl = 2130837754;
        public static final int home_collect_nor = 2130837755;
        public static final int home_collect_not = 2130837756;
        public static final int home_collect_yes = 2130837757;
        public static final int homepage_add_friend_selector = 2130837758;
        public static final int homepage_date_bg = 2130837759;
        public static final int homepage_date_spacing = 2130837760;
        public static final int homepage_list_detail_btn = 2130837761;
        public static final int homepage_title_drawer_noti = 2130837762;
        public static final int homepage_title_drawer_noti_single = 2130837763;
        public static final int homepage_title_sug_noti = 2130837764;
        public static final int hp_add_friend_btn = 2130837765;
        public static final int hp_bestview_hl = 2130837766;
        public static final int hp_bestview_nor = 2130837767;
        public static final int hp_bestview_selector = 2130837768;
        public static final int hp_block_bg = 2130837769;
        /**
         * hp_date_0 to hp_date_9 hold 2130837770 to 2130837779 with nothing between them. Given
         * the ten entries as they stand, hp_date_0 + n equals hp_date_n for n from 0 to 9.
         */
        public static final int hp_date_0 = 2130837770;
        public static final int hp_date_1 = 2130837771;
        public static final int hp_date_2 = 2130837772;
        public static final int hp_date_3 = 2130837773;
        public static final int hp_date_4 = 2130837774;
        public static final int hp_date_5 = 2130837775;
        public static final int hp_date_6 = 2130837776;
        public static final int hp_date_7 = 2130837777;
        public static final int hp_date_8 = 2130837778;
        public static final int hp_date_9 = 2130837779;
        public static final int hp_fresh_gps = 2130837780;
        public static final int hp_fresh_gps_bg = 2130837781;
        public static final int hp_fresh_light = 2130837782;
        public static final int hp_fresh_slide = 2130837783;
        /**
         * hp_fresh_voice_1 to _3 are 2130837784 to 2130837786, so hp_fresh_voice_n is 2130837783 +
         * n.
         */
        public static final int hp_fresh_voice_1 = 2130837784;
        public static final int hp_fresh_voice_2 = 2130837785;
        public static final int hp_fresh_voice_3 = 2130837786;
        public static final int hp_friend_photo_hl = 2130837787;
        public static final int hp_friend_photo_nor = 2130837788;
        public static final int hp_friend_sel_bg = 2130837789;
        public static final int hp_gps_hl = 2130837790;
        public static final int hp_gps_nor = 2130837791;
        public static final int hp_large_photo_bg = 2130837792;
        public static final int hp_large_photo_logout = 2130837793;
        public static final int hp_load_arrow = 2130837794;
        public static final int hp_load_bg = 2130837795;
        public static final int hp_map_circle_android = 2130837796;
        public static final int hp_share_hl = 2130837797;
        public static final int hp_share_nor = 2130837798;
        public static final int hp_share_selector = 2130837799;
        public static final int hp_switch = 2130837800;
        /**
         * ic_launcher is 2130837801, which is 2130837504 + 297, so it is the 298th entry counting
         * about_icon as the first.
         */
        public static final int ic_launcher = 2130837801;
        public static final int image_logo = 2130837802;
        public static final int index_more = 2130837803;
        public static final int indicator_arrow = 2130837804;
        public static final int indicator_bg_bottom = 2130837805;
        public static final int indicator_bg_top = 2130837806;
        public static final int indicator_history = 2130837807;
        public static final int indicator_history_hl = 2130837808;
        public static final int indicator_history_selector = 2130837809;
        public static final int indicator_hl = 2130837810;
        public static final int indicator_nor = 2130837811;
        public static final int indicator_selector = 2130837812;
        public static final int input_empty = 2130837813;
        public static final int into_btn_hl = 2130837814;
        public static final int into_btn_nor = 2130837815;
        public static final int into_btn_selector = 2130837816;
        public static final int iv_laba = 2130837817;
        public static final int iv_message = 2130837818;
        public static final int iv_person_image = 2130837819;
        public static final int jiadefujin = 2130837820;
        public static final int kaojin_dazhaohu = 2130837821;
        public static final int kaojin_shadow = 2130837822;
        public static final int kapai_open = 2130837823;
        public static final int kapai_open_yes = 2130837824;
        public static final int kuaizhao_chumo = 2130837825;
        public static final int kuaizhao_praise = 2130837826;
        public static final int laba_bg = 2130837827;
        public static final int laba_big = 2130837828;
        public static final int laba_guide = 2130837829;
        public static final int layout_bg = 2130837830;
        public static final int learn_first_dynamic = 2130837831;
        public static final int learn_first_dynamic_guide = 2130837832;
        public static final int learn_first_dynamic_light = 2130837833;
        public static final int left_red = 2130837834;
        public static final int left_red_bg = 2130837835;
        public static final int leida_name = 2130837836;
        public static final int leida_top = 2130837837;
        public static final int leizhenyu_bingbao = 2130837838;
        public static final int leizhenyu_bingbao_big = 2130837839;
        public static final int letter_edit_bg = 2130837840;
        public static final int letter_gray = 2130837841;
        public static final int letter_item_content_left = 2130837842;
        public static final int letter_item_content_right = 2130837843;
        /**
         * level_1 to level_5 each take three adjacent ids, _bg_selector, _big and _small, so the
         * block steps by 3 per level. level_1_bg_selector is 2130837844, and level_5_bg_selector
         * is 2130837844 + 4 × 3 = 2130837856.
         */
        public static final int level_1_bg_selector = 2130837844;
        public static final int level_1_big = 2130837845;
        public static final int level_1_small = 2130837846;
        public static final int level_2_bg_selector = 2130837847;
        public static final int level_2_big = 2130837848;
        public static final int level_2_small = 2130837849;
        public static final int level_3_bg_selector = 2130837850;
        public static final int level_3_big = 2130837851;
        public static final int level_3_small = 2130837852;
        public static final int level_4_bg_selector = 2130837853;
        public static final int level_4_big = 2130837854;
        public static final int level_4_small = 2130837855;
        public static final int level_5_bg_selector = 2130837856;
        public static final int level_5_big = 2130837857;
        public static final int level_5_small = 2130837858;
        /**
         * level_bg, level_check, level_house and level_info are four runs of five consecutive ids,
         * starting at 2130837859, 2130837864, 2130837869 and 2130837874. Each family's id for
         * level n is its start plus n − 1, so level_info_3 is 2130837874 + 2 = 2130837876.
         * level_uncheck follows at 2130837879.
         */
        public static final int level_bg_1 = 2130837859;
        public static final int level_bg_2 = 2130837860;
        public static final int level_bg_3 = 2130837861;
        public static final int level_bg_4 = 2130837862;
        public static final int level_bg_5 = 2130837863;
        public static final int level_check_1 = 2130837864;
        public static final int level_check_2 = 2130837865;
        public static final int level_check_3 = 2130837866;
        public static final int level_check_4 = 2130837867;
        public static final int level_check_5 = 2130837868;
        public static final int level_house_1 = 2130837869;
        public static final int level_house_2 = 2130837870;
        public static final int level_house_3 = 2130837871;
        public static final int level_house_4 = 2130837872;
        public static final int level_house_5 = 2130837873;
        public static final int level_info_1 = 2130837874;
        public static final int level_info_2 = 2130837875;
        public static final int level_info_3 = 2130837876;
        public static final int level_info_4 = 2130837877;
        public static final int level_info_5 = 2130837878;
        public static final int level_uncheck = 2130837879;
        public static final int light = 2130837880;
        public static final int list_bg = 2130837881;
        public static final int list_friends_bubble = 2130837882;
        public static final int list_more = 2130837883;
        public static final int list_poi_bubble = 2130837884;
        public static final int loaction_gray = 2130837885;
        public static final int local_person_bg = 2130837886;
        public static final int local_person_guide = 2130837887;
        public static final int location = 2130837888;
        public static final int location_big = 2130837889;
        public static final int location_image = 2130837890;
        public static final int location_logo = 2130837891;
        public static final int location_logo_map_a = 2130837892;
        public static final int location_logo_map_b = 2130837893;
        public static final int loction_gray = 2130837894;
        public static final int login_logo = 2130837895;
        public static final int login_no_head = 2130837896;
        public static final int lognin_welcom = 2130837897;
        public static final int longin_head = 2130837898;
        public static final int longin_head_quan = 2130837899;
        public static final int longjuanfeng = 2130837900;
        public static final int longjuanfeng_big = 2130837901;
        public static final int loudspeaker = 2130837902;
        public static final int map_default = 2130837903;
        public static final int map_gps = 2130837904;
        public static final int mapshadow_foot = 2130837905;
        public static final int me_detail_about = 2130837906;
        public static final int me_detail_info = 2130837907;
        public static final int me_edit_album = 2130837908;
        public static final int me_edit_camera = 2130837909;
        public static final int me_edit_hl = 2130837910;
        public static final int me_edit_nor = 2130837911;
        public static final int me_edit_photo_btn_hl = 2130837912;
        public static final int me_edit_photo_btn_nor = 2130837913;
        public static final int me_edit_photo_btn_selector = 2130837914;
        public static final int me_edit_photo_corner = 2130837915;
        public static final int me_edit_selector = 2130837916;
        public static final int me_login_btn_hl = 2130837917;
        public static final int me_login_btn_nor = 2130837918;
        public static final int me_login_selector = 2130837919;
        public static final int me_logout_btn_hl = 2130837920;
        public static final int me_logout_btn_nor = 2130837921;
        public static final int me_logout_selector = 2130837922;
        public static final int me_profile_setting_hl = 2130837923;
        public static final int me_profile_setting_nor = 2130837924;
        public static final int me_profile_setting_selector = 2130837925;
        /**
         * men_baise sorts after the me_ names because underscore is below n. It sorts before
         * menu_collect because underscore is also below u, so it holds 2130837926, just ahead of
         * 2130837927.
         */
        public static final int men_baise = 2130837926;
        public static final int menu_collect = 2130837927;
        public static final int menu_dazhaohu = 2130837928;
        public static final int menu_diary = 2130837929;
        public static final int menu_edit = 2130837930;
        public static final int menu_edit_loction = 2130837931;
        public static final int menu_friend = 2130837932;
        public static final int menu_line = 2130837933;
        public static final int menu_loction = 2130837934;
        public static final int menu_new_notice = 2130837935;
        public static final int menu_notice = 2130837936;
        public static final int menu_setting = 2130837937;
        public static final int menubg = 2130837938;
        public static final int message_icon = 2130837939;
        public static final int modify_loaction = 2130837940;
        public static final int more_btn_hl = 2130837941;
        public static final int more_btn_nor = 2130837942;
        public static final int more_btn_selector = 2130837943;
        public static final int my_diary_bg = 2130837944;
        public static final int my_foot_list = 2130837945;
        public static final int my_foot_list_guide = 2130837946;
        public static final int my_foot_list_light = 2130837947;
        public static final int my_hidden_btn = 2130837948;
        public static final int my_location = 2130837949;
        public static final int my_notice = 2130837950;
        public static final int near_card_big = 2130837951;
        public static final int near_icon = 2130837952;
        public static final int near_icon_big = 2130837953;
        public static final int near_leida = 2130837954;
        public static final int near_logo_small = 2130837955;
        public static final int neixindubai_x = 2130837956;
        public static final int new_acti = 2130837957;
        public static final int new_friend_notice_bg_gray = 2130837958;
        public static final int newfriends_agree_icon = 2130837959;
        public static final int newfriends_arrows = 2130837960;
        public static final int newfriends_notice = 2130837961;
        /**
         * noti_btn_dis, _gray, _hl, _nor and _selector run from 2130837962 to 2130837966.
         * notice_point follows at 2130837967 because underscore sorts below c.
         */
        public static final int noti_btn_dis = 2130837962;
        public static final int noti_btn_gray = 2130837963;
        public static final int noti_btn_hl = 2130837964;
        public static final int noti_btn_nor = 2130837965;
        public static final int noti_btn_selector = 2130837966;
        public static final int notice_point = 2130837967;
        public static final int on_way = 2130837968;
        public static final int opration_btn = 2130837969;
        public static final int pencil_gray = 2130837970;
        public static final int person_gray = 2130837971;
        public static final int person_head = 2130837972;
        public static final int photo_default_friend_detail = 2130837973;
        public static final int photo_default_list = 2130837974;
        public static final int photo_default_me_edit = 2130837975;
        public static final int photo_default_quick_sel = 2130837976;
        public static final int poi_discuss_list_item_bg = 2130837977;
        public static final int poi_discuss_list_item_btn_bg = 2130837978;
        public static final int poi_discuss_reply_bg = 2130837979;
        /**
         * pop_btn at 2130837980 heads its family. The foot and head triples take 2130837981 to
         * 2130837986, then pop_btn_hl at 2130837987 falls between head and lef, since e sorts
         * below l. The lef, mid and rig triples fill 2130837988 to 2130837996.
         */
        public static final int pop_btn = 2130837980;
        public static final int pop_btn_foot = 2130837981;
        public static final int pop_btn_foot_hl = 2130837982;
        public static final int pop_btn_foot_selector = 2130837983;
        public static final int pop_btn_head = 2130837984;
        public static final int pop_btn_head_hl = 2130837985;
        public static final int pop_btn_head_selector = 2130837986;
        public static final int pop_btn_hl = 2130837987;
        public static final int pop_btn_lef = 2130837988;
        public static final int pop_btn_lef_hl = 2130837989;
        public static final int pop_btn_lef_selector = 2130837990;
        public static final int pop_btn_mid = 2130837991;
        public static final int pop_btn_mid_hl = 2130837992;
        public static final int pop_btn_mid_selector = 2130837993;
        public static final int pop_btn_rig = 2130837994;
        public static final int pop_btn_rig_hl = 2130837995;
        public static final int pop_btn_rig_selector = 2130837996;
        public static final int popup_btn_selector = 2130837997;
        public static final int popupt_send_letter_bg = 2130837998;
        public static final int popwidow_left_hand = 2130837999;
        public static final int popwidow_right_hand = 2130838000;
        public static final int praise = 2130838001;
        public static final int praise_gray = 2130838002;
        public static final int praise_hl = 2130838003;
        public static final int profile_back_left = 2130838004;
        public static final int profile_bbs = 2130838005;
        public static final int profile_bbs_hl = 2130838006;
        public static final int profile_card = 2130838007;
        public static final int profile_card_hl = 2130838008;
        public static final int profile_card_person_icon = 2130838009;
        public static final int profile_collect = 2130838010;
        public static final int profile_collect_hl = 2130838011;
        public static final int profile_favorite_diary = 2130838012;
        public static final int profile_favorite_item_bg = 2130838013;
        public static final int profile_favorite_person = 2130838014;
        public static final int profile_head_bg = 2130838015;
        public static final int profile_head_bg_h = 2130838016;
        public static final int profile_head_big_bg_h = 2130838017;
        public static final int profile_head_menu_bg = 2130838018;
        public static final int profile_head_menu_bg_h = 2130838019;
        public static final int profile_letter = 2130838020;
        public static final int profile_praise = 2130838021;
        public static final int profile_setting_right = 2130838022;
        /**
         * progressbar_level1_style to progressbar_level5_style are 2130838023 to 2130838027, so
         * level n maps to 2130838022 + n.
         */
        public static final int progressbar_level1_style = 2130838023;
        public static final int progressbar_level2_style = 2130838024;
        public static final int progressbar_level3_style = 2130838025;
        public static final int progressbar_level4_style = 2130838026;
        public static final int progressbar_level5_style = 2130838027;
        public static final int publish_bg = 2130838028;
        public static final int publish_diary = 2130838029;
        public static final int qiangshachenbao = 2130838030;
        public static final int qiangshachenbao_big = 2130838031;
        public static final int qingyu_top = 2130838032;
        public static final int qingyuan_card_big = 2130838033;
        public static final int qingyuan_logo_small = 2130838034;
        public static final int qingyuan_top = 2130838035;
        public static final int qingyuanka_big = 2130838036;
        public static final int radio_btn_bg = 2130838037;
        /**
         * radio_btn_bg, radio_btn_off and radio_btn_on take 2130838037 to 2130838039, with off
         * ahead of on as elsewhere in the table.
         */
        public static final int radio_btn_off = 2130838038;
        public static final int radio_btn_on = 2130838039;
        public static final int remark_cancel_btn_selector = 2130838040;
        public static final int remark_cancel_color = 2130838041;
        public static final int remark_cancel_selector = 2130838042;
        public static final int reply_layout_bound_color = 2130838043;
        public static final int right_jiao = 2130838044;
        public static final int right_triangle = 2130838045;
        public static final int riji_bg = 2130838046;
        public static final int riji_guide = 2130838047;
        public static final int route_card_big = 2130838048;
        public static final int route_choose_count_bg = 2130838049;
        public static final int route_content_bg = 2130838050;
        public static final int route_edit_bg = 2130838051;
        public static final int route_icon = 2130838052;
        public static final int route_icon_big = 2130838053;
        public static final int route_invisible = 2130838054;
        public static final int route_logo_small = 2130838055;
        public static final int route_map = 2130838056;
        public static final int route_visible = 2130838057;
        public static final int routeshare_icon_black = 2130838058;
        public static final int routeshare_icon_white = 2130838059;
        public static final int s1 = 2130838060;
        public static final int s2 = 2130838061;
        public static final int s3 = 2130838062;
        public static final int s4 = 2130838063;
        public static final int save_text_color = 2130838064;
        public static final int search_clean = 2130838065;
        public static final int search_icon = 2130838066;
        public static final int search_input_ico = 2130838067;
        public static final int send_letter = 2130838068;
        public static final int send_letter_icon = 2130838069;
        public static final int send_message_boy = 2130838070;
        public static final int send_message_girl = 2130838071;
        public static final int send_msg_bg = 2130838072;
        public static final int service_switch_btn = 2130838073;
        public static final int service_switch_selector = 2130838074;
        public static final int setting = 2130838075;
        public static final int shachenbao = 2130838076;
        public static final int shachenbao_big = 2130838077;
        public static final int shadow = 2130838078;
        public static final int shangbanjin = 2130838079;
        /**
         * Twelve share_ape_ ids run from 2130838080 to 2130838091, in ASCII order of their
         * suffixes.
         */
        public static final int share_ape_delicious = 2130838080;
        public static final int share_ape_fitness = 2130838081;
        public static final int share_ape_hair = 2130838082;
        public static final int share_ape_ktv = 2130838083;
        public static final int share_ape_makeup = 2130838084;
        public static final int share_ape_movie = 2130838085;
        public static final int share_ape_music = 2130838086;
        public static final int share_ape_reading = 2130838087;
        public static final int share_ape_shower = 2130838088;
        public static final int share_ape_sleep = 2130838089;
        public static final int share_ape_tv = 2130838090;
        public static final int share_ape_work = 2130838091;
        public static final int share_bg = 2130838092;
        public static final int share_bg_index = 2130838093;
        public static final int share_bg_new = 2130838094;
        public static final int share_boy = 2130838095;
        public static final int share_boy_fitness = 2130838096;
        public static final int share_boy_movie = 2130838097;
        public static final int share_boy_work = 2130838098;
        public static final int share_btn_bg_selector = 2130838099;
        public static final int share_btn_filter = 2130838100;
        public static final int share_btn_filter_nor = 2130838101;
        public static final int share_coffee = 2130838102;
        public static final int share_date_calendar_icon = 2130838103;
        public static final int share_drink = 2130838104;
        public static final int share_dynamic = 2130838105;
        public static final int share_filter_bar = 2130838106;
        public static final int share_filter_bg = 2130838107;
        public static final int share_filter_icon_off = 2130838108;
        public static final int share_filter_radio_selector = 2130838109;
        public static final int share_font = 2130838110;
        public static final int share_friends = 2130838111;
        public static final int share_girl = 2130838112;
        public static final int share_girl_hair = 2130838113;
        public static final int share_girl_ktv = 2130838114;
        public static final int share_girl_makeup = 2130838115;
        public static final int share_girl_music = 2130838116;
        public static final int share_girl_nail = 2130838117;
        public static final int share_girl_reading = 2130838118;
        public static final int share_girl_shoping = 2130838119;
        public static final int share_girl_shower = 2130838120;
        public static final int share_girl_yoga = 2130838121;
        public static final int share_pengyouquan = 2130838122;
        public static final int share_sina = 2130838123;
        public static final int share_sns_bg = 2130838124;
        public static final int share_sns_bg_hl = 2130838125;
        public static final int share_tencent = 2130838126;
        public static final int share_tengxun = 2130838127;
        public static final int share_title_back = 2130838128;
        public static final int share_title_back_hl = 2130838129;
        public static final int share_title_back_selector = 2130838130;
        public static final int share_title_save = 2130838131;
        public static final int share_title_save_hl = 2130838132;
        public static final int share_title_save_selector = 2130838133;
        public static final int share_weixin = 2130838134;
        public static final int share_weixin2 = 2130838135;
        public static final int share_xinlang = 2130838136;
        public static final int shot_bg = 2130838137;
        public static final int signup_bg = 2130838138;
        public static final int signup_camera = 2130838139;
        public static final int signup_font = 2130838140;
        public static final int signup_input_empty = 2130838141;
        public static final int signup_photobg = 2130838142;
        public static final int signup_smile = 2130838143;
        public static final int signup_smile_font = 2130838144;
        public static final int signup_smile_mouth = 2130838145;
        public static final int sixin_alert_praize = 2130838146;
        public static final int sixin_daoda = 2130838147;
        public static final int sixin_head_bg = 2130838148;
        public static final int sixin_kaojin = 2130838149;
        public static final int sixin_qingyu = 2130838150;
        public static final int sixin_send_face = 2130838151;
        public static final int sixin_yuanfen = 2130838152;
        public static final int smile_hl = 2130838153;
        public static final int speak_bg = 2130838154;
        public static final int speak_guide = 2130838155;
        /**
         * splash is 2130838156, which is 652 above the base and matches its position in the list.
         */
        public static final int splash = 2130838156;
        public static final int stay_diary = 2130838157;
        public static final int stay_person = 2130838158;
        public static final int stay_remark_selector = 2130838159;
        public static final int sugg_issuse = 2130838160;
        public static final int sugg_reply = 2130838161;
        public static final int surprise_hl = 2130838162;
        public static final int switch_off = 2130838163;
        public static final int switch_on = 2130838164;
        public static final int tab_color = 2130838165;
        public static final int tab_feed = 2130838166;
        public static final int tab_feed_hl = 2130838167;
        public static final int tab_feed_selector = 2130838168;
        public static final int tab_friends = 2130838169;
        public static final int tab_friends_hl = 2130838170;
        public static final int tab_friends_selector = 2130838171;
        /**
         * tab_hp, tab_hp_hl and tab_hp_selector are 2130838172 to 2130838174, the same three-id
         * pattern as tab_feed and tab_friends. tab_icon at 2130838175 sits between this triple and
         * the tab_me triple at 2130838176 to 2130838178.
         */
        public static final int tab_hp = 2130838172;
        public static final int tab_hp_hl = 2130838173;
        public static final int tab_hp_selector = 2130838174;
        public static final int tab_icon = 2130838175;
        public static final int tab_me = 2130838176;
        public static final int tab_me_hl = 2130838177;
        public static final int tab_me_selector = 2130838178;
        public static final int tab_notice_bg = 2130838179;
        public static final int tab_text_color = 2130838180;
        /**
         * tap_card, tap_friends and tap_mine each take an _hl id then a _nor id, filling
         * 2130838181 to 2130838186 in pairs.
         */
        public static final int tap_card_hl = 2130838181;
        public static final int tap_card_nor = 2130838182;
        public static final int tap_friends_hl = 2130838183;
        public static final int tap_friends_nor = 2130838184;
        public static final int tap_mine_hl = 2130838185;
        public static final int tap_mine_nor = 2130838186;
        public static final int tedabaoyu = 2130838187;
        public static final int tedabaoyu_big = 2130838188;
        public static final int test_setting = 2130838189;
        public static final int tianji_dazhaohu = 2130838190;
        public static final int tianqi_location = 2130838191;
        public static final int time_image = 2130838192;
        public static final int tingliusangexiaoshi = 2130838193;
        public static final int title_back = 2130838194;
        public static final int title_back_hl = 2130838195;
        public static final int title_back_selector = 2130838196;
        public static final int title_bg = 2130838197;
        public static final int title_color = 2130838198;
        public static final int title_color_home = 2130838199;
        public static final int title_indicate_color_home = 2130838200;
        public static final int title_indicate_selected = 2130838201;
        public static final int title_indicate_unselected = 2130838202;
        public static final int title_left = 2130838203;
        public static final int title_left_hl = 2130838204;
        public static final int title_left_selector = 2130838205;
        public static final int title_logo = 2130838206;
        public static final int title_logo_hl = 2130838207;
        public static final int title_more = 2130838208;
        public static final int title_more_hl = 2130838209;
        public static final int title_more_selector = 2130838210;
        public static final int title_red_back_selector = 2130838211;
        public static final int title_right_color = 2130838212;
        public static final int titlebar_red_bg = 2130838213;
        public static final int tjly = 2130838214;
        public static final int toast_bg = 2130838215;
        public static final int total_person = 2130838216;
        public static final int transparaent_pic = 2130838217;
        public static final int triangel_blue = 2130838218;
        public static final int triangel_blue_content_bg = 2130838219;
        public static final int triangel_recommend_blue = 2130838220;
        public static final int triangel_recommend_red = 2130838221;
        public static final int triangel_red = 2130838222;
        public static final int triangel_red_content_bg = 2130838223;
        public static final int txt_msg_bg = 2130838224;
        public static final int txt_msg_bg_white = 2130838225;
        public static final int ugcface_default = 2130838226;
        public static final int unlogin = 2130838227;
        public static final int user_hidden = 2130838228;
        public static final int user_logo = 2130838229;
        public static final int userinfo_avatar = 2130838230;
        public static final int userinfo_avatar_blue = 2130838231;
        public static final int userinfo_content_bg = 2130838232;
        public static final int userinfo_head = 2130838233;
        /**
         * Eight vpi__ ids run from 2130838234 to 2130838241. Within them, the selected variants
         * precede the unselected ones, because s sorts before u.
         */
        public static final int vpi__dark_theme = 2130838234;
        public static final int vpi__tab_indicator = 2130838235;
        public static final int vpi__tab_selected_focused_holo = 2130838236;
        public static final int vpi__tab_selected_holo = 2130838237;
        public static final int vpi__tab_selected_pressed_holo = 2130838238;
        public static final int vpi__tab_unselected_focused_holo = 2130838239;
        public static final int vpi__tab_unselected_holo = 2130838240;
        public static final int vpi__tab_unselected_pressed_holo = 2130838241;
        public static final int warning_near = 2130838242;
        public static final int warning_wind = 2130838243;
        public static final int weather_card_big = 2130838244;
        public static final int weather_icon = 2130838245;
        public static final int weather_icon_big = 2130838246;
        public static final int weather_logo_small = 2130838247;
        /**
         * welcome_1_img to welcome_3_img are 2130838248 to 2130838250. welcome_btn follows at
         * 2130838251 because digits sort below letters.
         */
        public static final int welcome_1_img = 2130838248;
        public static final int welcome_2_img = 2130838249;
        public static final int welcome_3_img = 2130838250;
        public static final int welcome_btn = 2130838251;
        public static final int welcome_downbtn_hl = 2130838252;
        public static final int welcome_downbtn_nor = 2130838253;
        public static final int welcome_downbtn_selector = 2130838254;
        public static final int welcome_indin = 2130838255;
        public static final int welcome_indin_next = 2130838256;
        public static final int wheel_bg = 2130838257;
        public static final int wheel_val = 2130838258;
        public static final int white_bg_item_selector = 2130838259;
        public static final int woman_baide = 2130838260;
        public static final int wu = 2130838261;
        public static final int wumai = 2130838262;
        public static final int wumai_big = 2130838263;
        /**
         * Twelve x_ ids run from 2130838264 to 2130838275, so the last one, x_tianxie, is 11 above
         * x_baiyang.
         */
        public static final int x_baiyang = 2130838264;
        public static final int x_chunv = 2130838265;
        public static final int x_jinniu = 2130838266;
        public static final int x_juxie = 2130838267;
        public static final int x_mojie = 2130838268;
        public static final int x_sheshou = 2130838269;
        public static final int x_shizi = 2130838270;
        public static final int x_shuangyu = 2130838271;
        public static final int x_shuangzi = 2130838272;
        public static final int x_shuiping = 2130838273;
        public static final int x_tiancheng = 2130838274;
        public static final int x_tianxie = 2130838275;
        public static final int xiaoxue = 2130838276;
        public static final int xiaoxue_big = 2130838277;
        public static final int xiaoyu = 2130838278;
        public static final int xiaoyu_big = 2130838279;
        public static final int xiehou = 2130838280;
        public static final int xingcheng_dazhaohu = 2130838281;
        public static final int xlistview_arrow = 2130838282;
        public static final int yangsha = 2130838283;
        public static final int yangsha_big = 2130838284;
        public static final int yanzhengma = 2130838285;
        public static final int yuanfen_bg = 2130838286;
        public static final int yuanfen_blue = 2130838287;
        public static final int yuanfen_boy_bg = 2130838288;
        public static final int yuanfen_boy_rectangle_bg = 2130838289;
        public static final int yuanfen_boy_top = 2130838290;
        public static final int yuanfen_girl_bg = 2130838291;
        public static final int yuanfen_girl_rectangle_bg = 2130838292;
        public static final int yuanfen_girl_top = 2130838293;
        public static final int yuanfen_icon = 2130838294;
        public static final int yuanfen_icon_big = 2130838295;
        public static final int yuanfen_pink = 2130838296;
        public static final int yuanfen_tjly_bule = 2130838297;
        public static final int yuanfen_tjly_pink = 2130838298;
        public static final int yuanquan = 2130838299;
        public static final int yujiaxue = 2130838300;
        public static final int yujiaxue_big = 2130838301;
        public static final int zhongxue = 2130838302;
        public static final int zhongxue_big = 2130838303;
        public static final int zhongyu = 2130838304;
        /**
         * zhongyu_big closes the table at 2130838305, which is 801 above about_icon and gives 802
         * entries in all.
         */
        public static final int zhongyu_big = 2130838305;

    }
}
