/*
 * Robolectric tests that pin three rules: ValidateUtils' ID number check, the SSLUtils RSA
 * envelope with its signature, and AuthResult's reading of an Alipay result string. The envelope
 * test takes the private key from the second line of stubs/dyrzserver/server_key.txt, so it must
 * run where that relative path resolves.
 */
package com.garlator.dyrz.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlator.dyrz.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The rules that the DYRZ flows rest on: the ID number check, the RSA envelope and the Alipay
 * result.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void idNumberNeedsLengthRealDateAndCheckCharacter() {
        // Case 31 differs from this valid number only in its last character, so a wrong check
        // character alone makes the number fail.
        assertTrue(ValidateUtils.validateIdentityCard("230102198503121232"));
        // A number whose check character is X passes.
        assertTrue(ValidateUtils.validateIdentityCard("11010519491231002X"));
        assertFalse(ValidateUtils.validateIdentityCard("230102198503121233"));
        // The date part 19850230 is February 30, so a date that does not exist fails even at full
        // length.
        assertFalse(ValidateUtils.validateIdentityCard("230102198502301232"));
        // At 17 characters, one short, the number fails.
        assertFalse(ValidateUtils.validateIdentityCard("23010219850312123"));
    }

    @Test
    public void envelopeSurvivesSeveralBlocksAndSignatureCoversTheData() throws Exception {
        // The key is the second raw line of the file, with no skipping of blank or # lines as
        // DyrzServer's reader does.
        String serverKey = Files.readAllLines(Paths.get("stubs/dyrzserver/server_key.txt")).get(1);
        // No RSA key up to 8000 bits fits 1000 bytes in one PKCS#1 block, which holds the modulus
        // size less 11 bytes, so the round trip must split and rejoin blocks.
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 'a');
        byte[] encrypted = SSLUtils.publicKeyEnc(Constants.server_cert, data);
        assertArrayEquals(data, SSLUtils.privateKeyDec(encrypted, serverKey));

        byte[] sign = SSLUtils.sign(data, serverKey);
        assertTrue(SSLUtils.verifySign(Constants.server_cert, sign, data));
        // Changing one byte after signing must make the same signature fail, so the signature
        // covers the data itself.
        data[0] = 'b';
        assertFalse(SSLUtils.verifySign(Constants.server_cert, sign, data));
    }

    @Test
    public void alipayResultIsReadOnSuccessAndFailure() {
        // auth_code arrives quoted as "A1" and must come back without the quotes.
        AuthResult ok = new AuthResult("resultStatus={9000};memo={处理成功};result={success=true&result_code=200&auth_code=\"A1\"}", true);
        assertEquals("9000", ok.getResultStatus());
        assertEquals("200", ok.getResultCode());
        assertEquals("A1", ok.getAuthCode());

        // An empty result part gives null, not empty strings, for the result code and the auth
        // code.
        AuthResult failed = new AuthResult("resultStatus={4000};memo={missing sign};result={}", true);
        assertEquals("4000", failed.getResultStatus());
        assertNull(failed.getResultCode());
        assertNull(failed.getAuthCode());
    }
}
