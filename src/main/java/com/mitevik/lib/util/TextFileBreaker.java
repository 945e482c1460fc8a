package com.mitevik.lib.util;

import com.mitevik.lib.io.ExFileOutputStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Helper class that breaks long lines of a text into several lines.
 */
public class TextFileBreaker
{

   public static void main(String[] args)
   {
      if( args.length != 3 )
      {
         System.out.println( "Usage:" );
         System.out.println( "java com.mitevik.lib.util.TextFileBreak infile outfile linelength" );
      }
      else try
      {
         int zLineLength = Integer.parseInt( args[ 2 ] );
         breakFile( args[ 0 ], args[ 1 ], zLineLength );
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   private TextFileBreaker() { }
   
   /**
    * Breaks lines longer than pLineLength into multiple lines at the last space within the nominal line length,
    * or at the first space after it if there is none.
    * @param pSourceFileName source file
    * @param pDestFileName dest file
    * @param pLineLength desired max line length
    */
   public static void breakFile( String pSourceFileName, String pDestFileName, int pLineLength )
   throws IOException
   {
      BufferedReader zReader = new BufferedReader( new FileReader( pSourceFileName ));
      try
      {
         PrintWriter zWriter = new PrintWriter(new ExFileOutputStream(pDestFileName));
         try
         {
            breakLines( zReader, zWriter, pLineLength );
         }
         finally
         {
            zWriter.close();
         }
      }
      finally
      {
         zReader.close();
      }
   }
   
   public static String breakString(String pString, int pLineLength)
   {
      BufferedReader zReader = new BufferedReader( new StringReader( pString));
      StringWriter zSWriter = new StringWriter();
      PrintWriter zWriter = new PrintWriter(zSWriter);
      // Neither StringReader nor a PrintWriter over a StringWriter throws IOException here.
      try { breakLines( zReader, zWriter, pLineLength ); } catch (IOException _ignore) {}
      return zSWriter.toString();
   }
   
   /**
    * Breaks lines from pIn and writes result to pOut
    */
   private static void breakLines( BufferedReader pIn, PrintWriter pOut, int pLineLength )
   throws IOException
   {
      String zLine;
      while( ( zLine = pIn.readLine()) != null )
      {
         while( zLine.length() > pLineLength )
         {
            // The search runs backwards from index pLineLength, so a space exactly there counts.
            // Example with length 5: "aaa bbb ccc" gives "aaa", "bbb", "ccc".
            int zBreakPos = zLine.lastIndexOf( ' ', pLineLength );
            // With no space in the first pLineLength + 1 characters, the line breaks at the next
            // space and comes out longer than pLineLength.
            if( zBreakPos == -1 ) zBreakPos = zLine.indexOf( ' ', pLineLength );
            if( zBreakPos == -1 )
            {
               // A line with no space left is written whole, unbroken.
               break;
            }
            else
            {
               pOut.println( zLine.substring( 0, zBreakPos ));
               // The space at the break is dropped.
               zLine = zLine.substring( zBreakPos + 1 );
            }
         }
         // Output lines end with the platform line separator.
         pOut.println( zLine );
      }
   }
   
}
