package server;

/** An api refuses the request: the answer carries this error code and message. */
public class ApiError extends Exception {
	public final String code;

	public ApiError(String code, String message) {
		super(message);
		this.code = code;
	}
}
