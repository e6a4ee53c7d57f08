package app.aldebex.designsystem;

public final class R {
  private R() {
  }

  public static final class color {
    public static int aldebex_anar_600 = 2131034141;

    public static int aldebex_anar_700 = 2131034142;

    public static int aldebex_firoozeh_300 = 2131034143;

    public static int aldebex_firoozeh_500 = 2131034144;

    public static int aldebex_firoozeh_700 = 2131034145;

    public static int aldebex_firoozeh_800 = 2131034146;

    public static int aldebex_ink = 2131034147;

    public static int aldebex_paper = 2131034148;

    public static int aldebex_pesteh_700 = 2131034149;

    public static int aldebex_sand = 2131034150;

    public static int aldebex_surmeh_800 = 2131034151;

    public static int aldebex_surmeh_900 = 2131034152;

    public static int aldebex_zaferan_500 = 2131034153;

    private color() {
    }
  }

  public static final class drawable {
    public static int aldebex_edition_hajreza_logo = 2131165267;

    public static int aldebex_ic_launcher_background = 2131165268;

    public static int aldebex_ic_launcher_background_family = 2131165269;

    public static int aldebex_ic_launcher_foreground = 2131165270;

    public static int aldebex_ic_launcher_foreground_family = 2131165271;

    public static int aldebex_ic_launcher_monochrome = 2131165272;

    public static int aldebex_ic_launcher_monochrome_family = 2131165273;

    private drawable() {
    }
  }

  public static final class font {
    public static int vazirmatn_black = 2131230720;

    public static int vazirmatn_bold = 2131230721;

    public static int vazirmatn_extrabold = 2131230722;

    public static int vazirmatn_medium = 2131230723;

    public static int vazirmatn_regular = 2131230724;

    private font() {
    }
  }

  public static final class mipmap {
    public static int aldebex_ic_launcher = 2131558400;

    public static int aldebex_ic_launcher_family = 2131558401;

    public static int aldebex_ic_launcher_family_round = 2131558402;

    public static int aldebex_ic_launcher_round = 2131558403;

    private mipmap() {
    }
  }

  public static final class string {
    public static int close_drawer = 2131624103;

    public static int close_sheet = 2131624104;

    public static int default_error_message = 2131624156;

    public static int default_popup_window_title = 2131624157;

    public static int dropdown_menu = 2131624163;

    public static int in_progress = 2131624445;

    public static int indeterminate = 2131624446;

    public static int m3c_bottom_sheet_collapse_description = 2131624485;

    public static int m3c_bottom_sheet_dismiss_description = 2131624486;

    public static int m3c_bottom_sheet_drag_handle_description = 2131624487;

    public static int m3c_bottom_sheet_expand_description = 2131624488;

    public static int m3c_bottom_sheet_pane_title = 2131624489;

    public static int m3c_dialog = 2131624521;

    public static int m3c_dropdown_menu_collapsed = 2131624522;

    public static int m3c_dropdown_menu_expanded = 2131624523;

    public static int m3c_dropdown_menu_toggle = 2131624524;

    public static int m3c_search_bar_search = 2131624525;

    public static int m3c_snackbar_dismiss = 2131624526;

    public static int m3c_suggestions_available = 2131624527;

    public static int m3c_tooltip_long_press_label = 2131624540;

    public static int m3c_tooltip_pane_description = 2131624541;

    public static int navigation_menu = 2131624626;

    public static int not_selected = 2131624627;

    public static int range_end = 2131624782;

    public static int range_start = 2131624783;

    public static int search_menu_title = 2131624815;

    public static int selected = 2131624816;

    public static int state_empty = 2131624897;

    public static int state_off = 2131624900;

    public static int state_on = 2131624902;

    public static int switch_role = 2131624905;

    public static int tab = 2131624910;

    public static int template_percent = 2131624978;

    public static int tooltip_description = 2131625008;

    public static int tooltip_label = 2131625009;

    private string() {
    }
  }
}
