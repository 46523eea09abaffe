/*
 * Defines a final checked exception that signals badly formatted data; it extends Exception rather
 * than RuntimeException, so any method that throws it must declare it, and callers must catch or
 * propagate it.
 */
package it.medieval.library.exception;

//± ==============================================================================================================
//± DataFormatException -----------------------------------------------------------------------------------------
//± ==============================================================================================================

/**
 * Exception thrown to indicate that data format is wrong.
 * 
 * @see it.medieval.library.exception
 */
public final class DataFormatException extends Exception {

   //± DataFormatException() --------------------------------------------------------------------------

   public DataFormatException() { }

   //± DataFormatException(...) -----------------------------------------------------------------------

   public DataFormatException(final String message) {
      // Passes the text to Exception so that getMessage returns it, while the no-argument
      // constructor leaves the message null.
      super(message);
   }

}
