/*
 * Plain mutable holder for one request's settings, with no checks or locking. Fields start null or
 * zero, except the three flags: save and reload start false and deleteDB starts true. TopikParser
 * reads callerId, ID and page from it when it saves rows.
 */
package com.brinodor.pasangmata.http;

import android.content.Context;

/**
 * One queued request: filled by URLConnectionReceiver from the broadcast extras, run by
 * ThreadPoolSlave and read by the parsers when they save the response.
 */
public class ThreadPoolObject
{
	private Context context;
	/**
	 * TopikParser inserts its rows into the table with this name, such as tbl_topik.
	 */
	private String callerId;
	private int actionId;
	private String url;
	private String method;
	/**
	 * Written to the page column of each saved row; SendKontribusi reads topics cached under page
	 * 0.
	 */
	private int page;
	private boolean save = false;
	private boolean deleteDB = true;
	private boolean reload = false;
	/**
	 * Saved into the function column, which readers match on; for example, SendKontribusi looks up
	 * topics stored under latest?limit=0.
	 */
	private String ID;
	private String authentication;
	private String content;
	private byte[] file;
	private String contentType;
	private String session;

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public String getCallerId()
	{
		return callerId;
	}

	public void setCallerId(String callerId)
	{
		this.callerId = callerId;
	}

	public int getActionId()
	{
		return actionId;
	}

	public void setActionId(int actionId)
	{
		this.actionId = actionId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public boolean getSave()
	{
		return save;
	}

	public void setSave(boolean save)
	{
		this.save = save;
	}

	public boolean isDeleteDB()
	{
		return deleteDB;
	}

	public void setDeleteDB(boolean deleteDB)
	{
		this.deleteDB = deleteDB;
	}

	public void setReload(boolean reload)
	{
		this.reload = reload;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	public String getAuthentication()
	{
		return authentication;
	}

	public void setAuthentication(String authentication)
	{
		this.authentication = authentication;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public byte[] getFile()
	{
		return file;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show up here.
	 */
	public void setFile(byte[] file)
	{
		this.file = file;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Nothing sets a session, so this stays null and no Cookie header is sent.
	 */
	public String getSession()
	{
		return session;
	}
}
