package com.ixnovex.services.remote.amazon;

import com.ixnovex.services.remote.WebService;
import com.ixnovex.services.remote.auth.RemoteAuth;
import com.ixnovex.sync.s3.Synchronizer;
import com.ixnovex.sync.s3.SynchronizerUtils;
import com.ixnovex.util.file.FileUtil;
import com.ixnovex.util.pref.LCPreferences;

import java.io.File;
import java.io.IOException;

import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;

/**
 * The Amazon S3 account of the backup: its access key ID and secret access key, kept encrypted in
 * the server preferences under "amazon.accesskey" and "amazon.secretkey". Registration is a
 * two-page flow that fills them one at a time.
 */
public class AmazonAuth implements RemoteAuth {

    /**
     * The registered account's credentials, or null if none is registered.
     */
    public static AWSCredentials getCredentials() {
        String key = LCPreferences.getEncrypted("amazon.accesskey", "");
        String secret = LCPreferences.getEncrypted("amazon.secretkey", "");
        return key.equals("") || secret.equals("") ? null : new AWSCredentials(key, secret);
    }

    /**
     * The bucket that holds the backup: one per access key.
     */
    public static String getBucketName() {
        return LCPreferences.getEncrypted("amazon.accesskey", "").toLowerCase() + "-backup";
    }

    public boolean isAuthorized() {
        return getCredentials() != null;
    }

    /**
     * Success means S3 listed the account's buckets.
     */
    public boolean testAccess() {
        try {
            new RestS3Service(getCredentials()).listAllBuckets();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Page 1 gives the access key ID, page 2 the secret access key; after a finished registration
     * a new one starts over with page 1.
     */
    public boolean register(String key) {
        try {
            if (isAuthorized()) {
                LCPreferences.remove("amazon.accesskey");
                LCPreferences.remove("amazon.secretkey");
            }
            if (LCPreferences.get("amazon.accesskey", "").equals("")) {
                LCPreferences.putEncrypted("amazon.accesskey", key.trim());
            } else {
                LCPreferences.putEncrypted("amazon.secretkey", key.trim());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getAuthXML() {
        String text1 = "Please enter your Amazon S3 access key ID in the box to the left, and press 'Go' to continue.";
        String text2 = "Please enter your Amazon S3 secret access key in the box to the left, and press 'Go' to complete the registration process.";
        return "<pages>" +
            WebService.getPageXML(1, text1, null, "Access Key ID:", null) +
            WebService.getPageXML(2, text2, null, "Secret Access Key:", null) +
            "</pages>";
    }

    /**
     * Stops the backup and forgets the account; entireGroup also deletes the Amazon folder (its
     * links, not the folders linked to) and the backup's properties.
     */
    public boolean remove(boolean entireGroup) {
        Synchronizer.stop();
        try {
            LCPreferences.remove("amazon.accesskey");
            LCPreferences.remove("amazon.secretkey");
        } catch (IOException e) {
            System.out.println("Couldn't remove Amazon from user preferences: " + e.getMessage());
        }
        if (entireGroup) {
            FileUtil.delete(new File[] {
                SynchronizerUtils.getServiceFolder(), SynchronizerUtils.getPropertyRoot()
            }, null, true, null);
        }
        return true;
    }
}
