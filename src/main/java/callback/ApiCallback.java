package callback;

import model.ActionType;

/**
 * Receives the replies of network.ApiClient on the main thread. body is the envelope's "info" as
 * text, reply the whole reply text.
 */
public interface ApiCallback {

    void onPostExecuteSuccess(ActionType type, String body, String reply);

    void onPostExecuteError(ActionType type, String code, String description, String path, String reply);
}
