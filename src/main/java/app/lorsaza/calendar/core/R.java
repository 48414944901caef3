package app.lorsaza.calendar.core;

public final class R {
  private R() {
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int lorsaza_calendar_launcher = 0x7f090000;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int calendar_connect_art = 0x7f050000;
    public static int calendar_family_art = 0x7f050001;
    public static int calendar_gallery_art = 0x7f050002;
    public static int calendar_icon_add = 0x7f050003;
    public static int calendar_icon_calendar = 0x7f050004;
    public static int calendar_icon_card = 0x7f050005;
    public static int calendar_icon_check_box = 0x7f050006;
    public static int calendar_icon_clock = 0x7f050007;
    public static int calendar_icon_frame = 0x7f050008;
    public static int calendar_icon_history = 0x7f050009;
    public static int calendar_icon_home = 0x7f05000a;
    public static int calendar_icon_keyboard = 0x7f05000b;
    public static int calendar_icon_members = 0x7f05000c;
    public static int calendar_icon_person = 0x7f05000d;
    public static int calendar_icon_photos = 0x7f05000e;
    public static int calendar_icon_qr = 0x7f05000f;
    public static int calendar_icon_settings = 0x7f050010;
    public static int calendar_icon_share = 0x7f050011;
    public static int calendar_icon_star = 0x7f050012;
    public static int calendar_icon_sync = 0x7f050013;
    public static int calendar_icon_tune = 0x7f050014;
    public static int calendar_recipe_0 = 0x7f050015;
    public static int calendar_recipe_1 = 0x7f050016;
    public static int calendar_recipe_2 = 0x7f050017;
    public static int calendar_ref_filled_person = 0x7f050018;
    public static int calendar_ref_filled_star = 0x7f050019;
    public static int calendar_ref_outlined_add = 0x7f05001a;
    public static int calendar_ref_outlined_brightness_high = 0x7f05001b;
    public static int calendar_ref_outlined_calendar_month = 0x7f05001c;
    public static int calendar_ref_outlined_check = 0x7f05001d;
    public static int calendar_ref_outlined_chevron_left = 0x7f05001e;
    public static int calendar_ref_outlined_chevron_right = 0x7f05001f;
    public static int calendar_ref_outlined_close = 0x7f050020;
    public static int calendar_ref_outlined_cloud = 0x7f050021;
    public static int calendar_ref_outlined_dashboard = 0x7f050022;
    public static int calendar_ref_outlined_delete_outline = 0x7f050023;
    public static int calendar_ref_outlined_expand_more = 0x7f050024;
    public static int calendar_ref_outlined_flatware = 0x7f050025;
    public static int calendar_ref_outlined_fullscreen = 0x7f050026;
    public static int calendar_ref_outlined_group = 0x7f050027;
    public static int calendar_ref_outlined_help_outline = 0x7f050028;
    public static int calendar_ref_outlined_image = 0x7f050029;
    public static int calendar_ref_outlined_language = 0x7f05002a;
    public static int calendar_ref_outlined_light_mode = 0x7f05002b;
    public static int calendar_ref_outlined_link = 0x7f05002c;
    public static int calendar_ref_outlined_list_alt = 0x7f05002d;
    public static int calendar_ref_outlined_menu = 0x7f05002e;
    public static int calendar_ref_outlined_more_horiz = 0x7f05002f;
    public static int calendar_ref_outlined_play_arrow = 0x7f050030;
    public static int calendar_ref_outlined_playlist_add_check = 0x7f050031;
    public static int calendar_ref_outlined_refresh = 0x7f050032;
    public static int calendar_ref_outlined_search = 0x7f050033;
    public static int calendar_ref_outlined_settings = 0x7f050034;
    public static int calendar_ref_outlined_share = 0x7f050035;
    public static int calendar_ref_outlined_star_border = 0x7f050036;
    public static int calendar_ref_outlined_system_update_alt = 0x7f050037;
    public static int calendar_ref_outlined_tune = 0x7f050038;
    public static int calendar_ref_outlined_volume_up = 0x7f050039;
    public static int calendar_ref_outlined_wifi = 0x7f05003a;
    public static int calendar_ref_outlined_wifi_off = 0x7f05003b;
    public static int calendar_reference_cactus = 0x7f05003c;
    public static int calendar_reference_cloud = 0x7f05003d;
    public static int calendar_reference_gallery = 0x7f05003e;
    public static int calendar_reference_leaf = 0x7f05003f;
    public static int calendar_reference_list = 0x7f050040;
    public static int ic_lorsaza_foreground = 0x7f050047;
    public static int ic_lorsaza_monochrome = 0x7f050048;
    public static int lorsaza_calendar_wordmark = 0x7f050056;
  }

  public static final class xml {
    private xml() {
    }

    public static int calendar_update_paths = 0x7f0e0001;
  }

  public static final class color {
    private color() {
    }

    public static int lorsaza_icon_background = 0x7f030006;
  }

  public static final class string {
    private string() {
    }

    public static int cal_add = 0x7f0b0003;
    public static int cal_agenda = 0x7f0b0004;
    public static int cal_all_day = 0x7f0b0005;
    public static int cal_approval = 0x7f0b0006;
    public static int cal_approve = 0x7f0b0007;
    public static int cal_back = 0x7f0b0008;
    public static int cal_breakfast = 0x7f0b0009;
    public static int cal_calendar = 0x7f0b000a;
    public static int cal_cancel = 0x7f0b000b;
    public static int cal_child = 0x7f0b000c;
    public static int cal_code = 0x7f0b000d;
    public static int cal_complete = 0x7f0b000e;
    public static int cal_confirm = 0x7f0b000f;
    public static int cal_conflict = 0x7f0b0010;
    public static int cal_connected = 0x7f0b0011;
    public static int cal_connections = 0x7f0b0012;
    public static int cal_copy = 0x7f0b0013;
    public static int cal_cost = 0x7f0b0014;
    public static int cal_create_family = 0x7f0b0015;
    public static int cal_daily = 0x7f0b0016;
    public static int cal_day = 0x7f0b0017;
    public static int cal_delete = 0x7f0b0018;
    public static int cal_devices = 0x7f0b0019;
    public static int cal_dinner = 0x7f0b001a;
    public static int cal_done = 0x7f0b001b;
    public static int cal_download = 0x7f0b001c;
    public static int cal_due = 0x7f0b001d;
    public static int cal_email = 0x7f0b001e;
    public static int cal_empty = 0x7f0b001f;
    public static int cal_end = 0x7f0b0020;
    public static int cal_error = 0x7f0b0021;
    public static int cal_everyone = 0x7f0b0022;
    public static int cal_export = 0x7f0b0023;
    public static int cal_family = 0x7f0b0024;
    public static int cal_family_name = 0x7f0b0025;
    public static int cal_help = 0x7f0b0026;
    public static int cal_import_i_c_s = 0x7f0b0027;
    public static int cal_import_preview = 0x7f0b0028;
    public static int cal_ingredients = 0x7f0b0029;
    public static int cal_invite = 0x7f0b002a;
    public static int cal_join = 0x7f0b002b;
    public static int cal_language = 0x7f0b002c;
    public static int cal_list = 0x7f0b002d;
    public static int cal_lists = 0x7f0b002e;
    public static int cal_loading = 0x7f0b002f;
    public static int cal_local_notice = 0x7f0b0030;
    public static int cal_lunch = 0x7f0b0031;
    public static int cal_meals = 0x7f0b0032;
    public static int cal_member = 0x7f0b0033;
    public static int cal_month = 0x7f0b0034;
    public static int cal_monthly = 0x7f0b0035;
    public static int cal_name = 0x7f0b0036;
    public static int cal_next = 0x7f0b0037;
    public static int cal_none = 0x7f0b0038;
    public static int cal_offline = 0x7f0b0039;
    public static int cal_overview = 0x7f0b003a;
    public static int cal_pair = 0x7f0b003b;
    public static int cal_pair_code = 0x7f0b003c;
    public static int cal_pending = 0x7f0b003d;
    public static int cal_photos = 0x7f0b003e;
    public static int cal_plan = 0x7f0b003f;
    public static int cal_plus = 0x7f0b0040;
    public static int cal_points = 0x7f0b0041;
    public static int cal_privacy = 0x7f0b0042;
    public static int cal_quantity = 0x7f0b0043;
    public static int cal_recent = 0x7f0b0044;
    public static int cal_recipe = 0x7f0b0045;
    public static int cal_redeem = 0x7f0b0046;
    public static int cal_refresh = 0x7f0b0047;
    public static int cal_remove = 0x7f0b0048;
    public static int cal_repeat = 0x7f0b0049;
    public static int cal_rewards = 0x7f0b004a;
    public static int cal_save = 0x7f0b004b;
    public static int cal_search = 0x7f0b004c;
    public static int cal_send_code = 0x7f0b004d;
    public static int cal_settings = 0x7f0b004e;
    public static int cal_shopping = 0x7f0b004f;
    public static int cal_sign_in = 0x7f0b0050;
    public static int cal_sign_out = 0x7f0b0051;
    public static int cal_snack = 0x7f0b0052;
    public static int cal_start = 0x7f0b0053;
    public static int cal_synced = 0x7f0b0054;
    public static int cal_tasks = 0x7f0b0055;
    public static int cal_time_zone = 0x7f0b0056;
    public static int cal_title = 0x7f0b0057;
    public static int cal_today = 0x7f0b0058;
    public static int cal_unavailable = 0x7f0b0059;
    public static int cal_undo = 0x7f0b005a;
    public static int cal_url = 0x7f0b005b;
    public static int cal_verify = 0x7f0b005c;
    public static int cal_view_only = 0x7f0b005d;
    public static int cal_visibility = 0x7f0b005e;
    public static int cal_waiting = 0x7f0b005f;
    public static int cal_week = 0x7f0b0060;
    public static int cal_weekly = 0x7f0b0061;
    public static int cal_welcome = 0x7f0b0062;
    public static int cal_welcome_body = 0x7f0b0063;
    public static int cal_yearly = 0x7f0b0064;
    public static int lorsaza_calendar_action_add_shopping = 0x7f0b0065;
    public static int lorsaza_calendar_label_plan_meal = 0x7f0b0066;
    public static int lorsaza_shared_edit = 0x7f0b0067;
  }
}
