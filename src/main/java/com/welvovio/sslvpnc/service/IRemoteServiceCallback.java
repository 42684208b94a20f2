/*
 * Defines a one-method binder interface that reports a long status value to a listener, using the
 * same stub and proxy pattern as the remote service calls. The proxy sends code 1 with FLAG_ONEWAY
 * and no reply parcel, so the sender does not wait for the listener. The stub's onTransact reads
 * the long and calls onStatusChanged without writing anything back.
 */
package com.welvovio.sslvpnc.service;

import android.os.RemoteException;

public interface IRemoteServiceCallback extends android.os.IInterface {
    public void onStatusChanged(long status) throws RemoteException;

    public static abstract class IRemoteServiceCallbackStub extends android.os.Binder implements IRemoteServiceCallback {
        public IRemoteServiceCallbackStub() {
            this.attachInterface(this, "com.welvovio.sslvpnc.service.IRemoteServiceCallback");
        }

        public static IRemoteServiceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface("com.welvovio.sslvpnc.service.IRemoteServiceCallback");
            if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
                return ((IRemoteServiceCallback) iin);
            }
            return new IRemoteServiceCallbackStub.IRemoteServiceCallbackProxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 writes no reply because the proxy sends it one-way. INTERFACE_TRANSACTION returns
         * the descriptor, and other codes fall through to Binder.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.welvovio.sslvpnc.service.IRemoteServiceCallback");
                    long _arg0 = data.readLong();
                    this.onStatusChanged(_arg0);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.welvovio.sslvpnc.service.IRemoteServiceCallback");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class IRemoteServiceCallbackProxy implements IRemoteServiceCallback {
            private android.os.IBinder mRemote;

            IRemoteServiceCallbackProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public void onStatusChanged(long status) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.welvovio.sslvpnc.service.IRemoteServiceCallback");
                    _data.writeLong(status);
                    // With FLAG_ONEWAY the call returns once the data is handed off, and an
                    // exception thrown in the listener does not reach this caller.
                    mRemote.transact(1, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
