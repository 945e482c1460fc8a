/*
 * Rewrites each line break in a byte stream, whether CR, LF or CRLF, into either CRLF or a lone
 * LF, chosen once from the requested separator. Conversion works one byte at a time by remembering
 * the previous byte, so a CRLF pair yields one break while CR CR yields two.
 */
package com.mitevik.lib.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter stream to convert linebreak characters.
 */
public class LinebreakFilterOutputStream
    extends FilterOutputStream
{
    public static final String WINDOWS_LINEBREAK = "\r\n";
    private int mPreviousChar;
    private boolean mDoNotConvert;
    private boolean mRequestedIsWindowsLinebreak;

    public LinebreakFilterOutputStream(OutputStream out, String requestedLinebreak)
    {
        super(out);
        // Written data may use any linebreak style whatever the platform separator, so bytes are
        // always converted.
        mDoNotConvert = false;
        // Any requested value other than exactly CRLF produces LF output; a null value throws
        // NullPointerException.
        mRequestedIsWindowsLinebreak = requestedLinebreak.equals(WINDOWS_LINEBREAK);
    }

    @Override
    public void write(int c) throws IOException
    {
        if(mDoNotConvert)
        {
            super.write(c);
        }
        else
        {
            // A CR always emits a break; an LF emits one only when not preceded by CR, so in
            // "a\r\nb" the LF is dropped and one break is written.
            if(c == '\r' || (c == '\n' && mPreviousChar != '\r'))
            {
                if(mRequestedIsWindowsLinebreak)
                {
                    super.write('\r');
                    super.write('\n');
                }
                else
                {
                    super.write('\n');
                }
            }
            else if(c != '\n')
            {
                super.write(c);
            }
            mPreviousChar = c;
        }
    }
}
