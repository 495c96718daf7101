package se.pridatra.lp.com;

/**
 * Receives commands (menu, popup, timer) and the replies of server requests.
 */
public interface CommandHandler {

    /**
     * A menu, popup or timer command.
     */
    void handleCommand(short command);

    /**
     * A request of the given type succeeded; data is the parsed reply.
     */
    void onResult(int requestType, Object data);

    /**
     * A request of the given type failed with the given status code.
     */
    void onEvent(int requestType, int status, Object data);
}
