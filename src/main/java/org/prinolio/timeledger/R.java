package org.prinolio.timeledger;

public final class R {
    public static final class xml {
        public static final int dual_widget_info = 2131230720;
        public static final int file_paths = 2131230721;
        public static final int large_widget_info = 2131230722;
        public static final int network_security_config = 2131230723;
        public static final int parking_widget_info = 2131230724;
        public static final int punch_widget_info = 2131230725;
        public static final int remaining_widget_info = 2131230726;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }

    public static final class string {
        public static final int app_name = 2131099648;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }

    public static final class layout {
        public static final int widget_dual = 2130968576;
        public static final int widget_large = 2130968577;
        public static final int widget_parking = 2130968578;
        public static final int widget_punch = 2130968579;
        public static final int widget_remaining = 2130968580;
    }

    public static final class id {
        public static final int widget_dual_btn_icon = 2130903040;
        public static final int widget_dual_btn_text = 2130903041;
        public static final int widget_dual_chronometer = 2130903042;
        public static final int widget_dual_inner = 2130903043;
        public static final int widget_dual_label = 2130903044;
        public static final int widget_dual_punch_btn = 2130903045;
        public static final int widget_dual_right_col = 2130903046;
        public static final int widget_dual_ring_container = 2130903047;
        public static final int widget_dual_ring_image = 2130903048;
        public static final int widget_dual_ring_percent = 2130903049;
        public static final int widget_dual_ring_sub = 2130903050;
        public static final int widget_dual_ring_title = 2130903051;
        public static final int widget_dual_root = 2130903052;
        public static final int widget_dual_status_badge = 2130903053;
        public static final int widget_dual_sub_label = 2130903054;
        public static final int widget_dual_time_badge = 2130903055;
        public static final int widget_dual_time_val = 2130903056;
        public static final int widget_inner = 2130903057;
        public static final int widget_large_btn_icon = 2130903058;
        public static final int widget_large_btn_text = 2130903059;
        public static final int widget_large_chart_image = 2130903060;
        public static final int widget_large_chronometer = 2130903061;
        public static final int widget_large_inner = 2130903062;
        public static final int widget_large_label = 2130903063;
        public static final int widget_large_punch_btn = 2130903064;
        public static final int widget_large_right_col = 2130903065;
        public static final int widget_large_ring_container = 2130903066;
        public static final int widget_large_ring_image = 2130903067;
        public static final int widget_large_ring_percent = 2130903068;
        public static final int widget_large_ring_sub = 2130903069;
        public static final int widget_large_ring_title = 2130903070;
        public static final int widget_large_root = 2130903071;
        public static final int widget_large_status_badge = 2130903072;
        public static final int widget_large_sub_label = 2130903073;
        public static final int widget_large_time_badge = 2130903074;
        public static final int widget_large_time_val = 2130903075;
        public static final int widget_large_week_stats = 2130903076;
        public static final int widget_parking_action_btn = 2130903077;
        public static final int widget_parking_btn_text = 2130903078;
        public static final int widget_parking_chronometer = 2130903079;
        public static final int widget_parking_inner = 2130903080;
        public static final int widget_parking_label = 2130903081;
        public static final int widget_parking_right_col = 2130903082;
        public static final int widget_parking_ring_container = 2130903083;
        public static final int widget_parking_ring_image = 2130903084;
        public static final int widget_parking_ring_sub = 2130903085;
        public static final int widget_parking_ring_title = 2130903086;
        public static final int widget_parking_ring_val = 2130903087;
        public static final int widget_parking_root = 2130903088;
        public static final int widget_parking_status_badge = 2130903089;
        public static final int widget_parking_sub_label = 2130903090;
        public static final int widget_parking_time_badge = 2130903091;
        public static final int widget_parking_val = 2130903092;
        public static final int widget_remaining_chronometer = 2130903093;
        public static final int widget_remaining_inner = 2130903094;
        public static final int widget_remaining_label = 2130903095;
        public static final int widget_remaining_open_hint = 2130903096;
        public static final int widget_remaining_right_col = 2130903097;
        public static final int widget_remaining_ring_container = 2130903098;
        public static final int widget_remaining_ring_image = 2130903099;
        public static final int widget_remaining_ring_percent = 2130903100;
        public static final int widget_remaining_ring_sub = 2130903101;
        public static final int widget_remaining_ring_title = 2130903102;
        public static final int widget_remaining_root = 2130903103;
        public static final int widget_remaining_status_badge = 2130903104;
        public static final int widget_remaining_sub_label = 2130903105;
        public static final int widget_remaining_time_badge = 2130903106;
        public static final int widget_remaining_val = 2130903107;
        public static final int widget_ring_image = 2130903108;
        public static final int widget_ring_percent = 2130903109;
        public static final int widget_ring_sub = 2130903110;
        public static final int widget_ring_title = 2130903111;
        public static final int widget_root = 2130903112;
        public static final int widget_status_badge = 2130903113;
        public static final int widget_time_sub = 2130903114;
    }

    public static final class drawable {
        public static final int badge_pill_goal = 2130837504;
        public static final int badge_pill_in = 2130837505;
        public static final int badge_pill_out = 2130837506;
        public static final int btn_enter_office = 2130837507;
        public static final int btn_exit_building = 2130837508;
        public static final int btn_parking_cancel = 2130837509;
        public static final int btn_parking_set = 2130837510;
        public static final int ic_btn_enter = 2130837511;
        public static final int ic_btn_exit = 2130837512;
        public static final int ic_punch_in = 2130837513;
        public static final int ic_punch_out = 2130837514;
        public static final int ic_widget_clock = 2130837515;
        public static final int ic_widget_parking = 2130837516;
        public static final int widget_bg = 2130837517;
        public static final int widget_bg_pill = 2130837518;
        public static final int widget_card_aurora_goal = 2130837519;
        public static final int widget_card_aurora_in = 2130837520;
        public static final int widget_card_aurora_out = 2130837521;
        public static final int widget_divider = 2130837522;
    }

    public static final class color {
        public static final int aurora_card_bg_goal = 2130771968;
        public static final int aurora_card_bg_in = 2130771969;
        public static final int aurora_card_bg_out = 2130771970;
        public static final int aurora_coral_end = 2130771971;
        public static final int aurora_coral_start = 2130771972;
        public static final int aurora_gold = 2130771973;
        public static final int aurora_gold_bg = 2130771974;
        public static final int aurora_mint = 2130771975;
        public static final int aurora_mint_bg = 2130771976;
        public static final int aurora_mint_dark = 2130771977;
        public static final int aurora_slate_bg = 2130771978;
        public static final int aurora_slate_text = 2130771979;
        public static final int aurora_track = 2130771980;
        public static final int brass = 2130771981;
        public static final int brass_dim = 2130771982;
        public static final int brass_light = 2130771983;
        public static final int green_in = 2130771984;
        public static final int green_in_bright = 2130771985;
        public static final int ink = 2130771986;
        public static final int ink_2 = 2130771987;
        public static final int ink_3 = 2130771988;
        public static final int ink_dark = 2130771989;
        public static final int line_strong = 2130771990;
        public static final int paper = 2130771991;
        public static final int paper_dim = 2130771992;
    }
}
