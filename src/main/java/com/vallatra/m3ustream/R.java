package com.vallatra.m3ustream;

public final class R {
  private R() {
  }

  public static final class color {
    public static int accent = 0x7f050019;

    public static int background = 0x7f05001e;

    public static int border = 0x7f050024;

    public static int favorite = 0x7f05005f;

    public static int primary = 0x7f0502f5;

    public static int primary_dark = 0x7f0502f6;

    public static int surface = 0x7f050305;

    public static int surface2 = 0x7f050306;

    public static int surface3 = 0x7f050307;

    public static int text_muted = 0x7f05030e;

    public static int text_primary = 0x7f05030f;

    public static int text_secondary = 0x7f050310;

    public static int tv_focus_bg = 0x7f050313;

    private color() {
    }
  }

  public static final class dimen {
    public static int category_text_size = 0x7f060055;

    public static int sidebar_width = 0x7f06031c;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int btn_primary = 0x7f07007d;

    public static int btn_transparent = 0x7f070082;

    public static int category_bg = 0x7f070083;

    public static int category_indicator = 0x7f070084;

    public static int category_sidebar_bg = 0x7f070085;

    public static int category_text_bg = 0x7f070086;

    public static int channel_bg = 0x7f070087;

    public static int chip_bg = 0x7f070088;

    public static int edit_text_bg = 0x7f07008e;

    public static int fullscreen_btn_bg = 0x7f07008f;

    public static int ic_add = 0x7f070090;

    public static int ic_back = 0x7f070092;

    public static int ic_camera = 0x7f070099;

    public static int ic_check = 0x7f07009a;

    public static int ic_delete = 0x7f07009d;

    public static int ic_download = 0x7f07009e;

    public static int ic_fullscreen = 0x7f07009f;

    public static int ic_launcher_foreground = 0x7f0700a1;

    public static int ic_lock = 0x7f0700a2;

    public static int ic_mute = 0x7f0700aa;

    public static int ic_pause = 0x7f0700ab;

    public static int ic_play = 0x7f0700ac;

    public static int ic_qr = 0x7f0700ad;

    public static int ic_record = 0x7f0700ae;

    public static int ic_refresh = 0x7f0700af;

    public static int ic_settings = 0x7f0700b1;

    public static int ic_star_off = 0x7f0700b2;

    public static int ic_star_on = 0x7f0700b3;

    public static int ic_stop = 0x7f0700b4;

    public static int ic_volume = 0x7f0700b5;

    public static int play_indicator = 0x7f0700ff;

    public static int player_btn_bg = 0x7f070100;

    public static int playlist_row_bg = 0x7f070101;

    public static int poster_placeholder = 0x7f070102;

    public static int search_bg = 0x7f070103;

    public static int spinner_bg = 0x7f070104;

    public static int tab_bg = 0x7f070105;

    public static int tv_banner = 0x7f070109;

    public static int tv_icon_btn_bg = 0x7f07010a;

    private drawable() {
    }
  }

  public static final class id {
    public static int action_config = 0x7f08003c;

    public static int action_playlists = 0x7f080046;

    public static int action_refresh = 0x7f080047;

    public static int action_show_qr = 0x7f080048;

    public static int btnCancel = 0x7f08006a;

    public static int btnConfirm = 0x7f08006b;

    public static int btnConnect = 0x7f08006c;

    public static int btnDelete = 0x7f08006d;

    public static int btnEdit = 0x7f08006e;

    public static int btnErrorBack = 0x7f08006f;

    public static int btnErrorRetry = 0x7f080070;

    public static int btnFavorite = 0x7f080071;

    public static int btnFullscreen = 0x7f080072;

    public static int btnMute = 0x7f080073;

    public static int btnPlayPause = 0x7f080074;

    public static int btnPlaylistsAdd = 0x7f080075;

    public static int btnRecord = 0x7f0801bc;

    public static int btnRegenerateToken = 0x7f080076;

    public static int btnSave = 0x7f080077;

    public static int btnScreenshot = 0x7f080078;

    public static int btnTorrentDelete = 0x7f080079;

    public static int btnTorrentPause = 0x7f08007a;

    public static int btnTorrentPlay = 0x7f08007b;

    public static int btnUpdatePlayStore = 0x7f08007c;

    public static int bufferProgress = 0x7f08007d;

    public static int bufferingOverlay = 0x7f08007e;

    public static int chkFavorite = 0x7f08008f;

    public static int chkRemovePin = 0x7f080090;

    public static int chkWebToken = 0x7f080091;

    public static int continueWatchingSection = 0x7f0800a1;

    public static int dialogTitle = 0x7f0800b7;

    public static int dividerCategory = 0x7f0800c0;

    public static int dividerContinue = 0x7f0800c1;

    public static int errorOverlay = 0x7f0800d9;

    public static int etCategoryPin = 0x7f0800db;

    public static int etDisplayName = 0x7f0800dc;

    public static int etName = 0x7f0800dd;

    public static int etPassword = 0x7f0800de;

    public static int etPin = 0x7f0800df;

    public static int etSearch = 0x7f0800e0;

    public static int etServer = 0x7f0800e1;

    public static int etUsername = 0x7f0800e2;

    public static int etWebPort = 0x7f0800e3;

    public static int fabAdd = 0x7f0800e7;

    public static int fabAddTorrent = 0x7f0800e8;

    public static int imgLock = 0x7f080111;

    public static int indicator = 0x7f080115;

    public static int itemRoot = 0x7f08011b;

    public static int ivCheck = 0x7f08011d;

    public static int ivLogo = 0x7f08011e;

    public static int ivOpen = 0x7f08011f;

    public static int ivPlay = 0x7f080120;

    public static int ivPoster = 0x7f080121;

    public static int ivQrCode = 0x7f080122;

    public static int ivSeriesPoster = 0x7f080123;

    public static int llPlaylists = 0x7f080130;

    public static int loadingOverlay = 0x7f080131;

    public static int playIndicator = 0x7f0801a1;

    public static int playerContainer = 0x7f0801a2;

    public static int playerControls = 0x7f0801a3;

    public static int progressBar = 0x7f0801a9;

    public static int progressTorrent = 0x7f0801aa;

    public static int progressWatch = 0x7f0801ab;

    public static int qrFrame = 0x7f0801ae;

    public static int qrOverlay = 0x7f0801af;

    public static int qrOverlayMain = 0x7f0801b0;

    public static int radioGrid3 = 0x7f0801b2;

    public static int radioGrid4 = 0x7f0801b3;

    public static int radioGridColumns = 0x7f0801b4;

    public static int radioM3u = 0x7f0801b5;

    public static int radioTabLive = 0x7f0801b6;

    public static int radioTabMovies = 0x7f0801b7;

    public static int radioTabSeries = 0x7f0801b8;

    public static int radioTargetTab = 0x7f0801b9;

    public static int radioType = 0x7f0801ba;

    public static int radioXtream = 0x7f0801bb;

    public static int reconnectingOverlay = 0x7f0801bd;

    public static int rvCategories = 0x7f0801ca;

    public static int rvChannels = 0x7f0801cb;

    public static int rvContinueWatching = 0x7f0801cc;

    public static int rvEpisodes = 0x7f0801cd;

    public static int rvPlaylists = 0x7f0801ce;

    public static int rvSeasons = 0x7f0801cf;

    public static int seekBuffer = 0x7f0801e4;

    public static int seekPosition = 0x7f0801e5;

    public static int spinnerPlaylist = 0x7f0801fa;

    public static int spinnerSeason = 0x7f0801fb;

    public static int tabBar = 0x7f080216;

    public static int tabLive = 0x7f080217;

    public static int tabMovies = 0x7f080219;

    public static int tabSeries = 0x7f08021a;

    public static int tabTorrents = 0x7f08021b;

    public static int toolbar = 0x7f080240;

    public static int tvActive = 0x7f08024f;

    public static int tvBadge = 0x7f080250;

    public static int tvBufferSize = 0x7f080251;

    public static int tvBuffering = 0x7f080252;

    public static int tvBufferingInline = 0x7f080253;

    public static int tvCategory = 0x7f080254;

    public static int tvCurrentTime = 0x7f080255;

    public static int tvEmpty = 0x7f080256;

    public static int tvEpisodeInfo = 0x7f080257;

    public static int tvEpisodeTitle = 0x7f080258;

    public static int tvError = 0x7f080259;

    public static int tvFavorite = 0x7f08025a;

    public static int tvLastUpdate = 0x7f08025b;

    public static int tvLock = 0x7f08025c;

    public static int tvName = 0x7f08025d;

    public static int tvOriginalName = 0x7f08025e;

    public static int tvPlaylistsLabel = 0x7f08025f;

    public static int tvQrHint = 0x7f080260;

    public static int tvQrNetwork = 0x7f080261;

    public static int tvQrStorage = 0x7f080262;

    public static int tvQrToken = 0x7f080263;

    public static int tvQrUrl = 0x7f080264;

    public static int tvRating = 0x7f080265;

    public static int tvReconnecting = 0x7f080266;

    public static int tvSeriesCategory = 0x7f080267;

    public static int tvSeriesName = 0x7f080268;

    public static int tvSeriesRating = 0x7f080269;

    public static int tvSubtitle = 0x7f08026a;

    public static int tvTitle = 0x7f08026b;

    public static int tvTorrentDetail = 0x7f08026c;

    public static int tvTorrentName = 0x7f08026d;

    public static int tvTorrentStatus = 0x7f08026e;

    public static int tvTotalTime = 0x7f08026f;

    public static int tvUpdateInfo = 0x7f080270;

    public static int tvVersion = 0x7f080271;

    public static int tvWebToken = 0x7f080272;

    public static int updateSection = 0x7f080277;

    public static int vlcContainer = 0x7f080283;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int activity_player = 0x7f0b001d;

    public static int activity_playlists = 0x7f0b001e;

    public static int activity_series_detail = 0x7f0b001f;

    public static int activity_settings = 0x7f0b0020;

    public static int activity_setup = 0x7f0b0021;

    public static int dialog_category_config = 0x7f0b0032;

    public static int dialog_pin = 0x7f0b0033;

    public static int item_category = 0x7f0b0036;

    public static int item_channel = 0x7f0b0037;

    public static int item_channel_tv = 0x7f0b0038;

    public static int item_continue_watching = 0x7f0b0039;

    public static int item_episode = 0x7f0b003a;

    public static int item_movie = 0x7f0b003b;

    public static int item_movie_tv = 0x7f0b003c;

    public static int item_playlist = 0x7f0b003d;

    public static int item_season_chip = 0x7f0b003e;

    public static int item_series = 0x7f0b003f;

    public static int item_series_tv = 0x7f0b0040;

    public static int item_torrent = 0x7f0b0041;

    public static int view_qr_overlay = 0x7f0b008b;

    private layout() {
    }
  }

  public static final class menu {
    public static int main_menu = 0x7f0d0000;

    public static int playlists_menu = 0x7f0d0001;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int audio_lost = 0x7f10001e;

    public static int back = 0x7f10001f;

    public static int checking_updates = 0x7f100032;

    public static int connection_lost = 0x7f100034;

    public static int playback_error = 0x7f1000a6;

    public static int reconnect_attempt = 0x7f1000a7;

    public static int reconnecting = 0x7f1000a8;

    public static int retry = 0x7f1000a9;

    public static int up_to_date = 0x7f1000b1;

    public static int update_available = 0x7f1000b2;

    public static int update_in_play_store = 0x7f1000b3;

    private string() {
    }
  }

  public static final class style {
    public static int DialogBodyText = 0x7f110122;

    public static int DialogButtonNegative = 0x7f110123;

    public static int DialogButtonPositive = 0x7f110124;

    public static int Theme_M3UStream = 0x7f11022f;

    public static int Theme_M3UStream_Dialog = 0x7f110230;

    public static int Theme_M3UStream_Fullscreen = 0x7f110231;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;

    public static int network_security_config = 0x7f130001;

    private xml() {
    }
  }
}
