/*
 * Binder interface with one call that passes a batch of feature names with matching file
 * descriptors for installation. Stub unpacks the string array and then the descriptor array, and
 * invokes installFeatures. Proxy writes them in that same order. asInterface picks the local
 * object or a Proxy, as for the dispatch interface.
 */
package com.huawei.featurelayer.featureframework.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IFeatureFrameworkService extends IInterface {
    public abstract void installFeatures(String[] featureNames, ParcelFileDescriptor[] fds) throws RemoteException;

    public static abstract class Stub extends Binder implements IFeatureFrameworkService {
        /**
         * Must match on both sides; enforceInterface throws SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.huawei.featurelayer.featureframework.service.IFeatureFrameworkService";
        static final int TRANSACTION_installFeatures = 1;

        public Stub() {
            // Registers this object so that same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureFrameworkService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Returns the implementation itself when it lives in this process.
            if (iin != null && iin instanceof IFeatureFrameworkService) {
                return (IFeatureFrameworkService)iin;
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
                    // Answers the standard descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_installFeatures:
                    data.enforceInterface(DESCRIPTOR);
                    // Names are read before descriptors, matching the proxy's write order; a
                    // change on one side must be made on the other.
                    String[] featureNames = data.createStringArray();
                    ParcelFileDescriptor[] fds = data.createTypedArray(ParcelFileDescriptor.CREATOR);
                    // Runs synchronously on a binder thread; the reply carries no data, only
                    // whether an exception occurred.
                    this.installFeatures(featureNames, fds);
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(cmd, data, reply, flags);
        }

        private static class Proxy implements IFeatureFrameworkService {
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
            public void installFeatures(String[] featureNames, ParcelFileDescriptor[] fds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(featureNames);
                    // Flag 0 leaves the caller's descriptors open after writing; the caller keeps
                    // ownership of them.
                    data.writeTypedArray(fds, 0);
                    // A synchronous call, so it returns only after the service has finished
                    // copying.
                    mRemote.transact(Stub.TRANSACTION_installFeatures, data, reply, 0);
                    // Rethrows an exception from the service; a caller without permission gets a
                    // normal return.
                    reply.readException();
                } finally {
                    // Parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
