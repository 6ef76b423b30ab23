package com.syvivik.agent;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;

        private color() {}
    }

    public static final class drawable {
        public static int bg_dial_code = 0x7f070079;
        public static int ic_launcher = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;

        private drawable() {}
    }

    public static final class id {
        public static int btnSubmit = 0x7f080058;
        public static int confirmLayout = 0x7f08006c;
        public static int formHint = 0x7f0800b0;
        public static int formTitle = 0x7f0800b1;
        public static int inputConfirm = 0x7f0800c9;
        public static int inputName = 0x7f0800ca;
        public static int inputNewPassword = 0x7f0800cb;
        public static int inputPassword = 0x7f0800cc;
        public static int inputPhone = 0x7f0800cd;
        public static int nameLayout = 0x7f080119;
        public static int newPasswordLayout = 0x7f080122;
        public static int passwordLayout = 0x7f080142;
        public static int progress = 0x7f08014c;
        public static int statusText = 0x7f08018d;
        public static int tabLayout = 0x7f080192;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int brand_title = 0x7f0f0024;
        public static int confirm_password = 0x7f0f0030;
        public static int err_confirm = 0x7f0f0031;
        public static int err_name = 0x7f0f0032;
        public static int err_new_password = 0x7f0f0033;
        public static int err_password = 0x7f0f0034;
        public static int err_phone = 0x7f0f0035;
        public static int forgot_action = 0x7f0f003b;
        public static int forgot_hint = 0x7f0f003c;
        public static int forgot_reset_action = 0x7f0f003d;
        public static int forgot_title = 0x7f0f003e;
        public static int full_name = 0x7f0f003f;
        public static int headline = 0x7f0f0040;
        public static int login_action = 0x7f0f0044;
        public static int login_hint = 0x7f0f0045;
        public static int login_title = 0x7f0f0046;
        public static int new_password = 0x7f0f00ab;
        public static int opening_sdk = 0x7f0f00ac;
        public static int password = 0x7f0f00ad;
        public static int phone_label = 0x7f0f00b3;
        public static int project_footer = 0x7f0f00b4;
        public static int register_action = 0x7f0f00b5;
        public static int register_hint = 0x7f0f00b6;
        public static int register_title = 0x7f0f00b7;
        public static int starting_verify = 0x7f0f00be;
        public static int subtitle = 0x7f0f00c0;
        public static int tab_forgot = 0x7f0f00c1;
        public static int tab_login = 0x7f0f00c2;
        public static int tab_register = 0x7f0f00c3;
        public static int verify_phone_first = 0x7f0f00c4;

        private string() {}
    }

    public static final class style {
        public static int Theme_SyvivikAgent = 0x7f100274;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {}
    }
}
