package au2.audition.vtcgame.dancing.aumobile.gamethoitrang;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 0x7f060032;
    public static int colorPrimary = 0x7f060033;
    public static int colorPrimaryDark = 0x7f060034;
    public static int hrg_color_transparent = 0x7f060084;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 0x7f070052;
    public static int activity_vertical_margin = 0x7f070053;

    private dimen() {}
  }

  public static final class drawable {
    public static int app_banner = 0x7f080055;
    public static int unium_btn_bg2 = 0x7f08012c;
    public static int unium_btn_bg3 = 0x7f08012d;
    public static int unium_shape_bg = 0x7f08012e;

    private drawable() {}
  }

  public static final class id {
    public static int btnClientID = 0x7f090066;
    public static int btn_Payment = 0x7f09007d;
    public static int btn_Start = 0x7f090085;
    public static int tv_Conversion = 0x7f09024e;
    public static int uniu_splash_img = 0x7f09027b;
    public static int unium_btn_cancle = 0x7f09027c;
    public static int unium_btn_yes = 0x7f09027d;
    public static int unium_iv_back = 0x7f09027e;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001d;
    public static int activity_splash = 0x7f0c001e;
    public static int uniu_reconnect = 0x7f0c00ab;

    private layout() {}
  }

  public static final class mipmap {
    public static int app_icon = 0x7f0d0000;
    public static int app_icon_round = 0x7f0d0001;
    public static int splash_logo = 0x7f0d0005;
    public static int uniumulti_bg = 0x7f0d0006;
    public static int uniumulti_btn_1 = 0x7f0d0007;
    public static int uniumulti_btn_2 = 0x7f0d0008;
    public static int uniumulti_btn_close = 0x7f0d0009;

    private mipmap() {}
  }

  public static final class raw {
    public static int sdkconfig = 0x7f0f0005;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f100023;
    public static int default_web_client_id = 0x7f10005a;
    public static int firebase_database_url = 0x7f100065;
    public static int game_view_content_description = 0x7f100068;
    public static int gcm_defaultSenderId = 0x7f100069;
    public static int google_api_key = 0x7f10006b;
    public static int google_app_id = 0x7f10006c;
    public static int google_crash_reporting_api_key = 0x7f10006d;
    public static int google_storage_bucket = 0x7f10006e;
    public static int project_id = 0x7f1000c0;
    public static int uniu_exit_game = 0x7f100139;
    public static int uniu_i_dont = 0x7f10013a;
    public static int uniu_i_tip = 0x7f10013b;
    public static int uniu_yes_its = 0x7f10013c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f110009;
    public static int UnityThemeSelector = 0x7f11021e;
    public static int reconnectstyle = 0x7f1102f6;

    private style() {}
  }

  public static final class xml {
    public static int uniu_file_paths = 0x7f13000d;

    private xml() {}
  }
}
