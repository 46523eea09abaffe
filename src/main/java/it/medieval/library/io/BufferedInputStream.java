package it.medieval.library.io;

import java.io.InputStream;

/**
 ** This {@link InputStream} class provides buffered reading of an external
 ** {@link InputStream} by an internal byte array buffer. The byte buffer
 ** field is declared by the abstract class {@link ACachedInputStream}.
 **/

public final class BufferedInputStream extends ACachedInputStream
{
	/** Shared string for a null InputStream given ("{@value}"). **/
	private static final String NULL_STREAM = "Given InputStream is null.";

	/** Shared string for a zero or negative byte buffer size ("{@value}"). **/
    private static final String BUF_SIZE = "Given buffer size is zero or negative.";

	/** The external buffered stream source object. **/
	private final InputStream input;

	/** Creates a new Buffered input stream with buffered copy of an external input steam. Default buffer size=1024. **/
	public BufferedInputStream(InputStream is) throws NullPointerException, IndexOutOfBoundsException
	{
		this(is, 1024);
	};

	/** Creates a new Buffered input stream with buffered copy of an external input steam. **/
	public BufferedInputStream(InputStream is, int buffer_size) throws NullPointerException, IndexOutOfBoundsException
	{
		// Null source and non-positive size are rejected before any field is set.
		if (is == null) throw new NullPointerException(NULL_STREAM);
			else if (buffer_size <= 0) throw new IndexOutOfBoundsException(BUF_SIZE);

		this.input = is;
		this.buf = new byte[buffer_size];
	};

// -----------------------------------------------------------------------------------------------
//
//                               THIS CLASS OVERRIDDEN METHODS
//
// -----------------------------------------------------------------------------------------------

 	 /** Closes this input stream and the relative external input stream, invalidating also eventual cached data. **/
	 @Override public final void close() throws java.io.IOException
	 {
	 	// The cache is invalidated and marked finished before the wrapped stream is closed, so
	 	// reads return -1 even if closing the source throws.
	 	super.close();

	 	this.input.close();
	 };

	/** Gets the number of bytes available for immediate reading. **/
	@Override public final int available() throws java.io.IOException
	{
		int avail;

		// The count from the source is taken first; cached bytes are added to it below.
		avail = this.input.available();

		synchronized(this)
		{
			// Bytes still cached here are added to the source count.
			avail += (buf_len != -1 ? (buf_len - buf_pos) : 0);
		};

		return(avail);
	};

// -----------------------------------------------------------------------------------------------
//
//                                THIS CLASS MANAGEMENT METHODS
//
// -----------------------------------------------------------------------------------------------

	/** Loads from external input stream the next byte buffer. Returns true, unless the end of stream is reached (flag "finished" would have true). **/
	@Override protected final boolean nextData() throws java.io.IOException
	{
		this.buf_pos = 0;

		// With end of stream, buf_len is left at -1, so later checks treat the buffer as empty; a
		// zero-length read returns true with an empty buffer, and the callers ask again.
		if ((this.buf_len = this.input.read(this.buf)) == -1)
		{
			this.finished = true; return(false);
		}
		else
			return(true);
	};
};
