package com.renvalio.explorer;

public final class R {

    private R() {
    }

    public static final class layout {

        public static int activity_explorer = 0x7f0d001c;
        public static int activity_fullscreen_player = 0x7f0d001d;
        public static int custom_player_control = 0x7f0d0022;
        public static int item_video = 0x7f0d002f;

        private layout() {
        }
    }

    public static final class id {

        public static int playerView = 0x7f0a011c;
        public static int backButton = 0x7f0a0053;
        public static int topControlBar = 0x7f0a017b;
        public static int titleText = 0x7f0a0176;
        public static int pauseIcon = 0x7f0a011a;
        public static int descriptionText = 0x7f0a0081;

        public static int loadingProgress = 0x7f0a00fa;
        public static int progressBar = 0x7f0a0120;

        public static int soundButton = 0x7f0a0143;
        public static int soundButtonText = 0x7f0a0144;
        
        public static int muteButton = 0x7f0a0103;
        public static int exitFullscreenButton = 0x7f0a0099;
        public static int topBar = 0x7f0a017a;
        public static int fullscreenButton = 0x7f0a00d7;
        public static int control_play_pause = 0x7f0a0076;
        
        public static int viewPager = 0x7f0a0186;
        public static int overlayContainer = 0x7f0a0112;

        private id() {
        }
    }

    public static final class drawable {

        public static int bg_control_circle = 0x7f080050;
        public static int gradient_top = 0x7f0800ad;
        public static int gradient_bottom = 0x7f0800ac;
        public static int ic_play = 0x7f0800ba;
        public static int ic_pause = 0x7f0800b9;
        public static int btn_circle_bg = 0x7f080055;
        public static int ic_sound_on = 0x7f0800bc;
        public static int ic_sound_off = 0x7f0800bb;
        public static int btn_fullscreen_bg = 0x7f080056;
        public static int progress_bar_style = 0x7f0800cc;
        public static int ic_back = 0x7f0800ae;
        public static int ic_fullscreen = 0x7f0800b5;
        public static int ic_fullscreen_exit = 0x7f0800b6;

        private drawable() {
        }
    }

    public static final class style {

        public static int Theme_Explorer_Fullscreen = 0x7f110139;

        private style() {
        }
    }
}
