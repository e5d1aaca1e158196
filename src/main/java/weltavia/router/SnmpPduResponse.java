/*
 * Parses an SNMPv1 message held in the data buffer into a request ID, error fields and a list of
 * SnmpPdu bindings. parse walks the buffer once through the position cursor, calling small readers
 * for each BER element in order. Every reader checks the shared valid flag first and does nothing
 * once it is false, so the first failing reader's statusMessage is kept. Callers fill data, call
 * parse, then read results through getRequestId and getPdu; getRequestId gives -1 after a failed
 * parse.
 */
package weltavia.router;

import java.util.Date;

/**
 * SNMP pdu Response instance
 */
public class SnmpPduResponse
{
    public byte[]   data;
    public String   statusMessage;

    /**
     * position is the read cursor into data; the other fields hold header values from the last
     * parse.
     */
    private int position, pduType, pduLength, requestId, errorStatus, errorIndex, bindingsLength;
    private String pduTypeName;
    private boolean valid;
    private SnmpPdu[] pdus;

    /**
     * Initialize response buffer
     * @param bufferSize - size of buffer
     */
    public SnmpPduResponse (int bufferSize)
    {
        statusMessage = "Initializing...";
        data = new byte [bufferSize];
        position = 0;
        valid = false;
        pduTypeName = new String ();
        pdus = new SnmpPdu [0];
    }

    /**
     * Returns the next unsigned byte and advances, or 0 without advancing once the parse is
     * invalid or the buffer is exhausted.
     */
    private int readByte ()
    {
  	int retVal = 0;

        if (valid && position < data.length)
        {
            retVal = data [position++] & 0xFF;
        }

  	return retVal;
    }

    private int readInteger (String strField)
    {
        int retVal = 0;

        if (valid)
        {
            // Expects tag 2, then a count of 1 to 4 value bytes that must fit in the buffer. The
            // bytes are combined big-endian without sign extension, so 02 01 FF gives 255. On
            // failure valid is cleared and the count or 0 is returned.
            if (position + 2 < data.length && 2 == readByte ())
            {
                int head = readByte ();

                // Check the integer size against the remaining packet length
                if (!(1 <= head && 4 >= head && position + head - 1 < data.length))
                {
                    retVal = head;
                    valid = false;

                    StringBuffer statBuf = new StringBuffer ();
                    statBuf.append ("Invalid integer in " + strField + " at " + position + " - " + head);
                    statusMessage = statBuf.toString ();
                }
                else
                {
                    retVal = 0;

                    for (int i = 0; i < head; ++i)
                        retVal = (retVal << 8) | readByte ();
                }
            }
            else
            {
                retVal = 0;
                valid = false;

                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid integer in " + strField + " at " + position);
                statusMessage =  statBuf.toString ();
            }
        }

        return retVal;
    }

    private int readLength (String strField)
    {
        if (valid)
        {
            if (position < data.length)
            {
                int head = readByte ();

                // 0x82 means two length bytes follow, 0x81 one, and a byte below 0x80 is the
                // length itself, so 82 01 2C reads as 300. Any other head byte, or too few
                // remaining bytes, clears valid.
                if (0x82 == head && position + 1 < data.length)
                {
                    // 2 bytes length
                    return readByte () * 0x100 + readByte ();
                }
                else if (0x81 == head && position < data.length)
                {
                    // Single byte length
                    return readByte ();
                }
                else if (0x80 > head)
                {
                    return head;
                }
                else
                {
                    valid = false;

                    StringBuffer statBuf = new StringBuffer ();
                    statBuf.append ("Invalid length in " + strField + " at " + position + " - " + head);
                    statusMessage = statBuf.toString ();

                    return head;
                }
            }
            else
            {
                valid = false;

                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid length in " + strField + " at " + position);
                statusMessage = statBuf.toString ();
            }
        }

        return 0;
    }

    private byte[] readBytes (String strField)
    {
        byte[] bytes = new byte [0];

        // Reads an object identifier: tag 6, a single length byte of 1 to 255, then that many raw
        // bytes copied unchanged.
        if (valid)
        {
            // Check the object identifier tag
            if (position + 1 < data.length && 6 == readByte ())
            {
                int length = readByte ();

                if (!(1 <= length && 0xFF >= length && position + length - 1 < data.length))
                {
                    valid = false;
                }
                else
                {
                    // Transfer bytes
                    bytes = new byte [length];

                    for (int i = 0; i < length; ++i)
                        bytes [i] = data [position++];
                }
            }
            else
            {
                valid = false;
            }

            // Do we have an invalid value?
            if (!valid)
            {
                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid octet string in " + strField + " at " + position);
                statusMessage = statBuf.toString ();
            }
        }

        return bytes;
    }

    private String readString (String strField)
    {
        StringBuffer valueBuf = new StringBuffer ();

        // Expects tag 4 and a length from readLength of 1 to 255 that fits in the buffer; each
        // byte is cast to one char of the result.
        if (valid)
        {
            // Check the octet string tag
            if (position + 1 < data.length && 4 == readByte ())
            {
                int length = readLength (strField);

                if (!(1 <= length && 0xFF >= length && position + length - 1 < data.length))
                {
                    valid = false;
                }
                else
                {
                    // Transfer bytes
                    for (int i = 0; i < length; ++i)
                    {
                        valueBuf.append ((char) data [position++]);
                    }
                }
            }
            else
            {
                valid = false;
            }

            // Do we have an invalid value?
            if (!valid)
            {
                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid octet string in " + strField + " at " + position);
                statusMessage = statBuf.toString ();
            }
        }

        return valueBuf.toString ();
    }

    private int readSequence (String strField)
    {
        int retVal = 0;

        if (valid)
        {
            if (position < data.length)
            {
                // Only the sequence tag 0x30 keeps the parse valid; past the end of the buffer a
                // message is set and 0 is returned.
                retVal = readByte ();
                valid = (0x30 == retVal);

                if (!valid)
                {
                    StringBuffer statBuf = new StringBuffer ();
                    statBuf.append ("Invalid sequence in " + strField + " at " + position);
                    statusMessage = statBuf.toString ();
                }
            }
            else
            {
                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid sequence in " + strField + " at " + position + " - past end of buffer");
                statusMessage = statBuf.toString ();
            }
        }

        return retVal;
    }

    /** Get request ID */
    public int getRequestId ()
    {
        // Returns -1 when the last parse failed, including a reply that carried a nonzero error
        // status.
        int retVal = -1;

        if (valid)
            retVal = requestId;

        return retVal;
    }
    
    /** Get pdu instance at particular index */
    public SnmpPdu getPdu (int index)
    {
        // Indexes run from 0 to the number of parsed bindings minus one; others throw
        // ArrayIndexOutOfBoundsException.
        return pdus [index];
    }

    /** Parse PDU */
    public boolean parse ()
    {
  	// Resetting the cursor, flag and array lets the same buffer be refilled and parsed again.
  	position = 0;					// Start at beginning of packet
  	valid = true;					// Optimism rules
  	pdus = new SnmpPdu [0];				// Bindings of an earlier parse are dropped

    // Message header: sequence tag, message length, version and community; their values are
    // discarded and only their validity matters.
    readSequence ("Msg protocol");
    readLength ("Msg length");
    readInteger ("SNMP version");
    readString ("Community");

    if (valid)
    {
        if (valid == position < data.length)
        {
            pduType = readByte ();

            // Only tags 160, 161 and 162 are accepted; any other PDU tag clears valid.
            switch (pduType)
            {
                case 160:
                    pduTypeName = "Get request";
                    break;
                case 161:
                    pduTypeName = "Get next request";
                    break;
                case 162:
                    pduTypeName = "Get response";
                    break;
                default:
                    pduTypeName = "Invalid";
                    valid = false;
            }

            if (!valid)
            {
                StringBuffer statBuf = new StringBuffer ();
                statBuf.append ("Invalid octet string in PDU Type at " + position);
                statusMessage = statBuf.toString ();
            }
        }
    }

    pduLength = readLength ("PDU length");

    // Header details are printed only when the parse has already failed.
    if (!valid)
    {
        System.out.println ("PDU " + pduType + ":" + pduTypeName + " - " + pduLength + " bytes");
    }

    requestId = readInteger ("Request ID");
    errorStatus = readInteger ("Error status");
    errorIndex = readInteger ("Error index");

    if (!valid)
    {
        System.out.println ("Request ID " + requestId + " - Error status " + errorStatus + " - Error index " + errorIndex);
    }

    readSequence ("PDU body protocol");
    bindingsLength = readLength ("PDU body length");

    if (!valid)
    {
        System.out.println ("Variable bindings list - " + bindingsLength + " bytes");
    }

    // Let's parse entries
    int bytesRead, entryNumber = 1;

    // Each pass parses one binding and adds the bytes it consumed to bytesRead, stopping when
    // bindingsLength is reached or a reader fails; entryNumber only labels fields in status
    // messages.
    for (bytesRead = 0; valid && bytesRead < bindingsLength; ++entryNumber)
    {
        int startPosition = position;
        String strEntry = new String ("Entry " + entryNumber);

        readSequence (strEntry + " protocol");
        // The entry length is consumed but not used. The next statement reads, in Java's
        // left-to-right argument order, the OID, then the type byte, then the value length, which
        // sizes the new PDU's value array before its bytes are filled below.
        readLength (strEntry + " length");

        // Create pdu
        SnmpPdu pdu = new SnmpPdu (new SnmpMibOid (readBytes ("PDU OID")), readByte (), readLength ("PDU Entry length"));

        // The loop stops early once valid is false, and the entry is then not added.
        for (int i = 0; valid && i < pdu.getValue ().length; ++i)
            pdu.setValueByte (i, (byte)readByte ());

        if (valid)
        {
            // Copy pdu to pdu array
            SnmpPdu[] tmp = pdus;
            // The array grows by one per entry; the SnmpPdu copy constructor shares the OID and
            // value array, so the stored entries reference the same objects.
            pdus = new SnmpPdu [tmp.length + 1];

            for (int i = 0; i < tmp.length; ++i)
                pdus [i] = new SnmpPdu (tmp [i]);

            pdus [tmp.length] = new SnmpPdu (pdu);
        }

        bytesRead += (position - startPosition);
    }

    // A well-formed reply with a nonzero error status still fails, with statusMessage naming the
    // error code and item index.
    if (valid && errorStatus > 0)
    {
        StringBuffer statBuf = new StringBuffer ();
        statBuf.append ("Error " + errorStatus + " on item " + errorIndex + " - ");

        switch (errorStatus)
        {
            case 1:
                statBuf.append ("Response to large");
                break;
            case 2:
                statBuf.append ("Requested does not exist");
                break;
            case 3:
                statBuf.append ("Bad variable type specified");
                break;
            case 4:
                statBuf.append ("Read-only variable");
                break;
            case 5:
                statBuf.append ("Non-specific error");
                break;
        }

        statusMessage = statBuf.toString ();
        valid = false;
    }

    // Every failure is logged with a timestamp and the final status.
    if (!valid)
        System.out.println (new Date (System.currentTimeMillis ()) + ": SnmpResponse.process() status=" + statusMessage);

    return valid;
  }
}
