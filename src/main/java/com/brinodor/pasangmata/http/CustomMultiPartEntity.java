/*
 * Counts the bytes of the multipart body as the parent class writes it. Each stream handed to
 * writeTo is wrapped in a filter that forwards the data first and then adds it to a running total.
 * A write that throws leaves both the total and the listener untouched. Each writeTo call starts a
 * fresh counter at zero.
 */
package com.brinodor.pasangmata.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that reports upload progress: the listener gets the total number of bytes
 * written so far after every write.
 */
public class CustomMultiPartEntity extends MultipartEntity
{
	public static interface ProgressListener
	{
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, final ProgressListener listener)
	{
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException
	{
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	private static class CountingOutputStream extends FilterOutputStream
	{
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener)
		{
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		/**
		 * Overriding the array write stops FilterOutputStream from splitting it into single-byte
		 * writes. For example, writes of 4096 and then 1000 bytes report 4096 and then 5096.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException
		{
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
