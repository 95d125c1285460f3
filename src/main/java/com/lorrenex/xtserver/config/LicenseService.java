package com.lorrenex.xtserver.config;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Decodes the JWT license token and exposes the licensed application details.
 *
 * <p>Token lifecycle:
 * <ul>
 *   <li>A token is passed to {@link #applyToken(String)} which decodes the payload and
 *       validates the app name, expiry and license type.</li>
 *   <li>On startup {@link #initialize(UserSettings)} reads the saved token (if any) from
 *       {@link UserSettings} and re-validates it (handles expiry between sessions).</li>
 *   <li>If no token exists the app starts in BASIC mode.</li>
 * </ul>
 *
 * <p>Note: the JWT signature is NOT verified here; only the payload claims are used.
 */
@Slf4j
public class LicenseService {

    /** Key used to store/read the token in UserSettings. */
    public static final String JWT_TOKEN_KEY = "jwt.token";

    private static final DateTimeFormatter US_DATE_FORMAT =
            DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static LicenseService instance;

    private String appName   = "";
    private boolean proLicense  = false;
    private LicenseInfo licenseInfo = null;

    public static final class LicenseInfo {
        public final String application;
        public final String license;
        public final String email;
        /** Expiry as a Unix epoch second (from the JWT payload "expires" field). */
        public final long   expires;
        /** US-formatted expiry date (MM/dd/yyyy) computed from {@link #expires}. */
        public final String expiresFormatted;

        public LicenseInfo(String application, String license, long expires) {
            this(application, "", license, expires);
        }

        public LicenseInfo(String application, String email, String license, long expires) {
            this.application     = application;
            this.email           = email.isEmpty() ? "" : email;
            this.license         = license;
            this.expires         = expires;
            LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochSecond(expires), java.time.ZoneId.systemDefault());
            this.expiresFormatted = dt.format(US_DATE_FORMAT);
        }
    }

    public static final class TokenValidationResult {
        public final boolean valid;
        /** Human-readable reason; empty when valid = true. */
        public final String message;

        private TokenValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        static TokenValidationResult ok() {
            return new TokenValidationResult(true, "");
        }

        static TokenValidationResult error(String message) {
            return new TokenValidationResult(false, message);
        }
    }

    private LicenseService() {}

    public static LicenseService getInstance() {
        if (instance == null) {
            instance = new LicenseService();
        }
        return instance;
    }

    /**
     * Must be called once at startup before any other use.
     * Loads the expected app name from build-info.properties and, if a token
     * was previously saved in {@code userSettings}, re-validates it.
     */
    public void initialize(UserSettings userSettings) {
        Properties buildInfo = ConfigLoader.loadProperties("build-info.properties");
        this.appName = buildInfo.getProperty("app.name", "").trim();
        log.info("License service initialized, expected app name: '{}'", appName);

        String savedToken = userSettings.get(JWT_TOKEN_KEY, "").trim();
        if (!savedToken.isEmpty()) {
            TokenValidationResult r = applyToken(savedToken);
            if (!r.valid) {
                log.warn("Saved license token is not valid: {}", r.message);
            }
        } else {
            log.info("No license token found — running in Basic mode");
        }
    }

    /**
     * Validates and applies the given token.
     *
     * @param token raw JWT string
     * @return structured result — {@code valid=true} on success, {@code valid=false} with a
     *         human-readable {@code message} when validation fails
     */
    public TokenValidationResult applyToken(String token) {
        Optional<LicenseInfo> opt = decodeToken(token);
        if (opt.isEmpty()) {
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error("Token is invalid or malformed.");
        }

        LicenseInfo li = opt.get();

        if (!appName.isEmpty() && !appName.equalsIgnoreCase(li.application)) {
            log.warn("App name mismatch: expected '{}', token contains '{}'", appName, li.application);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token is for application \"" + li.application
                    + "\", but this application is \"" + appName + "\".");
        }

        long nowEpoch = Instant.now().getEpochSecond();
        if (li.expires < nowEpoch) {
            log.warn("License token expired on {}", li.expiresFormatted);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "License token expired on " + li.expiresFormatted + ".");
        }

        if (!"pro".equalsIgnoreCase(li.license)) {
            log.warn("License type is not pro: {}", li.license);
            proLicense  = false;
            licenseInfo = null;
            return TokenValidationResult.error(
                    "Token does not grant a Pro license (type: \"" + li.license + "\").");
        }

        proLicense  = true;
        licenseInfo = li;
        log.info("Pro license active, expires {}", li.expiresFormatted);
        return TokenValidationResult.ok();
    }

    /**
     * Decodes the JWT payload without verifying the signature.
     *
     * @param token raw JWT string (header.payload.signature)
     * @return decoded info, or {@link Optional#empty()} if the token cannot be parsed
     */
    public Optional<LicenseInfo> decodeToken(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        try {
            String[] parts = token.trim().split("\\.");
            if (parts.length != 3) {
                return Optional.empty();
            }
            byte[] payloadBytes = Base64.getUrlDecoder().decode(padBase64(parts[1]));
            String payload = new String(payloadBytes, StandardCharsets.UTF_8);
            log.debug("JWT payload: {}", payload);

            String application = extractString(payload, "application");
            String license     = extractString(payload, "license");
            long   expires     = extractLong(payload, "expires");

            if (application == null || license == null || expires == 0L) {
                log.warn("JWT payload missing required fields: {}", payload);
                return Optional.empty();
            }
            String email = extractString(payload, "email");
            return Optional.of(new LicenseInfo(application, email == null ? "" : email, license, expires));

        } catch (Exception e) {
            log.warn("Failed to decode JWT token: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /** Resets to Basic mode in memory (does NOT delete the saved token from UserSettings). */
    public void clear() {
        proLicense  = false;
        licenseInfo = null;
    }

    public boolean isProLicense() {
        return proLicense;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    // -------------------------------------------------------------------------

    private static String padBase64(String s) {
        int rem = s.length() % 4;
        return (rem == 0) ? s : s + "=".repeat(4 - rem);
    }

    private static String extractString(String json, String key) {
        Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static long extractLong(String json, String key) {
        Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d+)");
        Matcher m = p.matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }
}
