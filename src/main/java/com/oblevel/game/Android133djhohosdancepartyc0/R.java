package com.oblevel.game.Android133djhohosdancepartyc0;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int action_a=0x7f020000;
        public static final int action_b=0x7f020001;
        public static final int action_c=0x7f020002;
        public static final int direction=0x7f020003;
        public static final int help=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int sound_off=0x7f020006;
        public static final int sound_on=0x7f020007;
    }
    public static final class id {
        public static final int action_a=0x7f050003;
        public static final int ad_nowis=0x7f050004;
        public static final int direction=0x7f050001;
        public static final int help=0x7f050000;
        public static final int webview=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int help_ok=0x7f040003;
        public static final int help_text=0x7f040002;
        public static final int help_title=0x7f040001;
        public static final int installing=0x7f040004;
    }
}
