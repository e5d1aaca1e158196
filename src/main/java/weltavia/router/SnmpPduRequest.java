/*
 * Builds SNMPv1 get and get-next request packets in BER form. Each OID is encoded with encodeOid
 * and queued with addEntry; buildPacket then wraps the queue in the message and PDU headers and
 * returns bytes, and reset empties the queue. Strings act as byte buffers, one byte value per
 * char, and totalLength sums the queued entry lengths.
 */
package weltavia.router;

/**
 * Multiple items request
 */
public class SnmpPduRequest
{
  public int      totalLength;
  public String   []entries;

  public SnmpPduRequest ()
  {
      totalLength = 0;
      entries = new String [0];
  }
  
  public boolean addEntry (String strEntry)
  {
      boolean retVal = false;
      
      // Accepts only strings shaped like encodeOid output: more than 4 chars, starting with the
      // sequence tag 0x30 (the char '0') and a one-byte length equal to the remaining chars, e.g.
      // 8 chars with length 6 for 1.3.6. A rejected entry leaves the queue and totalLength
      // unchanged.
      if (4 < strEntry.length () && '0' == strEntry.charAt (0) && strEntry.length () - 2 == strEntry.charAt (1))
      {
          int newCount = entries.length + 1;
          
          String []tmpEntries = entries;
          entries = new String [newCount];
          
          for (int i = 0; i < newCount - 1; ++i)
              entries [i] = new String (tmpEntries [i]);
          
          entries [newCount - 1] = strEntry;
          totalLength += strEntry.length ();
          
          retVal = true;
      }
      
      return retVal;
  }
  
  /**
   * Encode integer values.
   * @param intVal Integer value
   */
  private String encodeInteger (int intVal)
  {
      StringBuffer strRet = new StringBuffer ();
      
      // Negative values yield an empty string; others get tag 2, a byte count of 1 to 4 and
      // big-endian bytes, so 300 gives 02 02 01 2C.
      if (0 > intVal)
      {
          System.out.println ("Invalid integer - " + intVal);
      }
      else if (0xFF >= intVal)
      {
          strRet.append ((char)2);
          strRet.append ((char)1);
          strRet.append ((char)(intVal & 0xFF));
      }
      else if (0xFFFF >= intVal)
      {
          strRet.append ((char)2);
          strRet.append ((char)2);
          strRet.append ((char)(intVal >> 8 & 0xFF));
          strRet.append ((char)(intVal & 0xFF));
      }
      else if (0xFFFFFF >= intVal)
      {
          strRet.append ((char)2);
          strRet.append ((char)3);
          strRet.append ((char)(intVal >> 16 & 0xFF));
          strRet.append ((char)(intVal >> 8 & 0xFF));
          strRet.append ((char)(intVal & 0xFF));
      }
      else if (Integer.MAX_VALUE >= intVal)
      {
          strRet.append ((char)2);
          strRet.append ((char)4);
          strRet.append ((char)(intVal >> 24 & 0xFF));
          strRet.append ((char)(intVal >> 16 & 0xFF));
          strRet.append ((char)(intVal >> 8 & 0xFF));
          strRet.append ((char)(intVal & 0xFF));
      }
      
      return strRet.toString ();
  }
  
  private String encodeLength (int length)
  {
      StringBuffer strRet = new StringBuffer ();
      
      // Up to 127 takes one byte, up to 255 takes 0x81 plus one byte, and up to 65535 takes 0x82
      // plus two bytes, so 300 gives 82 01 2C; negative or larger lengths yield an empty string.
      if (0 > length)
      {
          System.out.println ("Invalid length, negative - " + length);
      }
      else if (0x7F >= length)
      {
          strRet.append ((char)length);
      }
      else if (0xFF >= length)
      {
          strRet.append ((char)0x81);
          strRet.append ((char)(length & 0xFF));
      }
      else if (0xFFFF >= length)
      {
          strRet.append ((char)0x82);
          strRet.append ((char)(length >> 8 & 0xFF));
          strRet.append ((char)(length & 0xFF));
      }
      else
      {
          System.out.println ("Invalid length, too long - " + length);
      }
      
      return strRet.toString ();
  }
  
  private String encodeOctetString (String str)
  {
      StringBuffer strRet = new StringBuffer ();
      int length = str.length ();
      
      // The community must have 1 to 255 chars, or nothing is appended for it.
      if (0 >= length)
      {
          System.out.println ("Invalid octet string - " + str);
      }
      else if (0xFF < length)
      {
          System.out.println ("Octet string too long - " + length + " - " + str);
      }
      else
      {
          strRet.append ((char) 4);
          strRet.append (encodeLength (length));
          strRet.append (str);
      }
      
      return strRet.toString ();
  }

    public void logHex (String str)
    {
        StringBuffer sblog = new StringBuffer ("SnmpRequest pdu " + str.length () + ": ");

        for (int i = 0; i < str.length (); ++i)
        {
            String hex = new String ("0123456789ABCDEF");

            sblog.append (hex.charAt (((str.charAt (i) >> 4) & 0xF)));
            sblog.append (hex.charAt ((str.charAt (i) & 0xF)));
        }

        SnmpSession.log (true, sblog.toString ());
    }

    private byte[] encodeBase128 (int value)
  {
      // First count the required number of bytes
      int count = 1;

      for (int i = value; true; ++count)
      {
          i = (int)Math.floor (i / 128);

          if (0 >= i)
              break;
      }

      // Encode base-128 digits, all but the last with the high bit set
      byte [] bytes = new byte [count];
      // The digit count above comes from repeated division by 128; the last digit keeps its high
      // bit clear and earlier ones get 128 added, so 8072 becomes 0xBF 0x08.
      bytes [count - 1] = (byte) (value % 128);
      value = (int)Math.floor (value / 128);

      for (int i = count - 2; i >= 0; --i)
      {
          bytes [i] = (byte) (value % 128 + 128);
          value = (int)Math.floor (value/128);
      }

      return bytes;
  }

  /** Build packet */
  public byte [] buildPacket (String community, int reqId, boolean isGetRequest)
  { 
      StringBuffer strRet = new StringBuffer ();
      
      // Version 0 and the community follow; the outer length is inserted at startOuter once
      // everything after it is built.
      strRet.append ((char) 0x30); // Sequence
      int startOuter = strRet.length ();
      strRet.append (encodeInteger (0)); // Use SNMPv1
      strRet.append (encodeOctetString (community)); // Community
      
     strRet.append ((char) (isGetRequest ? 160 : 161)); // Get request or get next request
      int startInner = strRet.length ();
      strRet.append (encodeInteger (reqId)); // Request ID
      strRet.append (encodeInteger (0)); // Error status
      strRet.append (encodeInteger (0)); // Error index
      strRet.append ((char) 0x30); // Sequence
      strRet.append (encodeLength (totalLength));
      
      for (int i = 0; i < entries.length; ++i)
          strRet.append (entries [i]);
      
      // The inner length goes in first, because inserting the outer one first would shift
      // startInner, and the outer length must count the inner length bytes. The binding list
      // length written before the entries comes from totalLength, not from the entries array.
      strRet.insert (startInner, encodeLength (strRet.length () - startInner)); // now fix inner length
      strRet.insert (startOuter, encodeLength (strRet.length () - startOuter)); // and fix outer length

      byte [] bytes = new byte [strRet.length ()];

      for (int i = 0; i < bytes.length; ++i)
          bytes [i] = (byte) (strRet.charAt (i) & 0xFF);
      
      return bytes;
  }

    /** Encode OID */
  public String encodeOid (SnmpMibOid oid)
  {StringBuffer buf = new StringBuffer (48);

   // Both length slots start as 0 and are patched last with a single char each, at start - 1 and
   // size - 1, so they hold the short one-byte form.
   buf.append ((char) 0x30);			// Generic header
   buf.append ((char) 0);
   int start = buf.length ();

   buf.append ((char) 6); // Object identifier
   buf.append ((char) 0);
   int size = buf.length ();
   int offs = 0;

   // Arcs 0 and 1 share one byte as arcs[0]*40 + arcs[1], so 1.3 gives 43; an OID with fewer than
   // two arcs writes its arc count instead.
   if (oid.length >= 2)
    {// First two arcs are packed into one byte
     buf.append ((char) (oid.arcs [0] * 40 + oid.arcs [1]));
     offs = 2;
    }
   else
    {buf.append ((char) oid.length);
    }

   
   int token;
   for (int i = offs; i < oid.length; ++i)
    {
	token = oid.arcs [i];
	// Arcs of 128 or more need several base-128 bytes.
	if (128 <= token)
	{
	    byte [] bytes = encodeBase128 (token);
		    
	    for (int j = 0; j < bytes.length; ++j)
		buf.append ((char) bytes [j]);
	}
	else
	    buf.append ((char) token);
    }

   buf.setCharAt (size - 1, (char) (buf.length () - size));
   // Each binding carries a NULL value, tag 5 with length 0.
   buf.append ((char) 5); // Null value
   buf.append ((char) 0);
   buf.setCharAt (start - 1, (char) (buf.length () - start));

   return buf.toString ();
 }

    /** Remove all entries */
  public void reset()
  {
      totalLength = 0;
      entries = new String [0];
  }
}
