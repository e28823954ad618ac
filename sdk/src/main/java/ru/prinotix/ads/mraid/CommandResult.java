/*
 * Holds the result of one MRAID command as two values fixed in the constructor. Callers read them
 * through the two getters.
 */
package ru.prinotix.ads.mraid;

/**
 * The outcome of one MRAID command. The error message is null for a successful command.
 */
public class CommandResult {

	private final boolean successful;
	private final String errorMessage;

	public CommandResult(boolean successful, String errorMessage) {
		this.successful = successful;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
