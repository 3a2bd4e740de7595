package com.zalreren.cashure.ui;

/** The tooltip state that the panels of one results view share; its handles pass it on. */
final class TooltipState {
}
