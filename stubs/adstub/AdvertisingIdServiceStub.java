/*
 * Stand-in for Google Play services' advertising-id service, a device service that can't be had
 * here. A Binder answering the advertising id (transaction 1) and the limit-ad-tracking flag
 * (transaction 2), registered with Robolectric for the service's bind Intent.
 */
package adstub;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.Shadows;

public class AdvertisingIdServiceStub extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean isLimitAdTrackingEnabled;

    /**
     * The id and flag are fixed for the life of the stub, unlike the real service, which reports
     * the device's current advertising settings, and the user can reset the id or change the flag.
     */
    public AdvertisingIdServiceStub(String id, boolean isLimitAdTrackingEnabled) {
        this.id = id;
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    /** Makes bindService on the service's Intent reach a stub with this id and flag. */
    public static void register(Application application, String id, boolean isLimitAdTrackingEnabled) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
                new AdvertisingIdServiceStub(id, isLimitAdTrackingEnabled));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        } else if (code == 2) {
            reply.writeNoException();
            reply.writeInt(isLimitAdTrackingEnabled ? 1 : 0);
            return true;
        }
        return false;
    }
}
