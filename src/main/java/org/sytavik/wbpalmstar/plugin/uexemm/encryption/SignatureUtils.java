/*
 * Identifies the running app by the MD5 of its first signing certificate's character form, with
 * null for a missing signature or any failure.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureUtils {

    /**
     * MD5 of the running app's first signing certificate, or null when it has none.
     */
    @SuppressWarnings("deprecation")
    public static String getCurrentAppIdentifier(Context context) {
        try {
            // GET_SIGNATURES is deprecated, hence the suppressed warning.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            return MD5Encryption.getMD5Code(signatures[0].toCharsString());
        } catch (Exception e) {
            // Any failure, such as the package not being found, gives null just like a missing
            // signature.
            return null;
        }
    }
}
