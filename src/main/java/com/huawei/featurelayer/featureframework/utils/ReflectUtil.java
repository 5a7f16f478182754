/*
 * Reflection helpers that find methods, fields and constructors, make them accessible, and then
 * read, write or invoke them. The NoException variants log failures through FLLog and return null
 * instead of throwing. The two lookup methods walk the superclass chain over declared members and
 * then fall back to the interfaces the class implements directly. The value and invoke helpers
 * only look at members declared on the exact class passed in. The Android helpers build on these:
 * getActivityThread reads a static field, getInstrumentation invokes a no-argument method on that
 * result, and the last two rewrite modifier bits held inside Class and Field objects.
 */
package com.huawei.featurelayer.featureframework.utils;

import android.app.Instrumentation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 反射工具类
 *
 */
public class ReflectUtil {
    private static final String TAG = "RU";

    /**
     * Tries getDeclaredMethod on claz and then on each superclass, so private and protected
     * methods of a parent are found too; the first match is made accessible and returned. Only
     * when the whole chain misses are the interfaces listed directly by claz tried with getMethod,
     * which sees public members only. Interfaces of superclasses are not searched. Returns null
     * when nothing matches, and claz must be non-null because getInterfaces is called on it after
     * the loop.
     */
    public static Method getMethod(Class<?> claz, String methodName, Class<?>... parameterTypes) {
        Class<?> clazz = claz;
        while (clazz != null) {
            try {
                Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                FLLog.ignore(TAG, "", e);
                // A miss is expected here and moves the search one level up; the loop ends once
                // getSuperclass returns null above Object.
                clazz = clazz.getSuperclass();
            }
        }

        Class<?>[] interfaces = claz.getInterfaces();
        if (interfaces != null) {
            for (Class<?> clz : interfaces) {
                try {
                    return clz.getMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e) {
                    FLLog.ignore(TAG, "", e);
                }
            }
        }

        return null;
    }


    /**
     * Same search order as getMethod, applied to fields: declared fields of clazz and its
     * superclasses first, made accessible, then public fields of interfaces that clazz implements
     * directly, or null if none match.
     */
    public static Field getField(Class<?> clazz, String fieldName) {
        Field f;
        Class<?> current = clazz;
        while (current != null) {
            try {
                f = current.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                FLLog.ignore(TAG, "", e);
                current = current.getSuperclass();
            }
        }


        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class<?> clz : interfaces) {
                try {
                    return clz.getField(fieldName);
                } catch (NoSuchFieldException e) {
                    FLLog.ignore(TAG, "", e);

                }
            }
        }

        return null;
    }

    /**
     * 反射获取某个字段
     *
     * @param clazz     类名
     * @param object    对象
     * @param fieldName 字段名
     * @return 如果获不到, 返回null
     */
    public static Object getFieldNoException(Class clazz, Object object, String fieldName) {
        // A null clazz or object skips the lookup, so static fields, which need a null object,
        // cannot be read this way. Because failures are logged and also return null, a null result
        // does not tell a missing field from a field whose value is null.
        Object value = null;
        if (clazz != null && object != null) {
            try {
                value = getField(clazz, object, fieldName);
            } catch (Exception e) {
                FLLog.w(TAG, "getField Exception", e);
            }
        }
        return value;
    }

    /**
     * 反射获取某个字段的值
     *
     * @param clazz     类名
     * @param object    对象
     * @param fieldName 字段名
     * @return 字段值
     * @throws Exception 反射异常
     */
    public static Object getField(Class clazz, Object object, String fieldName)
            throws Exception {
        // Unlike getField(Class, String), this finds only fields declared on clazz itself and not
        // inherited ones; pass null as object for a static field.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * 反射设置某个字段的值
     *
     * @param clazz     类名
     * @param object    对象
     * @param fieldName 字段名
     * @param value     要设置的值
     * @throws Exception 反射异常
     */
    public static void setField(Class clazz, Object object, String fieldName, Object value)
            throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * 反射设置字段的值
     *
     * @param clz       类名
     * @param object    对象
     * @param fieldName 字段名
     * @param value     要设置的值
     */
    public static void setFieldNoException(Class clz, Object object, String fieldName, Object value) {
        // Every failure is swallowed at ignore level, so the caller cannot tell whether the write
        // happened.
        try {
            ReflectUtil.setField(clz, object, fieldName, value);
        } catch (Exception e) {
            FLLog.ignore(TAG, "", e);
        }
    }

    /**
     * 反射调用某个函数
     *
     * @param clazzStr       类名
     * @param object         对象
     * @param method         需要调用的方法名
     * @param parameterTypes 参数类型
     * @param args           参数
     * @return 方法的返回值
     * @throws Exception 反射异常
     */
    public static Object invoke(String clazzStr, Object object, String method,
                                Class[] parameterTypes, Object... args)
            throws Exception {
        // Class.forName with a single argument resolves the name through the class loader that
        // defined ReflectUtil.
        Class<?> clazz = Class.forName(clazzStr);
        return invoke(clazz, object, method, parameterTypes, args);
    }

    /**
     * 反射调用某个函数
     *
     * @param clazz          类名
     * @param object         对象
     * @param method         需要调用的方法名
     * @param parameterTypes 参数类型
     * @param args           参数
     * @return 方法的返回值
     * @throws Exception 反射异常
     */
    public static Object invoke(Class clazz, Object object, String method, Class[] parameterTypes, Object... args)
            throws Exception {
        // Only methods declared on clazz are found, with no superclass search. A null
        // parameterTypes is treated as an empty array, object may be null for static methods, and
        // exceptions thrown by the target arrive wrapped in InvocationTargetException.
        Method m = clazz.getDeclaredMethod(method, parameterTypes);
        m.setAccessible(true);
        return m.invoke(object, args);
    }

    /**
     * Same as invoke, but any failure is logged and null returned.
     */
    public static Object invokeNoException(Class clazz, Object object, String method, Class[] parameterTypes,
                                           Object... args) {
        try {
            return invoke(clazz, object, method, parameterTypes, args);
        } catch (Exception e) {
            FLLog.w(TAG, "invoke Exception for " + method, e);
        }
        return null;
    }

    /**
     * 反射构造一个对象
     *
     * @param clazz          类名
     * @param parameterTypes 参数类型
     * @param args           参数
     * @return 方法的返回值
     * @throws Exception 反射异常
     */
    public static Object invokeConstructor(Class clazz, Class[] parameterTypes, Object... args)
            throws Exception {
        // args must match parameterTypes in count and order; making the constructor accessible
        // lets private constructors be used.
        Constructor constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * 获取当前 ActivityThread对象
     *
     * @return 当前 ActivityThread对象, 异常返回null
     */
    public static Object getActivityThread() {
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            // The static field is read with a null object; the result is null both when the field
            // is unset and on any failure, which is logged as an error.
            return ReflectUtil.getField(clazz, null, "sCurrentActivityThread");
        } catch (Exception e) {
            FLLog.e(TAG, "getActivityThread Exception", e);
        }

        return null;
    }

    /**
     * 获取当前 ActivityThread中的mInstrumentation对象
     *
     * @param activityThread 当前 ActivityThread对象
     * @return 当前 mInstrumentation对象
     */
    public static Instrumentation getInstrumentation(Object activityThread) {
        if (activityThread != null) {
            try {
                // A null parameterTypes with no args selects the no-argument getInstrumentation on
                // the runtime class of activityThread; a result that is not an Instrumentation
                // fails the cast and is logged like any other failure.
                return (Instrumentation) invoke(activityThread.getClass(), activityThread,
                        "getInstrumentation", null);
            } catch (Exception e) {
                FLLog.e(TAG, "getInstrumentation Exception", e);
            }
        }

        return null;
    }

    /**
     * 设置 ContextImpl 可见
     */
    public static void setContextImplVisible() {
        try {
            Class<?> clazz = Class.forName("android.app.ContextImpl");
            int modifier = clazz.getModifiers();
            // Only a non-public class is changed; its flags are read from and written to the
            // accessFlags field declared on Class, on the Class object for ContextImpl.
            if (!Modifier.isPublic(modifier)) {
                // The cast unboxes the Integer returned by getField; any other type throws, and
                // that exception is caught below.
                int accessFlags = (int) ReflectUtil.getField(Class.class, clazz, "accessFlags");

                // & binds tighter than |, so the private and protected bits are cleared first and
                // the public bit is set afterwards. With Modifier.PUBLIC 1, PRIVATE 2 and
                // PROTECTED 4, package-private flags 0 become 1, and private flags 2 also become
                // 1.
                accessFlags = accessFlags & ~Modifier.PRIVATE & ~Modifier.PROTECTED | Modifier.PUBLIC;
                ReflectUtil.setField(Class.class, clazz, "accessFlags", accessFlags);
            }
        } catch (ClassNotFoundException e) {
            FLLog.e(TAG, "setContextImplVisible ClassNotFoundException", e);
        } catch (Exception e) {
            FLLog.e(TAG, "setContextImplVisible Exception", e);
        }

    }

    /**
     * 移除final
     *
     */
    public static void removeFieldFinalModifier(Field field) {
        // No exception leaves this method: security and runtime exceptions, including a
        // SecurityException from restoring accessibility, are logged as warnings.
        try {
            if (field == null) {
                FLLog.e(TAG, "field is empty");
                return;
            }
            // 去除final修饰符
            if (Modifier.isFinal(field.getModifiers())) {
                Field modifiersField = null;
                boolean doForceAccess = false;
                try {
                    modifiersField = Field.class.getDeclaredField("modifiers");
                    // Records whether accessibility is switched on here, so the finally block
                    // turns it off only in that case and leaves an already accessible modifiers
                    // field as it was.
                    doForceAccess = !modifiersField.isAccessible();
                    if (doForceAccess) {
                        modifiersField.setAccessible(true);
                    }

                    // Writes the Field object's own modifiers with only the FINAL bit cleared; for
                    // example, private static final (2+8+16=26) becomes 10.
                    modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
                } catch (NoSuchFieldException e) {
                    // If Field has no modifiers member, the field stays final and only an
                    // ignore-level entry is logged.
                    FLLog.ignore(TAG, "", e);
                } catch (IllegalAccessException e) {
                    FLLog.w(TAG, "remove IllegalAccessException");
                } finally {
                    if (doForceAccess && modifiersField != null) {
                        try {
                            modifiersField.setAccessible(false);
                        } catch (SecurityException e) {
                            FLLog.w(TAG, "setAccessible SecurityException", e);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            FLLog.w(TAG, "remove SecurityException", e);
        } catch (RuntimeException e) {
            FLLog.w(TAG,"remove RuntimeException", e);
        }
    }

}
