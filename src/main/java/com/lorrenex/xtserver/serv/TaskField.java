/*
 * Describes one input on a task-specific form as an immutable record of key, label, widget kind,
 * hint, choice list, default value and suffix. The three shorter constructors delegate to the
 * seven-argument one, which fills omitted text with empty strings and omitted choices and default
 * with null.
 */
package com.lorrenex.xtserver.serv;

// ── Task field definition (for dynamic task-specific forms) ─────────────

public class TaskField {
  public enum Kind {
    TEXT,
    TEXTAREA,
    DIR,
    FILEPICK,
    PASSWORD,
    CHECKBOX,
    INT,
    COMBO,
    COMBO_BOX,
  }

  public final String key;
  public final String label;
  public final Kind kind;
  public final String hint;
  /**
   * Null unless the six- or seven-argument constructor is used; the array reference is stored as
   * given.
   */
  public final String[] choices;
  public final Object defaultValue;
  public final String suffix;

  public TaskField(String key, String label, Kind kind) {
    this(key, label, kind, "", null, "", "");
  }

  public TaskField(String key, String label, Kind kind, String hint) {
    this(key, label, kind, hint, null, "", "");
  }

  public TaskField(
      String key, String label, Kind kind, String hint, String[] choices, Object def) {
    this(key, label, kind, hint, choices, def, "");
  }

  public TaskField(
      String key,
      String label,
      Kind kind,
      String hint,
      String[] choices,
      Object def,
      String suffix) {
    this.key = key;
    this.label = label;
    this.kind = kind;
    this.hint = hint;
    this.choices = choices;
    this.defaultValue = def;
    this.suffix = suffix;
  }
}
