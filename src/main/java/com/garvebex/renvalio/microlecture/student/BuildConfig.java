package com.garvebex.renvalio.microlecture.student;

/**
 * Automatic generated BuildConfig Java class
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garvebex.renvalio.microlecture.student";
    public static final String BUILD_TYPE = "release";
    public static final String MICROLECTURE_APP = "microlecture_student";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;
    public static final boolean DEBUG = false;
}
