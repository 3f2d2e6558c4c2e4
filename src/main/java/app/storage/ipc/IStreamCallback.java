/*
 * Lets a remote process deliver an array of file descriptors, raw bytes, or a Bundle to the
 * implementing object. The stub checks the interface token on each call and unpacks the arguments
 * in the sender's order. For receiveFiles and acceptData it writes a reply of no exception
 * followed by 1 for true or 0 for false, while deliverBundle writes no reply.
 */
package app.storage.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * ファイル記述子やデータを呼び出し元に配送するIPCインターフェース
 */
public interface IStreamCallback extends IInterface {

    boolean receiveFiles(int dataSize, ParcelFileDescriptor[] fileDescriptors);

    boolean acceptData(byte[] bytes);

    void deliverBundle(Bundle bundle);

    abstract class StreamCallbackStub extends Binder implements IStreamCallback {

        private static final String DESCRIPTOR = "example.devapp.android.storageservice.IStreamCallback";

        /**
         * The codes run +0, +1 and +2, and each must match the sending side.
         */
        static final int TRANSACTION_receiveFiles = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_acceptData = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_deliverBundle = IBinder.FIRST_CALL_TRANSACTION + 2;

        public StreamCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_receiveFiles: {
                data.enforceInterface(DESCRIPTOR);
                int dataSize = data.readInt();
                // createTypedArray reads a length-prefixed array and builds each descriptor with
                // the CREATOR.
                ParcelFileDescriptor[] fileDescriptors = data.createTypedArray(ParcelFileDescriptor.CREATOR);

                boolean _result = this.receiveFiles(dataSize, fileDescriptors);
                reply.writeNoException();
                // The caller must read the exception header before this int, and a true result is
                // sent as 1.
                reply.writeInt(((_result)? 1: 0));
                return true;
            }
            case TRANSACTION_acceptData: {
                data.enforceInterface(DESCRIPTOR);
                // A byte array that was written as null arrives as null, so acceptData must handle
                // a null argument.
                byte[] bytes = data.createByteArray();
                boolean _result = this.acceptData(bytes);
                reply.writeNoException();
                reply.writeInt(((_result)? 1 : 0));
                return true;
            }
            case TRANSACTION_deliverBundle: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // A flag of 0 marks a null Bundle, the same encoding IBundleCallback uses.
                if ((0 != data.readInt())) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                }
                else {
                    bundle = null;
                }
                this.deliverBundle(bundle);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

}
