package com.zalreren.cashure.ui;

import com.toedter.calendar.JDateChooser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Reflective reading and writing of an object's input controls, keyed by field name. Besides plain Swing controls, a
 * {@link RowTableModel} and any {@link Stateful} take part; fields holding anything else are skipped.
 */
final class FormBinder {
  /** Sentinel for "this object is not a recognised control". */
  static final Object noValue = new Object();

  /** The current value of a control, or {@code noValue} if it is not a recognised control. */
  static Object readValue(Object component) {
    // The first matching type wins. An object that is both a RowTableModel and a Stateful is read
    // as a table.
    if (component instanceof JTextField field) {
      return field.getText();
    }
    if (component instanceof JCheckBox box) {
      return box.isSelected();
    }
    if (component instanceof JComboBox<?> combo) {
      // Enum items are stored by constant name, so writeValue can match them even if their display
      // text changes.
      return toText(combo.getSelectedItem()); // the item's text
    }
    if (component instanceof JDateChooser chooser) {
      Date date = chooser.getDate();
      // The date is stored as ISO yyyy-MM-dd in the system default zone. writeValue parses it back
      // at start of day in the same zone.
      return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }
    if (component instanceof RowTableModel model) {
      List<List<Object>> rows = new ArrayList<>(); // each row as a list of storable cells
      for (Object[] row : model.copyRows()) {
        List<Object> storableRow = new ArrayList<>(row.length);
        for (Object cell : row) {
          // toStorable throws for unsupported cell types, and that exception propagates out of
          // readValue and collectState.
          storableRow.add(toStorable(cell));
        }
        rows.add(storableRow);
      }
      return rows;
    }
    if (component instanceof Stateful stateful) {
      return stateful.saveState();
    }
    if (component instanceof JTextField[] fields) {
      List<String> texts = new ArrayList<>();
      for (JTextField field : fields) {
        texts.add(field.getText());
      }
      return texts;
    }
    // The sentinel is needed because null is a real value here: a date chooser with no date reads
    // as null.
    return noValue;
  }

  /**
   * Applies {@code value} to the control, adding a warning for anything that does not fit.
   *
   * @return {@code true} if the component was a recognised control (whether or not it could be populated).
   */
  static boolean writeValue(Object component, Object value, String label, List<String> warnings) {
    if (component instanceof JTextField field) {
      // A null value clears the field.
      field.setText(value == null ? "" : String.valueOf(value));
      FormComponents.markValid(field); // clear any stale invalid highlight
    } else if (component instanceof JCheckBox box) {
      // Any value other than Boolean.TRUE, including null or the text "true", unchecks the box.
      box.setSelected(Boolean.TRUE.equals(value));
    } else if (component instanceof JComboBox<?> combo) {
      // A null value leaves the current selection unchanged.
      selectComboItem(combo, value == null ? null : String.valueOf(value), label, warnings);
    } else if (component instanceof JDateChooser chooser) {
      if (value == null) {
        chooser.setDate(null);
      } else {
        try {
          chooser.setDate(Date.from(LocalDate.parse(String.valueOf(value)).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        } catch (Exception e) {
          warnings.add(label + ": '" + value + "' isn't a date, so it was left as it was");
        }
      }
    } else if (component instanceof RowTableModel model) {
      if (value instanceof List<?> rowValues) {
        model.setRows(toRows(model, rowValues, label, warnings));
      } else {
        warnings.add(label + ": expected a list of rows");
      }
    } else if (component instanceof Stateful stateful) {
      if (value instanceof Map<?, ?> state) {
        stateful.restoreState((Map<String, Object>) state, warnings);
      } else {
        warnings.add(label + ": expected a group of settings");
      }
    } else if (component instanceof JTextField[] fields) {
      if (value instanceof List<?> values) {
        // Missing or null entries blank their field, and extra entries are ignored. A value that
        // isn't a list leaves the fields untouched.
        for (int i = 0; i < fields.length; i++) {
          fields[i].setText(i < values.size() && values.get(i) != null ? String.valueOf(values.get(i)) : "");
          FormComponents.markValid(fields[i]);
        }
      }
    } else {
      // An unrecognised component adds no warning; the caller only gets false.
      return false;
    }
    return true;
  }

  /** Text stands in for any value: the enum constant's name, else its own string form. */
  private static String toText(Object value) {
    if (value == null) {
      return null;
    }
    return value instanceof Enum<?> constant ? constant.name() : value.toString();
  }

  private static void selectComboItem(JComboBox<?> combo, String text, String label, List<String> warnings) {
    if (text == null) {
      return;
    }
    for (int i = 0; i < combo.getItemCount(); i++) {
      if (text.equals(toText(combo.getItemAt(i)))) { // compare by the same text readValue stores
        combo.setSelectedIndex(i);
        return;
      }
    }
    warnings.add(label + ": the choice '" + text + "' no longer exists, so it was left as it was");
  }

  /**
   * A value as a plan-storable primitive: keeps primitives, widens the narrow numbers, names enums, wraps dates; throws for
   * anything else.
   */
  static Object toStorable(Object value) {
    // Integer, Long and Double pass through unchanged. Float is widened to Double, and Short and
    // Byte to Integer.
    if (value == null || value instanceof String || value instanceof Boolean
        || value instanceof Integer || value instanceof Long || value instanceof Double) {
      return value;
    }
    if (value instanceof Float f) {
      return f.doubleValue();
    }
    if (value instanceof Short || value instanceof Byte) {
      return ((Number) value).intValue();
    }
    if (value instanceof Enum<?> constant) {
      Map<String, Object> enumValue = new LinkedHashMap<>();
      // An enum is stored with its declaring class name and constant name, so it does not depend
      // on toString or ordinal.
      enumValue.put("enum", constant.getDeclaringClass().getName());
      enumValue.put("name", constant.name());
      return enumValue;
    }
    if (value instanceof LocalDate date) {
      Map<String, Object> dateValue = new LinkedHashMap<>();
      dateValue.put("date", date.toString());
      return dateValue;
    }
    throw new IllegalArgumentException("The plan file can't hold a table cell of type "
        + value.getClass().getName());
  }

  /** Reads saved rows back into table rows through {@link com.zalreren.cashure.plan.SavedValueReader}. */
  private static List<Object[]> toRows(RowTableModel model, List<?> rowValues, String label, List<String> warnings) {
    return com.zalreren.cashure.plan.SavedValueReader.readTable(rowValues, model.columnCount(),
        model.blankRow2(), label, warnings);
  }

  /** Reflects over an object's fields and collects every recognised control's value, keyed by field name. */
  static Map<String, Object> collectState(Object owner, Set<String> exclude) {
    Map<String, Object> state = new LinkedHashMap<>();
    // getDeclaredFields covers only this class, so controls declared in a superclass are neither
    // read nor written.
    for (Field field : owner.getClass().getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) || exclude.contains(field.getName())) {
        continue;
      }
      Object content = readField(field, owner);
      // Null fields are left out of the map entirely.
      if (content != null) {
        Object value = readValue(content);
        if (value != noValue) {
          state.put(field.getName(), value);
        }
      }
    }
    return state;
  }

  /**
   * Repopulates an object's control fields from a state map keyed by field name.
   */
  static void restoreState(Object owner, Map<String, Object> state, Set<String> exclude, List<String> warnings) {
    for (Field field : owner.getClass().getDeclaredFields()) {
      // Controls whose name has no key in the state keep their current value.
      if (Modifier.isStatic(field.getModifiers()) || exclude.contains(field.getName())
          || !state.containsKey(field.getName())) {
        continue;
      }
      Object content = readField(field, owner);
      if (content != null) {
        writeValue(content, state.get(field.getName()), field.getName(), warnings);
      }
    }
  }

  private static Object readField(Field field, Object owner) {
    try {
      // Besides IllegalAccessException, setAccessible can throw an unchecked exception, which the
      // RuntimeException branch catches.
      field.setAccessible(true); // the fields are usually private
      return field.get(owner);
    } catch (IllegalAccessException | RuntimeException e) {
      return null; // unreadable fields are skipped
    }
  }
}
