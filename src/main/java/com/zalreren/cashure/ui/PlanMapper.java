package com.zalreren.cashure.ui;

import com.zalreren.cashure.AgeRateSchedule;
import com.zalreren.cashure.plan.PlanFileReader;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts plans to and from the map form of a plan file: household, scenarios with their chart state, and view settings.
 */
final class PlanMapper {

  /** A stored plan that cannot be read back; carries the reader's message. */
  static final class PlanLoadException extends Exception {
    PlanLoadException(String message) {
      super(message);
    }
  }

  /**
   * The whole plan as a map: the household, scenario A, scenario B when both its slots and state exist, and the view settings
   * when a view exists.
   */
  static Map<String, Object> toPlanMap(PlanController.PlanHost host, boolean viewExists) {
    PlanInputsPanel planInputs = host.plan();
    Map<String, Object> planMap = new LinkedHashMap<>();
    // Fixed header entries written at the top of every plan map.
    planMap.put("file", "Retirement Planner plan");
    planMap.put("formatVersion", 4);
    planMap.put("household", planInputs.captureState());
    planMap.put("scenarioA", scenarioToMap(planInputs, planInputs.slots, host.scenarioAState(),
        PlanSlot.A, viewExists, host));
    // Scenario B is written only when both its forms and its chart state exist. If either is
    // missing, the key is absent.
    if (planInputs.slotsB != null && host.scenarioBState() != null) {
      planMap.put("scenarioB", scenarioToMap(planInputs, planInputs.slotsB, host.scenarioBState(),
          PlanSlot.B, viewExists, host));
    }
    if (viewExists) {
      planMap.put("view", viewToMap(host));
    }
    return planMap;
  }

  /** The view settings: the captured result state, the today's-money flag and any window settings. */
  private static Map<String, Object> viewToMap(PlanController.PlanHost host) {
    // The view settings are added into the map returned by captureResultState, so that map must be
    // mutable.
    Map<String, Object> viewMap = host.plan().captureResultState();
    viewMap.put("todaysMoney", host.isTodaysMoney());
    Map<String, Object> window = host.getWindow();
    if (window != null && !window.isEmpty()) {
      viewMap.put("window", window);
    }
    return viewMap;
  }

  /**
   * One scenario slot of the plan as stored. Death years and spending phases are stored only for filled forms; the lock,
   * percentile and chart state only when a view exists.
   */
  private static Map<String, Object> scenarioToMap(PlanInputsPanel planInputs, PlanForm[] forms,
                                                   ScenarioSlots slots, PlanSlot scenario, boolean viewExists, PlanController.PlanHost host) {
    Map<String, Object> scenarioMap = new LinkedHashMap<>();
    scenarioMap.put("label", ScenarioBar.planFor(scenario).getName());
    scenarioMap.put("people", planInputs.collectSlotValues(forms));
    List<Integer> storedDeathYears = new ArrayList<>();
    List<Map<String, Object>> storedPhases = new ArrayList<>();
    // forms, slots.slotIndexes and slots.values are indexed in parallel, so both arrays must be at
    // least forms.length long.
    for (int i = 0; i < forms.length; i++) {
      Integer deathYear = slots.slotIndexes[i];
      if (!viewExists && deathYear != null && deathYear.equals(retirementAge(forms[i]))) {
        // Without a view, a death year equal to the retirement year is left out.
        deathYear = null;
      }
      // Unfilled forms still add a null entry. This keeps entry i aligned with person i on reading
      // back.
      storedDeathYears.add(forms[i].filled ? deathYear : null);
      AgeRateSchedule schedule = slots.values[i];
      Map<String, Object> phase = new LinkedHashMap<>();
      // These keys must match the ones applyPlanMap reads back.
      phase.put("goSlowStartAge", schedule.lowerAge);
      phase.put("noGoStartAge", schedule.upperAge);
      phase.put("goSlowPercent", schedule.lowerPercent);
      phase.put("noGoPercent", schedule.upperPercent);
      storedPhases.add(forms[i].filled ? phase : null);
    }
    scenarioMap.put("deathYears", storedDeathYears);
    scenarioMap.put("spendingPhases", storedPhases);
    if (viewExists) {
      scenarioMap.put("percentileLocked", LockManager.isScenarioLocked(scenario));
      Integer percentile = host.getPercentile(scenario);
      if (percentile != null) {
        scenarioMap.put("percentile", percentile);
      }
      scenarioMap.put("chartState", chartStateToMap(slots));
    }
    return scenarioMap;
  }

  // The keys under which each of the scenario's four chart-state maps is stored.

  private static final String[] seriesKeys = {"person1", "person2", "combined", "householdInheritanceTax"};

  private static List<Map<String, Object>> chartLists(ScenarioSlots slots) {
    // List.of rejects null elements, so all four maps must be non-null.
    return List.of(slots.slotValues[0], slots.slotValues[1], slots.sharedValues, slots.viewValues);
  }

  private static Map<String, Object> chartStateToMap(ScenarioSlots slots) {
    Map<String, Object> chartMap = new LinkedHashMap<>();
    List<Map<String, Object>> lists = chartLists(slots);
    for (int i = 0; i < lists.size(); i++) {
      Map<String, Object> seriesMap = new LinkedHashMap<>();
      // Copying into a TreeMap writes keys in sorted order, so saves of the same state are stable.
      // A null key would throw here.
      for (Map.Entry<String, Object> entry : new TreeMap<>(lists.get(i)).entrySet()) {
        Object value = entry.getValue();
        if (value instanceof Boolean || value instanceof String || value instanceof Number) {
          seriesMap.put(entry.getKey(), value);
        } else if (value instanceof boolean[] onFile) {
          List<Object> asList = new ArrayList<>(onFile.length);
          for (boolean flag : onFile) {
            asList.add(flag);
          }
          seriesMap.put(entry.getKey(), asList);
        }
      }
      chartMap.put(seriesKeys[i], seriesMap);
    }
    return chartMap;
  }

  private static void applyChartState(ScenarioSlots slots, Object chartState) {
    List<Map<String, Object>> lists = chartLists(slots);
    for (int i = 0; i < lists.size(); i++) {
      // Each map is cleared before the stored state is checked. A missing or malformed chartState
      // therefore leaves all four maps empty.
      lists.get(i).clear();
      if (!(chartState instanceof Map<?, ?> stateMap) || !(stateMap.get(seriesKeys[i]) instanceof Map<?, ?> chartMap)) {
        continue;
      }
      for (Map.Entry<?, ?> entry : chartMap.entrySet()) {
        Object value = entry.getValue();
        if (value instanceof List<?> list) {
          boolean[] asFlags = new boolean[list.size()]; // booleans nested in lists come back as Boolean
          for (int j = 0; j < asFlags.length; j++) {
            // Any element that is not Boolean.TRUE, including null or a non-boolean, becomes
            // false.
            asFlags[j] = Boolean.TRUE.equals(list.get(j));
          }
          lists.get(i).put(String.valueOf(entry.getKey()), asFlags);
        } else if (value instanceof Boolean || value instanceof String || value instanceof Number) {
          lists.get(i).put(String.valueOf(entry.getKey()), value);
        }
        // Any other value is not chart data; it gets ignored.
      }
    }
  }

  /**
   * The year of the retirement date plus the retirement years (decimals rounded up), or null if the date is missing or the
   * years aren't a number.
   */
  private static Integer retirementAge(PlanForm form) {
    Date was = form.retirementDate.getDate();
    if (was == null) {
      return null;
    }
    try {
      // Commas are removed before parsing, so "1,000" reads as 1000.
      double retireYears = Double.parseDouble(form.retirementYears.getText().replace(",", "").trim());
      return was.toInstant().atZone(ZoneId.systemDefault()).getYear() + (int) Math.ceil(retireYears);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Parses a plan file's text into a plan map.
   *
   * @throws PlanLoadException when the content is malformed
   */
  static Map<String, Object> parsePlan(String json) throws PlanLoadException {
    try {
      return PlanFileReader.readPlanFile(json);
    } catch (PlanFileReader.PlanFileException e) {
      throw new PlanLoadException(e.getMessage());
    }
  }

  /**
   * Restores one scenario from its stored map. Missing or invalid entries fall back to defaults; unreadable spending phases
   * are reset with a warning.
   */
  @SuppressWarnings("unchecked")
  static void applyPlanMap(PlanInputsPanel planInputs, PlanForm[] forms, PlanForm[] otherForms,
                           ScenarioSlots slots, PlanSlot scenario, Map<String, Object> planMap, List<String> warnings) {
    // A missing or non-list "people" entry is restored as an empty list rather than skipped.
    planInputs.restoreSlots(forms, planMap.get("people") instanceof List people ? people : List.of(),
        otherForms, warnings);
    List<Object> deathYears = planMap.get("deathYears") instanceof List list ? list : List.of();
    List<Object> phases = planMap.get("spendingPhases") instanceof List list ? list : List.of();
    for (int i = 0; i < forms.length; i++) {
      Object deathValue = i < deathYears.size() ? deathYears.get(i) : null;
      // Death years are kept only for filled forms. A non-number becomes null, and a fractional
      // number is truncated by intValue.
      slots.slotIndexes[i] = forms[i].filled && deathValue instanceof Number number ? number.intValue() : null;
      AgeRateSchedule schedule = slots.values[i];
      // The schedule is reset to defaults first, so unfilled forms and missing phases always end
      // at default values.
      AgeRateSchedule defaults = new AgeRateSchedule();
      schedule.lowerAge = defaults.lowerAge;
      schedule.upperAge = defaults.upperAge;
      schedule.lowerPercent = defaults.lowerPercent;
      schedule.upperPercent = defaults.upperPercent;
      if (forms[i].filled && i < phases.size() && phases.get(i) instanceof Map phase) {
        try {
          // A missing key gives null and a NullPointerException, and a non-number gives a
          // ClassCastException. Both are caught below, and any fields already assigned are reset.
          schedule.lowerAge = ((Number) phase.get("goSlowStartAge")).intValue();
          schedule.upperAge = ((Number) phase.get("noGoStartAge")).intValue();
          schedule.lowerPercent = ((Number) phase.get("goSlowPercent")).doubleValue();
          schedule.upperPercent = ((Number) phase.get("noGoPercent")).doubleValue();
        } catch (RuntimeException e) {
          warnings.add("The go-slow / no-go spending phases for person " + (i + 1) + " weren't readable, so they were reset");
          schedule.lowerAge = defaults.lowerAge; schedule.upperAge = defaults.upperAge;
          schedule.lowerPercent = defaults.lowerPercent; schedule.upperPercent = defaults.upperPercent;
        }
      }
    }
    // The stored label is applied only for scenario A.
    if (planMap.get("label") instanceof String label && scenario == PlanSlot.A) {
      ScenarioBar.planFor(scenario).setName(label);
    }
    // Chart-overlay state; values of unsupported types are skipped.
    applyChartState(slots, planMap.get("chartState"));
    // A missing or non-boolean flag unlocks the scenario.
    LockManager.setScenarioLocked(scenario, Boolean.TRUE.equals(planMap.get("percentileLocked")));
    // A missing or non-number percentile clears the pending value.
    slots.pendingIndex = planMap.get("percentile") instanceof Number number ? number.intValue() : null;
  }
}
