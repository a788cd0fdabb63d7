package com.renvoria.waimai.model;

/**
 * The server's answer to a multipart upload to api.php (errand order, comment with photos);
 * message is "success" when it went through.
 */
public class UploadResponse {
	public String message;
}
