/*
 * Tests the login manager's static checks on fixed inputs: the email and password rules,
 * six-character codes, and the SHA1 helper's hex output.
 */
package co.lordaren.butterfleye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The account rules that sign-in, sign-up and reset rest on. */
public class BFLoginManagerTest {

    @Test
    public void emailPatternTakesCommonAddressesAndRefusesOthers() {
        assertTrue(BFLoginManager.isEmailValid("jo.smith-1@mail.example.com"));
        assertTrue(BFLoginManager.isEmailValid("A@B.ORG"));
        // A domain with no dot is refused, but a long last label such as museum is accepted.
        assertFalse(BFLoginManager.isEmailValid("jo@example"));
        assertTrue(BFLoginManager.isEmailValid("jo@example.museum"));
        assertFalse(BFLoginManager.isEmailValid("jo smith@example.com"));
        assertFalse(BFLoginManager.isEmailValid(""));
    }

    @Test
    public void passwordNeedsASymbolAndEightToThirtyCharacters() {
        // secret#1 is eight characters with a symbol; secret12 lacks a symbol; sec#1 is only five;
        // the last is a symbol plus 30 digits, 31 in all.
        assertTrue(BFLoginManager.isPasswordValid("secret#1"));
        assertFalse(BFLoginManager.isPasswordValid("secret12"));
        assertFalse(BFLoginManager.isPasswordValid("sec#1"));
        assertFalse(BFLoginManager.isPasswordValid("#234567890123456789012345678901"));
    }

    @Test
    public void codeIsSixCharacters() {
        // Six characters pass; five and seven are both refused.
        assertTrue(BFLoginManager.isTokenValid("a1B2c3"));
        assertFalse(BFLoginManager.isTokenValid("a1B2c"));
        assertFalse(BFLoginManager.isTokenValid("a1B2c3d"));
    }

    @Test
    public void sha1IsLowerCaseHexOfTheLatin1Bytes() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", BFLoginManager.SHA1("abc"));
        // Leading zero nibbles are kept: 40 characters whatever the digest.
        assertEquals(40, BFLoginManager.SHA1("").length());
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", BFLoginManager.SHA1(""));
    }
}
