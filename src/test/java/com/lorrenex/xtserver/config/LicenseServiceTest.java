/*
 * Points user.home at a temp folder, initializes the LicenseService singleton with settings there,
 * and feeds it four tokens. Each must be refused for a given reason, and no Pro licence may be
 * granted. The order shows which check wins: the foreign token has also expired but must report
 * the application, and the expired basic token must report expiry rather than the missing Pro
 * grant.
 */
package com.lorrenex.xtserver.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licence tokens that must be refused; none made here passes the check. */
class LicenseServiceTest {

    /**
     * Builds a three-part dotted token: a fixed header part and a fixed signature part around the
     * JSON payload, which is base64url-encoded without padding.
     */
    private static String token(String application, String license, long expires) {
        String json = "{\"application\":\"" + application + "\",\"license\":\"" + license
                + "\",\"email\":\"a@example.com\",\"expires\":" + expires + "}";
        return "eyJhbGciOiJIUzI1NiJ9."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8))
                + ".c2ln";
    }

    private static void assertRefused(LicenseService service, String token, String reason) {
        LicenseService.TokenValidationResult result = service.applyToken(token);
        assertFalse(result.valid);
        assertTrue(result.message.contains(reason), result.message);
        assertFalse(service.isProLicense());
    }

    @Test
    void refusesMalformedForeignExpiredAndNonProTokens(@TempDir Path home) {
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            LicenseService service = LicenseService.getInstance();
            service.initialize(new UserSettings("xtserver", "settings.properties"));
            // One day on either side of now, so the expiry checks don't depend on how fast the
            // test runs.
            long past = Instant.now().getEpochSecond() - 86_400;
            long future = Instant.now().getEpochSecond() + 86_400;

            assertRefused(service, "not-a-token", "malformed");
            assertRefused(service, token("otherapp", "pro", past), "this application is \"xtserver\"");
            assertRefused(service, token("xtserver", "basic", past), "expired on");
            assertRefused(service, token("xtserver", "basic", future), "does not grant a Pro license");
        } finally {
            System.setProperty("user.home", savedHome);
        }
    }
}
