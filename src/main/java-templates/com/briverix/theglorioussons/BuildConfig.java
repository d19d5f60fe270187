package com.briverix.theglorioussons;

/**
 * Build constants, generated from pom.xml's properties by templating-maven-plugin.
 */
public final class BuildConfig {
    public static final String FLAVOR = "${android.flavor}";
}
