/*
 * Exercises CloudCrypto's vault scheme and BackupCrypto without a server. A DEK is wrapped once
 * under the password and once under a recovery code, can be rewrapped for a new password, and
 * seals backups. Failures are checked through the code each CloudException carries.
 */
package com.zalvotra.app.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CloudCryptoTest {

    /**
     * Keeps only the fields a CloudVault stores, so unlocking must work from them alone, without
     * the plain DEK or the recovery code.
     */
    private fun vaultOf(v: CloudCrypto.NewVault) = CloudVault(v.kekSalt, v.kdfIter, v.wrappedDek, v.wrappedDekRecovery)

    /**
     * Passes only if the block throws CloudException with exactly this code; any other exception
     * propagates and fails the test.
     */
    private fun assertCode(code: String, block: () -> Unit) {
        try {
            block()
            fail("expected CloudException $code")
        } catch (e: CloudException) {
            assertEquals(code, e.code)
        }
    }

    @Test
    fun vaultUnlocksByPasswordAndRecoveryCodeAndRewraps() {
        val email = CloudCrypto.normalizeEmail("  Someone@Example.COM ")
        val created = CloudCrypto.createVault(email, "abc12345")
        val vault = vaultOf(created)

        assertArrayEquals(created.dek, CloudCrypto.unlockWithPassword("abc12345", vault))
        // The recovery code is typed back in any case, with or without the dashes.
        val typed = created.recoveryCode.lowercase().replace("-", " ")
        assertArrayEquals(created.dek, CloudCrypto.unlockWithRecovery(email, typed, vault))
        // The recovery auth key is therefore independent of letter case and dashes as well.
        assertEquals(CloudCrypto.deriveRecoveryAuthKey(email, created.recoveryCode),
            CloudCrypto.deriveRecoveryAuthKey(email, typed))

        // Rewrapping keeps the same DEK but issues a new recovery code and the auth key for the
        // new password.
        val next = CloudCrypto.rewrapDek(email, created.dek, "xyz98765")
        assertArrayEquals(created.dek, CloudCrypto.unlockWithPassword("xyz98765", vaultOf(next)))
        assertNotEquals(created.recoveryCode, next.recoveryCode)
        assertEquals(CloudCrypto.deriveAuthKey(email, "xyz98765"), next.authKey)

        // Once the vault is rewrapped, neither the old password nor the old recovery code opens
        // it, and both fail as VAULT.
        assertCode("VAULT") { CloudCrypto.unlockWithPassword("abc12345", vaultOf(next)) }
        assertCode("VAULT") { CloudCrypto.unlockWithRecovery(email, created.recoveryCode, vaultOf(next)) }
    }

    @Test
    fun backupSealedWithTheDekOpensOnlyWithIt() {
        val dek = CloudCrypto.createVault("a@b.cn", "abc12345").dek
        val sealed = BackupCrypto.seal(dek, "{\"v\":1}".toByteArray())

        assertEquals("{\"v\":1}", BackupCrypto.open(dek, sealed))
        // Any other 32-byte key fails as BACKUP_KEY.
        assertCode("BACKUP_KEY") { BackupCrypto.open(ByteArray(32), sealed) }
        // Changing only the first byte to 2 gives BACKUP_FORMAT, so that byte is read as a format
        // marker.
        assertCode("BACKUP_FORMAT") { BackupCrypto.open(dek, byteArrayOf(2) + sealed.copyOfRange(1, sealed.size)) }
    }

    @Test
    fun accountRulesCheckEmailPasswordAndRecoveryCode() {
        assertTrue(CloudCrypto.validEmail("a@b.cn"))
        assertEquals(false, CloudCrypto.validEmail("a@b"))
        // Eight characters mixing letters and digits pass. Seven characters, letters only, digits
        // only, or 130 characters each return a problem.
        assertNull(CloudCrypto.passwordProblem("abc12345"))
        assertTrue(CloudCrypto.passwordProblem("abc1234") != null)
        assertTrue(CloudCrypto.passwordProblem("abcdefgh") != null)
        assertTrue(CloudCrypto.passwordProblem("12345678") != null)
        assertTrue(CloudCrypto.passwordProblem("a1".repeat(65)) != null)

        val code = CloudCrypto.createVault("a@b.cn", "abc12345").recoveryCode
        // Four dash-joined groups of five characters, drawn from A to Z and 2 to 9 without I, O, 0
        // and 1.
        assertTrue(code, Regex("^[A-HJ-NP-Z2-9]{5}(-[A-HJ-NP-Z2-9]{5}){3}$").matches(code))
        // Normalizing uppercases the code and strips spaces and dashes, leaving 20 characters.
        assertEquals("ABCDEFGHJKLMNPQRSTUV", CloudCrypto.normalizeRecoveryCode(" abcde-fghjk lmnpq-rstuv "))
    }

    @Test
    fun vaultWithoutRecoveryCopyRefusesRecovery() {
        val v = CloudCrypto.createVault("a@b.cn", "abc12345")
        val vault = CloudVault(v.kekSalt, v.kdfIter, v.wrappedDek, null)
        // With no recovery copy stored, recovery fails as NO_RECOVERY even with the right code.
        assertCode("NO_RECOVERY") { CloudCrypto.unlockWithRecovery("a@b.cn", v.recoveryCode, vault) }
    }
}
