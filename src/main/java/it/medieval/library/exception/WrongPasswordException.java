/*
 * Defines a final checked exception that signals a rejected password, so callers of any method
 * declaring it must handle or rethrow it, and no subclass can narrow it further.
 */
package it.medieval.library.exception;

//± ==============================================================================================================
//± WrongPasswordException --------------------------------------------------------------------------------------
//± ==============================================================================================================

/**
 * Exception thrown to indicate that the provided password is wrong.
 * 
 * @see it.medieval.library.exception
 */
public final class WrongPasswordException extends Exception {

   //± WrongPasswordException() -----------------------------------------------------------------------

   public WrongPasswordException() { }

   //± WrongPasswordException(...) --------------------------------------------------------------------

   public WrongPasswordException(final String message) {
      // Stores the text as the detail message returned by getMessage, whereas the no-argument
      // constructor leaves that message null.
      super(message);
   }

}
