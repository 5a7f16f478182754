/*
 * Defines the binder calls a host uses to get feature archives from the framework service: list
 * the file names for a host package, open one file as a descriptor, and report per-feature install
 * results. Stub is the server side: onTransact unmarshals each transaction code and calls the
 * matching abstract method. Proxy is the client side and writes the same arguments in the same
 * order. asInterface returns the local object when caller and service share a process, and a Proxy
 * otherwise.
 */
package com.huawei.featurelayer.featureframework.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface. DESCRIPTOR and the transaction codes must be identical in the client and
 * server copies, or calls are rejected or misrouted.
 */
public interface IFeatureDispatcher extends IInterface {
    /**
     * Parcel string arrays carry null, so the names may arrive as null as well as empty.
     */
    public String[] getFeatureFileNames(String hostPkg) throws RemoteException;

    public ParcelFileDescriptor getFeatureFile(String featureName) throws RemoteException;

    public void sendInstallFeatureResults(String[] featureNames, boolean[] results) throws RemoteException;

    public static abstract class Stub extends Binder implements IFeatureDispatcher {
        private static final String DESCRIPTOR = "com.huawei.featurelayer.featureframework.service.IFeatureDispatcher";
        /**
         * Codes start at 1, Binder's FIRST_CALL_TRANSACTION. Both onTransact and Proxy dispatch on
         * these constants, so renumbering one side alone misroutes calls.
         */
        static final int TRANSACTION_getFeatureFileNames = 1;
        static final int TRANSACTION_getFeatureFile = 2;
        static final int TRANSACTION_sendInstallFeatureResults = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it for in-process callers, which then skip parceling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureDispatcher asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local binder returns the implementation itself. A remote binder returns null here,
            // so its calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFeatureDispatcher) {
                return (IFeatureDispatcher)iin;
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
                // Answers the platform's descriptor query without reading any arguments.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getFeatureFileNames:
                    // Throws SecurityException if the caller wrote a different token, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String[] names = getFeatureFileNames(data.readString());
                    // The no-exception header goes first because Proxy calls readException before
                    // it reads the result.
                    reply.writeNoException();
                    reply.writeStringArray(names);
                    return true;
                case TRANSACTION_getFeatureFile:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor pfd = getFeatureFile(data.readString());
                    reply.writeNoException();
                    // A null descriptor is written as 0, otherwise 1 and the descriptor.
                    if (pfd != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE lets the descriptor be closed on this side
                        // once it is written into the reply.
                        pfd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_sendInstallFeatureResults:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy wrote: the names array first, then the results
                    // array.
                    String[] featureNames = data.createStringArray();
                    boolean[] results = data.createBooleanArray();
                    sendInstallFeatureResults(featureNames, results);
                    reply.writeNoException();
                    return true;
            }
            // Any other code, including the platform's own, falls through to Binder's default
            // handling.
            return super.onTransact(cmd, data, reply, flags);
        }

        private static class Proxy implements IFeatureDispatcher {
            /**
             * The remote binder. Each call marshals into it with a pooled data Parcel and reply
             * Parcel.
             */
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
            public String[] getFeatureFileNames(String hostPkg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(hostPkg);
                    // Flags 0 make the call synchronous: transact blocks until the service has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_getFeatureFileNames, data, reply, 0);
                    // Rethrows an exception the service reported before any result is read.
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor getFeatureFile(String featureName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(featureName);
                    mRemote.transact(Stub.TRANSACTION_getFeatureFile, data, reply, 0);
                    reply.readException();
                    // Mirrors the server's marker: 0 yields null, and 1 yields a descriptor read
                    // from the reply. The caller then owns that descriptor and should close it.
                    return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendInstallFeatureResults(String[] featureNames, boolean[] results) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(featureNames);
                    data.writeBooleanArray(results);
                    // Even with no result, the call waits for the reply so that the service's
                    // exception reaches the caller through readException.
                    mRemote.transact(Stub.TRANSACTION_sendInstallFeatureResults, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
