/*
 * Converts an int to an Integer through autoboxing.
 */
package app.bytes;

public class IntBoxing 
{
  public static Integer box(int primitive)
  {
    return primitive;
  }
}
