package org.chromium.caster_receiver_apk_test;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
