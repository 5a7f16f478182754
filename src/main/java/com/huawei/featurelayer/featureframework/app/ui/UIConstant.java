/*
 * Shared constants for the feature framework. They cover class-name prefixes of stub activities
 * for each launch mode, how many of each exist, and intent extra keys that carry the target and
 * the feature package. ServiceConstant holds names, extra keys and command codes for the stub and
 * proxy services.
 */
package com.huawei.featurelayer.featureframework.app.ui;

public class UIConstant {
    public static final String STUB_PACKAGE = "com.huawei.featurelayer.featureloader";

    /**
     * Each stub activity name is STUB_PACKAGE plus a short suffix: A$ for standard, B$ for
     * singleTop, C$ for singleTask and D$ for singleInstance. Dialog-style activities use the
     * single name ending in T$1.
     */
    public static final String STUB_ACTIVITY_STANDARD = STUB_PACKAGE + ".A$";

    public static final String STUB_ACTIVITY_SINGLETOP = STUB_PACKAGE + ".B$";

    public static final String STUB_ACTIVITY_SINGLETASK = STUB_PACKAGE + ".C$";

    public static final String STUB_ACTIVITY_SINGLEINSTANCE = STUB_PACKAGE + ".D$";

    public static final String STUB_ACTIVITY_FOR_DIALOG = STUB_PACKAGE + ".T$1";

    public static final int USER_SET_STUBACTIVITY_MIN_INDEX = 100;

    /**
     * Eight stubs are counted for each of the four launch modes, giving 32 in all.
     */
    public static final int MAX_COUNT_STANDARD = 8;
    public static final int MAX_COUNT_SINGLETOP = 8;
    public static final int MAX_COUNT_SINGLETASK = 8;
    public static final int MAX_COUNT_SINGLEINSTANCE = 8;

    /**
     * Intent extra keys; FEATURE_PKG is the key under which FeatureContext writes the feature's
     * package name.
     */
    public static final String TARGET_PKG = "targetPkg";

    public static final String TARGET_CLASS = "targetClass";

    public static final String IS_FEATURE = "isFeature";

    public static final String FEATURE_PKG = "featurePkg";

    public static final int LAUNCH_ACTIVITY = 100;
    public static final int EXECUTE_TRANSACTION = 159;

    public static class ServiceConstant {
        /*
         * storage file name and the default proxy service file index
         */
        public static final String STORAGE_FILE_NAME = "RemoteService";
        public static final String PROXYSERVICE_FILE_INDEX = "0";

        /*
         * stub service class names
         */
        public static final String REMOTE_STUB_SERVICE = "com.huawei.featurelayer.featureframework.RemoteStubService";
        public static final String STUB_SERVICE = "com.huawei.featurelayer.featureframework.StubService";
        public static final String HOST_STUB_PRE = "com.huawei.featurelayer.featureloader.Stub$";
        public static final String STUB_SERVICE_IN_SUB_PROCESSES_PRE = "com.huawei.featurelayer.featureframework.service.RemoteService";
        /*
         * the process's name relative to proxyservice
         */
        public static final String STUB_PROCESSES_NAME_PRE = "com.huawei.featurelayer.featureframework:remote_";
        public static final String STUB_SERVICE_IN_FFK = "com.huawei.featurelayer.featureframework.service.ProxyService";

        /*
         * max supported proxyservice count
         */
        public static final int MAX_COUNT_STUB_SERVICE = 8;

        /*
         * the following constants are for proxyservice commands
         */
        public static final String EXTRA_COMMAND = "command";
        public static final String EXTRA_IS_LOCAL_SERVICE = "is_local_service";
        public static final String EXTRA_PROCESSES_NAME = "processes_name";
        public static final String EXTRA_TARGET_INTENT = "target_intent";
        public static final String EXTRA_SERVICE_CONNECTION = "s_connection";
        /**
         * Values sent under EXTRA_COMMAND, one for each service operation, numbered 1 to 4 in the
         * order start, stop, bind, unbind.
         */
        public static final int EXTRA_COMMAND_START_SERVICE = 1;
        public static final int EXTRA_COMMAND_STOP_SERVICE = 2;
        public static final int EXTRA_COMMAND_BIND_SERVICE = 3;
        public static final int EXTRA_COMMAND_UNBIND_SERVICE = 4;

        /*
         * extra key for checking whether the proxy service should be stopped
         */
        public static final String EXTRA_CHECK_TO_STOPSERVICE = "check_to_stopservice";

    }
}
