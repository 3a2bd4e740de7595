/*
 * Builds Swing combo boxes of growth-mode labels and maps a box's selected index back to a
 * Property.GrowthMode.
 */
package com.zalreren.cashure.ui;

import com.zalreren.cashure.Property;
import com.zalreren.cashure.plan.PlanOptions;

import javax.swing.JComboBox;

/** Drop-down boxes and decoding methods. */
final class GrowthModeBoxes {

	static JComboBox<String> createGrowthModeBox() {
		String[] labels = new String[Property.GrowthMode.values().length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = Property.GrowthMode.values()[i].toString();
		}
		return new JComboBox<>(labels);
	}

	static JComboBox<String> createPlanGrowthBox() {
		return new JComboBox<>(PlanOptions.growthModeLabels.clone());
	}

	/**
	 * The index goes through PlanOptions.growthModeForIndex, so the box's labels must follow the
	 * order that method expects.
	 */
	static Property.GrowthMode readGrowthMode(JComboBox<String> box) {
		return PlanOptions.growthModeForIndex(box.getSelectedIndex());
	}
}
