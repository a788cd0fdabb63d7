package cn.finalteam.okhttpfinal;

/**
 * Stand-in for OkHttpFinal's BaseHttpRequestCallback (the library is served by no registry): told
 * on the main thread how a post ended. T is the class that the JSON answer is read into; a
 * subclass names it as its type argument.
 */
public class BaseHttpRequestCallback<T> {
	/** The answer arrived (HTTP 2xx) and was read into T. */
	public void onSuccess(T t) {
	}

	/** The post failed: errorCode is the HTTP status, or -1 when no answer could be had or read. */
	public void onFailure(int errorCode, String msg) {
	}

	/** How much of the body has been sent, in percent. */
	public void onProgress(int progress, long networkSpeed, boolean done) {
	}
}
