package androidx.viewpager;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int alpha = 0x7f03002e;

    public static int font = 0x7f0301fb;

    public static int fontProviderAuthority = 0x7f0301fd;

    public static int fontProviderCerts = 0x7f0301fe;

    public static int fontProviderFetchStrategy = 0x7f030200;

    public static int fontProviderFetchTimeout = 0x7f030201;

    public static int fontProviderPackage = 0x7f030202;

    public static int fontProviderQuery = 0x7f030203;

    public static int fontStyle = 0x7f030205;

    public static int fontVariationSettings = 0x7f030206;

    public static int fontWeight = 0x7f030207;

    public static int ttcIndex = 0x7f0304ca;

    private attr() {
    }
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f0502f2;

    public static int notification_icon_bg_color = 0x7f0502f3;

    public static int ripple_material_light = 0x7f050300;

    public static int secondary_text_default_material_light = 0x7f050302;

    private color() {
    }
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f060057;

    public static int compat_button_inset_vertical_material = 0x7f060058;

    public static int compat_button_padding_horizontal_material = 0x7f060059;

    public static int compat_button_padding_vertical_material = 0x7f06005a;

    public static int compat_control_corner_material = 0x7f06005b;

    public static int compat_notification_large_icon_max_height = 0x7f06005c;

    public static int compat_notification_large_icon_max_width = 0x7f06005d;

    public static int notification_action_icon_size = 0x7f06030d;

    public static int notification_action_text_size = 0x7f06030e;

    public static int notification_big_circle_margin = 0x7f06030f;

    public static int notification_content_margin_start = 0x7f060310;

    public static int notification_large_icon_height = 0x7f060311;

    public static int notification_large_icon_width = 0x7f060312;

    public static int notification_main_column_padding_top = 0x7f060313;

    public static int notification_media_narrow_margin = 0x7f060314;

    public static int notification_right_icon_size = 0x7f060315;

    public static int notification_right_side_padding_top = 0x7f060316;

    public static int notification_small_icon_background_padding = 0x7f060317;

    public static int notification_small_icon_size_as_large = 0x7f060318;

    public static int notification_subtext_size = 0x7f060319;

    public static int notification_top_pad = 0x7f06031a;

    public static int notification_top_pad_large_text = 0x7f06031b;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f0700f2;

    public static int notification_bg = 0x7f0700f3;

    public static int notification_bg_low = 0x7f0700f4;

    public static int notification_bg_low_normal = 0x7f0700f5;

    public static int notification_bg_low_pressed = 0x7f0700f6;

    public static int notification_bg_normal = 0x7f0700f7;

    public static int notification_bg_normal_pressed = 0x7f0700f8;

    public static int notification_icon_background = 0x7f0700f9;

    public static int notification_template_icon_bg = 0x7f0700fb;

    public static int notification_template_icon_low_bg = 0x7f0700fc;

    public static int notification_tile_bg = 0x7f0700fd;

    public static int notify_panel_notification_icon_bg = 0x7f0700fe;

    private drawable() {
    }
  }

  public static final class id {
    public static int action_container = 0x7f08003d;

    public static int action_divider = 0x7f08003f;

    public static int action_image = 0x7f080040;

    public static int action_text = 0x7f080049;

    public static int actions = 0x7f08004a;

    public static int async = 0x7f080058;

    public static int blocking = 0x7f080064;

    public static int chronometer = 0x7f080092;

    public static int forever = 0x7f0800f6;

    public static int icon = 0x7f08010b;

    public static int icon_group = 0x7f08010c;

    public static int info = 0x7f080116;

    public static int italic = 0x7f08011a;

    public static int line1 = 0x7f08012b;

    public static int line3 = 0x7f08012c;

    public static int normal = 0x7f08017c;

    public static int notification_background = 0x7f08017e;

    public static int notification_main_column = 0x7f08017f;

    public static int notification_main_column_container = 0x7f080180;

    public static int right_icon = 0x7f0801c6;

    public static int right_side = 0x7f0801c7;

    public static int tag_transition_group = 0x7f080225;

    public static int tag_unhandled_key_event_manager = 0x7f080226;

    public static int tag_unhandled_key_listeners = 0x7f080227;

    public static int text = 0x7f080229;

    public static int text2 = 0x7f08022a;

    public static int time = 0x7f08023b;

    public static int title = 0x7f08023c;

    private id() {
    }
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f090043;

    private integer() {
    }
  }

  public static final class layout {
    public static int notification_action = 0x7f0b0075;

    public static int notification_action_tombstone = 0x7f0b0076;

    public static int notification_template_custom_big = 0x7f0b007d;

    public static int notification_template_icon_group = 0x7f0b007e;

    public static int notification_template_part_chronometer = 0x7f0b0082;

    public static int notification_template_part_time = 0x7f0b0083;

    private layout() {
    }
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f1000b0;

    private string() {
    }
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1101c6;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1101c7;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1101c9;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1101cc;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1101ce;

    public static int Widget_Compat_NotificationActionContainer = 0x7f11033a;

    public static int Widget_Compat_NotificationActionText = 0x7f11033b;

    private style() {
    }
  }

  public static final class styleable {
    public static int ColorStateListItem_android_color = 0x0000;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamily_fontProviderAuthority = 0x0000;

    public static int FontFamily_fontProviderCerts = 0x0001;

    public static int FontFamily_fontProviderFallbackQuery = 0x0002;

    public static int FontFamily_fontProviderFetchStrategy = 0x0003;

    public static int FontFamily_fontProviderFetchTimeout = 0x0004;

    public static int FontFamily_fontProviderPackage = 0x0005;

    public static int FontFamily_fontProviderQuery = 0x0006;

    public static int FontFamily_fontProviderSystemFontFamily = 0x0007;

    public static int FontFamilyFont_android_font = 0x0000;

    public static int FontFamilyFont_android_fontWeight = 0x0001;

    public static int FontFamilyFont_android_fontStyle = 0x0002;

    public static int FontFamilyFont_android_ttcIndex = 0x0003;

    public static int FontFamilyFont_android_fontVariationSettings = 0x0004;

    public static int FontFamilyFont_font = 0x0005;

    public static int FontFamilyFont_fontStyle = 0x0006;

    public static int FontFamilyFont_fontVariationSettings = 0x0007;

    public static int FontFamilyFont_fontWeight = 0x0008;

    public static int FontFamilyFont_ttcIndex = 0x0009;

    public static int GradientColor_android_startColor = 0x0000;

    public static int GradientColor_android_endColor = 0x0001;

    public static int GradientColor_android_type = 0x0002;

    public static int GradientColor_android_centerX = 0x0003;

    public static int GradientColor_android_centerY = 0x0004;

    public static int GradientColor_android_gradientRadius = 0x0005;

    public static int GradientColor_android_tileMode = 0x0006;

    public static int GradientColor_android_centerColor = 0x0007;

    public static int GradientColor_android_startX = 0x0008;

    public static int GradientColor_android_startY = 0x0009;

    public static int GradientColor_android_endX = 0x000a;

    public static int GradientColor_android_endY = 0x000b;

    public static int GradientColorItem_android_color = 0x0000;

    public static int GradientColorItem_android_offset = 0x0001;

    public static int[] ColorStateListItem;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int[] GradientColor;

    public static int[] GradientColorItem;

    static {
      ColorStateListItem = new int[] {
        0x010101a5, 0x0101031f, 0x01010647, 0x7f03002e,
        0x7f030270
      };
      FontFamily = new int[] {
        0x7f0301fd, 0x7f0301fe, 0x7f0301ff, 0x7f030200,
        0x7f030201, 0x7f030202, 0x7f030203, 0x7f030204
      };
      FontFamilyFont = new int[] {
        0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
        0x01010570, 0x7f0301fb, 0x7f030205, 0x7f030206,
        0x7f030207, 0x7f0304ca
      };
      GradientColor = new int[] {
        0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
        0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
        0x01010510, 0x01010511, 0x01010512, 0x01010513
      };
      GradientColorItem = new int[] {
        0x010101a5, 0x01010514
      };
    }

    private styleable() {
    }
  }
}
