/*
 * Runs one queued request on its own thread and broadcasts the result. The constructor registers
 * the thread with the connector and starts it. run() fetches bytes according to the request's
 * method, optionally replaces the caller table's rows with freshly parsed ones, sends a
 * PendingIntent to the caller id, then unregisters the thread. The two POST helpers keep the body
 * even for non-200 replies, whereas the GET path keeps bytes only on success.
 */
package com.brinodor.pasangmata.http;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.brinodor.pasangmata.Splash;
import com.brinodor.pasangmata.parser.ActivityParser;
import com.brinodor.pasangmata.parser.KontribusiParser;
import com.brinodor.pasangmata.parser.TopikParser;
import com.brinodor.pasangmata.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadPoolSlave extends Thread
{
	private static final String TAG = "ThreadPoolSlave";
	private URLConnector urlConn = URLConnector.getInstance();
	private byte[] httpResult = null;
	private ThreadPoolObject to;

	public ThreadPoolSlave(ThreadPoolObject to)
	{
		this.to = to;
		// Counted before start() so the dispatcher sees the slot as taken at its next check.
		urlConn.addRunThread(); // Menambahkan thread runtime
		start();
	}
	
	@Override
	public void run()
	{ 
		boolean error = false;
		boolean isSame = false;
		// Any other method value is treated as a GET, whose bytes are kept only when connect()
		// reports status 200.
		if (to.getMethod().equals(HttpDefault.HTTP_SEND_INFO))
		{
			connectPostInfo();
		}
		else if (to.getMethod().equals(HttpDefault.HTTP_METHOD_POST))
		{
			connectPost();
		}
		else
		{
			HttpClientGet connection = new HttpClientGet();
			if (connection.connect(to.getUrl(), to.getAuthentication()))
				httpResult = connection.getByteData();
		}

		// Without a context there is no database or broadcast, so the fetched bytes are discarded
		// and only the thread count is released.
		if (to.getContext() != null){
			String resultInfo = null;
			int totalData = 0;
			try
			{
				// An empty or missing body marks the request as failed; the broadcast still goes
				// out with the error flag set.
				if (httpResult != null && httpResult.length > 0)
				{
					Splash.instanceDB(to.getContext());
					SQLiteDatabase dDBmain = Splash.mRSSDB.getWritableDatabase();
					
					// Caller ids select the table and parser; an id matching none of these
					// branches leaves the info null without raising the error flag.
					if (to.getCallerId().equalsIgnoreCase("tbl_kontribusi"))
					{
						if (to.getSave())
						{
							Utils.writeLog(TAG, "Delete on Table Contribution");
							// The delete_db extra defaults to true, so old rows are replaced
							// unless a caller opts out.
							if (to.isDeleteDB())
							{
								// Page 1 clears every row of this function; other pages delete
								// only their own rows, so refreshing page 3 of id X deletes only
								// rows with function=X and page=3.
								if (to.getPage() == 1)
									dDBmain.delete("tbl_kontribusi", "function=?", new String[]{String.valueOf(to.getID())});
								else
									dDBmain.delete("tbl_kontribusi", "function=? and page=?", new String[]{String.valueOf(to.getID()), String.valueOf(to.getPage())});
							}
							
							KontribusiParser konParser = new KontribusiParser(httpResult);
							resultInfo = String.valueOf(konParser.getNewTotalPage());
							totalData = konParser.getTotalData();
							konParser.parseNSave(dDBmain, to);
						}
						else
						{
							// Without save, the raw body is returned as text and nothing in the
							// database changes.
							resultInfo = new String(httpResult);
						}
					}
					else if (to.getCallerId().equalsIgnoreCase("tbl_topik"))
					{
						if (to.getSave())
						{
							if (to.getPage() == 1)
								dDBmain.delete("tbl_topik", "function=?", new String[]{String.valueOf(to.getID())});
							else
								dDBmain.delete("tbl_topik", "function=? and page=?", new String[]{String.valueOf(to.getID()), String.valueOf(to.getPage())});
							
							TopikParser topikParser = new TopikParser(httpResult);
							// The topic_wp id uses a separate save routine; all other topic ids
							// share parseNSave.
							if(to.getID().equals("topic_wp"))
								topikParser.parseNSaveWP(dDBmain, to);
							else
								topikParser.parseNSave(dDBmain, to);
							
							resultInfo = String.valueOf(topikParser.getTotalPage());
							totalData = topikParser.getTotalData();
						}
						else
						{
							resultInfo = new String(httpResult);
						}
					}
					else if (to.getCallerId().equalsIgnoreCase("3"))
					{
						try {
							// A missing points object makes optJSONObject return null, so
							// optString throws and the NullPointerException branch flags the
							// error; a missing value instead yields an empty string.
							JSONObject jo = new JSONObject(new String(httpResult));
							resultInfo = jo.optJSONObject("points").optString("value");
						} catch (JSONException e) {
							error = true;
						} catch (NullPointerException e) {
							error = true;
						}
					}
					else if (to.getCallerId().equalsIgnoreCase("tbl_activity"))
					{
						if (to.getSave())
						{
							if (to.getPage() == 1)
								dDBmain.delete("tbl_activity", "function=?", new String[]{String.valueOf(to.getID())});
							else
								dDBmain.delete("tbl_activity", "function=? and page=?", new String[]{String.valueOf(to.getID()), String.valueOf(to.getPage())});
							
							ActivityParser actParser = new ActivityParser(httpResult);
							actParser.parseNSave(dDBmain, to);
							resultInfo = String.valueOf(actParser.getTotalPage());
						}
					}
					else if (to.getCallerId().equalsIgnoreCase("5"))
					{
						resultInfo = new String(httpResult);
					}
				}
				else error = true;
				
			}
			catch (Exception e) 
			{
				// Any parser or database failure sets the error flag but still lets the broadcast
				// go out.
				error = true;
			}

			try 
			{
				Intent i;
				PendingIntent pi;
	
				i = new Intent();
				i.putExtra(HttpDefault.TAG_RESPONSE, httpResult);
				// Despite its key name, this extra carries the boolean error flag, not an HTTP
				// status.
				i.putExtra(HttpDefault.TAG_RESPONSE_CODE, error);
				i.putExtra(HttpDefault.TAG_MODIFIED, isSame);
				i.putExtra(HttpDefault.TAG_MODE, to.getID());
				i.putExtra(HttpDefault.TAG_INFO, resultInfo);
				i.putExtra(HttpDefault.TAG_TOTAL_DATA, totalData);
	
				// The caller id is used as the broadcast action; send() merges the extras of i
				// into it and passes the action id as the result code.
				pi = PendingIntent.getBroadcast(to.getContext(), 1, new Intent(to.getCallerId()), 0);
				pi.send(to.getContext(), to.getActionId(), i);
			} 
			catch (Exception e){}
		}
		
		// Releases the slot claimed in the constructor so the dispatcher can start another worker.
		urlConn.removeRunThread(); // Menghapus thread runtime
	}
	

	public void connectPostInfo(){
		HttpURLConnection conn = null;
		try
		{
			// Non-null file bytes switch the request to multipart; the content string is written
			// first, then the bytes, then the closing boundary line.
			byte[] dataArray = to.getFile();
			
			String boundary = "---------------------------106085161813028776542071695897";
			URL url = new URL(to.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoInput(true);
			conn.setDoOutput(true);		
			conn.setUseCaches(false);
			conn.setRequestMethod(HttpDefault.HTTP_METHOD_POST);
			
			if (dataArray != null)
				conn.setRequestProperty(HttpDefault.HEADER_CONTENT_TYPE, HttpDefault.HEADER_CONTENT_TYPE_MULTIPART_FORM_DATA+";boundary="+boundary);
			else
				conn.setRequestProperty(HttpDefault.HEADER_CONTENT_TYPE, HttpDefault.DEFAULT_CONTENT_TYPE);
			
			conn.setRequestProperty(HttpDefault.HEADER_USER_AGENT, HttpDefault.HEADER_USER_AGENT_VALUE);
			
			if (to.getAuthentication() != null && !to.getAuthentication().equals(""))
				conn.setRequestProperty(HttpDefault.HEADER_AUTHENTICATION, "Basic "+to.getAuthentication());

			// No opening boundary or part headers are written here, so any the body needs must
			// come from the content string.
			DataOutputStream printout = new DataOutputStream(conn.getOutputStream());

			// A null content throws here; the catch leaves httpResult null, which run() reports as
			// an error.
			printout.write(to.getContent().getBytes("UTF-8"));
			printout.writeBytes("\r\n");

			if (dataArray != null)
				printout.write(dataArray);
			printout.writeBytes("\r\n-----------------------------106085161813028776542071695897--\r\n");

			printout.flush();
			printout.close();
			
			InputStream inStream;
			// On a non-200 reply the error stream is read instead, so the body is still kept and
			// run() treats it as data.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				inStream = conn.getInputStream();
			else
				inStream = conn.getErrorStream();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[256];
			int rd;
			
			String zip = conn.getHeaderField("content-encoding");
			if (zip != null && zip.equals("gzip"))
			{
				GZIPInputStream gz = new GZIPInputStream(inStream);
				while ((rd = gz.read(buf,0,256)) != -1) 
				{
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
			httpResult = buf;
			inStream.close();
			conn.disconnect();

		} 
		catch (Exception e) 
		{
			if (conn != null)
				conn.disconnect();
		}	
	}


	private void connectPost()
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(to.getUrl());
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);		
			connection.setUseCaches(false);

			connection.setRequestMethod(HttpDefault.HTTP_METHOD_POST);
			connection.setRequestProperty(HttpDefault.HEADER_USER_AGENT, HttpDefault.HEADER_USER_AGENT_VALUE);
			connection.setRequestProperty(HttpDefault.HEADER_ACCEPT, HttpDefault.HEADER_ACCEPT_VALUE);
			if (to.getContentType() != null && !to.getContentType().equals(""))
				connection.setRequestProperty(HttpDefault.HEADER_CONTENT_TYPE, to.getContentType());
			else 
				connection.setRequestProperty(HttpDefault.HEADER_CONTENT_TYPE, HttpDefault.DEFAULT_CONTENT_TYPE);

			if (to.getSession() != null && !to.getSession().equals(""))
				connection.setRequestProperty(HttpDefault.HEADER_SESSION, to.getSession());

			// With no content nothing is written, and Content-Length is set only when a body is
			// sent, from its UTF-8 byte count.
			if (to.getContent() != null && !to.getContent().equalsIgnoreCase(""))
			{
				byte[] content = to.getContent().getBytes("UTF-8");
				connection.setRequestProperty(HttpDefault.HEADER_CONTENT_LENGTH, ""+content.length);
				
				DataOutputStream printout = new DataOutputStream(connection.getOutputStream());
				printout.write(content);
				printout.flush();
				printout.close();
			}

			InputStream inStream;
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				inStream = connection.getInputStream();
			else
				inStream = connection.getErrorStream();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[256];
			int rd;
			
			String zip = connection.getHeaderField("content-encoding");
			if (zip != null && zip.equals("gzip"))
			{
				GZIPInputStream gz = new GZIPInputStream(inStream);
				
				while ((rd = gz.read(buf,0,256)) != -1) 
				{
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
			httpResult = buf;
			inStream.close();
			connection.disconnect();
		}
		catch (Exception e) 
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
