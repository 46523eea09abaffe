/*
 * Contract for a singly linked node that stores and returns its successor.
 */
package app.bytes;

public interface Linked
{
  void setNext(Linked node);
  
  Linked getNext();
}
