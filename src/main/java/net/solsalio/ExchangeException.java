package net.solsalio;

/**
 * A failed exchange step: the message is for the logs, the localized message is the text shown
 * to the user (broadcast with the error state).
 */
public class ExchangeException extends RuntimeException {

    private final String localizedMessage;

    public ExchangeException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    public ExchangeException(String message, String localizedMessage, Throwable cause) {
        super(message, cause);
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage != null ? localizedMessage : getMessage();
    }
}
