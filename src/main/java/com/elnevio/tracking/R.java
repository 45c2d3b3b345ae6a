package com.elnevio.tracking;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_settings=0x7f08000c;
        public static final int btnAddInventory=0x7f080009;
        public static final int btnExit=0x7f080006;
        public static final int btnFinish=0x7f080005;
        public static final int btnPause=0x7f080007;
        public static final int btnResume=0x7f080008;
        public static final int btnStart=0x7f080004;
        public static final int edtInvDialogInput=0x7f08000b;
        public static final int edtLat=0x7f080002;
        public static final int edtLong=0x7f080003;
        public static final int edtRoadId=0x7f080001;
        public static final int layout_input=0x7f08000a;
        public static final int status=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int input_layout=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f05000e;
        public static final int add_point=0x7f05000d;
        public static final int app_name=0x7f050000;
        public static final int category=0x7f050005;
        public static final int exit=0x7f050011;
        public static final int finish=0x7f05000a;
        public static final int inventory=0x7f050008;
        public static final int latitude=0x7f050003;
        public static final int longitude=0x7f050004;
        public static final int not_recording=0x7f05000f;
        public static final int pause=0x7f05000b;
        public static final int prompt_enter=0x7f050012;
        public static final int recording=0x7f050010;
        public static final int resume=0x7f05000c;
        public static final int road_id=0x7f050002;
        public static final int start=0x7f050009;
        public static final int title=0x7f050001;
        public static final int type=0x7f050006;
        public static final int value=0x7f050007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
