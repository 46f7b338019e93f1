/*
 * Stands in for the system's screen-capture consent screen (Robolectric has no MediaProjection
 * service): answers the activity's pending screen-capture request. A grant is RESULT_OK with a
 * result Intent holding, under MediaProjectionManager.EXTRA_MEDIA_PROJECTION, a Binder carrying a
 * Proxy of IMediaProjection, so MediaProjectionManager.getMediaProjection returns a real
 * MediaProjection whose createVirtualDisplay works. A refusal is RESULT_CANCELED with no data.
 * As a shadow of MediaProjection (@Config(shadows = ScreenCaptureGrant.class)) it asks for a
 * registered callback before capture only from target SDK 34 on, as the system does (Robolectric
 * asks for it whatever the app's target SDK).
 */
package com.galdalor.host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

@Implements(MediaProjection.class)
public class ScreenCaptureGrant {

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /** Answers the activity's pending screen-capture request (other pending requests are passed over); false if none. */
    public static boolean answer(Activity activity, boolean grant) {
        Intent capture = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null) {
                return false;
            }
        } while (!capture.filterEquals(request.intent));
        shadowOf(activity).receiveResult(request.intent,
                grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? grantIntent() : null);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The result Intent of a granted request. */
    public static Intent grantIntent() {
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return token;
                    if (type == boolean.class) return method.getName().equals("isValid");
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
