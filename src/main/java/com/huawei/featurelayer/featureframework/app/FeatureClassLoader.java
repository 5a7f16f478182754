/*
 * A class loader placed above another loader as its parent, so lookups from that loader reach it
 * first. Names containing "feature" go to the loader the feature manager assigns, invoked through
 * the host loader class's loadClass(String, boolean) captured at construction; other names, or
 * those with no assigned loader, go to the host loader's parent. A name in progress is marked per
 * thread to stop recursion.
 */
package com.huawei.featurelayer.featureframework.app;

import com.huawei.featurelayer.featureframework.utils.FLLog;
import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *
 * 重写应用加载器
 *
 */
public class FeatureClassLoader  extends ClassLoader {

    private static final String TAG = "FCL";

    /**
     * Looked up on the host loader's class so the protected method can be called on other loaders;
     * construction fails when it cannot be found.
     */
    private final Method mLoadClassMethod;

    private final ThreadLocal<String> mLoadClass = new ThreadLocal<>();

    private IAppFeatureManager mFeatureManager = null;

    private FeatureClassLoader(ClassLoader host, IAppFeatureManager fm) {
        super(host.getParent());
        mFeatureManager = fm;
        mLoadClassMethod = ReflectUtil.getMethod(host.getClass(), "loadClass", String.class, boolean.class);
        if (mLoadClassMethod == null) {
            throw new RuntimeException("FeatureClassLoader mLoadClassMethod is null");
        }
    }

    public static FeatureClassLoader create(ClassLoader host, IAppFeatureManager fm) {
        return new FeatureClassLoader(host, fm);
    }

    /**
     * Writes this loader into the target's "parent" field, then again after clearing the field's
     * final modifier; failures are logged, not thrown.
     */
    public final void setParentClassLoader(ClassLoader target) {
        try {
            ReflectUtil.setField(ClassLoader.class, target, "parent", this);
            Field parentField = ReflectUtil.getField(ClassLoader.class, "parent");
            ReflectUtil.removeFieldFinalModifier(parentField);
            if (target != null) {
                parentField.set(target, this);
            }
        } catch (RuntimeException e) {
            FLLog.e(TAG, "setParentClassLoader RuntimeException", e);
        } catch (Exception e) {
            FLLog.e(TAG, "setParentClassLoader error", e);
        }
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> c;
        // Only class names containing "feature" are routed. mLoadClass, kept per thread, stops
        // recursion when the target loader delegates the same name back up here.
        if (!className.contains("feature") || className.equals(mLoadClass.get())) {
            c = super.loadClass(className, resolve);
        } else {
            ClassLoader cl = mFeatureManager.getRequireClassLoader(className);
            if (cl == null) {
                c = super.loadClass(className, resolve);
            } else {
                try {
                    // The mark is set before invoking so that if the target loader delegates the
                    // same name back here, it goes straight to the parent.
                    mLoadClass.set(className);
                    c = (Class<?>) mLoadClassMethod.invoke(cl, className, resolve);
                    mLoadClass.set("");
                    if (c != null) {
                        return c;
                    }
                } catch (Exception e) {
                    FLLog.w(TAG, "loadClass error for: " + className);
                }
                mLoadClass.set("");
                FLLog.w(TAG, "Class not found: " + className);
                // When the assigned loader throws or returns null, the lookup fails here rather
                // than falling back to the parent.
                throw new ClassNotFoundException("Class not found " + className);
            }
        }
        return c;
    }

}
