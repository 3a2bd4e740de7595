package com.zalreren.cashure.ui;

import com.zalreren.cashure.ScenarioRanking;
import com.zalreren.cashure.YearProjection;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * State shared by a run picker: the scenario it shows, its selected run and
 * callbacks, and the listeners and handlers registered against it.
 */
final class PageSlider {
	final ScenarioRanking scenario;
	final int index;
	final IntConsumer onIndexCommit;
	final boolean showAge;

	/** Builds the page at a given window start; may be null. */
	final IntFunction<Page> pageBuilder;
	/** Receives the rows of a newly built page; may be null. */
	final Consumer<List<YearProjection>> onPages;
	/** Notified of a selection; may be null. */
	final IntConsumer onSelect;
	/** Scenario to use when none other is given; may be null. */
	final ScenarioRanking fallback;
	/**
	 * These lists start empty and are filled after construction; the final fields fix the list
	 * objects, not their contents.
	 */
	final List<PercentileSlider> listeners = new ArrayList<>();
	final List<IntConsumer> pageListeners = new ArrayList<>();

	/** Wraps a listener so it only fires while the given component is showing. */
	static IntConsumer whenShowing(Component self, IntConsumer listener) {
		// The showing check runs on every call, not once when wrapped, so a listener on a hidden
		// component stays registered but does nothing until the component shows again.
		return page -> { if (self.isShowing()) listener.accept(page); };
	}
	final List<Consumer<ScenarioRanking>> openHandlers = new ArrayList<>();
	final List<Consumer<ScenarioRanking>> closeHandlers = new ArrayList<>();
	/**
	 * Not set by any constructor, so it is null until assigned.
	 */
	PlanSlot view;

	PageSlider(ScenarioRanking scenario, int index, IntConsumer onIndexCommit, boolean showAge) {
		// Each shorter constructor passes null for the callbacks and fallback it lacks, so every
		// field is assigned only in the full constructor.
		this(scenario, index, onIndexCommit, showAge, null, null);
	}

	PageSlider(ScenarioRanking scenario, int index, IntConsumer onIndexCommit, boolean showAge,
			IntFunction<Page> pageBuilder, Consumer<List<YearProjection>> onPages) {
		this(scenario, index, onIndexCommit, showAge, pageBuilder, onPages, null);
	}

	PageSlider(ScenarioRanking scenario, int index, IntConsumer onIndexCommit, boolean showAge,
			IntFunction<Page> pageBuilder, Consumer<List<YearProjection>> onPages,
			IntConsumer onSelect) {
		this(scenario, index, onIndexCommit, showAge, pageBuilder, onPages, onSelect, null);
	}

	PageSlider(ScenarioRanking scenario, int index, IntConsumer onIndexCommit, boolean showAge,
			IntFunction<Page> pageBuilder, Consumer<List<YearProjection>> onPages,
			IntConsumer onSelect, ScenarioRanking fallback) {
		this.scenario = scenario;
		this.index = index;
		this.onIndexCommit = onIndexCommit;
		this.showAge = showAge;
		this.pageBuilder = pageBuilder;
		this.onPages = onPages;
		this.onSelect = onSelect;
		this.fallback = fallback;
	}
}
