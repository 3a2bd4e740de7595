/*
 * Lays out a horizontal card of a small, subdued caption beside a bold value, and can paint a
 * rounded surface with an outline behind them. The constructor splits the title once and styles
 * both labels. setValue changes the value's text and colour later, and formatPounds makes the
 * short pound strings shown there. The panel is not opaque, so the rounded fill is painted in
 * paintComponent before the child labels draw over it.
 */
package com.zalreren.cashure.ui;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A summary card: a small two-line title beside a bold value, optionally drawn on a rounded background.
 */
final class SummaryCard extends JPanel {
  private final TwoLineLabel titleLabel = new TwoLineLabel();
  private final JLabel valueLabel = new JLabel();
  private final boolean rounded;

  /**
   * A label whose text is split at the space nearest its middle and drawn on two lines.
   */
  private static final class TwoLineLabel extends JLabel {
    private String line1;
    private String line2;

    /**
     * Picks the space nearest the middle. A later space replaces the current pick only when it is
     * strictly nearer, so ties keep the earlier one. For example, "Net worth at death" has length
     * 18 and mid 9, with spaces at 3, 9 and 12; 9 wins, giving "Net worth" and "at death". With no
     * space, line2 stays null and the label acts as a single line.
     */
    void splitText(String text) {
      setText(text);
      int mid = text.length() / 2;
      int split = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == ' ' && (split < 0 || Math.abs(i - mid) < Math.abs(split - mid))) {
          split = i;
        }
      }
      line1 = split < 0 ? text : text.substring(0, split);
      line2 = split < 0 ? null : text.substring(split + 1);
    }

    @Override
    public Dimension getPreferredSize() {
      // An unsplit title sizes and paints as a plain JLabel.
      if (line2 == null) {
        return super.getPreferredSize();
      }
      FontMetrics fm = getFontMetrics(getFont());
      Insets in = getInsets();
      // Uses the wider line's width and two full line heights, plus the insets.
      return new Dimension(
          Math.max(fm.stringWidth(line1), fm.stringWidth(line2)) + in.left + in.right,
          2 * fm.getHeight() + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
      // Fixing the minimum and maximum at the preferred size keeps BoxLayout from stretching or
      // squeezing the caption.
      return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
      if (line2 == null) {
        super.paintComponent(g);
        return;
      }
      FontMetrics fm = getFontMetrics(getFont());
      Insets in = getInsets();
      g.setFont(getFont());
      g.setColor(getForeground());
      FlatUIUtils.drawString(this, g, line1, in.left, in.top + fm.getAscent());
      // The second baseline sits one full line height below the first.
      FlatUIUtils.drawString(this, g, line2, in.left, in.top + fm.getHeight() + fm.getAscent());
    }
  }

  SummaryCard(String title, boolean rounded) {
    this.rounded = rounded;
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBorder(new EmptyBorder(3, 12, 4, 12));
    titleLabel.splitText(title);
    titleLabel.setFont(Theme.font(Font.PLAIN, 10));
    titleLabel.setForeground(Theme.SUBDUED);
    titleLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
    valueLabel.setFont(Theme.font(Font.BOLD, 15));
    valueLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
    add(titleLabel);
    add(Box.createHorizontalStrut(6));
    add(valueLabel);
  }

  void setValue(String text, Color color) {
    valueLabel.setText(text);
    valueLabel.setForeground(color);
  }

  /** Formats a pound amount compactly for a small card: "£2.1m", "£450k", "£834". */
  static String formatPounds(double pounds) {
    double abs = Math.abs(pounds);
    String sign = pounds < 0 ? "-" : "";
    // For example, -2_149_000 gives "-£2.1m" and 450_400 gives "£450k".
    if (abs >= 1_000_000) {
      return sign + String.format("\u00A3%.1fm", abs / 1_000_000);
    }
    if (abs >= 1_000) {
      return sign + "\u00A3" + Math.round(abs / 1_000) + "k";
    }
    return sign + "\u00A3" + Math.round(abs);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (rounded) { // the panel is not opaque, so the rounded background is painted here
      // Works on a copy of the graphics, so the antialiasing and colour changes don't carry over
      // to the children's painting.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(Theme.CARD_SURFACE);
      // Taking one off the width and height keeps the outline's right and bottom edges inside the
      // panel; 12 is the corner arc.
      g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
      g2.setColor(Theme.panelBorderColor);
      g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
      g2.dispose();
    }
    super.paintComponent(g);
  }
}
