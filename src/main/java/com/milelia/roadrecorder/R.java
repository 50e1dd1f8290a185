package com.milelia.roadrecorder;

public final class R {
    public static final class attr {
        public static final int dividerWidth=0x7f010000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int btn_login_normal=0x7f020000;
        public static final int btn_login_pressed=0x7f020001;
        public static final int common_card_selector=0x7f020002;
        public static final int et_login_normal=0x7f020003;
        public static final int et_login_pressed=0x7f020004;
        public static final int guide=0x7f020005;
        public static final int guide_h=0x7f020006;
        public static final int guide_m=0x7f020007;
        public static final int guide_s=0x7f020008;
        public static final int guide_xh=0x7f020009;
        public static final int ic_back=0x7f02000a;
        public static final int ic_bg_card_normal=0x7f02000b;
        public static final int ic_bg_card_pressed=0x7f02000c;
        public static final int ic_check_box_checked=0x7f02000d;
        public static final int ic_check_box_unchecked=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int ic_menu=0x7f020010;
        public static final int ic_more=0x7f020011;
        public static final int ic_next=0x7f020012;
        public static final int ic_next_disable=0x7f020013;
        public static final int ic_pause=0x7f020014;
        public static final int ic_prev=0x7f020015;
        public static final int ic_prev_disable=0x7f020016;
        public static final int ic_record=0x7f020017;
        public static final int ic_recycle=0x7f020018;
        public static final int ic_seekbar_backgroud=0x7f020019;
        public static final int ic_seekbar_normal=0x7f02001a;
        public static final int ic_seekbar_pressed=0x7f02001b;
        public static final int ic_seekbar_progress=0x7f02001c;
        public static final int ic_setting=0x7f02001d;
        public static final int ic_start=0x7f02001e;
        public static final int ic_suspend=0x7f02001f;
        public static final int icon_camera=0x7f020020;
        public static final int seekbar_progress_selector=0x7f020021;
        public static final int seekbar_selector=0x7f020022;
        public static final int selector_login_btn=0x7f020023;
        public static final int selector_login_et=0x7f020024;
    }
    public static final class id {
        public static final int action_settings=0x7f080035;
        public static final int back_imageview=0x7f080025;
        public static final int bottom_bar=0x7f080018;
        public static final int brief_imageview=0x7f080011;
        public static final int content=0x7f08000b;
        public static final int downloading=0x7f080034;
        public static final int expandableListView=0x7f080009;
        public static final int fb_contact=0x7f080006;
        public static final int fb_content=0x7f080005;
        public static final int fb_send=0x7f080007;
        public static final int fb_title=0x7f080004;
        public static final int first_btn=0x7f08001a;
        public static final int horiontal_list_view=0x7f08000c;
        public static final int image_view=0x7f080016;
        public static final int info_layout=0x7f080012;
        public static final int item_image=0x7f080031;
        public static final int item_layout=0x7f08002f;
        public static final int item_name=0x7f080033;
        public static final int item_status=0x7f080030;
        public static final int item_value=0x7f080032;
        public static final int iv_guide=0x7f080008;
        public static final int left_div=0x7f080019;
        public static final int left_imageview=0x7f080001;
        public static final int left_margin=0x7f08002e;
        public static final int length_textview=0x7f080014;
        public static final int line_left=0x7f080023;
        public static final int line_right=0x7f080024;
        public static final int list_more_imageview=0x7f08002d;
        public static final int list_view=0x7f08001d;
        public static final int middle_content=0x7f080003;
        public static final int next_imageview=0x7f080022;
        public static final int no_data=0x7f08000d;
        public static final int play_imageview=0x7f080021;
        public static final int play_panel=0x7f08001f;
        public static final int prev_imageview=0x7f080020;
        public static final int record_imageview=0x7f08002c;
        public static final int remain_time_textview=0x7f08002a;
        public static final int right_div=0x7f08001c;
        public static final int second_btn=0x7f08001b;
        public static final int seekbar=0x7f08002b;
        public static final int speed_textview=0x7f080028;
        public static final int subtitle_layout=0x7f080027;
        public static final int surfaceview=0x7f08001e;
        public static final int textChild=0x7f08000f;
        public static final int textGroup=0x7f080010;
        public static final int text_view=0x7f080015;
        public static final int time_legth_textview=0x7f080029;
        public static final int time_textview=0x7f080013;
        public static final int title_bar=0x7f080017;
        public static final int title_relativelayout=0x7f080000;
        public static final int title_textview=0x7f080002;
        public static final int top_layout=0x7f080026;
        public static final int tv_more_feedback=0x7f08000a;
        public static final int wv_main=0x7f08000e;
    }
    public static final class layout {
        public static final int activity_feedback=0x7f030000;
        public static final int activity_guide=0x7f030001;
        public static final int activity_more=0x7f030002;
        public static final int activity_play=0x7f030003;
        public static final int activity_record_list=0x7f030004;
        public static final int activity_road_recorder=0x7f030005;
        public static final int activity_setting=0x7f030006;
        public static final int activity_webview=0x7f030007;
        public static final int expandablelistview_child=0x7f030008;
        public static final int expandablelistview_groups=0x7f030009;
        public static final int horizontal_list_item=0x7f03000a;
        public static final int list_dialog_item=0x7f03000b;
        public static final int list_item=0x7f03000c;
        public static final int navi_dialog=0x7f03000d;
        public static final int navi_dialog_listview=0x7f03000e;
        public static final int play_view=0x7f03000f;
        public static final int record_view=0x7f030010;
        public static final int setting_horizontal_list_item=0x7f030011;
        public static final int softupdate_progress=0x7f030012;
    }
    public static final class menu {
        public static final int feedback=0x7f070000;
        public static final int guide=0x7f070001;
        public static final int webview=0x7f070002;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int alert_cancel=0x7f050027;
        public static final int alert_confirm=0x7f050026;
        public static final int alert_delete=0x7f05002b;
        public static final int alert_i_know=0x7f050029;
        public static final int alert_know=0x7f05002a;
        public static final int alert_notification=0x7f050025;
        public static final int alert_setting=0x7f050028;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int more_disclaimer=0x7f05002d;
        public static final int more_disclaimer_1=0x7f050034;
        public static final int more_disclaimer_2=0x7f050035;
        public static final int more_feedback=0x7f05002f;
        public static final int more_introduce=0x7f05002c;
        public static final int more_introduce_1=0x7f050030;
        public static final int more_introduce_2=0x7f050031;
        public static final int more_introduce_3=0x7f050032;
        public static final int more_introduce_4=0x7f050033;
        public static final int more_version=0x7f05002e;
        public static final int more_version_1=0x7f050036;
        public static final int pref_camera_video_flashmode_default=0x7f050024;
        public static final int record=0x7f050003;
        public static final int record_copy_file=0x7f050010;
        public static final int record_copy_file_failed=0x7f050014;
        public static final int record_copy_file_memory_not_enough=0x7f05001e;
        public static final int record_copy_file_no_folder=0x7f050013;
        public static final int record_copy_file_success=0x7f050015;
        public static final int record_delete_file=0x7f050011;
        public static final int record_feedback=0x7f05000a;
        public static final int record_init_get_camera_failed=0x7f05001d;
        public static final int record_more=0x7f05000b;
        public static final int record_no_camera=0x7f050004;
        public static final int record_no_data=0x7f050016;
        public static final int record_play_gps_not_set=0x7f05001b;
        public static final int record_play_remove_video=0x7f05001a;
        public static final int record_play_video_finish=0x7f050019;
        public static final int record_record_check_is_recycle_set=0x7f050020;
        public static final int record_record_check_is_recycle_unset=0x7f050023;
        public static final int record_record_length_invalid=0x7f05001c;
        public static final int record_record_max_storage=0x7f050009;
        public static final int record_record_once_max_length=0x7f050008;
        public static final int record_recycle_record=0x7f050007;
        public static final int record_recycle_record_off=0x7f050006;
        public static final int record_recycle_record_on=0x7f050005;
        public static final int record_scan_file=0x7f050012;
        public static final int record_sdcard_error=0x7f05000f;
        public static final int record_sdcard_full=0x7f05000e;
        public static final int record_sdcard_storage_deficient=0x7f05001f;
        public static final int record_set_storage_recycle_not_set_less_set=0x7f050022;
        public static final int record_set_storage_recycle_set_less_set=0x7f050021;
        public static final int record_start_failed=0x7f05000d;
        public static final int record_storage_check_not_valid=0x7f050018;
        public static final int record_storage_check_to_set=0x7f050017;
        public static final int record_storage_full=0x7f05000c;
        public static final int title_activity_feedback=0x7f050038;
        public static final int title_activity_guide=0x7f050037;
        public static final int title_activity_webview=0x7f050039;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int CustomTheme=0x7f060002;
        public static final int NaviDialog=0x7f060003;
    }
    public static final class styleable {
        public static final int[] HorizontalListView = {
            0x010100e0, 0x01010129, 0x010103a5,
            0x7f010000
        };
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        public static final int HorizontalListView_dividerWidth = 3;
    };
}
