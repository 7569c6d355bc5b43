package host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's Context, as Android has it: a service may be started by an implicit intent while the
 * app targets an SDK below 21 (Robolectric refuses it at any target).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // Below 21, Android logs a warning about the implicit intent; this override lets it pass
        // with no warning.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
