package com.elsatia.container.config;

/**
 * A general container or user status event with a fixed title and message. Events typed {@code atom.*} are
 * shown by the tray.
 */
public class AtomEvent extends StatusQueueEvent {

    private static final long serialVersionUID = 20240101L;

    private final String _title;
    private final String _message;

    /**
     * @param accountConfig the account the event belongs to, may be null
     * @param type the event type
     * @param level the event level
     * @param title the caption
     * @param message the text, also kept as the status
     */
    public AtomEvent(AccountConfig accountConfig, String type, Level level, String title, String message) {
        super(accountConfig, type, level, message);
        _title = title;
        _message = message;
    }

    @Override
    public String formatDefaultTitle() {
        return _title;
    }

    @Override
    public String formatDefaultMessage() {
        return _message;
    }
}
