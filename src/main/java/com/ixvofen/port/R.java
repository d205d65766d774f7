package com.ixvofen.port;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_banner = 0x7f020000;
  }

  public static final class id {
    private id() {}

    public static int unitySurfaceView = 0x7f030000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 0x7f040000;

    public static int app_icon_round = 0x7f040001;

    public static int ic_launcher_foreground = 0x7f040002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f050000;

    public static int game_view_content_description = 0x7f050001;

    public static int launcher_name = 0x7f050002;
  }

  public static final class style {
    private style() {}

    public static int BaseUnityTheme = 0x7f060000;

    public static int UnityThemeSelector = 0x7f060001;

    public static int UnityThemeSelector_Translucent = 0x7f060002;
  }

  public static final class xml {
    private xml() {}

    public static int game_mode_config = 0x7f070000;
  }
}
