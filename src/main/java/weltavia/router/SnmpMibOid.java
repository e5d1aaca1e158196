/*
 * Holds an object identifier as an array of int arcs, their count and a text form. Arcs come
 * either from raw bytes, one unsigned arc per byte, or from a dotted string, and toString joins
 * them with dots and no leading dot.
 */
package weltavia.router;

import java.util.StringTokenizer;

/**
 * SNMP MIB object identifier
 */
public class SnmpMibOid
{
  public int    length;
  public int [] arcs;
  public String text;

  public SnmpMibOid ()
  {
      length = 0;
      arcs = new int [0];
      text = new String ();
  }

  public SnmpMibOid (byte [] bytes)
  {

      length = bytes.length;
      arcs   = new int [length];

      for (int i = 0; i < bytes.length; ++i)
          arcs [i] = (bytes [i] & 0xFF);

      text = toString ();
  }

  public SnmpMibOid (String str)
  {text = new String (str);
   // The first character is skipped, so ".1.3.6" gives arcs 1, 3 and 6; a token that fails to
   // parse becomes 0.
   StringTokenizer stk = new StringTokenizer (str.substring(1), ".");
   length = stk.countTokens();
   arcs = new int [length];

   for (int i = 0; i < length; ++i)
    {String tok = stk.nextToken();
     try
     {arcs [i] = Integer.parseInt(tok); }
     catch (NumberFormatException e)
      {System.out.println("SnmpMibOid=" + str + " m_Ids["+ i + "] NumberFormatException");
       arcs [i] = 0;
      }
    }
  }

  @Override
public String toString ()
 {StringBuffer buf = new StringBuffer ();

   for (int i = 0; i < length; ++i)
     buf.append ((i == 0 ? "" : ".") + arcs [i]);

   return buf.toString ();
 }
}
