/*
 * Stand-in for Android's media-projection system service, which Robolectric lacks. Not part of
 * the app. It makes what the system's consent dialog hands back on a grant: a result Intent
 * carrying the projection binder under MediaProjectionManager.EXTRA_MEDIA_PROJECTION. The
 * projection behind it may capture video; revoke() stops it as the system does, calling back
 * onStop.
 */
package stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MediaProjectionStub {
    private static final List<IMediaProjectionCallback> STARTED = new ArrayList<>();

    private MediaProjectionStub() {}

    /** The data Intent of a granted consent (result code RESULT_OK). */
    public static Intent grantResult() {
        Binder binder = new Binder();
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start": STARTED.add((IMediaProjectionCallback) args[0]); return null;
                        case "canProjectVideo": case "isValid": return true;
                        case "canProjectAudio": case "canProjectSecureVideo": return false;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "asBinder": return binder;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "IMediaProjection stand-in";
                        default: return null;
                    }
                });
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Stops every projection handed out, as the system does when the user ends sharing. */
    public static void revoke() throws RemoteException {
        for (IMediaProjectionCallback cb : STARTED) cb.onStop();
        STARTED.clear();
    }
}
