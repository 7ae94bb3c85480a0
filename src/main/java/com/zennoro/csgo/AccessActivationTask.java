/*
 * Enrolls this install with the server. After AccessCrypto.ensureInstallKey, it reads the keystore
 * certificate under the install alias. It then requests an "enroll" challenge bound to a fresh
 * nonce and the public key hash, and posts an "activate" request carrying the public key, an HMAC
 * and a keystore signature over the same signed payload. The result lands in the shared
 * AccessCrypto.leaseToken as "activated", "invalid" or "network".
 */
package com.zennoro.csgo;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class AccessActivationTask implements Runnable {
    public final Context context;
    public final String device, cert, secret;
    public final long appBuild;
    public AccessActivationTask(long appBuild, Context context, String device, String cert,
            String secret) {
        this.context = context;
        this.device = device;
        this.appBuild = appBuild;
        this.cert = cert;
        this.secret = secret;
    }
    @Override public final void run(){
        // privateKey is declared outside the try so the finally block can zero it on every exit
        // path; it stays null if an earlier step throws.
        byte[] privateKey = null; String nonce;
        try {
            AccessCrypto.ensureInstallKey();
            MessageDigest sha=MessageDigest.getInstance("SHA-256");
            byte[] pub=null;
            /** The certificate stores the X.509 public key; the keystore API
             *  exposes it independently of the opaque private key. */
            KeyStore installStore=KeyStore.getInstance("AndroidKeyStore");
            installStore.load(null);
            java.security.cert.Certificate installCert=installStore.getCertificate("csno-access-install-v1");
            pub=installCert.getPublicKey().getEncoded();
            String publicKeySHA256 = AccessCrypto.toHex(sha.digest(pub));
            nonce = CsnoSignedControl.randomHex();
            JSONObject c = AccessCrypto.requestChallenge(context, "enroll", device, appBuild, cert, publicKeySHA256, nonce);
            // These bytes carry the challenge, nonce, device, build, certificate string and public
            // key hash; the HMAC and the signature below are both computed over them.
            byte[] signed = AccessCrypto.buildSignedPayload("enroll", c.getString("challenge"),
                    nonce, device, appBuild, cert, publicKeySHA256);
            /** The HMAC key is the SHA-256 of the activation secret; it is
             *  wiped once the request is done. */
            MessageDigest iss=MessageDigest.getInstance("SHA-256");
            privateKey=iss.digest(secret.getBytes(StandardCharsets.US_ASCII));
            Mac proof=Mac.getInstance("HmacSHA256");
            proof.init(new SecretKeySpec(privateKey,"HmacSHA256"));
            /** Only the public key is transmitted. */
            JSONObject activateBody=new JSONObject().put("challenge",c.getString("challenge"))
                .put("nonce",nonce).put("device",device).put("app_build",appBuild).put("cert",cert);
            KeyStore pubStore=KeyStore.getInstance("AndroidKeyStore");
            pubStore.load(null);
            java.security.cert.Certificate pubCert=pubStore.getCertificate("csno-access-install-v1");
            activateBody.put("public_key",Base64.encodeToString(pubCert.getPublicKey().getEncoded(),Base64.NO_WRAP));
            activateBody.put("mac",AccessCrypto.toHex(proof.doFinal(signed)));
            activateBody.put("signature",AccessCrypto.signWithInstallKey(signed));
            JSONObject response = AccessCrypto.fetchSignedResponse(context, "activate", "", activateBody,
                    nonce, SystemClock.elapsedRealtime(), "access_activate");
            // A missing or false "activated" flag sets "invalid". On success the lease is stored
            // from the response's challenge before the token changes, and the engine is told to
            // retry its auth.
            if(response.optBoolean("activated",false)){
                AccessCrypto.storeLease(response.getString("challenge"), 120L, device);
                AccessCrypto.leaseToken="activated";
                ReportBridge.sendEngineCommand("csno_auth_retry", context);
            }else AccessCrypto.leaseToken="invalid";
        } catch (Exception e) {
            // Every exception, whether keystore, JSON or I/O, ends here, so "network" also covers
            // local failures such as a missing challenge field.
            AccessCrypto.leaseToken="network";
        }finally{if(privateKey!=null)Arrays.fill(privateKey,(byte)0);}
    }
}
