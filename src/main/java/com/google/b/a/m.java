/*
 * Unchecked exception whose no-argument constructor passes a single message, decoded once when the
 * class loads by XORing each character with a key that cycles through five values by position.
 */
package com.google.b.a;

import java.util.List;

public final class m
  extends RuntimeException
{
  private static final String b;
  private final List<String> a = null;
  
  static
  {
    char[] chars = "".toCharArray();
    int position = 0;
    // XOR-decodes the message text; the first character is always processed
    do
    {
      int key;
      // Position 6 gives 6 % 5 = 1, so key 37 is applied.
      switch (position % 5)
      {
      case 0: 
        key = 12;
        break;
      case 1: 
        key = 37;
        break;
      case 2: 
        key = 62;
        break;
      case 3: 
        key = 79;
        break;
      default: 
        key = 98;
      }
      chars[position] = ((char)(key ^ chars[position]));
      position++;
    } while (chars.length > position);
    b = new String(chars).intern();
  }
  
  public m()
  {
    super(b);
  }
}
