/*
 * Checked I/O exception whose package-private factory methods each build an instance carrying one
 * message from a table decoded once when the class loads. The static initializer XORs every
 * character of each entry with a key that cycles through five values by position, interns each
 * result and then stores the finished table. Each factory picks its message by a fixed index, and
 * the indexes do not follow the order of the methods.
 */
package com.google.b.a;

import java.io.IOException;

public final class j
  extends IOException
{
  private static final String[] a;
  
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      // XOR-decodes the message texts; the first character is always processed
      do
      {
        int key;
        // The key repeats every five characters; for example position 7 gives 7 % 5 = 2, so key 6
        // is applied.
        switch (position % 5)
        {
        case 0: 
          key = 113;
          break;
        case 1: 
          key = 118;
          break;
        case 2: 
          key = 6;
          break;
        case 3: 
          key = 61;
          break;
        default: 
          key = 118;
        }
        chars[position] = ((char)(key ^ chars[position]));
        position++;
      } while (position < chars.length);
      decoded[index] = new String(chars).intern();
    }
    a = decoded;
  }
  
  public j(String message)
  {
    super(message);
  }
  
  static j a()
  {
    return new j(a[2]);
  }
  
  static j b()
  {
    return new j(a[7]);
  }
  
  static j c()
  {
    return new j(a[3]);
  }
  
  static j d()
  {
    return new j(a[4]);
  }
  
  static j e()
  {
    return new j(a[5]);
  }
  
  static j f()
  {
    return new j(a[1]);
  }
  
  static j g()
  {
    return new j(a[6]);
  }
  
  static j h()
  {
    return new j(a[0]);
  }
}
