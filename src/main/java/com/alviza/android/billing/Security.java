package com.alviza.android.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.alviza.android.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the holder of the app's billing key.
 */
public class Security {

    /**
     * @param base64PublicKey the app's X.509 RSA public key, Base64
     * @param signedData the purchase data as the store sent it
     * @param signature its SHA1withRSA signature, Base64
     * @return true only when the signature matches; false on empty or bad input
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LogUtils.verbose("Purchase verification failed: missing data");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.verboseWithException("Purchase verification failed", e);
            return false;
        }
    }
}
