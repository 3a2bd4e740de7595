package com.zalreren.cashure.ui;

import com.zalreren.cashure.YearProjection;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the property bought/sold markers: which kinds a year shows, their shared counts, tooltips, hit tests and drawing.
 */
final class PropertyEventLogic {
  /**
   * The property-event kinds a year shows; none once the person is deceased.
   */
  static List<PlanEventPanels.EventKind> eventsFor(YearProjection yp) {
    // A deceased year returns an empty mutable list rather than parsing its record.
    return yp.deceased ? new ArrayList<>(2) : parseEvents(yp.propertyEvents);
  }

  /**
   * The property-event kinds present in an event record, sold before bought, each at most once. Empty for a null or empty
   * record.
   */
  static List<PlanEventPanels.EventKind> parseEvents(String propertyEvents) {
    List<PlanEventPanels.EventKind> result = new ArrayList<>(2);
    if (propertyEvents == null || propertyEvents.isEmpty()) {
      return result;
    }
    boolean sold = false;
    boolean bought = false;
    for (PlanEventPanels.Event event : PlanEventPanels.parsePropertyEvents(propertyEvents)) {
      // Every kind other than PROPERTY_SOLD counts as bought.
      if (event.kind() == PlanEventPanels.EventKind.PROPERTY_SOLD) {
        sold = true;
      } else {
        bought = true;
      }
    }
    // The output order is fixed, sold before bought, whatever order the record lists them in.
    if (sold) {
      result.add(PlanEventPanels.EventKind.PROPERTY_SOLD);
    }
    if (bought) {
      result.add(PlanEventPanels.EventKind.PROPERTY_BOUGHT);
    }
    return result;
  }

  /**
   * Encodes a count and a kind as one number: twice the count, plus one for bought.
   */
  static int encodeEvent(int ownerCount, PlanEventPanels.EventKind kind) {
    // Example: count 3 with bought gives 7, and count 3 with sold gives 6. The count is recovered
    // as code / 2.
    return ownerCount * 2 + (kind == PlanEventPanels.EventKind.PROPERTY_BOUGHT ? 1 : 0);
  }

  /**
   * The kind an encoded number stands for: odd for bought, else sold.
   */
  static PlanEventPanels.EventKind decodeEvent(int code) {
    // This assumes a non-negative code. In Java -3 % 2 is -1, so a negative odd code would read as
    // sold.
    return code % 2 == 1 ? PlanEventPanels.EventKind.PROPERTY_BOUGHT : PlanEventPanels.EventKind.PROPERTY_SOLD;
  }

  /**
   * The count of one kind shared by the year's two owners' records, or 0 when there aren't two owners.
   */
  static int eventDelta(YearProjection yp, PlanEventPanels.EventKind kind) {
    List<YearProjection> owners = PlanEventPanels.ownersOf(yp);
    // Fewer than two owners, or a null owner, gives 0.
    if (owners.size() < 2 || owners.get(0) == null || owners.get(1) == null) {
      return 0;
    }
    return eventDeltaBetween(owners.get(0).propertyEvents, owners.get(1).propertyEvents, kind);
  }

  /**
   * The tooltip HTML for a year's events of one kind.
   */
  static String eventsHtml(YearProjection yp, PlanEventPanels.EventKind kind) {
    return tooltipHtml(yp.propertyEvents, yp.year, kind);
  }

  /**
   * The tooltip HTML: the escaped title of each event of {@code kind} on its own line, followed by the kind's label for the
   * year.
   */
  static String tooltipHtml(String propertyEvents, int year, PlanEventPanels.EventKind kind) {
    StringBuilder html = new StringBuilder();
    for (PlanEventPanels.Event event : PlanEventPanels.parsePropertyEvents(propertyEvents)) {
      if (event.kind() == kind) {
        html.append(escapeHtml(event.title())).append("<br/>");
      }
    }
    return html.append(UiTheme.formatValueLabel(kind.label, year)).toString();
  }

  private static String escapeHtml(String text) {
    // The ampersand is replaced first, so the ampersands in "&lt;" and "&gt;" are not escaped
    // again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * The priority that all events of one kind in the two merged records agree on; 0 when there are none or they disagree.
   */
  static int eventDeltaBetween(String firstRecord, String secondRecord, PlanEventPanels.EventKind kind) {
    String merged = YearProjection.mergeRecords(
        firstRecord == null ? "" : firstRecord, secondRecord == null ? "" : secondRecord);
    // -1 marks "none found yet", so the first event of the kind sets the priority to compare
    // against.
    int found = -1;
    for (PlanEventPanels.Event event : PlanEventPanels.parsePropertyEvents(merged,
        PlanEventPanels.sideComparator(firstRecord, secondRecord))) {
      if (event.kind() != kind) {
        continue;
      }
      if (found < 0) {
        found = event.priority();
      } else if (found != event.priority()) {
        return 0;
      }
    }
    // Example: priorities 2 and 2 give 2, priorities 2 and 3 give 0, and no events of the kind
    // give 0.
    return found < 0 ? 0 : found;
  }

  /**
   * Hit test for the marker rows, as {@link DebtLoanIcons#isNear} decides it.
   */
  static boolean isWithin(int y, int top, int rowHeight, int rows, double rowStride) {
    return DebtLoanIcons.isNear(y, top, rowHeight, rows, rowStride);
  }

  /**
   * Draws one bought/sold marker through {@link PlanEventPanels}.
   */
  static void drawEventMarker(Graphics2D g2, int cx, int cy, boolean filled, PlanEventPanels.EventKind kind) {
    PlanEventPanels.paintEvent(g2, cx, cy, filled, kind, null);
  }
}
