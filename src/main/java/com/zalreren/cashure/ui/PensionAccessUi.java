package com.zalreren.cashure.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import com.zalreren.cashure.PensionProjection2;
import com.zalreren.cashure.TaxRules;
import com.zalreren.cashure.TodayProvider;

/**
 * Helpers for the pension screen's DC access date: the access window, its
 * plain-English messages, and shared form widgets.
 */
final class PensionAccessUi {

    // Light/dark colour pairs for the access notice.
    private static final Color highlightText = Theme.adaptiveColor(0x7A420A, 0xE0B070);
    private static final Color highlightFill = Theme.adaptiveColor(0xFDF4E7, 0x2E2A1E);
    private static final Color highlightBorder = Theme.adaptiveColor(0xF0D4AA, 0x5A4A24);
    private static final Color warningIcon = Theme.adaptiveColor(0xC47014, 0xD4922A);
    private static final Color plainFill = Theme.adaptiveColor(0xEEF7F1, 0x1E2E26);
    private static final Color plainBorder = Theme.adaptiveColor(0xC6E4CF, 0x2F5A44);
    private static final Color infoIcon = Theme.adaptiveColor(0x2E824C, 0x3DB97C);

    /** The DC access picture for a date of birth: the first year and age money
     * can be taken from DC pensions, whether that is already reached, and the
     * stated retirement year, if any. */
    record AccessWindow(LocalDate dateOfBirth, int accessYear, int accessAge,
                        boolean alreadyAccessible, Integer retirementYear) {}

    /**
     * Null when no date of birth is set. The retirement date only fills the stated year here; null
     * goes to the access-year rule, so the access year does not depend on it.
     */
    static AccessWindow accessWindowFor(PlanForm form) {
        Date dob = form.dob.getDate();
        if (dob == null) return null;
        // Converted to a calendar date in the system default time zone.
        LocalDate birth = dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        Date retirement = form.retirementDate.getDate();
        return computeWindow(birth, null,
                retirement == null ? null
                        : retirement.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear());
    }

    /** Derive the window from raw facts: {@code retirementYear} feeds the
     * access-year rule, {@code statedRetirementYear} is carried in the window. */
    private static AccessWindow computeWindow(LocalDate birth, Integer retirementYear,
                                               Integer statedRetirementYear) {
        int year = PensionProjection2.earliestAccessYear(birth, retirementYear, TaxRules.defaults());
        // Age and reachedness go by calendar year, not birthday. Born in 1970 with an access year
        // of 2027 gives age 57, and access counts as reached from the start of 2027.
        return new AccessWindow(birth, year, year - birth.getYear(),
                year <= TodayProvider.today().getYear(), statedRetirementYear);
    }

    /** The same window re-derived with {@code retirementYear} fed to the
     * access-year rule, keeping the stated retirement year; unchanged when
     * {@code retirementYear} is null. */
    static AccessWindow withRetirementYear(AccessWindow base, Integer retirementYear) {
        // Returns the same instance.
        if (retirementYear == null) return base;
        // The base's stated retirement year is kept, not replaced by retirementYear.
        return computeWindow(base.dateOfBirth(), retirementYear, base.retirementYear());
    }

    /**
     * The plain-English DC access line: already accessible, or the access year
     * and age, plus a note when retirement comes before access.
     */
    static String dcPensionMessage(AccessWindow w) {
        if (w.alreadyAccessible()) {
            return "You can take money from your DC pensions now. You reached "
                    + w.accessAge() + " in " + w.accessYear() + ".";
        }
        String msg = "You can take money from your DC pensions from " + w.accessYear()
                + ", when you reach " + w.accessAge() + ".";
        // Reached only when access is still ahead; the early return covers the accessible case.
        if (w.retirementYear() != null
                && w.retirementYear() < w.accessYear()) {
            msg += " You retire in " + w.retirementYear()
                    + ", so your other savings will need to cover you until then.";
        }
        return msg;
    }

    /** True when access is not yet reached and the stated retirement year
     * falls before the access year. */
    static boolean retiresBeforeAccess(AccessWindow w) {
        return !w.alreadyAccessible()
                && w.retirementYear() != null
                && w.retirementYear() < w.accessYear();
    }

    /**
     * The plain-English access line for one pension; with {@code protectedAge}
     * the age is named as its protected pension age.
     */
    static String pensionMessage(AccessWindow w, boolean protectedAge) {
        // With protectedAge the line reads "from 2030, when you reach its protected pension age of
        // 55."
        String age = protectedAge ? "its protected pension age of " + w.accessAge()
                                  : String.valueOf(w.accessAge());
        if (w.alreadyAccessible()) {
            return "You can take money from this pension now. You reached "
                    + age + " in " + w.accessYear() + ".";
        }
        String msg = "You can take money from this pension from " + w.accessYear()
                + ", when you reach " + age + ".";
        if (retiresBeforeAccess(w)) {
            msg += " You retire in " + w.retirementYear()
                    + ", so your other savings will need to cover you until then.";
        }
        return msg;
    }

    /** The access-year phrase: "in 2032, as soon as you can" when no age is
     * given, "in 2032, the earliest you can" when the given age falls before
     * the access year, else just "in" the year that age is reached. */
    static String accessYearText(AccessWindow w, Integer retirementAge) {
        // The year is the later of the access year and the year the given age is reached.
        int activeYear = retirementAge == null
                ? w.accessYear()
                : Math.max(w.accessYear(), w.dateOfBirth().getYear() + retirementAge);
        // For birth in 1970 and access in 2027: no age gives "in 2027, as soon as you can". Age 55
        // (reached 2025) gives "in 2027, the earliest you can". Age 60 gives "in 2030".
        if (retirementAge == null) {
            return "in " + activeYear + ", as soon as you can";
        }
        if (retirementAge + w.dateOfBirth().getYear() < w.accessYear()) {
            return "in " + activeYear + ", the earliest you can";
        }
        return "in " + activeYear;
    }

    /**
     * A radio button for the pension form's rows: legible text in the theme's
     * text colour and no opaque fill.
     */
    static JRadioButton radioButton(String text) {
        JRadioButton b = new JRadioButton(text);
        b.setFont(Theme.font(Font.PLAIN, 13));
        b.setForeground(Theme.textColor);
        b.setOpaque(false);
        return b;
    }

    /** Horizontal indent that lands text under a radio's label, not under its
     * icon: icon width (16 when the L&F has none) + icon/text gap + the
     * radio's own left inset. */
    static int radioIndent(JRadioButton radio) {
        // Read from the look-and-feel defaults, not from this button, so an icon set on the radio
        // itself is not measured.
        Icon icon = UIManager.getIcon("RadioButton.icon");
        Insets in = radio.getInsets();
        // With a 16px icon, a 4px gap and a 2px left inset, the indent is 22.
        return (icon != null ? icon.getIconWidth() : 16) + radio.getIconTextGap() + in.left;
    }

    /** A small note label indented by {@link #radioIndent} so it sits under
     * the radio's text. */
    static JLabel indentedLabel(JRadioButton radio, String html) {
        JLabel label = smallLabel(html);
        label.setBorder(new EmptyBorder(0, PensionAccessUi.radioIndent(radio), 0, 0));
        return label;
    }

    /** A small note label: 12px regular in the subtle text colour. */
    static JLabel smallLabel(String html) {
        JLabel label = new JLabel(html);
        label.setFont(Theme.font(Font.PLAIN, 12));
        label.setForeground(CardListPanel.SUBTLE_TEXT);
        return label;
    }

    /** A borderless, unfilled button that reads as a link, with a hand cursor. */
    static JButton linkButton(String text) {
        JButton button = new JButton(text);
        button.setFont(Theme.font(Font.PLAIN, 13));
        button.setForeground(CardListPanel.BADGE_TEXT);
        // A client property: look-and-feels that read it draw the button without a border, and
        // others ignore it.
        button.putClientProperty("JButton.buttonType", "borderless");
        button.setBorder(new EmptyBorder(2, 0, 2, 0));
        // No background fill, so the button shows only its text.
        button.setContentAreaFilled(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /** Two controls side by side on one line, 10px apart. */
    static JComponent pairRow(JComponent left, JComponent right) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        row.add(left);
        row.add(Box.createHorizontalStrut(10));
        row.add(right);
        return row;
    }

    /** The label-column width, re-measured when the theme's scale changes. */
    private static int labelColumnWidth = measureLabelWidth();
    static {
        // Registered once, when the class loads. From then on the width is re-measured on every
        // scale change.
        Theme.addScaleListener(() -> labelColumnWidth = measureLabelWidth());
    }

    /** Width of the widest form label plus a 16px gap. */
    private static int measureLabelWidth() {
        // Only "Protected pension age" is measured, taken as the widest form label.
        return Theme.maxStringWidth(Theme.font(Font.PLAIN, 13),
                new String[]{"Protected pension age"}) + 16;
    }

    static void addRow(JPanel panel, int row, String labelText, int labelWidth, JComponent field) {
        GridBagConstraints lc = new GridBagConstraints();
        lc.gridy = row;
        lc.anchor = GridBagConstraints.WEST;
        // Every row but the first gets an 8px top gap.
        lc.insets = new Insets(row == 0 ? 0 : 8, 0, 0, 0);
        JLabel label = new JLabel(labelText);
        label.setFont(Theme.font(Font.PLAIN, 13));
        label.setForeground(Theme.textColor);
        // A fixed preferred width keeps the field column aligned across rows; the height stays the
        // label's own.
        label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
        lc.gridx = 0;
        panel.add(label, lc);
        // The constraints are reused with only gridx changed. GridBagLayout copies constraints on
        // add, so the label keeps column 0.
        lc.gridx = 1;
        panel.add(field, lc);
    }

    // ── The Pension Access message ──────────────────────────────

    /** The access notice: a soft tinted card with a small drawn leading glyph
     * (a warning triangle or an information mark) and a wrapping message. */
    static final class AccessNotice extends JPanel {
        private final JLabel iconLabel = new JLabel();
        private final FormComponents.WrappingLabel messageText = new FormComponents.WrappingLabel("");
        private boolean warning;

        AccessNotice() {
            super(new BorderLayout(8, 0));
            setOpaque(false);
            setBorder(new EmptyBorder(8, 10, 8, 10));
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            iconLabel.setBorder(new EmptyBorder(1, 0, 0, 0));
            messageText.setFont(Theme.font(Font.PLAIN, 12));
            add(iconLabel, BorderLayout.WEST);
            add(messageText, BorderLayout.CENTER);
        }

        /** Show the DC access message for {@code w}, as a warning when
         * retirement comes before access; hidden when {@code w} is null. */
        void showWindow(AccessWindow w) {
            if (w == null) {
                setVisible(false);
                return;
            }
            showMessage(PensionAccessUi.dcPensionMessage(w), PensionAccessUi.retiresBeforeAccess(w));
        }

        /** Show {@code html} as the access message, tinted as a gentle warning
         * when {@code warning}, else as plain information. */
        void showMessage(String html, boolean warning) {
            setVisible(true);
            this.warning = warning;
            // A fresh icon per call, since StateIcon fixes its state at construction.
            iconLabel.setIcon(new StateIcon(warning));
            // The text colour follows the state, to read on the warning card's tinted fill.
            messageText.setForeground(warning ? highlightText : Theme.textColor);
            messageText.setHtmlText(html);
            // New text can change the wrapped height, so the layout is redone as well as the
            // paint.
            revalidate();
            repaint();
        }

        /**
         * Under a BoxLayout this stops the notice growing taller than its content.
         */
        @Override
        public Dimension getMaximumSize() {
            // Horizontally flexible, vertically rigid.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The 0.5 offset centres the 1px border on pixel rows and columns, and the width and
            // height less one keep it inside the bounds.
            RoundRectangle2D.Float card = new RoundRectangle2D.Float(
                    0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 10, 10);
            g2.setColor(warning ? highlightFill : plainFill);
            g2.fill(card);
            g2.setColor(warning ? highlightBorder : plainBorder);
            g2.draw(card);
            // Children are painted after this by paintChildren, so the card lies behind the icon
            // and text.
            g2.dispose();
        }
    }

    /** A small drawn state icon: a warning triangle with an exclamation mark,
     * or a tick in a circle for plain information. */
    private static final class StateIcon implements Icon {
        private final boolean warning;
        StateIcon(boolean warning) { this.warning = warning; }

        /**
         * A 14x14 box. The drawing below stays within 1 to 13 of the origin, so the 1.4px stroke
         * stays inside it.
         */
        @Override public int getIconWidth() { return 14; }
        @Override public int getIconHeight() { return 14; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (warning) {
                g2.setColor(warningIcon);
                int[] xs = {x + 7, x + 13, x + 1};
                int[] ys = {y + 1, y + 13, y + 13};
                g2.drawPolygon(xs, ys, 3);
                g2.drawLine(x + 7, y + 5, x + 7, y + 9);
                g2.fillOval(x + 6, y + 10, 2, 2);
            } else {
                g2.setColor(infoIcon);
                g2.drawOval(x + 1, y + 1, 12, 12);
                g2.drawPolyline(new int[]{x + 4, x + 6, x + 10}, new int[]{y + 7, y + 9, y + 5}, 3);
            }
            g2.dispose();
        }
    }
}
