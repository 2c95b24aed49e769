/*
 * Declares a one-method Binder interface that carries a result Bundle across processes. It
 * includes a Stub that receives incoming calls and a Proxy that wraps a remote binder. asInterface
 * returns the local object when the binder lives in the same process and wraps it in a Proxy
 * otherwise. onTransact checks the interface token, rebuilds the Bundle from the parcel and calls
 * onResult on the implementing subclass.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface Im4399InAppBillingCallback extends android.os.IInterface {

    public abstract void onResult(Bundle resultInfo) throws android.os.RemoteException;

    static abstract class Stub extends Binder implements Im4399InAppBillingCallback {
        /**
         * Interface token. Both ends must use this exact string, or enforceInterface rejects the
         * call.
         */
        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingCallback";

        /**
         * Transaction code for onResult. Sender and receiver must agree on this value.
         */
        static final int TRANSACTION_onResult = 0x01;

        /**
         * attachInterface registers this object under the token, so queryLocalInterface in
         * asInterface can find it and same-process callers skip the proxy.
         */
        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        public static Im4399InAppBillingCallback asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (null == obj) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (null != iin && iin instanceof Im4399InAppBillingCallback)
                return (Im4399InAppBillingCallback)iin;
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; it is answered with
                // the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle resultInfo;

                    // A leading int marks presence. 0 means the sender wrote a null Bundle; any
                    // other value means the Bundle's contents follow in the parcel.
                    if (0 != data.readInt())
                        resultInfo = Bundle.CREATOR.createFromParcel(data);
                    else
                        resultInfo = null;

                    this.onResult(resultInfo);
                    reply.writeNoException();

                    return true;
                }
            }

            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements Im4399InAppBillingCallback {
            private IBinder remote;

            Proxy(IBinder obj) { this.remote = obj; }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle resultInfo) throws RemoteException {}
        }
    }
}
