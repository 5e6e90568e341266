/*
 * Checks that Helper.fallbackToHttp returns false for a TLS handshake failure caused by a
 * certificate chain that cannot be validated, and that it leaves Settings2.serverUrl on https.
 */
package com.rentatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void aCertificateThatCannotBeCheckedFailsTheRequestAndKeepsHttps() {
        // serverUrl is static and shared by every test, so the finally block puts the old value
        // back.
        String oldUrl = Settings2.serverUrl;
        try {
            Settings2.serverUrl = "https://tracklog.example";
            SSLHandshakeException untrusted = new SSLHandshakeException(
                    "java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.");
            assertFalse(Helper.fallbackToHttp(untrusted));
            assertEquals("https://tracklog.example", Settings2.serverUrl);
        } finally {
            Settings2.serverUrl = oldUrl;
        }
    }
}
