/*
 * Checks lookup, menu and dispatch through TaskRegistry. byType finds a TaskType by its type
 * string or returns null. menuEntries lists entries whose newTask builds a Task with defaults
 * filled in. run executes a task through its registered type and throws IllegalStateException when
 * the type is unknown.
 */
package com.lorrenex.xtserver.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaskRegistryTest {

    @Test
    void byTypeReturnsRegisteredType() {
        TaskType tt = TaskRegistry.byType("fileop");
        assertNotNull(tt);
        assertEquals("fileop", tt.type);
        assertEquals("File Operation", tt.longName);
    }

    @Test
    void byTypeReturnsNullForUnknown() {
        assertNull(TaskRegistry.byType("nope"));
    }

    @Test
    void menuEntriesArePopulated() {
        List<TaskRegistry.Entry> menu = TaskRegistry.menuEntries();

        // includes a "File Copy" entry
        assertFalse(menu.isEmpty());
        // Menu entries carry their own long names: "File Copy" builds a fileop task, while the
        // fileop TaskType itself is named "File Operation".
        assertTrue(menu.stream().anyMatch(e -> "File Copy".equals(e.longName)));
    }

    @Test
    void menuEntryNewTaskAppliesDefaults() {
        TaskRegistry.Entry copy = TaskRegistry.menuEntries().stream()
                .filter(e -> "File Copy".equals(e.longName))
                .findFirst()
                .orElseThrow();

        Task t = copy.newTask();

        assertEquals("fileop", t.getType());
        // "action" defaults to 0 (copy)
        assertEquals(0, t.getInt("action"));
        // "filePattern" defaults to "*.*"
        assertEquals("*.*", t.getString("filePattern"));
    }

    @Test
    void runDelegatesToExecutor() throws Exception {
        Task t = TaskRegistry.byType("log").newTask();
        t.put("text", "hi");
        RecordingContext ctx = new RecordingContext();

        // Running a log task through the registry is expected to add exactly one log entry
        // carrying its text.
        boolean ok = TaskRegistry.run(t, ctx);

        assertTrue(ok);
        assertEquals(1, ctx.logs.size());
        assertEquals("hi", ctx.logs.get(0).message1);
    }

    @Test
    void runUnknownTypeThrows() {
        // The task is built directly with an unregistered type, since byType would return null for
        // it.
        Task t = new Task("nosuch", "n", "u");
        RecordingContext ctx = new RecordingContext();

        assertThrows(IllegalStateException.class, () -> TaskRegistry.run(t, ctx));
    }

    @Test
    void newTaskAppliesFieldDefaults() {
        TaskType pauseType = TaskRegistry.byType("pause");

        Task t = pauseType.newTask();

        // A pause task created from its TaskType starts with seconds set to 10.
        assertEquals(10, t.getInt("seconds"));
    }
}
