// Host correction, not app code: Robolectric's ActivityThread has no system context, so the
// platform's check (called when LocalActivityManager starts a child activity) fails on a null
// context. No intent in this app is an SDK sandbox one.
package org.telegram.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
