package com.syrolia.chengchebao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
