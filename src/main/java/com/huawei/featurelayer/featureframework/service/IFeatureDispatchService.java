/*
 * Binder interface with one call: given a package name, return a dispatcher binder. Stub decodes
 * incoming transactions and calls the implementation, and Proxy encodes calls made from another
 * process. Both sides must agree on the descriptor, the transaction code and the argument order:
 * one string in, one strong binder out. asInterface returns the local object when the binder lives
 * in the same process, and a Proxy otherwise.
 */
package com.huawei.featurelayer.featureframework.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFeatureDispatchService extends IInterface {
    public IBinder getFeatureDispatcher(String packageName) throws RemoteException;

    public static abstract class Stub extends Binder implements IFeatureDispatchService {
        /**
         * Written as the interface token by the proxy and checked by enforceInterface; a mismatch
         * throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.huawei.featurelayer.featureframework.service.IFeatureDispatchService";
        /**
         * Equals FIRST_CALL_TRANSACTION; the proxy and stub must use the same code.
         */
        static final int TRANSACTION_getFeatureDispatcher = 1;

        public Stub() {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureDispatchService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A caller in the same process gets the implementation directly, with no parceling.
            if (iin != null && iin instanceof IFeatureDispatchService) {
                return (IFeatureDispatchService)iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int cmd, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (cmd) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getFeatureDispatcher:
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // A SecurityException thrown here reaches the caller and is rethrown there by
                    // readException.
                    IBinder result = getFeatureDispatcher(packageName);
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(cmd, data, reply, flags);
        }

        private static class Proxy implements IFeatureDispatchService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder getFeatureDispatcher(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Flag 0 makes a synchronous call that blocks until the reply arrives.
                    mRemote.transact(Stub.TRANSACTION_getFeatureDispatcher, data, reply, 0);
                    // Rethrows any exception sent by the remote side before the result binder is
                    // read.
                    reply.readException();
                    result = reply.readStrongBinder();
                } finally {
                    // Both parcels are returned to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
