package com.zalreren.cashure.ui;

import com.zalreren.cashure.AgeRateSchedule;

import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/**
 * Builds the content of one tab in the UI.
 */
interface TabContentBuilder {
    JComponent build(boolean vertical,
                     SimulationSummary summary,
                     Runnable doRefresh,
                     List<PersonSummaryPanel> personPanels,
                     List<PercentileSlider> sliders,
                     List<IntConsumer> toggleUpdaters,
                     ContentContext ctx);

    record ContentContext(AgeRateSchedule ageRates, Runnable onChange,
                          Runnable onReset, ChartSeries seriesConfig) {
    }

    /** Returns the key of this tab, or {@code null} by default. */
    default TabKey getKey() {
        // Null means the tab has no key. Use withKey to attach one without changing what is built.
        return null;
    }

    /** Returns a builder that wraps {@code inner} but substitutes the given {@link TabKey}. */
    static TabContentBuilder withKey(TabContentBuilder inner, TabKey key) {
        return new TabContentBuilder() {
            @Override
            public JComponent build(boolean vertical,
                                    SimulationSummary summary,
                                    Runnable doRefresh,
                                    List<PersonSummaryPanel> personPanels,
                                    List<PercentileSlider> sliders,
                                    List<IntConsumer> toggleUpdaters,
                                    ContentContext ctx) {
                // Every argument is passed through unchanged. Only getKey differs from inner, and
                // inner's own key is ignored.
                return inner.build(vertical, summary, doRefresh, personPanels, sliders, toggleUpdaters, ctx);
            }

            @Override
            public TabKey getKey() {
                return key;
            }
        };
    }
}
