/*
 * Uploads a multipart form from an AsyncTask and reports progress to a listener. onPreExecute
 * calls beforeSend on the UI thread. doInBackground builds the entity from the parameter map,
 * executes it on the shared client and parses the reply, and onPostExecute then hands the parser
 * to afterSend. Byte counts flow from the entity's listener through publishProgress to onUpdate,
 * paired with the total length measured before sending. Protocol, stream and state failures are
 * stored on the parser rather than thrown, so afterSend receives the same object in both outcomes.
 */
package com.brinodor.pasangmata.http;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brinodor.pasangmata.parser.SendKontribusiParser;
import com.brinodor.pasangmata.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class HttpMultiPartPost extends AsyncTask<Void, Long, Void>
{
	public interface OnProgressUpdate{
		public void onCancelled();
		public void onUpdate(long transferred, long total);
		public void beforeSend();
		public void afterSend(SendKontribusiParser parser);
	}
	
	private HashMap<String, Object> hashParam;
	private OnProgressUpdate progressListener;
	/**
	 * Set on the worker thread before execute and read by onProgressUpdate as the total for each
	 * update.
	 */
	private long totalContent;
	private SendKontribusiParser parser;
	private String url;
	public HttpMultiPartPost(String url, HashMap<String,Object> hashParam
			, OnProgressUpdate progressListener){
		this.hashParam = hashParam;
		this.url = url;
		this.progressListener = progressListener;
		parser = new SendKontribusiParser();
	}
	
	@Override
	protected void onCancelled() {
		// AsyncTask skips onPostExecute after cancellation, so this is the listener's only end
		// signal in that case.
		progressListener.onCancelled();
		super.onCancelled();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressListener.beforeSend();
	}

	@Override
	protected Void doInBackground(Void... v) {
		
		try {
	        HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
	        // This writes into the shared client's parameters, so the agent stays set for every
	        // later request through it.
	        httpClient.getParams().setParameter(HTTP.USER_AGENT,
	        		HttpDefault.HEADER_USER_AGENT_VALUE);
	        
	        HttpPost postRequest = new HttpPost(url);
	        CustomMultiPartEntity mpEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
	        		new CustomMultiPartEntity.ProgressListener()
	        		{
				@Override
				public void transferred(long num) {
					// Called on the upload thread; publishProgress moves the count to the UI
					// thread for onProgressUpdate.
					HttpMultiPartPost.this.publishProgress(num);
				}
	        });

	        
                Iterator<String> it = hashParam.keySet().iterator();

                while(it.hasNext()){
                	String key = it.next();
                	Object value = hashParam.get(key);
                	
                	// Null values are skipped; a key matching file in any case becomes a file
                	// part, and every other value is cast to String.
                	if (value != null){
                		if(key.equalsIgnoreCase("file")){
                			if(value instanceof Bitmap){
                				Bitmap bmp = (Bitmap)value;
                				// Convert it to byte
	                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                            // Compress image as JPEG at full quality
	                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	                            byte[] bmpByte = stream.toByteArray();
	                            // Add image
	                            mpEntity.addPart(key, new ByteArrayBody(bmpByte, Utils.getRandomStr()+".jpg"));
                			}
                			else{
                				// Any file value that is not a Bitmap is taken as a filesystem
                				// path and streamed from disk.
                				String filePath = (String) value;
                				mpEntity.addPart(key, new FileBody(new File(filePath)));
                			}
                		}
                		else{
                			String strParam = (String)value;
                			mpEntity.addPart(key, new StringBody(strParam, Charset.forName(HTTP.UTF_8)));
                		}
                	}
                }

	        postRequest.setEntity(mpEntity);
	        totalContent = mpEntity.getContentLength();
		        
	        HttpResponse response = httpClient.execute(postRequest);
	        byte[] byteData = getByteFromHttpResponse(response);
	        
	        parser.parse(byteData);
			
	        return null;
		} 
		catch (ClientProtocolException e) 
		{
			parser.setE(e);
			return null;
		} 
		catch (IOException e) 
		{
			parser.setE(e);
			return null;
		}
		catch (IllegalStateException e) 
		{
			parser.setE(e);
			return null;
		}

	}
	
	@Override
	protected void onPostExecute(Void result) {
		progressListener.afterSend(parser);
	}
	
	@Override
	protected void onProgressUpdate(Long... values){
		progressListener.onUpdate(values[0], totalContent);
	}
	
	public byte[] getByteFromHttpResponse(HttpResponse response) throws IllegalStateException, IOException
	{
		InputStream inStream = response.getEntity().getContent();

		// Every Content-Encoding header is scanned, ignoring case, so gzip is detected even when
		// it is not listed first.
		Header[] headers = response.getHeaders("Content-Encoding");
		boolean isGZIP = false;
		if (headers != null){
			for (Header h : headers){
				if (h.getValue().equalsIgnoreCase("gzip")){
					isGZIP = true;
					break;
				}
				
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads take at most 256 bytes each; a 600-byte body can arrive as 256, 256 and 88 before
		// -1 ends the loop.
		byte [] buf = new byte[256];
		
		int rd;
		
		if (isGZIP)
		{
			GZIPInputStream gz = new GZIPInputStream(inStream);
			while ((rd = gz.read(buf,0,256)) != -1) {
			bos.write(buf,0,rd);
			}
			gz.close();
		}
		else
		{
			while ((rd = inStream.read(buf,0,256)) != -1) 
			{
				bos.write(buf,0,rd);
			}
		}
		
		bos.flush();
		buf = bos.toByteArray();
		inStream.close();

		return buf;
	}
}
