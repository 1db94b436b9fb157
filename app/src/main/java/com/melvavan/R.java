package com.melvavan;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int ic_house=0x7f020001;
    }
    public static final class id {
        public static final int image=0x7f090000;
        public static final int menu_settings=0x7f090003;
        public static final int text=0x7f090002;
        public static final int title=0x7f090001;
    }
    public static final class layout {
        public static final int activity_app=0x7f030000;
        public static final int notification=0x7f030001;
    }
    public static final class menu {
        public static final int activity_app=0x7f080000;
    }
    public static final class raw {
        public static final int jingweidata=0x7f050000;
        public static final int offset_data=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int title_activity_app=0x7f060003;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int ContentOverlay=0x7f070001;
        public static final int NotificationText=0x7f070002;
        public static final int NotificationTitle=0x7f070003;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
