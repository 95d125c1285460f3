package com.lorrenex.xtserver.serv;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One step of a job, stored as a YAML bean: the registry type, a display name,
 * a uid that tells tasks apart at run time, and the type's parameters.
 */
@Getter
@Setter
@NoArgsConstructor
public class Task {

    private String type = "";
    private String name = "";
    private String uid = "";
    private Map<String, Object> params = new LinkedHashMap<>();

    public Task(String type, String name, String uid) {
        this.type = type;
        this.name = name;
        this.uid = uid;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new LinkedHashMap<>() : params;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    /** @return the parameter as text, "" when missing. */
    public String getString(String key) {
        Object v = params.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** @return true for Boolean.TRUE or the text "true". */
    public boolean getBool(String key) {
        Object v = params.get(key);
        return v instanceof Boolean b ? b : Boolean.parseBoolean(getString(key).trim());
    }

    /** @return the parameter as a number, 0 when missing or not a number. */
    public int getInt(String key) {
        Object v = params.get(key);
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the description of this task by its {@link TaskType}, "" for an unknown type. */
    public String details() {
        TaskType tt = TaskRegistry.byType(type);
        return tt == null ? "" : tt.describe(this);
    }

    /** @return the type's long name, or the type itself when unknown. */
    public String longName() {
        TaskType tt = TaskRegistry.byType(type);
        return tt == null ? type : tt.longName;
    }

    /** @return a copy with its own uid, for paste and clone. */
    public Task copy() {
        Task t = new Task(type, name, UUID.randomUUID().toString());
        t.params = new LinkedHashMap<>(params);
        return t;
    }
}
