/*
 * Defines a binder interface with three calls, plus the stub and proxy that carry them across
 * processes: register a callback, unregister it, and shut down. A caller turns an IBinder into an
 * IRemoteService with asInterface. The proxy writes the descriptor token and arguments into a
 * Parcel and sends it under codes 1 to 3. On the serving side, the stub's onTransact checks the
 * token, decodes the arguments, calls the matching abstract method and writes the reply. Both
 * sides must agree on the descriptor string and the code numbers, or calls reach the wrong method
 * or fail the token check.
 */
package com.welvovio.sslvpnc.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
    public boolean registerCallback(IRemoteServiceCallback cb) throws RemoteException;

    public boolean unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

    public void shutdown() throws RemoteException;

    /**
     * Extended by the serving side, which implements the three methods; the constructor registers
     * this object under the descriptor so that a same-process queryLocalInterface finds it.
     */
    public static abstract class IRemoteServiceStub extends Binder implements IRemoteService {
        public IRemoteServiceStub() {
            attachInterface(this, "com.welvovio.sslvpnc.service.IRemoteService");
        }

        /**
         * Returns null for a null binder. Returns the object itself when the binder lives in this
         * process and was attached under the descriptor. Otherwise returns a proxy that marshals
         * each call through transact.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface("com.welvovio.sslvpnc.service.IRemoteService");
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            return new IRemoteServiceStub.IRemoteServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 and 2 read a callback binder and reply 1 for true or 0 for false, code 3 replies
         * with no value, and INTERFACE_TRANSACTION answers with the descriptor. Any other code
         * goes to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            switch (code) {
                case 1: {
                    // enforceInterface rejects a parcel whose token is not this descriptor before
                    // any argument is read.
                    data.enforceInterface("com.welvovio.sslvpnc.service.IRemoteService");
                    // A null binder in the parcel yields a null callback, so registerCallback may
                    // be handed null.
                    IRemoteServiceCallback _arg0 = IRemoteServiceCallback.IRemoteServiceCallbackStub.asInterface(data.readStrongBinder());
                    _result = registerCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.welvovio.sslvpnc.service.IRemoteService");
                    IRemoteServiceCallback _arg1 = IRemoteServiceCallback.IRemoteServiceCallbackStub.asInterface(data.readStrongBinder());
                    _result = unregisterCallback(_arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.welvovio.sslvpnc.service.IRemoteService");
                    shutdown();
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.welvovio.sslvpnc.service.IRemoteService");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class IRemoteServiceProxy implements IRemoteService {
            private IBinder mRemote;

            IRemoteServiceProxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public boolean registerCallback(IRemoteServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = true;
                try {
                    _data.writeInterfaceToken("com.welvovio.sslvpnc.service.IRemoteService");
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    // Blocks until the remote side replies; readException then rethrows any
                    // exception the stub reported, so the int is read only on success.
                    mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply means true and 0 means false, matching how the stub
                    // writes the boolean.
                    int _arg1 = _reply.readInt();
                    if (_arg1 == 0) {
                        _result = false;
                    }
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("com.welvovio.sslvpnc.service.IRemoteService");
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    int _arg1 = _reply.readInt();
                    if (_arg1 != 0) {
                        _result = true;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void shutdown() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.welvovio.sslvpnc.service.IRemoteService");
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
