/*
 * Checks Task's parameter getters, its constructor and setters, the registry-backed details and
 * longName, and Job.copy. None of the getters throw on bad input: missing or unparsable values
 * come back as an empty string, false or 0. Numbers and strings are converted to the requested
 * type.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskTest {

    @Test
    void getStringReturnsEmptyForMissingKey() {
        Task t = new Task();
        assertEquals("", t.getString("missing"));
    }

    @Test
    void getStringConvertsNonStringValues() {
        Task t = new Task();
        t.put("n", 42);
        assertEquals("42", t.getString("n"));
    }

    @Test
    void getBoolHandlesBooleanAndString() {
        Task t = new Task();
        t.put("b1", Boolean.TRUE);
        t.put("b2", "true");
        // Boolean.TRUE and the string "true" both read as true, while "no" and a missing key give
        // false.
        t.put("b3", "no");

        assertTrue(t.getBool("b1"));
        assertTrue(t.getBool("b2"));
        assertFalse(t.getBool("b3"));
        assertFalse(t.getBool("missing"));
    }

    @Test
    void getIntParsesNumbersAndStrings() {
        Task t = new Task();
        t.put("i1", 7);
        // getInt trims whitespace before parsing, so " 9 " gives 9, while "bad" falls back to 0.
        t.put("i2", " 9 ");
        t.put("i3", "bad");

        assertEquals(7, t.getInt("i1"));
        assertEquals(9, t.getInt("i2"));
        assertEquals(0, t.getInt("i3"));
    }

    @Test
    void constructorSetsFields() {
        Task t = new Task("fileop", "name", "uid1");
        assertEquals("fileop", t.getType());
        assertEquals("name", t.getName());
        assertEquals("uid1", t.getUid());
    }

    @Test
    void settersUpdateFields() {
        Task t = new Task();
        t.setType("log");
        t.setName("mylog");
        t.setUid("u2");

        assertEquals("log", t.getType());
        assertEquals("mylog", t.getName());
        assertEquals("u2", t.getUid());
    }

    @Test
    void setParamsNullResetsToEmptyMap() {
        Task t = new Task();
        // A null params map is replaced by an empty one, so getParams returns an empty map rather
        // than null.
        t.setParams(null);
        assertTrue(t.getParams().isEmpty());

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("k", "v");
        t.setParams(m);
        assertEquals("v", t.getString("k"));
    }

    @Test
    void detailsAndLongNameUseRegistry() {
        Task t = TaskRegistry.byType("log").newTask();
        t.put("text", "hello");

        // The "log" TaskType's detailField is "text"
        assertEquals("hello", t.details());
        assertEquals("Log", t.longName());
    }

    @Test
    void unknownTypeReturnsSafeDefaults() {
        Task t = new Task("nosuch", "n", "u");
        assertEquals("", t.details());
        // For an unregistered type, details is empty and longName falls back to the raw type
        // string.
        assertEquals("nosuch", t.longName());
    }

    @Test
    void jobCopyForCloneAndPasteGivesTasksTheirOwnUid() {
        Job job = new Job();
        job.getOptions().setAutoStart(true);
        job.getSchedule().add("0 * * * * *");
        Task t = TaskRegistry.byType("log").newTask();
        t.put("text", "hi");
        job.getTasks().add(t);

        // copy gives each task a new uid and carries over the schedule and options. The copied
        // task's parameters are separate from the original's, so changing text on the copy leaves
        // the original at "hi".
        Job copy = job.copy();
        Task c = copy.getTasks().get(0);
        assertNotEquals(t.getUid(), c.getUid());
        assertEquals("log", c.getType());
        assertEquals(job.getSchedule(), copy.getSchedule());
        assertTrue(copy.getOptions().isAutoStart());
        c.put("text", "changed");
        assertEquals("hi", t.getString("text"));
    }
}
