/*
 * Declares the billing service's Binder interface, which covers command sending, support checks
 * and callback registration, plus a server-side Stub that unpacks incoming transactions and
 * dispatches them to the subclass's methods. Each transaction verifies the token, reads arguments
 * in the order the caller wrote them, calls the method and writes the no-exception marker.
 * checkSupport also writes its int result. Callbacks arrive as raw binders and are turned into
 * interfaces by the callback Stub's asInterface, which gives either the local object or a proxy.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public interface Im4399InAppBillingService extends android.os.IInterface {

    public abstract void sendCommand(String cmd,
                                     Bundle data) throws android.os.RemoteException;

    public abstract int checkSupport(String apiVersion,
                                     String packageName,
                                     String itemType) throws android.os.RemoteException;

    public abstract void registerCallback(Im4399InAppBillingCallback callback) throws android.os.RemoteException;

    public abstract void unregisterCallback(Im4399InAppBillingCallback callback) throws android.os.RemoteException;

    static abstract class Stub extends Binder implements Im4399InAppBillingService {
        /**
         * Interface token checked by enforceInterface on every transaction, so clients must write
         * this exact string first.
         */
        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingService";

        /**
         * The codes do not follow declaration order: unregister is 1, register 2, checkSupport 3
         * and sendCommand 4. A client must send these exact values.
         */
        static final int TRANSACTION_registerCallback = 0x02;
        static final int TRANSACTION_unregisterCallback = 0x01;
        static final int TRANSACTION_sendCommand = 0x04;
        static final int TRANSACTION_checkSupport = 0x03;

        public Stub() { this.attachInterface(this, DESCRIPTOR); }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the parcel becomes a null callback handed to
                    // unregisterCallback.
                    Im4399InAppBillingCallback _arg0 = Im4399InAppBillingCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same conversion as for unregister, so a local callback object is
                    // registered as itself and a remote one as a proxy.
                    Im4399InAppBillingCallback _arg0 = Im4399InAppBillingCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkSupport: {
                    data.enforceInterface(DESCRIPTOR);

                    // Java evaluates arguments left to right, so the three strings are read as
                    // apiVersion, packageName, itemType, matching the order the sender wrote them.
                    int _result = this.checkSupport(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    // The result goes after the no-exception header, which is where the caller
                    // reads it.
                    reply.writeInt(_result);

                    return true;
                }
                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1;

                    // Same presence flag as the callback's Bundle: 0 means null, anything else
                    // means a Bundle follows.
                    if (0 != data.readInt())
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    else
                        _arg1 = null;

                    this.sendCommand(_arg0, _arg1);
                    reply.writeNoException();

                    return true;
                }
            }

            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
