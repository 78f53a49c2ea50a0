package com.elleto.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_accent = 2131099681;
        public static int brand_bg = 2131099682;
        public static int item_focus = 2131099711;
        public static int panel_bg = 2131099727;
        public static int text_dim = 2131099748;
        public static int text_main = 2131099749;
        private color() {}
    }

    public static final class drawable {
        public static int bg_item = 2131230799;
        public static int tv_banner = 2131230909;
        private drawable() {}
    }

    public static final class id {
        public static int browse_root = 2131361859;
        public static int channel_epg = 2131361864;
        public static int channel_list = 2131361865;
        public static int channel_logo = 2131361866;
        public static int channel_name = 2131361867;
        public static int channel_no = 2131361868;
        public static int epg_channel = 2131361885;
        public static int epg_more = 2131361886;
        public static int epg_next = 2131361887;
        public static int epg_next_time = 2131361888;
        public static int epg_now = 2131361889;
        public static int epg_now_time = 2131361890;
        public static int group_count = 2131361948;
        public static int group_list = 2131361950;
        public static int group_name = 2131361951;
        public static int group_title = 2131361952;
        public static int hint = 2131361954;
        public static int surface_view = 2131362020;
        public static int tv_clock = 2131362046;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int item_channel = 2131558442;
        public static int item_group = 2131558443;
        public static int item_group_blank = 2131558444;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int hint_error = 2131755097;
        public static int hint_loading = 2131755098;
        private string() {}
    }

    public static final class style {
        public static int Theme_ElletoTV = 2131820847;
        private style() {}
    }
}
