package com.fenneria;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040009;
    public static int ic_launcher_foreground = 0x7f04000a;
    public static int bg_stars = 0x7f040002;
    public static int ic_telegram = 0x7f04000b;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
    private xml() {}
  }
  public static final class style {
    public static int Theme_FenneRia = 0x7f0a000a;
    private style() {}
  }
  public static final class string {
    public static int app_name = 0x7f090001;
    private string() {}
  }
}
