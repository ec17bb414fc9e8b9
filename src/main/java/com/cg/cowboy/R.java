package com.cg.cowboy;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background=0x7f040063;
        private color() {}
    }
    public static final class drawable {
        public static int border=0x7f060094;
        public static int dm_arrows=0x7f0600b0;
        public static int dm_black=0x7f0600b1;
        public static int dm_featured_game=0x7f0600b2;
        public static int dm_featured_game_48=0x7f0600b3;
        public static int dm_fullscreen_frame=0x7f0600b4;
        public static int ic_launcher_foreground=0x7f0600bf;
        public static int icon=0x7f0600c0;
        public static int loading=0x7f0600c1;
        private drawable() {}
    }
    public static final class id {
        public static int dm_fullscreen_framelayout=0x7f0700ab;
        public static int dm_fullscreen_image=0x7f0700ac;
        public static int dm_fullscreen_imagelayout=0x7f0700ad;
        public static int dm_fullscreen_mask=0x7f0700ae;
        public static int dm_fullscreen_relativelayout=0x7f0700af;
        public static int fake_loading=0x7f0700c2;
        public static int feature_companyname=0x7f0700c3;
        public static int feature_gamename=0x7f0700c4;
        public static int feature_image=0x7f0700c5;
        public static int featurebar=0x7f0700c6;
        private id() {}
    }
    public static final class layout {
        public static int activity_main=0x7f0a001c;
        public static int dm_admob=0x7f0a0024;
        public static int dm_featureview=0x7f0a0025;
        public static int dm_featureview_layout=0x7f0a0026;
        public static int dm_featureview_layout_small=0x7f0a0027;
        public static int dm_fullscreen_small=0x7f0a0028;
        private layout() {}
    }
    public static final class mipmap {
        public static int app_icon_mipmap=0x7f0c0000;
        public static int ic_launcher=0x7f0c0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0e001d;
        public static int cancelled=0x7f0e0030;
        public static int filter_title_viewplatform=0x7f0e0047;
        public static int game_id=0x7f0e0048;
        public static int game_name=0x7f0e0049;
        public static int game_view_content_description=0x7f0e004a;
        public static int ok=0x7f0e0059;
        public static int permission_not_granted=0x7f0e005a;
        private string() {}
    }
    public static final class style {
        public static int AppBaseTheme=0x7f0f0005;
        public static int AppTheme=0x7f0f0006;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config=0x7f110002;
        private xml() {}
    }
}
