/*
 * Written by hand in the shape aidl generates from IReceiverCallbackInterface.aidl:
 *   void onConnectionStateChange(int status, int newState);
 *   IParserCallbackInterface requestParserCallbackInterface(String uuidService, String uuid, IParserCallbackInterface listener);
 */
package lorvevo;

public interface IReceiverCallbackInterface extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements lorvevo.IReceiverCallbackInterface {
        private static final java.lang.String DESCRIPTOR = "lorvevo.IReceiverCallbackInterface";
        static final int TRANSACTION_onConnectionStateChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestParserCallbackInterface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static lorvevo.IReceiverCallbackInterface asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof lorvevo.IReceiverCallbackInterface) return (lorvevo.IReceiverCallbackInterface) iin;
            return new lorvevo.IReceiverCallbackInterface.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnectionStateChange:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    this.onConnectionStateChange(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_requestParserCallbackInterface:
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _service = data.readString();
                    java.lang.String _uuid = data.readString();
                    lorvevo.IParserCallbackInterface _listener = lorvevo.IParserCallbackInterface.Stub.asInterface(data.readStrongBinder());
                    lorvevo.IParserCallbackInterface _result = this.requestParserCallbackInterface(_service, _uuid, _listener);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements lorvevo.IReceiverCallbackInterface {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) { mRemote = remote; }
            @Override public android.os.IBinder asBinder() { return mRemote; }

            @Override
            public void onConnectionStateChange(int status, int newState) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(newState);
                    mRemote.transact(Stub.TRANSACTION_onConnectionStateChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public lorvevo.IParserCallbackInterface requestParserCallbackInterface(java.lang.String uuidService, java.lang.String uuid, lorvevo.IParserCallbackInterface listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(uuidService);
                    _data.writeString(uuid);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_requestParserCallbackInterface, _data, _reply, 0);
                    _reply.readException();
                    return lorvevo.IParserCallbackInterface.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onConnectionStateChange(int status, int newState) throws android.os.RemoteException;

    public lorvevo.IParserCallbackInterface requestParserCallbackInterface(java.lang.String uuidService, java.lang.String uuid, lorvevo.IParserCallbackInterface listener) throws android.os.RemoteException;
}
