package com.zalreren.cashure.plan;

/**
 * Thrown by {@link PlanAssembler} (and {@link PlanValidator}) to reject the user
 * input which would build a nonsensical plan -- a future date of birth, a retirement
 * date before the person was born, and so forth. The message explains what to fix.
 */
public class PlanValidationException extends Exception {

	private final String suggestion;

	/**
	 * The suggestion is null with this constructor.
	 */
	public PlanValidationException(String message) {
		this(message, null);
	}

	/**
	 * A null suggestion means there is no specific fix to offer.
	 */
	public PlanValidationException(String message, String suggestion) {
		super(message);
		this.suggestion = suggestion;
	}

	/** A short fix suggestion. Null if there is no specific one. */
	public String getSuggestion() { return suggestion; }
}
