package it.medieval.library.io;

import java.io.InputStream;

/**
 ** This abstract class extends {@link java.io.InputStream} making possible to
 ** implement a new read method, {@link #nextData()}, that must supply input
 ** byte streams for the implemented stream, while methods {@link #read()},
 ** {@link #read(byte[])}, {@link #read(byte[], int, int)} and {@link #skip(long)}
 ** are provided. This class is thought for caching input from other streams
 ** for manipulation and restore purposes: the inner position pointer
 ** ("{@link #getCurrent}()" method) can be reset or "rewinded" to its prior
 ** reads. To represent the current data in the inner buffer, fields "buf",
 ** "buf_pos" and "buf_len" are used.
 **/

public class ACachedInputStream extends InputStream
{
	/** Shared string for a negative offset or length parameter ("{@value} "). **/
	private static final String NEGATIVE_PARM = "Negative \"off\" or \"len\" parameter.";

	/** Shared string for a null input array ("{@value} "). **/
	private static final String NULL_ARRAY = "Input array is null.";

	/** Shared string for an offset plus length beyond the input array size ("{@value} "). **/
	private static final String OUT_OF_BOUNDS = "\"off + len\" greater than input buffer size.";

	/** The current data to read from byte array. **/
	protected byte[] buf;

	/** The current data pointer to cache byte array (modified by overloaded {@link #read()}/{@link #read(byte[], int, int)} and method {@link #nextData}). **/
	protected int buf_pos;

	/** The length available in current cache byte array. **/
	protected int buf_len = -1;

	/** The current total reads counter (computed in "read" methods).**/
	protected int current;

	/** The end of stream flag (computed in "nextData" method). **/
	protected boolean finished;

	/** Clears the cache reads (by a workaround), setting to zero the current cache read position. **/
	public final synchronized void rewindCache()
	{
		// Only the bytes read from the current buffer are taken back from the counter, so
		// rewinding twice without a read subtracts nothing the second time; with no buffer loaded
		// (buf_len -1) nothing is subtracted.
		if (buf_len != -1 && buf_pos > 0) current -= buf_pos;
		buf_pos = 0;
	};

	/** Returns the inner pointer (cumulative size of all read data). **/
	public final synchronized int getCurrent()
	{
		return(current);
	};

	/** Returns status of end of stream reception (flag "finished"). **/
	public final synchronized boolean eos()
	{
		return(finished);
	};

	/** Closes this input stream and frees all related resources. Any further call to {@link #read} method will result in an immediate end of stream response. **/
	@Override public synchronized void close() throws java.io.IOException
	{
		invalidate();
		finished = true;
	};

	/** Skips the specified number of input bytes, returning the actual skipped amount. **/
	@Override public final long skip(long n) throws java.io.IOException
	{
		int nn, avail, skipped;

		if (!eos() && n > 0)
		{
			// The mask keeps only the low 31 bits of the count, so a request above
			// Integer.MAX_VALUE is cut to those bits (for example 0x1_0000_0005 skips at most 5
			// bytes).
			nn = (int)(0x7FFF_FFFFL & n);
			skipped = 0;

			while (nn > 0)
			{
				// The lock is taken per chunk, so other threads may read between chunks of one
				// skip.
				synchronized(this)
				{
					// An empty or fully consumed buffer is refilled first; when no more data
					// comes, the loop stops and returns the bytes skipped so far.
					if (mustConsume() && !nextData()) break;

					// The step is capped at what remains in the buffer: with buf_len 100, buf_pos
					// 40 and nn 200, 60 bytes are skipped in this pass.
					if (nn <= (avail = buf_len - buf_pos)) avail = nn;

					nn -= avail;
					skipped += avail;
					buf_pos += avail;
					current += avail;
				};
			};

			return(skipped);
		}
		else
			return(0);
	};

	/** Reads the next byte of data from this input stream by the inner cache buffer. **/
	@Override public final synchronized int read() throws java.io.IOException
	{
		// After close or end of stream this returns -1 at once, without calling nextData.
		if (eos() || (mustConsume() && !nextData())) return(-1);
		current++;
		// The mask turns signed bytes into 0..255, so a byte -1 is returned as 255 and never
		// confused with end of stream.
		return(buf[buf_pos++] & 0xFF);
	};

	/** Reads some number of bytes from the input stream. **/
	@Override public final int read(byte[] b) throws java.io.IOException
	{
		// A null array passes length -1, which reaches the null check below and throws
		// NullPointerException.
		return(read(b, 0, (b != null ? b.length : -1)));
	};

	/** Reads up to "len" bytes of data from this input stream into an array of bytes starting at the given offset. **/
	@Override public final int read(byte[] b, int off, int len) throws java.io.IOException
	{
		int readen, avail;

		// End of stream is checked before the arguments, so invalid arguments at end of stream
		// return -1 without throwing.
		if (eos()) return(-1);
			else if (len == 0) return(0);

		if (b == null) throw new NullPointerException(NULL_ARRAY);
			else if (off < 0 || len < 0) throw new IndexOutOfBoundsException(NEGATIVE_PARM);
			else if ((off + len) > b.length) throw new IndexOutOfBoundsException(OUT_OF_BOUNDS);

		readen = 0;

		while (len > 0)
		{
			synchronized(this)
			{
				if (mustConsume() && !nextData())
				{
					// End of stream before any byte copied returns -1; after a partial copy the
					// bytes already read are returned.
					if (readen == 0) return(-1);
						else break;
				};

				if (len <= (avail = buf_len - buf_pos)) avail = len;

				System.arraycopy(buf, buf_pos, b, off, avail);

				len -= avail; off += avail;
				readen += avail;
				buf_pos += avail;
				current += avail;
			};
		};

		return(readen);
	};

// -----------------------------------------------------------------------------------------------
//
//                                THIS CLASS MANAGEMENT METHODS
//
// -----------------------------------------------------------------------------------------------

	/** Method to override to supply new input data from which fill the full cache. To indicate the end of stream it can set flag "finished" or throw an exception. **/
	@SuppressWarnings("static-method") protected boolean nextData() throws java.io.IOException
	{
		// The base version returns true without loading anything, so subclasses must fill buf and
		// set buf_len, or the read methods would index an empty buffer.
		return(true);
	};

// -----------------------------------------------------------------------------------------------
//
//                                    PRIVATE METHODS SECTION
//
// -----------------------------------------------------------------------------------------------

	/** Marks the internal byte buffer as empty, forcing next read request to call "nextData" method. **/
	protected final synchronized void invalidate()
	{
		buf_pos = 0;
		// A length of -1 marks no loaded data, which both mustConsume and rewindCache test.
		buf_len = -1;
	};

	/** Returns whether new data should be consumed from "nextData" method. **/
	private final synchronized boolean mustConsume()
	{
		// A null buffer, an invalidated buffer (buf_len -1) or a fully read one all call for
		// nextData.
		return(buf == null || buf_len == -1 || buf_pos >= buf_len);
	};
};
