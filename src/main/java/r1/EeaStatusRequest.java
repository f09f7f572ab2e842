package r1;

import org.json.JSONObject;

import q1.JsonRequest;

/**
 * Asks whether this device is in the EEA (or that is unknown): a JSON object with
 * "is_request_in_eea_or_unknown".
 */
public class EeaStatusRequest extends JsonRequest<JSONObject> {

    public EeaStatusRequest(String url, JSONObject body, Listener<JSONObject> listener, ErrorListener errorListener) {
        super(url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected JSONObject parse(String text) throws Exception {
        return new JSONObject(text);
    }
}
