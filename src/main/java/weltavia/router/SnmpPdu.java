package weltavia.router;

/**
 * SNMP PDU
 */
public class SnmpPdu
{
  private SnmpMibOid m_Oid;
  private int        m_Type;
  private byte []    m_Value;

  public SnmpPdu (SnmpMibOid oid, int type, byte [] value)
  {
    m_Oid   = oid;
    m_Type  = type;
    m_Value = value;
  }
  
  public SnmpPdu (SnmpMibOid oid, int type, int size)
  {
    m_Oid   = oid;
    m_Type  = type;
    m_Value = new byte [size];
  }

  public SnmpPdu (SnmpPdu pdu)
  {
    m_Oid   = pdu.m_Oid;
    m_Type  = pdu.m_Type;
    m_Value = pdu.m_Value;
  }

    /** Get long value */
  public long getLongValue ()
  {
      // An empty value gives -1, which cannot be told apart from a real value of -1.
      long retVal = -1;

      if (m_Value.length > 0)
      {
          retVal = 0;

          for (int i = 0; i < m_Value.length; ++i)
              retVal = retVal * 0x100 + (m_Value [i] & 0xFF);
      }

      return retVal;
  }

    /** Get integer value */
  public int getIntValue ()
  {
      // -1 comes back for a non-Integer type, an empty value or more than 4 bytes.
      int retVal = -1;

      // At most 4 bytes fit in an int
      if (isInteger () && m_Value.length > 0 && 4 >= m_Value.length)
      {
          // Two's complement: a first byte with the high bit set gives a negative value
          retVal = m_Value [0] < 0 ? -1 : 0;

          for (int i = 0; i < m_Value.length; ++i)
              retVal = retVal * 0x100 + (m_Value [i] & 0xFF);
      }

      return retVal;
  }
  
  public String toDottedString ()
  { 
      StringBuffer buf = new StringBuffer ();
      
      for (int i = 0; i < m_Value.length; ++i)
      { 
          int value;   

          // m_Value[i] is byte 
          if (0 <= m_Value [i]) // if m_Value[i] is not negative 
              value = m_Value [i];
          else // Convert negative byte value to int, 256 - |n| and keep low byte only
              value = (m_Value [i] & 0xff);
          
          // Each byte is prefixed with a dot, so bytes 10 0 0 1 give ".10.0.0.1".
          buf.append (".");
          buf.append (value);
      }
      
      return buf.toString ();
  }

    /** Get OID string */
  public String getOidString ()
  {
      StringBuffer buf = new StringBuffer ();

      if (m_Value.length > 0)
      {
          for (int i = 0; i < m_Value.length; ++i)
          {
              int value = m_Value [i] & 0xFF;

              // High bit set and having next byte: combine the base-128 digits into one value
              if ((0x80 == (value & 0x80)) && (i + 1) < m_Value.length)
              {
                  // Each byte adds its low 7 bits until one with a clear high bit ends the arc:
                  // 0xBF 0x08 gives 63*128+8 = 8072.
                  value &= 0x7F;

                  do
                      value = value * 128 + (m_Value [++i] & 0x7f);
                  while ((0x80 == (m_Value [i] & 0x80)) && (i + 1) < m_Value.length);
              }

              buf.append ("" + value + ".");
          }

          // Drops the trailing dot; skipped when the value is empty, so no negative length.
          buf.setLength (buf.length () - 1);
      }

      return buf.toString ();
  }

    /** Get OID */
  public SnmpMibOid getOid ()
  {
    return m_Oid;
  }

    /** Get display value */
  public String getDisplayValue ()
  {StringBuffer buf = new StringBuffer ();

   for (int i = 0; i < m_Value.length; ++i)
    {byte c = m_Value [i];

     // Printable ASCII is kept as is; every other byte shows as two hex digits, 0x0A as "<0A>".
     if (' ' <= c && '~' >= c)
      buf.append ((char) c);
     else
      {String hex = new String ("0123456789ABCDEF");

       buf.append ('<');
       buf.append (hex.charAt ((c >> 4) & 0xF));
       buf.append (hex.charAt (c & 0xF));
       buf.append ('>');
      }
    }

   return buf.toString ();
  }

    /** Get type */
  public int getType ()
  {
    return m_Type;
  }

    /** Get value */
  public byte [] getValue ()
  {
    return m_Value;
  }

    /** Does this PDU have Counter 32 type*/
  public boolean isCounter32 ()
  {
    return hasType (65);
  }

    /** Does this PDU have Octet String */
  public boolean isOctetString ()
  {
      return hasType (4);
  }

    /** Does this PDU have Gauge 32 */
  public boolean isGauge32 ()
  {
      return hasType (66);
  }

    /** Does this PDU have Integer */
  public boolean isInteger ()
  {
      return hasType (2);
  }

    /** Does this PDU have IpAddress */
  public boolean isIpAddress ()
  {
      return hasType (64);
  }

    /** Does this PDU have NULL */
  public boolean isNull ()
  {
      return hasType (5);
  }

    /** Does this PDU have Obj Identifier */
  public boolean isObjectId ()
  {
      return hasType (6);
  }

    /** Does this PDU have Octet String value type */
  public boolean isOctetStringValue ()
  {
      return hasType (4);
  }

    /** Does this PDU have opaque value type */
  public boolean isOpaque ()
  {
      return hasType (68);
  }

    /** Does this PDU have time ticks value type */
  public boolean isTimeTicks ()
  {
      return hasType (67);
  }

    /** Does this PDU have particular type */
  public boolean hasType (int type)
  {
      boolean retVal = false;

      if (type == m_Type)
          retVal = true;

      return retVal;
  }

    /**
     * Writes outside the array are ignored silently.
     */
    public void setValueByte (int location, byte value)
    {
        if (location < m_Value.length && location >= 0)
        {
            m_Value [location] = value;
        }
    }

}
