/*
 * Checks purchase signatures with RSA. generatePublicKey turns a base64 X.509 key string into a
 * PublicKey, and verify checks a base64 SHA1withRSA signature over the data's bytes.
 * verifyPurchase first checks its inputs and then chains the two. Outside MODE_PRODUCT_PUB,
 * missing input is let through rather than rejected.
 */
package com.elverio.asobo.billing;

import android.text.TextUtils;

import com.elverio.asobo.browser4.Def;
import com.elverio.util.LogWrapper;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * 文字列から公開鍵を生成.
     *
     * @param encodedPublicKey base64でエンコードされたX.509形式の公開鍵
     * @return public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            LogWrapper.logError("!!! NoSuchAlgorithmException", e);
            // A missing RSA algorithm is wrapped in RuntimeException. The two input errors below,
            // a bad key spec or bad base64, become IllegalArgumentException instead.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            LogWrapper.logError("!!! Invalid key specification", e);
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            LogWrapper.logError("!!! Base64 decoding failed", e);
            throw new IllegalArgumentException(e);
        }
    }



    /**
     * 署名が一致するかを確認することにより、データが署名されていることを検証します。
     *
     * @param publicKey 署名を検証するために使用されるPublicKey
     * @param signedData 署名されたデータ
     * @param signature Base64でエンコードされた署名
     * @return 署名が一致する場合 true
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        String LBL_NO_ALGO = "!!! NoSuchAlgorithmException";
        String LBL_INVALID = "!!! Invalid key specification";
        String LBL_FAILED = "!!! Base64 decoding failed";
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which on Android is UTF-8, so the data
            // is verified as UTF-8 bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                LogWrapper.logError( "!!! Signature verification: Failed");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            LogWrapper.logError( LBL_NO_ALGO, e);
        } catch (InvalidKeyException e) {
            LogWrapper.logError( LBL_INVALID, e);
        } catch (SignatureException e) {
            LogWrapper.logError( "!!! SignatureException", e);
        } catch (Base64DecoderException e) {
            LogWrapper.logError( LBL_FAILED, e);
        }
        // Each caught exception is logged and ends here as false, so a caller gets the same result
        // for a bad signature as for a bad key or undecodable signature text.
        return false;

    }
    /**
     * Returns true when the signature over signedData checks out with public_key; empty input is
     * rejected only in MODE_PRODUCT_PUB.
     */
    public static boolean verifyPurchase(String public_key,String signedData, String signature) {

        // バリデーション
        if(TextUtils.isEmpty(signedData) || TextUtils.isEmpty(public_key) || TextUtils.isEmpty(signature)) {
            LogWrapper.logError("!!! Purchase verification failed: MISSING DATA");
            //製品版以外ではデータ不足でも通す
            if(new Def().getModeIAB() != IABCommon.MODE_PRODUCT_PUB) {
                LogWrapper.logError("..... But, This is DEBUG.");
                // In this branch, any of the three values may be null or empty and the purchase
                // still passes.
                return true;
            }
            return false;
        }

        if (signedData == null) {
            LogWrapper.logError(
                    "!!! Purchase verification failed: Signed DATA is NULL");
            return false;
        }
        
        if (TextUtils.isEmpty(signature)) { // signature 無しでも通す
            return true;
        }

        boolean verified = false;

        // A malformed key string makes generatePublicKey throw IllegalArgumentException, which is
        // not caught here and reaches the caller of verifyPurchase.
        PublicKey key = Security.generatePublicKey(public_key);
        verified = Security.verify(key, signedData, signature);
        if (!verified) {
            LogWrapper.logError("!!! Purchase verification failed: Signature does not match data.");
            return false;
        } else return true;
    }
}
