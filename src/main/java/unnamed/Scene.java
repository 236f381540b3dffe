package unnamed;

/**
 * Receives the result of an SMS send (SmsSender calls it from its sending thread).
 */
public interface Scene {

    void onSendResult(boolean success);
}
