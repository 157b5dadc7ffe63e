/*
 * Gathers the integer ids that the Android build generates in R into seven nested holder classes,
 * one per resource kind: strings, arrays, colors, drawables, view ids, layouts and menus. Each
 * field copies one R value when its nested class is first initialized. Callers then pass values
 * such as AppResources.Strings.btn_ok or AppResources.Layouts.main to platform calls that take a
 * resource id, such as Context.getString, setContentView or LayoutInflater.inflate. No nested
 * class reads another, and none holds mutable state, so the order of declarations and of first use
 * does not matter. Because every value is a plain int, nothing ties a field to the kind of
 * resource its holder class names.
 */
package com.zallevia.mpclient;

/** Main access to application resources. */

public final class AppResources {
	/**
	 * Holds ids from R.string. Each id yields text only through a lookup such as Context.getString
	 * or Resources.getText, and that lookup returns the entry for the current locale and
	 * configuration. Names such as btn_cancel, btn_ok, btn_accept and btn_join appear both here
	 * and in Ids. They are separate resources with separate ids, so the holder class in the
	 * qualifier decides which one a call gets, and the compiler cannot catch a mix-up because both
	 * are int.
	 */
	public static final class Strings {
		/**
		 * R is neither qualified nor imported, so it is com.zallevia.mpclient.R. Renaming or deleting
		 * a resource breaks compilation at its line here until the field is changed to match. That
		 * is also where every use of the old name can be found.
		 */
		public static final int btn_alright = R.string.btn_alright;
		/**
		 * The list is not sorted, and new entries can go anywhere. Each initializer reads only R
		 * and no field depends on another, so reordering these lines changes no value.
		 */
		public static final int btn_cancel = R.string.btn_cancel;
		public static final int btn_deny = R.string.btn_deny;
		public static final int btn_join = R.string.btn_join;
		public static final int btn_return = R.string.btn_return;
		public static final int descr_title = R.string.descr_title;
		public static final int diag_network_lost = R.string.diag_network_lost;
		public static final int diag_network_lost_title = R.string.diag_network_lost_title;
		public static final int gameitem_score = R.string.gameitem_score;
		public static final int pref_cat_general = R.string.pref_cat_general;
		public static final int tag_frag_chat = R.string.tag_frag_chat;
		public static final int tag_frag_gamelist = R.string.tag_frag_gamelist;
		public static final int tag_frag_mail = R.string.tag_frag_mail;
		public static final int tag_frag_playerlist = R.string.tag_frag_playerlist;
		public static final int tag_frag_profile_info = R.string.tag_frag_profile_info;
		public static final int tag_frag_tournament = R.string.tag_frag_tournament;
		/**
		 * An entry with a _title suffix sits next to the text it is paired with by name, as here
		 * and in the diag_network_lost and diag_game_ pairs. Both names must resolve in R for this
		 * class to compile, so removing one half of a pair from the resources stops the build at
		 * that line.
		 */
		public static final int diag_challenge_out = R.string.diag_challenge_out;
		public static final int diag_challenge_out_title = R.string.diag_challenge_out_title;
		public static final int btn_accept = R.string.btn_accept;
		public static final int btn_waiting = R.string.btn_waiting;
		public static final int menu_edit_profile = R.string.menu_edit_profile;
		public static final int mp_challenge_ignore = R.string.mp_challenge_ignore;
		public static final int name_banned = R.string.name_banned;
		public static final int name_existing = R.string.name_existing;
		public static final int name_toolong = R.string.name_toolong;
		public static final int player_longcl_buddy_add = R.string.player_longcl_buddy_add;
		public static final int player_longcl_buddy_remove = R.string.player_longcl_buddy_remove;
		public static final int player_longcl_chat_private = R.string.player_longcl_chat_private;
		public static final int player_longcl_ignore = R.string.player_longcl_ignore;
		public static final int player_longcl_profile = R.string.player_longcl_profile;
		public static final int profile_descr = R.string.profile_descr;
		public static final int report_sent = R.string.report_sent;
		public static final int report_title = R.string.report_title;
		public static final int serv_connecting = R.string.serv_connecting;
		public static final int serv_loading = R.string.serv_loading;
		public static final int serv_submitting = R.string.serv_submitting;
		public static final int set_name_title = R.string.set_name_title;
		public static final int tag_frag_profile_games = R.string.tag_frag_profile_games;
		public static final int btn_later = R.string.btn_later;
		public static final int ignore_added = R.string.ignore_added;
		public static final int mp_challenge_text = R.string.mp_challenge_text;
		public static final int mp_challenge_title = R.string.mp_challenge_title;
		public static final int mp_new_version = R.string.mp_new_version;
		public static final int mp_new_version_title = R.string.mp_new_version_title;
		public static final int pic_terms = R.string.pic_terms;
		public static final int pic_terms_title = R.string.pic_terms_title;
		public static final int tag_frag_ignore = R.string.tag_frag_ignore;
		/**
		 * Like every field here, these three hold only the id of a string resource, not its text.
		 * The text is read from the compiled resource tables at run time, so changing it means
		 * editing the resource entry; this line changes only if the resource is renamed.
		 */
		public static final int AdMobPubId = R.string.AdMobPubId;
		public static final int FlurryApiKey = R.string.FlurryApiKey;
		public static final int accept = R.string.accept;
		public static final int adUnitId = R.string.adUnitId;
		public static final int app_name = R.string.app_name;
		public static final int btn_automatch = R.string.btn_automatch;
		public static final int btn_challenge = R.string.btn_challenge;
		public static final int btn_close = R.string.btn_close;
		public static final int btn_continue = R.string.btn_continue;
		public static final int btn_delete = R.string.btn_delete;
		public static final int btn_no = R.string.btn_no;
		public static final int btn_ok = R.string.btn_ok;
		public static final int btn_open = R.string.btn_open;
		public static final int btn_respond = R.string.btn_respond;
		public static final int btn_spam = R.string.btn_spam;
		public static final int btn_spectate = R.string.btn_spectate;
		public static final int btn_submit = R.string.btn_submit;
		public static final int btn_yep = R.string.btn_yep;
		public static final int buddy_add = R.string.buddy_add;
		/**
		 * An id in R can come from any resource merged into the build. A name in this group may
		 * therefore be defined outside this project's own res folders, and it still has to keep
		 * exactly this spelling for the line to compile.
		 */
		public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
		public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
		public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
		public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
		public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
		public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
		public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
		public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
		public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
		public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
		public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
		public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
		public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
		public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
		public static final int common_open_on_phone = R.string.common_open_on_phone;
		public static final int common_signin_button_text = R.string.common_signin_button_text;
		public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
		public static final int create_calendar_message = R.string.create_calendar_message;
		public static final int create_calendar_title = R.string.create_calendar_title;
		public static final int debug_menu_ad_information = R.string.debug_menu_ad_information;
		public static final int debug_menu_creative_preview = R.string.debug_menu_creative_preview;
		public static final int debug_menu_title = R.string.debug_menu_title;
		public static final int debug_menu_troubleshooting = R.string.debug_menu_troubleshooting;
		public static final int decline = R.string.decline;
		public static final int diag_con_reconnect = R.string.diag_con_reconnect;
		public static final int diag_con_reconnect_failed = R.string.diag_con_reconnect_failed;
		public static final int diag_con_reconnect_title = R.string.diag_con_reconnect_title;
		public static final int diag_game_end = R.string.diag_game_end;
		public static final int diag_game_end_title = R.string.diag_game_end_title;
		public static final int diag_game_kicked = R.string.diag_game_kicked;
		public static final int diag_game_kicked_title = R.string.diag_game_kicked_title;
		public static final int diag_game_opponent_left = R.string.diag_game_opponent_left;
		public static final int diag_game_opponent_left_title = R.string.diag_game_opponent_left_title;
		public static final int hello = R.string.hello;
		public static final int lorem_ipsum = R.string.lorem_ipsum;
		public static final int mail_inbox_empty = R.string.mail_inbox_empty;
		public static final int menu_report = R.string.menu_report;
		public static final int name_set = R.string.name_set;
		public static final int semaphore = R.string.semaphore;
		public static final int store_picture_message = R.string.store_picture_message;
		public static final int store_picture_title = R.string.store_picture_title;
		public static final int tag_frag_buddies = R.string.tag_frag_buddies;
		public static final int tag_frag_hc_online = R.string.tag_frag_hc_online;
		public static final int tag_frag_hc_personal = R.string.tag_frag_hc_personal;
		public static final int unset = R.string.unset;
		public static final int unset_date = R.string.unset_date;
		public static final int unset_number = R.string.unset_number;
		public static final int unset_time = R.string.unset_time;
	}
	/**
	 * Holds ids from R.array, which covers string-array, integer-array and typed array entries.
	 * The reader has to match how each entry is declared: getStringArray for a string-array,
	 * getIntArray for an integer-array, or obtainTypedArray for a mixed array, which must be
	 * recycled after use.
	 */
	public static final class Arrays {
		/**
		 * Only the id lives here. The element count and order are set in the resource file, so any
		 * code that indexes the returned array, for example by month or weekday number, relies on
		 * that file. An array shorter than the index fails with ArrayIndexOutOfBoundsException at
		 * the line that indexes it, not here.
		 */
		public static final int arr_month_names_short = R.array.arr_month_names_short;
		public static final int chooser_profile = R.array.chooser_profile;
		public static final int spinner_status = R.array.spinner_status;
		public static final int arr_weekday_names = R.array.arr_weekday_names;
	}
	/**
	 * Holds ids from R.color. The int is the resource id, not an ARGB value, so passing it
	 * straight to setTextColor or setBackgroundColor paints whatever color the id's bits happen to
	 * encode. Resolve it first with getColor for a single value or getColorStateList for a
	 * state-list resource.
	 */
	public static final class Colors {
		public static final int listrow_selected = R.color.listrow_selected;
		public static final int profile_chart_main = R.color.profile_chart_main;
		public static final int profile_chart_text = R.color.profile_chart_text;
		/**
		 * The same name also appears in Drawables with a different id. This entry must be resolved
		 * as a color and the Drawables one as a drawable; swapping them compiles but addresses the
		 * wrong resource.
		 */
		public static final int common_google_signin_btn_text_dark = R.color.common_google_signin_btn_text_dark;
		public static final int common_google_signin_btn_text_light = R.color.common_google_signin_btn_text_light;
		public static final int bg_dialog = R.color.bg_dialog;
		public static final int clistitem_bg_selected = R.color.clistitem_bg_selected;
		public static final int common_google_signin_btn_text_dark_default = R.color.common_google_signin_btn_text_dark_default;
		public static final int common_google_signin_btn_text_dark_disabled = R.color.common_google_signin_btn_text_dark_disabled;
		public static final int common_google_signin_btn_text_dark_focused = R.color.common_google_signin_btn_text_dark_focused;
		public static final int common_google_signin_btn_text_dark_pressed = R.color.common_google_signin_btn_text_dark_pressed;
		public static final int common_google_signin_btn_text_light_default = R.color.common_google_signin_btn_text_light_default;
		public static final int common_google_signin_btn_text_light_disabled = R.color.common_google_signin_btn_text_light_disabled;
		public static final int common_google_signin_btn_text_light_focused = R.color.common_google_signin_btn_text_light_focused;
		public static final int common_google_signin_btn_text_light_pressed = R.color.common_google_signin_btn_text_light_pressed;
		public static final int green = R.color.green;
		public static final int red = R.color.red;
		public static final int text_bright = R.color.text_bright;
		public static final int text_dark = R.color.text_dark;
		public static final int text_dark_light = R.color.text_dark_light;
	}
	/**
	 * Holds ids from R.drawable, covering bitmaps, nine-patches and XML drawables alike. They can
	 * be resolved with getDrawable or passed directly to setImageResource or
	 * setBackgroundResource. Density and configuration variants share one id, so the platform
	 * picks the matching file when the id is looked up, not when this field is set.
	 */
	public static final class Drawables {
		public static final int avatar_std = R.drawable.avatar_std;
		/**
		 * Entries that differ only in a suffix, such as active, inactive and notify here or
		 * selected and unselected below, each get their own id. Showing a different state means
		 * the caller picks another field and sets it again; the id itself never changes at run
		 * time.
		 */
		public static final int chat_dropdown_active = R.drawable.chat_dropdown_active;
		public static final int chat_dropdown_inactive = R.drawable.chat_dropdown_inactive;
		public static final int chat_dropdown_notify = R.drawable.chat_dropdown_notify;
		public static final int chat_tab_notify = R.drawable.chat_tab_notify;
		public static final int chat_tab_selected = R.drawable.chat_tab_selected;
		public static final int chat_tab_unselected = R.drawable.chat_tab_unselected;
		public static final int icon_chat = R.drawable.icon_chat;
		public static final int icon_games = R.drawable.icon_games;
		public static final int icon_mail = R.drawable.icon_mail;
		public static final int icon_players = R.drawable.icon_players;
		public static final int icon_pm = R.drawable.icon_pm;
		public static final int icon_status_green = R.drawable.icon_status_green;
		public static final int icon_status_orange = R.drawable.icon_status_orange;
		public static final int icon_status_red = R.drawable.icon_status_red;
		public static final int icon_tournament = R.drawable.icon_tournament;
		public static final int activity_bg = R.drawable.activity_bg;
		public static final int activity_bg_img = R.drawable.activity_bg_img;
		public static final int box_bright = R.drawable.box_bright;
		public static final int box_bright_arrow_right = R.drawable.box_bright_arrow_right;
		public static final int btn_header = R.drawable.btn_header;
		public static final int btn_header_pressed = R.drawable.btn_header_pressed;
		public static final int btn_mp = R.drawable.btn_mp;
		public static final int btn_mp_pressed = R.drawable.btn_mp_pressed;
		public static final int chat_tab_close = R.drawable.chat_tab_close;
		public static final int chat_tab_close_pressed = R.drawable.chat_tab_close_pressed;
		public static final int common_full_open_on_phone = R.drawable.common_full_open_on_phone;
		public static final int common_google_signin_btn_icon_dark = R.drawable.common_google_signin_btn_icon_dark;
		public static final int common_google_signin_btn_icon_dark_disabled = R.drawable.common_google_signin_btn_icon_dark_disabled;
		public static final int common_google_signin_btn_icon_dark_focused = R.drawable.common_google_signin_btn_icon_dark_focused;
		public static final int common_google_signin_btn_icon_dark_normal = R.drawable.common_google_signin_btn_icon_dark_normal;
		public static final int common_google_signin_btn_icon_dark_pressed = R.drawable.common_google_signin_btn_icon_dark_pressed;
		public static final int common_google_signin_btn_icon_light = R.drawable.common_google_signin_btn_icon_light;
		public static final int common_google_signin_btn_icon_light_disabled = R.drawable.common_google_signin_btn_icon_light_disabled;
		public static final int common_google_signin_btn_icon_light_focused = R.drawable.common_google_signin_btn_icon_light_focused;
		public static final int common_google_signin_btn_icon_light_normal = R.drawable.common_google_signin_btn_icon_light_normal;
		public static final int common_google_signin_btn_icon_light_pressed = R.drawable.common_google_signin_btn_icon_light_pressed;
		public static final int common_google_signin_btn_text_dark = R.drawable.common_google_signin_btn_text_dark;
		public static final int common_google_signin_btn_text_dark_disabled = R.drawable.common_google_signin_btn_text_dark_disabled;
		public static final int common_google_signin_btn_text_dark_focused = R.drawable.common_google_signin_btn_text_dark_focused;
		public static final int common_google_signin_btn_text_dark_normal = R.drawable.common_google_signin_btn_text_dark_normal;
		public static final int common_google_signin_btn_text_dark_pressed = R.drawable.common_google_signin_btn_text_dark_pressed;
		public static final int common_google_signin_btn_text_light = R.drawable.common_google_signin_btn_text_light;
		public static final int common_google_signin_btn_text_light_disabled = R.drawable.common_google_signin_btn_text_light_disabled;
		public static final int common_google_signin_btn_text_light_focused = R.drawable.common_google_signin_btn_text_light_focused;
		public static final int common_google_signin_btn_text_light_normal = R.drawable.common_google_signin_btn_text_light_normal;
		public static final int common_google_signin_btn_text_light_pressed = R.drawable.common_google_signin_btn_text_light_pressed;
		public static final int dialog_bg = R.drawable.dialog_bg;
		public static final int dialog_mp_content = R.drawable.dialog_mp_content;
		public static final int dialog_mp_header = R.drawable.dialog_mp_header;
		public static final int footer_bg = R.drawable.footer_bg;
		public static final int header_bg = R.drawable.header_bg;
		public static final int header_bg_selected = R.drawable.header_bg_selected;
		public static final int header_divider = R.drawable.header_divider;
		public static final int header_shadow = R.drawable.header_shadow;
		public static final int ic_menu_add = R.drawable.ic_menu_add;
		public static final int ic_menu_alert = R.drawable.ic_menu_alert;
		public static final int ic_menu_buddies = R.drawable.ic_menu_buddies;
		public static final int ic_menu_highscore = R.drawable.ic_menu_highscore;
		public static final int ic_menu_pref = R.drawable.ic_menu_pref;
		public static final int ic_menu_profile = R.drawable.ic_menu_profile;
		/**
		 * icon also exists in Ids as a view id. Drawables.icon and Ids.icon are unrelated
		 * resources with different values, so the qualifier must match the call that receives
		 * them.
		 */
		public static final int icon = R.drawable.icon;
		public static final int icon_facebook = R.drawable.icon_facebook;
		public static final int icon_mail_menu = R.drawable.icon_mail_menu;
		public static final int icon_twitter = R.drawable.icon_twitter;
		public static final int placeholder_jpg = R.drawable.placeholder_jpg;
		public static final int placeholder_nine = R.drawable.placeholder_nine;
		public static final int placeholder_png = R.drawable.placeholder_png;
		public static final int profile_avatar_bg = R.drawable.profile_avatar_bg;
		public static final int sel_btn_mp = R.drawable.sel_btn_mp;
		public static final int sel_header_bg = R.drawable.sel_header_bg;
	}
	/**
	 * Holds ids from R.id. They can be used with findViewById, compared with MenuItem.getItemId,
	 * or given as a container id when adding a fragment. An id is global across layouts, so the
	 * same id declared in two layout files yields one int. findViewById returns a matching view
	 * from the tree it searches, or null when that tree has none.
	 */
	public static final class Ids {
		public static final int auto = R.id.auto;
		public static final int btn_cancel = R.id.btn_cancel;
		public static final int btn_negative = R.id.btn_negative;
		public static final int btn_positive = R.id.btn_positive;
		public static final int container = R.id.container;
		public static final int dark = R.id.dark;
		public static final int icon_only = R.id.icon_only;
		public static final int light = R.id.light;
		public static final int standard = R.id.standard;
		public static final int title = R.id.title;
		public static final int txt_rating = R.id.txt_rating;
		public static final int wide = R.id.wide;
		public static final int avatar = R.id.avatar;
		public static final int txt_name = R.id.txt_name;
		public static final int txt_rank = R.id.txt_rank;
		public static final int btn_accept = R.id.btn_accept;
		public static final int btn_automatch = R.id.btn_automatch;
		public static final int btn_challenge = R.id.btn_challenge;
		public static final int btn_chat_send = R.id.btn_chat_send;
		public static final int btn_delete = R.id.btn_delete;
		public static final int btn_info = R.id.btn_info;
		public static final int btn_join = R.id.btn_join;
		public static final int btn_spam = R.id.btn_spam;
		public static final int btn_spectate = R.id.btn_spectate;
		public static final int btn_submit = R.id.btn_submit;
		public static final int cb_select = R.id.cb_select;
		public static final int chart_profile = R.id.chart_profile;
		public static final int edit = R.id.edit;
		public static final int edit_chat_msg = R.id.edit_chat_msg;
		public static final int edit_name = R.id.edit_name;
		public static final int footer = R.id.footer;
		/**
		 * frag_chat here is a view id, while Layouts.frag_chat is a layout file. Passing this one
		 * to an inflater, or the layout one to findViewById, compiles because both are int, yet it
		 * addresses a different resource.
		 */
		public static final int frag_chat = R.id.frag_chat;
		public static final int frag_games = R.id.frag_games;
		public static final int frag_header = R.id.frag_header;
		public static final int frag_info = R.id.frag_info;
		public static final int frag_players = R.id.frag_players;
		public static final int frag_profile_games = R.id.frag_profile_games;
		public static final int frag_profile_info = R.id.frag_profile_info;
		public static final int image = R.id.image;
		public static final int img_avatar = R.id.img_avatar;
		public static final int img_chat_dropdown = R.id.img_chat_dropdown;
		public static final int img_chat_tab_close = R.id.img_chat_tab_close;
		public static final int img_listrow_game_avatar_pl1 = R.id.img_listrow_game_avatar_pl1;
		public static final int img_listrow_mp_status = R.id.img_listrow_mp_status;
		public static final int img_profile_avatar = R.id.img_profile_avatar;
		public static final int lay_chat_tabs = R.id.lay_chat_tabs;
		public static final int lay_chat_tabs_container = R.id.lay_chat_tabs_container;
		public static final int lay_mp = R.id.lay_mp;
		/**
		 * Each menu_item_ id can be compared with the id of a selected MenuItem. It gets its value
		 * in R from the resource that declares it, and the item it names only exists once a menu
		 * resource containing it has been inflated.
		 */
		public static final int menu_item_buddy_add = R.id.menu_item_buddy_add;
		public static final int menu_item_disconnect = R.id.menu_item_disconnect;
		public static final int menu_item_graphics = R.id.menu_item_graphics;
		public static final int menu_item_ignore_add = R.id.menu_item_ignore_add;
		public static final int menu_item_leave = R.id.menu_item_leave;
		public static final int menu_item_main_pref = R.id.menu_item_main_pref;
		public static final int menu_item_mp_buddies = R.id.menu_item_mp_buddies;
		public static final int menu_item_mp_highscore = R.id.menu_item_mp_highscore;
		public static final int menu_item_mp_pref = R.id.menu_item_mp_pref;
		public static final int menu_item_mp_profile = R.id.menu_item_mp_profile;
		public static final int menu_item_profile_edit = R.id.menu_item_profile_edit;
		public static final int menu_item_randomize = R.id.menu_item_randomize;
		public static final int menu_item_report = R.id.menu_item_report;
		public static final int tabViewImage = R.id.tabViewImage;
		public static final int tabViewLayout = R.id.tabViewLayout;
		public static final int txt_chatrow_list_date = R.id.txt_chatrow_list_date;
		public static final int txt_chatrow_message = R.id.txt_chatrow_message;
		public static final int txt_chatrow_name = R.id.txt_chatrow_name;
		public static final int txt_date = R.id.txt_date;
		public static final int txt_descr = R.id.txt_descr;
		public static final int txt_duration = R.id.txt_duration;
		public static final int txt_level = R.id.txt_level;
		public static final int txt_listrow_buddy_name = R.id.txt_listrow_buddy_name;
		public static final int txt_listrow_buddy_status = R.id.txt_listrow_buddy_status;
		public static final int txt_listrow_game_names = R.id.txt_listrow_game_names;
		public static final int txt_listrow_game_score = R.id.txt_listrow_game_score;
		public static final int txt_listrow_game_time = R.id.txt_listrow_game_time;
		public static final int txt_listrow_game_type = R.id.txt_listrow_game_type;
		public static final int txt_listrow_game_win = R.id.txt_listrow_game_win;
		public static final int txt_listrow_mp_name = R.id.txt_listrow_mp_name;
		public static final int txt_listrow_mp_points = R.id.txt_listrow_mp_points;
		public static final int txt_message = R.id.txt_message;
		public static final int txt_mp_games_played = R.id.txt_mp_games_played;
		public static final int txt_mp_games_running = R.id.txt_mp_games_running;
		public static final int txt_mp_players_chatting = R.id.txt_mp_players_chatting;
		public static final int txt_mp_players_online = R.id.txt_mp_players_online;
		public static final int txt_mp_players_playing = R.id.txt_mp_players_playing;
		public static final int txt_profile_descr = R.id.txt_profile_descr;
		public static final int txt_profile_joined = R.id.txt_profile_joined;
		public static final int txt_profile_lastseen = R.id.txt_profile_lastseen;
		public static final int txt_profile_played = R.id.txt_profile_played;
		public static final int txt_profile_rank = R.id.txt_profile_rank;
		public static final int txt_profile_rank_max = R.id.txt_profile_rank_max;
		public static final int txt_profile_rating = R.id.txt_profile_rating;
		public static final int txt_profile_status = R.id.txt_profile_status;
		public static final int txt_profile_win = R.id.txt_profile_win;
		public static final int txt_score = R.id.txt_score;
		public static final int txt_title = R.id.txt_title;
		public static final int txt_type = R.id.txt_type;
		public static final int adview = R.id.adview;
		public static final int adjust_height = R.id.adjust_height;
		public static final int adjust_width = R.id.adjust_width;
		public static final int btn_buddyadd_accept = R.id.btn_buddyadd_accept;
		public static final int btn_buddyadd_cancel = R.id.btn_buddyadd_cancel;
		public static final int btn_ok = R.id.btn_ok;
		/**
		 * colorpicker exists both here and in Layouts. Inflating Layouts.colorpicker and calling
		 * findViewById with Ids.colorpicker are two different lookups: one names a file, the other
		 * a view inside an inflated tree.
		 */
		public static final int colorpicker = R.id.colorpicker;
		public static final int container_chooser = R.id.container_chooser;
		public static final int container_frag = R.id.container_frag;
		public static final int edit_buddy_name = R.id.edit_buddy_name;
		public static final int edit_text_input = R.id.edit_text_input;
		public static final int icon = R.id.icon;
		public static final int lay_chat_input = R.id.lay_chat_input;
		public static final int list = R.id.list;
		public static final int none = R.id.none;
		public static final int text = R.id.text;
		public static final int webview = R.id.webview;
	}
	/**
	 * Holds ids from R.layout, passed to setContentView or LayoutInflater.inflate. Each names one
	 * XML file in the layout resource folders. Configuration-qualified folders share the same id,
	 * so the platform chooses the variant at inflate time from the current orientation, size or
	 * locale.
	 */
	public static final class Layouts {
		public static final int dialog_base = R.layout.dialog_base;
		public static final int frag_buddylist = R.layout.frag_buddylist;
		public static final int frag_chat = R.layout.frag_chat;
		public static final int frag_games = R.layout.frag_games;
		public static final int frag_header = R.layout.frag_header;
		public static final int frag_ignorelist = R.layout.frag_ignorelist;
		public static final int frag_info = R.layout.frag_info;
		public static final int frag_mail = R.layout.frag_mail;
		public static final int frag_playerlist = R.layout.frag_playerlist;
		public static final int frag_profile_games = R.layout.frag_profile_games;
		public static final int frag_profile_info = R.layout.frag_profile_info;
		public static final int frag_tournament_info = R.layout.frag_tournament_info;
		/**
		 * The listrow_ entries are separate layout files. If one BaseAdapter shows more than one
		 * of them, such as listrow_mail and listrow_mail_empty, its getViewTypeCount and
		 * getItemViewType must tell them apart; otherwise a recycled row can come back with the
		 * other layout.
		 */
		public static final int listrow_chat_message = R.layout.listrow_chat_message;
		public static final int listrow_mail = R.layout.listrow_mail;
		public static final int listrow_mail_empty = R.layout.listrow_mail_empty;
		public static final int listrow_mail_folder = R.layout.listrow_mail_folder;
		public static final int listrow_newsitem = R.layout.listrow_newsitem;
		public static final int listrow_player_lobby = R.layout.listrow_player_lobby;
		public static final int main = R.layout.main;
		public static final int mail = R.layout.mail;
		public static final int mail_editor = R.layout.mail_editor;
		public static final int textinput = R.layout.textinput;
		public static final int tab_bg_text = R.layout.tab_bg_text;
		public static final int listrow_game_highscore = R.layout.listrow_game_highscore;
		public static final int buddies = R.layout.buddies;
		public static final int buddies_add = R.layout.buddies_add;
		public static final int chat = R.layout.chat;
		public static final int chat_tab = R.layout.chat_tab;
		/**
		 * The same name is a view id in Ids. The view id only finds a view after the tree that
		 * declares it has been inflated, for example from this layout.
		 */
		public static final int colorpicker = R.layout.colorpicker;
		public static final int frag_footer = R.layout.frag_footer;
		public static final int header_view = R.layout.header_view;
		public static final int listrow_game_lobby = R.layout.listrow_game_lobby;
		public static final int listrow_game_profile = R.layout.listrow_game_profile;
		public static final int listrow_game_tournament = R.layout.listrow_game_tournament;
		public static final int listrow_game_tournament_empty = R.layout.listrow_game_tournament_empty;
		public static final int listrow_player_buddy = R.layout.listrow_player_buddy;
		public static final int lobby = R.layout.lobby;
		public static final int profile = R.layout.profile;
		public static final int setname = R.layout.setname;
		public static final int tab_act_example = R.layout.tab_act_example;
		public static final int tab_bg_image = R.layout.tab_bg_image;
		public static final int webactivity = R.layout.webactivity;
	}
	/**
	 * Holds ids from R.menu, inflated with MenuInflater.inflate into the Menu handed to an options
	 * or context menu callback. The items inside a menu carry R.id values, and Ids mirrors those
	 * values as its menu_item_ fields.
	 */
	public static final class Menus {
		/**
		 * main also appears in Layouts. Menus.main names a menu file and Layouts.main names a
		 * layout file, and neither can stand in for the other even though both are plain int
		 * values.
		 */
		public static final int main = R.menu.main;
		public static final int menu_buddies = R.menu.menu_buddies;
		public static final int menu_lobby = R.menu.menu_lobby;
		public static final int menu_game = R.menu.menu_game;
		public static final int profile_main = R.menu.profile_main;
	}
}
