// Host correction, not app code: Robolectric's ShadowActivity answers getParent() with null, while
// on a device an activity started by LocalActivityManager (an ActivityGroup child) gets its group.
// This gives back the parent the platform set.
package org.telegram.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowActivityWithParent extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(activity, "mParent");
    }
}
