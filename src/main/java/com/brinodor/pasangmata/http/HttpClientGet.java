/*
 * Performs one blocking GET through the shared client and buffers the whole body in memory.
 * connect() sets timeouts and headers, executes, unzips a gzip-encoded body and stores the bytes
 * for getByteData(), answering true only for status 200. disconnect() can abort the request while
 * it is in flight.
 */
package com.brinodor.pasangmata.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientGet 
{
	private byte[] httpResult;
	private HttpRequestBase httpRequest;
	/**
	 * Chunk size, so each read takes at most 256 bytes into the buffer.
	 */
	private int length = 256;
	/**
	 * 120,000 ms, that is two minutes, used as both the connect and the socket read timeout.
	 */
	private int timeOut = 1000*120;
	
	public byte[] getByteData() {return httpResult;}
	
	public HttpClientGet()
	{
	}

	
	public boolean  connect(String url, String authentication) 
	{
		// Cleared first so a failed call never leaves the previous response visible.
		httpResult = null;
		try 
		{
			HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
			httpRequest = new HttpGet(url);
			
			// These params belong to the shared client, so the timeouts apply to every request
			// made through it.
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeOut);
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeOut);
			
			httpRequest.setHeader(HttpDefault.HEADER_USER_AGENT, HttpDefault.HEADER_USER_AGENT_VALUE);
			httpRequest.setHeader(HttpDefault.HEADER_ACCEPT, HttpDefault.HEADER_ACCEPT_VALUE);
			httpRequest.setHeader(HttpDefault.HEADER_CONTENT_TYPE, HttpDefault.DEFAULT_CONTENT_TYPE);
			
			// Newlines are stripped so the credential stays on a single header line.
			if (authentication != null)
				httpRequest.setHeader(HttpDefault.HEADER_AUTHENTICATION, "Basic "+authentication.replaceAll("\n", ""));
			
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			InputStream inStream = httpResponse.getEntity().getContent();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[length];
			Header[] header = httpResponse.getHeaders("content-encoding");
			
			// Only the first content-encoding header is checked, and it must be exactly gzip in
			// lower case.
			if (header != null && header.length > 0 && header[0].getValue().equals("gzip"))
			{
				GZIPInputStream gz = new GZIPInputStream(inStream);
				int rd;
				while ((rd = gz.read(buf,0,length)) != -1) 
				{
					bos.write(buf,0,rd);
				}
				gz.close();
			}
			else
			{
				int rd;
				while ((rd = inStream.read(buf,0,length)) != -1) 
				{
					bos.write(buf,0,rd);
				}
			}
			
			bos.flush();
			buf = bos.toByteArray();
			httpResult = buf;
			inStream.close();
			// An error status keeps its body for callers that read it, but is no success.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return false;
		}
		catch (Exception e) 
		{
			return false;
		}
		return true;
	}


	public void disconnect()
	{
		if (httpRequest != null)
			httpRequest.abort();
	}
}
