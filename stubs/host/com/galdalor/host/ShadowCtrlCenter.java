package com.galdalor.host;

import android.content.Context;

import com.galdalor.screenrecorder.CtrlCenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for Android's one-Application-per-process (host part, not the app): Robolectric makes
 * a new Application for each test in a JVM that keeps the app's singletons, so the CtrlCenter
 * thread starts once and each later Application only hands it its context.
 */
@Implements(CtrlCenter.class)
public class ShadowCtrlCenter {
    @RealObject CtrlCenter real;

    @Implementation
    protected void setContext(Context context) {
        if (real.getState() == Thread.State.NEW) {
            reflector(Ref.class, real).setContext(context);
        } else {
            reflector(Ref.class, real).setContextField(context);
        }
    }

    @ForType(CtrlCenter.class)
    interface Ref {
        @Direct void setContext(Context context);
        @Accessor("context") void setContextField(Context context);
    }
}
