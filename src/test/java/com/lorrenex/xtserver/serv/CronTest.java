/*
 * Checks the six-field cron matcher and text rendering in the Cron class. The first three fields
 * are second, minute and hour, as the times used here show. Expressions with the wrong field count
 * or a bad step never match. toText gives preset text or, failing that, the raw expression.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** Cron matching and human-readable rendering. */
class CronTest {

    @Test
    void matchesStepMinutes() {
        assertTrue(Cron.matches("0 */5 * * * *", LocalDateTime.of(2020, 1, 1, 10, 5, 0)));
        assertTrue(Cron.matches("0 */5 * * * *", LocalDateTime.of(2020, 1, 1, 10, 0, 0)));
        assertFalse(Cron.matches("0 */5 * * * *", LocalDateTime.of(2020, 1, 1, 10, 3, 0)));
    }

    @Test
    void wildcardMatchesAnyValue() {
        assertTrue(Cron.matches("* * * * * *", LocalDateTime.of(2021, 6, 15, 23, 59, 59)));
    }

    @Test
    void fixedFieldMatchesExactValue() {
        assertTrue(Cron.matches("0 30 * * * *", LocalDateTime.of(2020, 1, 1, 8, 30, 0)));
        assertFalse(Cron.matches("0 30 * * * *", LocalDateTime.of(2020, 1, 1, 8, 31, 0)));
    }

    @Test
    void specificHourMatches() {
        assertTrue(Cron.matches("0 0 13 * * *", LocalDateTime.of(2020, 1, 1, 13, 0, 0)));
        assertFalse(Cron.matches("0 0 13 * * *", LocalDateTime.of(2020, 1, 1, 14, 0, 0)));
    }

    @Test
    void commaSeparatedListMatchesAnyMember() {
        assertTrue(Cron.matches("0 5,15,25 * * * *", LocalDateTime.of(2020, 1, 1, 10, 15, 0)));
        assertFalse(Cron.matches("0 5,15,25 * * * *", LocalDateTime.of(2020, 1, 1, 10, 16, 0)));
    }

    @Test
    void wrongFieldCountDoesNotMatch() {
        // A standard five-field expression is not accepted as a shorter form. Both it and the
        // empty string simply fail to match.
        assertFalse(Cron.matches("* * * * *", LocalDateTime.of(2020, 1, 1, 10, 0, 0)));
        assertFalse(Cron.matches("", LocalDateTime.of(2020, 1, 1, 10, 0, 0)));
    }

    @Test
    void invalidStepDoesNotMatch() {
        // A zero step and a non-numeric step both give false rather than throwing.
        assertFalse(Cron.matches("0 */0 * * * *", LocalDateTime.of(2020, 1, 1, 10, 0, 0)));
        assertFalse(Cron.matches("0 */x * * * *", LocalDateTime.of(2020, 1, 1, 10, 0, 0)));
    }

    @Test
    void toTextResolvesKnownPreset() {
        assertEquals("Every 5 minutes", Cron.toText("0 */5 * * * *"));
        assertEquals("Every hour at 30th minute", Cron.toText("0 30 * * * *"));
        // An expression with second, minute and hour all 0 resolves to its preset wording.
        assertEquals("12 AM (midnight)", Cron.toText("0 0 0 * * *"));
    }

    @Test
    void toTextFallsBackToRawExpression() {
        // This expression is in no preset, so toText returns it unchanged.
        assertEquals("1 2 3 4 5 6", Cron.toText("1 2 3 4 5 6"));
    }

    @Test
    void presetsAreExposedAndRenderText() {
        assertFalse(Cron.PRESETS.isEmpty());
        Cron.Preset p = Cron.PRESETS.get(0);
        assertNotNull(p.cron);
        // A preset renders as its text, which lets it be shown directly in a list.
        assertEquals(p.text, p.toString());
    }
}
