package com.huawei.featurelayer.featureframework;

/**
 * FeatureException store cause and can be use for other exception which is derived from it
 */
public class FeatureException extends RuntimeException {

    /**
     * Each cause code is a distinct bit (1, 2, 4, 8). BASE equals the first code.
     */
    public static final int BASE = 1;

    public static final int FEATURE_FRAMEWORK_NOT_EXIST = 1;

    public static final int FEATURE_FRAMEWORK_VERSION_LOW = 2;

    public static final int FEATURE_NOT_EXIST = 4;

    public static final int FEATURE_VERSION_LOW = 8;

    /**
     * Holds one of the codes above. It is separate from Throwable.getCause(), which the
     * three-argument constructor sets.
     */
    public final int mCause;

    /**
     * Constructs a new {@code FeatureException} with current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param cause   cause
     * @param message message
     */
    public FeatureException(int cause, String message) {
        super(message);
        mCause = cause;
    }

    /**
     * Constructs a new {@code FeatureException} with current stack trace,
     * the specified detail message and the specified cause.
     *
     * @param cause   cause
     * @param message message
     * @param t       throwable
     */
    public FeatureException(int cause, String message, Throwable t) {
        super(message, t);
        mCause = cause;
    }
}
