/*
 * A callback that receives a response body as raw bytes.
 */
package com.brinodor.pasangmata.http;

public interface URLListener {
	public void updateResponse(byte[] data);
}
