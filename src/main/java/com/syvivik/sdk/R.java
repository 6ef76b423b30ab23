package com.syvivik.sdk;

/**
 * SDK 内部资源常量类。
 */
public final class R {

    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int syvivik_activity_verify = 0x7f0b0062;
    }

    public static final class id {
        private id() {
        }

        public static int syvivik_webview = 0x7f080123;
    }
}
