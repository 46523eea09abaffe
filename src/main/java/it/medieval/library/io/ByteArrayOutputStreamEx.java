package it.medieval.library.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 ** This extension to {@link java.io.ByteArrayOutputStream} class can be used
 ** to obtain inner storage byte array (the internal "buf" field) and the
 ** actual stored data size (the internal "count" field). Consider that to
 ** obtain the stored data as array of bytes you must use {@link #getInternalBuffer()}
 ** but also {@link java.io.ByteArrayOutputStream#size()}: so the way to use
 ** this class is to use functions {@link #getInputStream()} and function
 ** {@link java.io.ByteArrayInputStream#available()}. Alternatively you can
 ** "rebase" the variables when data is actually the whole buffer.
 ** See {@link java.io.ByteArrayOutputStream} class for other informations.
 **/

public class ByteArrayOutputStreamEx extends ByteArrayOutputStream
{
	/** Creates a new byte array output stream, with a buffer capacity of thirty-two bytes. **/
	public ByteArrayOutputStreamEx()
	{
		super();
	};

	/** Creates a new byte array output stream, with a buffer capacity of the specified size, in bytes. **/
	public ByteArrayOutputStreamEx(int size)
	{
		super(size);
	};

// -----------------------------------------------------------------------------------------------
//
//                   FUNCTIONS TO ACCESS THE INTERNAL "buf" NON-RE-ALLOCATED FIELD
//
// -----------------------------------------------------------------------------------------------

	/** Returns the internal byte array buffer (non-cloned or re-allocated). **/
	public final byte[] getInternalBuffer()
	{
		// The returned array is the live storage: it may be longer than size(), and a later write
		// that grows the stream swaps in a new array, leaving this one stale.
		return(this.buf);
	};

	/** Returns a new {@link java.io.ByteArrayInputStream} from internal buffer. **/
	public final ByteArrayInputStream getInputStream()
	{
		// The input stream covers only the count bytes written so far and shares the array, so
		// later writes within capacity are visible to it.
		return(new ByteArrayInputStream(this.buf, 0, this.count));
	};
};
