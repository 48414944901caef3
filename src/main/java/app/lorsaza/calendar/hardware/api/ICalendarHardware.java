/*
 * Defines a Binder IPC contract for reading and changing device hardware state: capabilities,
 * brightness, Wi-Fi networks, automatic time, clock and zone, startup configuration and volume,
 * with every call answering with a Bundle. Stub is the service side: it checks the interface
 * token, reads arguments in a fixed order, calls the abstract method and writes a reply holding a
 * no-exception header and a null-marked Bundle. Proxy is the client side: it writes the token and
 * arguments in that same order, sends a blocking transaction, rethrows any exception the service
 * reported and reads the Bundle back. asInterface chooses between the two, and Default returns
 * null from every method.
 */
package app.lorsaza.calendar.hardware.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/** Binder interface for the calendar's hardware status and control service. */
public interface ICalendarHardware extends IInterface {
  /**
   * Proxy writes this token first in every request and Stub enforces it for call codes, so client
   * and service must agree on the exact string.
   */
  String DESCRIPTOR =
      "app.lorsaza.calendar.hardware.api.ICalendarHardware";

  Bundle capabilities() throws RemoteException;

  Bundle brightness() throws RemoteException;

  /**
   * The flag travels as an int written after the value, 1 for true and 0 for false.
   */
  Bundle setBrightness(int value, boolean automatic) throws RemoteException;

  Bundle networks() throws RemoteException;

  /**
   * Both strings are written ssid first, then passphrase, and either may be null because Parcel
   * string writes accept null.
   */
  Bundle connectNetwork(String ssid, String passphrase) throws RemoteException;

  Bundle setAutomaticTime(boolean enabled) throws RemoteException;

  /**
   * Sent as a long followed by the zone string, in that order.
   */
  Bundle setClock(long epochMillis, String zoneId) throws RemoteException;

  Bundle configureStartup() throws RemoteException;

  Bundle setVolume(int percent) throws RemoteException;

  /**
   * Helpers for nullable Parcelables: an int marker of 1 or 0 comes before the object, so a null
   * Bundle round-trips as null instead of being read as garbage.
   */
  class _Parcel {
    private static <T> T readTypedObject(
        Parcel parcel, Parcelable.Creator<T> creator) {
      // Any nonzero marker counts as present, so this must be called exactly where
      // writeTypedObject put its marker.
      return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }

    private static <T extends Parcelable> void writeTypedObject(
        Parcel parcel, T value, int flags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  abstract class Stub extends Binder implements ICalendarHardware {
    /**
     * Codes 1 through 9 start at IBinder.FIRST_CALL_TRANSACTION; Stub and Proxy share these
     * constants, so renumbering or inserting a code changes the wire format for any peer built
     * with the old numbers.
     */
    static final int TRANSACTION_capabilities = 1;
    static final int TRANSACTION_brightness = 2;
    static final int TRANSACTION_setBrightness = 3;
    static final int TRANSACTION_networks = 4;
    static final int TRANSACTION_connectNetwork = 5;
    static final int TRANSACTION_setAutomaticTime = 6;
    static final int TRANSACTION_setClock = 7;
    static final int TRANSACTION_configureStartup = 8;
    static final int TRANSACTION_setVolume = 9;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
      // in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null; an in-process Stub is returned directly so calls skip marshalling;
     * any other binder gets a new Proxy on each call.
     */
    public static ICalendarHardware asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface candidate = binder.queryLocalInterface(DESCRIPTOR);
      return candidate instanceof ICalendarHardware
          ? (ICalendarHardware) candidate
          : new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(
        int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only codes in the user call range get the token check, because system codes such as
      // INTERFACE_TRANSACTION arrive without a token; enforceInterface throws SecurityException on
      // a mismatch.
      if (code >= IBinder.FIRST_CALL_TRANSACTION
          && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION -> {
          // Descriptor queries are answered with the plain string, with no exception header.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_capabilities -> {
          Bundle value = capabilities();
          // The header goes before the payload because Proxy calls readException before
          // readTypedObject; the return-value flag marks the Bundle as a method result.
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_brightness -> {
          Bundle value = brightness();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setBrightness -> {
          // Java evaluates arguments left to right, so the value int is read before the flag int,
          // matching Proxy's write order; any nonzero flag means true.
          Bundle value = setBrightness(data.readInt(), data.readInt() != 0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_networks -> {
          Bundle value = networks();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_connectNetwork -> {
          // Left-to-right evaluation reads the ssid before the passphrase, the order Proxy writes
          // them.
          Bundle value = connectNetwork(data.readString(), data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setAutomaticTime -> {
          Bundle value = setAutomaticTime(data.readInt() != 0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setClock -> {
          // The long must be read before the string; swapping these reads would misalign the
          // parcel.
          Bundle value = setClock(data.readLong(), data.readString());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_configureStartup -> {
          Bundle value = configureStartup();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setVolume -> {
          Bundle value = setVolume(data.readInt());
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default -> {
          // Codes not listed here go to Binder's own handling instead of being answered.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    /**
     * Each method obtains two pooled parcels and recycles both in finally, so they go back to the
     * pool even when transact or readException throws.
     */
    private static class Proxy implements ICalendarHardware {
      /**
       * Set only in the constructor and also returned by asBinder.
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
      public Bundle capabilities() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags of 0 make this a blocking two-way call, so reply is filled when transact
          // returns.
          mRemote.transact(TRANSACTION_capabilities, data, reply, 0);
          // Rethrows an exception the service wrote into the reply before any Bundle bytes are
          // read.
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle brightness() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_brightness, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle setBrightness(int value, boolean automatic)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(value);
          // Encoded as 1 or 0 so Stub's nonzero test restores the same boolean.
          data.writeInt(automatic ? 1 : 0);
          mRemote.transact(TRANSACTION_setBrightness, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle networks() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_networks, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle connectNetwork(String ssid, String passphrase)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writing the ssid first matches the first readString in Stub.
          data.writeString(ssid);
          data.writeString(passphrase);
          mRemote.transact(TRANSACTION_connectNetwork, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle setAutomaticTime(boolean enabled)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(enabled ? 1 : 0);
          mRemote.transact(TRANSACTION_setAutomaticTime, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle setClock(long epochMillis, String zoneId)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The long precedes the zone string, mirroring Stub's read order.
          data.writeLong(epochMillis);
          data.writeString(zoneId);
          mRemote.transact(TRANSACTION_setClock, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle configureStartup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_configureStartup, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle setVolume(int percent) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The percent is sent as given; this side does no range check.
          data.writeInt(percent);
          mRemote.transact(TRANSACTION_setVolume, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, Bundle.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /**
   * Every method, asBinder included, returns null, so callers of this implementation get null
   * Bundles and no binder.
   */
  class Default implements ICalendarHardware {
    @Override
    public Bundle capabilities() throws RemoteException {
      return null;
    }

    @Override
    public Bundle brightness() throws RemoteException {
      return null;
    }

    @Override
    public Bundle setBrightness(int value, boolean automatic)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle networks() throws RemoteException {
      return null;
    }

    @Override
    public Bundle connectNetwork(String ssid, String passphrase)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle setAutomaticTime(boolean enabled)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle setClock(long epochMillis, String zoneId)
        throws RemoteException {
      return null;
    }

    @Override
    public Bundle configureStartup() throws RemoteException {
      return null;
    }

    @Override
    public Bundle setVolume(int percent) throws RemoteException {
      return null;
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
