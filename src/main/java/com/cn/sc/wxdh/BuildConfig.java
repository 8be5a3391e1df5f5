package com.cn.sc.wxdh;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
