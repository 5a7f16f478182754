/*
 * Binder that stands in for the activity manager's remote binder. It forwards every IBinder call
 * to the wrapped binder except transact. For the transaction codes of startService, stopService,
 * bindService and unbindService, transact unparcels the Intent and connection binder and offers
 * them to the IServiceController. When the controller handles a request, a reply is written
 * locally and the system is not contacted. The four codes are read once in the static initializer,
 * first from ActivityManagerUtils and otherwise from the constant fields of IActivityManager.Stub.
 */
package com.huawei.featurelayer.featureframework.app.ui;

import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.util.Log;

import com.huawei.featurelayer.featureframework.utils.ReflectUtil;

import java.io.FileDescriptor;

public class RemoteProxy implements IBinder {
    private static final String TAG = "FLTAG.RP";

    /**
     * Interface token that each intercepted request must begin with; enforceInterface throws if
     * the parcel carries a different one.
     */
    private static final String DESCRIPTOR = "android.app.IActivityManager";

    private IServiceController mServiceController;

    /**
     * Transaction codes of the four intercepted calls; a code that neither lookup assigns keeps
     * the int default of 0.
     */
    static int TRANSACTION_startService;
    static int TRANSACTION_stopService;
    static int TRANSACTION_bindService;
    static int TRANSACTION_unbindService;

    static {
        // The ActivityManagerUtils getters are tried first, and any exception from them, including
        // a missing class, falls back to reading the Stub constants.
        try {
            Class cls = Class.forName("android.app.ActivityManagerUtils");
            TRANSACTION_startService = (Integer) ReflectUtil.invoke(cls, null, "getStartServiceTransCode", null);
            TRANSACTION_stopService = (Integer) ReflectUtil.invoke(cls, null, "getStopServiceTransCode", null);
            TRANSACTION_bindService = (Integer) ReflectUtil.invoke(cls, null, "getBindServiceTransCode", null);
            TRANSACTION_unbindService = (Integer) ReflectUtil.invoke(cls, null, "getUnbindServiceTransCode", null);
        } catch (Exception e) {
            try {
                Log.i(TAG, "This version is less than the P Version, can not use the ActivityManagerUtils");
                TRANSACTION_startService = (Integer) ReflectUtil.getField(IActivityManager.Stub.class, null,
                        "TRANSACTION_startService");
                TRANSACTION_stopService = (Integer) ReflectUtil.getField(IActivityManager.Stub.class, null,
                        "TRANSACTION_stopService");
                TRANSACTION_bindService = (Integer) ReflectUtil.getField(IActivityManager.Stub.class, null,
                        "TRANSACTION_bindService");
                TRANSACTION_unbindService = (Integer) ReflectUtil.getField(IActivityManager.Stub.class, null,
                        "TRANSACTION_unbindService");
            } catch (Exception ex) {
                Log.e(TAG, "getStaticField Exception:" + ex.getMessage());
            }
        }
    }

    /**
     * The original binder, which receives everything not handled locally.
     */
    IBinder mRemoteBinder = null;

    public RemoteProxy(IBinder remoteBinder, IServiceController serviceController) {
        mRemoteBinder = remoteBinder;
        mServiceController = serviceController;
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return mRemoteBinder.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return mRemoteBinder.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return mRemoteBinder.isBinderAlive();
    }

    @Override
    public IInterface queryLocalInterface(String s) {
        return mRemoteBinder.queryLocalInterface(s);
    }

    @Override
    public void dump(FileDescriptor fileDescriptor, String[] strings) throws RemoteException {
        mRemoteBinder.dump(fileDescriptor, strings);
    }

    @Override
    public void dumpAsync(FileDescriptor fileDescriptor, String[] strings) throws RemoteException {
        mRemoteBinder.dumpAsync(fileDescriptor, strings);
    }

    /**
     * Reads the request in the order it was written: interface token, a binder that is read and
     * discarded, then a presence int (non-zero means an Intent follows) and the Intent. The data
     * position is reset to 0 afterwards, so that if the controller declines, the untouched parcel
     * can be sent to the real binder from its start.
     */
    private boolean startService(Parcel data, Parcel reply) throws Throwable {
        data.setDataPosition(0);
        data.enforceInterface(DESCRIPTOR);
        data.readStrongBinder();
        Intent intent = null;
        if (data.readInt() != 0) {
            intent = Intent.CREATOR.createFromParcel(data);
        }
        data.setDataPosition(0);
        ComponentName componentName = mServiceController.startService(intent);
        // The reply follows the AIDL result layout: a no-exception header, the int 1 marking a
        // non-null value, then the ComponentName. Rewinding to 0 lets the caller read it from the
        // beginning.
        if (componentName != null) {
            reply.writeNoException();
            reply.writeInt(1);
            componentName.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            reply.setDataPosition(0);
            return true;
        }
        return false;
    }

    private boolean stopService(Parcel data, Parcel reply) throws Throwable {
        data.setDataPosition(0);
        data.enforceInterface(DESCRIPTOR);
        data.readStrongBinder();
        Intent intent = null;
        if (data.readInt() != 0) {
            intent = Intent.CREATOR.createFromParcel(data);
        }
        data.setDataPosition(0);
        // A handled stop replies with the int 1 as its result.
        if (mServiceController.stopService(intent)) {
            reply.writeNoException();
            reply.writeInt(1);
            reply.setDataPosition(0);
            return true;
        }
        return false;
    }

    /**
     * Layout read here: token, two binders that are discarded, the Intent behind its presence int,
     * a string that is discarded, then the connection binder. The Intent and the connection binder
     * are handed to the controller.
     */
    private boolean bindService(Parcel data, Parcel reply) throws Throwable {
        data.setDataPosition(0);
        data.enforceInterface(DESCRIPTOR);
        data.readStrongBinder();
        data.readStrongBinder();
        Intent intent = null;
        if (data.readInt() != 0) {
            intent = Intent.CREATOR.createFromParcel(data);
        }
        data.readString();
        IBinder serviceConnection = data.readStrongBinder();
        data.setDataPosition(0);
        if (mServiceController.bindService(intent, serviceConnection)) {
            reply.writeNoException();
            reply.writeInt(1);
            reply.setDataPosition(0);
            return true;
        }
        return false;
    }

    /**
     * Only the token and the connection binder are read before the data position is rewound.
     */
    private boolean unbindService(Parcel data, Parcel reply) throws Throwable {
        data.setDataPosition(0);
        data.enforceInterface(DESCRIPTOR);
        IBinder serviceConnection = data.readStrongBinder();
        data.setDataPosition(0);
        if (mServiceController.unbindService(serviceConnection)) {
            reply.writeNoException();
            reply.writeInt(1);
            reply.setDataPosition(0);
            return true;
        }
        return false;
    }

    /**
     * Null parcels skip interception. A handler returning true ends the call. A handler returning
     * false, or a code matching none of the four, sends the same parcels and flags to the original
     * binder. Any failure during interception, such as an interface token mismatch, is rethrown as
     * a RemoteException without reaching the system.
     */
    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = false;
        if (data != null && reply != null) {
            try {
                if (code == TRANSACTION_startService) {
                    result = startService(data, reply);
                } else if (code == TRANSACTION_stopService) {
                    result = stopService(data, reply);
                } else if (code == TRANSACTION_bindService) {
                    result = bindService(data, reply);
                } else if (code == TRANSACTION_unbindService) {
                    result = unbindService(data, reply);
                }
            } catch (Throwable t) {
                throw new RemoteException();
            }

            if (result) {
                return true;
            }
        }
        return mRemoteBinder.transact(code, data, reply, flags);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
            ShellCallback callback, ResultReceiver resultReceiver) throws RemoteException {
        mRemoteBinder.shellCommand(in, out, err, args, callback, resultReceiver);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        mRemoteBinder.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mRemoteBinder.unlinkToDeath(recipient, flags);
    }

}
