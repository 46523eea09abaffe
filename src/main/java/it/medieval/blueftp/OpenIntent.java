/*
 * Pairs a file to open with two prepared intents, and passes an input stream on the source file
 * between threads through this object's monitor. The stream field is in one of three states: null
 * when not yet opened or after callClose, the ERROR sentinel after a failure or terminate, or an
 * open stream. openInputStream opens it at most once, while waitInputStream and waitClose block
 * until another method changes the state. Every method that changes the state calls notify.
 */
package it.medieval.blueftp;

import android.content.Intent;

import it.medieval.library.file.FileItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class OpenIntent {

	/**
	 * One-byte sentinel compared only by identity, marking a failed or terminated stream.
	 */
	public static final InputStream	ERROR	= new ByteArrayInputStream( new byte[ 1 ] );
	
	public final int				group;	// File group of the source file
	public final String				mime;	// MIME type of the source file
	public final FileItem			source;	// Source file					
	public final FileItem			launch;	// File to launch in the external application
	public final Intent				temporary;
	public final Intent				streaming;
	private InputStream				is;
	
	
	public OpenIntent( int group, String mime, FileItem source, FileItem launch, Intent temporary, Intent streaming ) {
		this.is        = null;
		this.group     = group;
		this.mime      = mime;
		this.source    = source;
		this.launch    = launch;
		this.temporary = temporary;
		this.streaming = streaming;
	}
	
	
	public final synchronized void terminate() {
		try {
			if( is != null && is != ERROR ) {
				is.close();
			}
		} catch( Throwable e ) {
			// Do nothing.
		} finally {
			is = ERROR;
			notify();
		}
	}
	
	
	public final synchronized void waitClose() {
		if( is != null && is != ERROR ) {
			try {
				// A single wait, not a loop: it returns after the next notify from any method
				// here, even if the stream is still open.
				wait();
			} catch( InterruptedException e ) {
				// Do nothing.
			}
		}
	}
	
	
	public final synchronized boolean callClose( InputStream is ) {
		try {
			if( this.is == is ) {
				try {
					this.is.close();
				} finally {
					// Cleared even when close throws, in which case the outer catch returns false.
					this.is = null;
				}
				return true;
			}
			return false;
		} catch( Throwable e ) {
			return false;
		} finally {
			notify();
		}
	}
	
	
	public final synchronized boolean testInputStream() {
		return( is != ERROR );
	}
	
	
	public final synchronized InputStream waitInputStream() {
		if( is == null ) {
			try {
				wait();
			} catch( InterruptedException e1 ) {
				// Do nothing
			}
		}
		
		// Gives null both for ERROR and when woken while the stream is still null.
		return( ( is != ERROR ) ? is : null );
	}
	
	
	public final synchronized void nullInputStream() {
		try {
			this.is = ERROR;
		} finally {
			notify();
		}
	}
	
	
	public final synchronized boolean openInputStream() {
		try {
			if( is == null ) {
				is = source.getFileSystem().openInputStream( source.getPathname(), source.getFilename(), source.getSize() ); 
			}
		} catch( Throwable e ) {
			is = ERROR;
		} finally {
			notify();
		}
		
		return( is != null && is != ERROR );
	}
}
