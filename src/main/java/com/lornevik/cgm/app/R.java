package com.lornevik.cgm.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int background = 2131165271;
    public static int blank_background = 2131165272;
    public static int ic_glucose_alert = 2131165316;
    public static int ic_launcher = 2131165317;
    public static int ic_notification = 2131165321;
    public static int jpush_notification_icon = 2131165329;
    public static int launch_background = 2131165332;
    public static int launch_icon = 2131165333;
    public static int live_logo_light = 2131165334;
    public static int splash = 2131165352;
    public static int verid_logo = 2131165357;

    private drawable() {}
  }

  public static final class id {
    public static int ble_notification_body = 2131230796;

    public static int ble_notification_title = 2131230797;

    public static int notification_alert_icon = 2131230905;

    public static int notification_body = 2131230907;

    public static int notification_logo = 2131230908;

    public static int notification_meta = 2131230911;

    public static int notification_title = 2131230912;

    private id() {}
  }

  public static final class layout {
    public static int notification_ble_status = 2131427386;

    public static int notification_high_glucose_alert = 2131427387;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int launcher_icon = 2131492865;

    private mipmap() {}
  }

  public static final class raw {
    public static int beep = 2131558400;
    public static int didi = 2131558401;
    public static int high = 2131558402;
    public static int low = 2131558403;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int ble_foreground_notification_channel = 2131623966;

    public static int ble_foreground_notification_channel_desc = 2131623967;

    public static int ble_foreground_notification_connected = 2131623968;

    public static int ble_foreground_notification_content = 2131623969;

    public static int ble_foreground_notification_reconnecting = 2131623970;

    public static int ble_foreground_notification_title = 2131623971;

    public static int ble_glucose_notification_channel = 2131623972;

    public static int ble_glucose_notification_channel_desc = 2131623973;

    public static int ble_glucose_notification_content = 2131623974;

    public static int glucose_alert_notification_channel = 2131624011;

    public static int glucose_alert_notification_channel_desc = 2131624012;

    public static int glucose_alert_notification_meta = 2131624013;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 2131689673;
    public static int NormalTheme = 2131689674;

    private style() {}
  }

  public static final class xml {
    public static int filepaths = 2131820544;
    public static int network_security_config = 2131820547;

    private xml() {}
  }
}
