/*
 * Asks Google Play services to install or update the device's security provider. When Play
 * services are missing, the error is only printed. When the problem is repairable, the user gets a
 * system notification to fix it.
 */
package de.syvorix.radio.utils.tls;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class TlsHelper {
    private TlsHelper() { }

    public static void installTls12(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability.getInstance().showErrorNotification(context, e.getConnectionStatusCode());
        }
    }
}
