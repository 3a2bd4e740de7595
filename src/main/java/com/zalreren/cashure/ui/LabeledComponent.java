package com.zalreren.cashure.ui;

import javax.swing.JComponent;

/** A label paired with the component it describes. */
record LabeledComponent(String label, JComponent component) {}
