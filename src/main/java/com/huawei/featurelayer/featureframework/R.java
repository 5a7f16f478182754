package com.huawei.featurelayer.featureframework;

/**
 * R
 */
public final class R {

    /**
     * string
     */
    public static final class string {

        public static final int app_name = 0x7f020000;

        public static final int install_feature_message = 0x7f020004;

        public static final int update_feature_message = 0x7f020005;

        public static final int download_feature_install = 0x7f020002;

        public static final int download_feature_update = 0x7f020003;

        public static final int download_feature_cancel = 0x7f020001;
    }

    /**
     * drawable
     */
    public static final class drawable {

        public static final int featureframework_launcher_icon = 0x7f010000;
    }

}
