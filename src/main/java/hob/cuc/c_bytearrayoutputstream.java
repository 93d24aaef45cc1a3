package hob.cuc;

import java.io.ByteArrayOutputStream;

   // Entspricht 'ByteArrayOutputStream', erlaubt jedoch den Zugriff
   // auf den internen Puffer.
   //

public final class c_bytearrayoutputstream
  extends ByteArrayOutputStream
{
  // Konstruktor.
  //
  public c_bytearrayoutputstream()
  {
    super();
  }

  // Konstruktor.
  //
  public c_bytearrayoutputstream(int size )
  {
    super(size);
  }


  // Liefert die Referenz auf das interne byte-Array.
  //
  public byte[]
    get_buffer (
    )
  {
    // Returns the shared array, not a copy. It may be longer than get_size(), and writing more can
    // replace it, so fetch it again after writing.
    return super.buf;
  }


  // Liefert die Anzahl der gültigen Bytes im internen byte-Array.
  //
  public int
    get_size (
    )
  {
    return super.count;
  }


}
