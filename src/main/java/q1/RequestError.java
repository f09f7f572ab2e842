package q1;

/**
 * Why a request got no usable answer.
 */
public class RequestError extends Exception {

    public RequestError(String message) {
        super(message);
    }
}
