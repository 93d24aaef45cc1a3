/*
 * Supplies bytes from an InputStream to a c_datareader in two modes, chosen by pendingOffset.
 * While it is -1, each request reads the stream into the reusable chunk array. Once get_total_rest
 * has drained the whole stream into pending, or has_more has hit end of stream, requests are
 * served from pending, and pendingOffset marks the next unread byte. provide hands the reader a
 * buffer holding its unread leftover bytes followed by new data, and write_to copies bytes to an
 * OutputStream.
 */
package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

  public class c_bufferinstream extends ca_bufferin
  {/*=c_bufferinstream*/
    private InputStream input;

    /**
     * provide replaces chunk with a wantedTotal-sized array when a request is bigger and keeps the
     * larger array for later calls.
     */
    private byte[] chunk;
    private byte[] pending;
    private int    pendingOffset;
    private int    pendingEnd;

  // Constructor.
  //
  public  c_bufferinstream
  (
    InputStream input,
    int chunkSize
  )
  {
    // The pushback wrapper lets has_more put back the single byte it reads to test for end of
    // stream.
    this.input   = new PushbackInputStream( input );
    this.chunk   = new byte[chunkSize];

    pendingOffset  = -1;
  }

  void dispose()
  {
    try{ input.close(); }
    catch( IOException ignored ){ /* ignored */ }
  }

  // Liefert die verfügbare Restlänge.
  //
  int get_available_rest
  (
  )
  {
    if( pendingOffset >= 0 )
    {
      return pendingEnd-pendingOffset;
    }
    else
    {
      try
      {
        return input.available();
      }
      catch( IOException exception )
      {
        throw new dsd_hob_error( exception.getMessage() );
      }
    }
  }

  // Liefert die Gesamtrestlänge.
  //
  int get_total_rest
  (
  )
  {
    if( pendingOffset < 0 )
    {
      c_bytearrayoutputstream buffer =
        new c_bytearrayoutputstream( get_available_rest() );
      try
      {
        // The entire remaining stream is read into memory, with available() only as the initial
        // size, and from then on pending owns that array.
        c_iotools.copy_to( input, buffer );
        pending      = buffer.get_buffer();
        pendingOffset = 0;
        pendingEnd   = buffer.get_size();
      }
      catch( IOException exception )
      {
        throw new dsd_hob_error( exception.getMessage() );
      }
    }

    return pendingEnd-pendingOffset;
  }

  // Wenn Daten vorhanden sind, true liefern.
  //
  boolean has_more
  (
    c_datareader datareader
  )
  {
    if( pendingOffset >= 0 )
    {
      return pendingOffset < pendingEnd;
    }
    else
    {
      try
      {
        if( input.available() > 0 ) return true;

        int b = input.read();
        if( b < 0 )
        {
          // pendingEnd is still 0 at this point, so pending mode starts with an empty rest, and
          // provide reports eof reached unless the reader's leftover bytes suffice.
          pendingOffset = 0;
          return false;
        }
        else
        {
          // The byte already read goes back to the stream, so neither it nor the reader's unread
          // bytes are lost.
          ((PushbackInputStream)input).unread( b );
          return true;
        }
      }
      catch( IOException exception )
      {
        throw new dsd_hob_error( exception.getMessage(), exception  );
      }
    }
  }

  // Stellt, falls der Eingabe-Puffer die Daten nicht
  // hergeben kann, bis zu wantedTotal Datenbytes bereit.
  //
  void provide
  (
    c_datareader complete,
    int          receivedIn,
    int          wantedTotal
  )
  {
    byte[] chunk   = this.chunk;
    int    receivedOut = 0;

    if( chunk.length < wantedTotal )
    {
      this.chunk = chunk = new byte[wantedTotal];
    }

    if( receivedIn != 0 )
    {

      byte[] received    = complete.get_buffer();
      int    receivedBeg = complete.get_cur();

      // When complete's buffer is this same chunk from an earlier call, the copy moves bytes
      // toward index 0, which works because the source index never falls behind the target.
      do
      {
        chunk[receivedOut++] = received[receivedBeg++];
      }
      while( --receivedIn != 0 );

      int pendingOffset = this.pendingOffset;

      if( pendingOffset >= 0 )
      {
        int pendingRest = pendingEnd-pendingOffset;

        if( receivedOut+pendingRest < wantedTotal )
        {
          throw new dsd_hob_error( "eof reached" );
        }

        byte[] pending  = this.pending;
        // Example: with 3 leftover bytes, wantedTotal 10, and pending holding offsets 20 to 30,
        // bytes 20 to 26 fill chunk positions 3 to 9 and the field moves to 27.
        this.pendingOffset = pendingOffset+wantedTotal-receivedOut;

        while( receivedOut < wantedTotal )
        {
          chunk[receivedOut++] = pending[pendingOffset++];
        }

        complete.set_buffer( chunk, 0, receivedOut );
        return;
      }
    }
    else if( pendingOffset >= 0 )
    {
      int pendingRest = pendingEnd-pendingOffset;

      if( receivedOut+pendingRest < wantedTotal )
      {
        throw new dsd_hob_error( "eof reached" );
      }

      // With no leftover bytes, the reader gets pending itself from the current offset to its end,
      // and all of it counts as consumed.
      complete.set_buffer( pending, pendingOffset, pendingEnd );
      this.pendingOffset = pendingEnd;
      return;
    }

    InputStream input = this.input;

    try
    {
      // A stream may return fewer bytes than asked for, so read until wantedTotal are there.
      do
      {
        // Each read may fill the whole rest of chunk, so the reader can get more than wantedTotal
        // bytes, and set_buffer receives the real count.
        int read = input.read( chunk, receivedOut, chunk.length-receivedOut );

        if( read <= 0 )
        {
          throw new dsd_hob_error( "eof reached" );
        }
        receivedOut += read;
      }
      while( receivedOut < wantedTotal );

      complete.set_buffer( chunk, 0, receivedOut );
    }
    catch( IOException exception )
    {
      throw new dsd_hob_error( exception.getMessage() );
    }
  }

  // Schreibt bis zu remaining Datenbytes in den Ausgabe-Stream.
  //
  void write_to
  (
    c_datareader  datareader,
    OutputStream  o,
    int           remaining
  )
  throws IOException
  {
    InputStream  input = this.input;

    if( pendingOffset >= 0 )
    {
      // Pending mode requires all remaining bytes to be present, while stream mode below stops at
      // end of stream after writing only what it read.
      if( pendingEnd-pendingOffset < remaining )
        throw new dsd_hob_error( "read out of bounds" );

      o.write( pending, pendingOffset, remaining );
      pendingOffset += remaining;
    }
    else
    {
      byte[] chunk   = this.chunk;
      int    length  = chunk.length;

      while( remaining > 0 )
      {
        int readable = remaining<length ? remaining : length;
        int read = input.read( chunk, 0, readable );
        if( read <= 0 ) break;
        o.write( chunk, 0, read );
        remaining -= read;
      }
    }
  }

  }/*=c_bufferinstream*/
