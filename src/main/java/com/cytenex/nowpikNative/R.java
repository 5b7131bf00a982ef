package com.cytenex.nowpikNative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class raw {
        public static final int ofdataresources=0x7f0b0000;
    }
    public static final class style {
        public static final int AppTheme=0x7f0d0004;
    }
    public static final class layout {
        public static final int activity_main=0x7f09001c;
    }
    public static final class id {
        public static final int of_gl_surface=0x7f07003f;
        public static final int relativeLayout1=0x7f070044;
    }
}
