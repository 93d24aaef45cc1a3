package hob.cuc;

   // Liefert (auf eine Byte-Folge), in gleicher Weise nacheinander bits
   // bereitstellen, wie sie in einem Bit-Stream vorliegen.
   //

public class c_bitreader
{

   /**
    * Zero forces the first get_bit to load a byte before handing out bits.
    */
   private int  bitsLeftInCur = 0;
   private int  bitPos;
   private int  bitEnd;
   private byte current;
   private byte[] data;

   public
     c_bitreader (
       byte[] _b,
       int    _b_last // Bitposition des Endes.
     )
   {
     this ( _b, 0, _b_last );
   }

   public
     c_bitreader (
       byte[] _b,
       int    _b_first, // Erste Bitposition.
       int    _b_last   // Bitposition des Endes.
     )
   {
     bitPos = _b_first;
     bitEnd = _b_last;
     current = 0;
     data    = _b;
   }

   // liefert das nächste Bit. Wird bei Dateiende eine Ausnahme geworfen.
   public int
     get_bit (
     ) throws java.text.ParseException
   {
       if ( bitPos >= bitEnd )
         throw new java.text.ParseException( "end of stream", bitPos );
       if( bitsLeftInCur == 0 )
       {
         // The byte index is the bit position divided by 8, e.g. bit 19 lies in byte 2, where
         // bits 16 to 18 are skipped.
         current = (byte) (data[ bitPos / 8 ] << (bitPos % 8));
         bitsLeftInCur = 8 - bitPos % 8;
       }

       ++bitPos;
       --bitsLeftInCur;
       // Masking with 0xff stops sign extension, so the shift yields only 0 or 1. The left shift
       // then brings the next bit to the top, so bits come most significant first.
       int rt = (current & 0xff)>>7;
       current <<= 1;
       return rt;
   }

   // liest die angegebene Anzahl von Bits und gibt sie (von rechts gefüllt)
   // als int zurück. Wird bei Dateiende eine Ausnahme geworfen.
   // ACHTUNG: alles wird als unsigned behandelt!
   public int
     get_bits (
       int count
     ) throws java.text.ParseException
   {
       int rt = 0;

       // The first bit read becomes the most significant, e.g. bits 1,0,1 give 5. A count of zero
       // or less returns 0.
       while( count-- > 0 )
         rt = (rt<<1) + get_bit();

       return rt;
   }

   // liest die angegebene Anzahl von Bits wie get_bits(), ohne die
   // Leseposition weiterzusetzen. Wird bei Dateiende eine Ausnahme geworfen.
   // ACHTUNG: alles wird als unsigned behandelt!
   public int
     show_bits (
       int count
     ) throws java.text.ParseException
   {
       // data and bitEnd never change, so restoring these three fields is enough to undo get_bits.
       int     bitsLeftInCur2 = bitsLeftInCur;
       int     bitPos2        = bitPos;
       byte    current2       = current;

       int rt = get_bits( count );

       bitsLeftInCur = bitsLeftInCur2;
       bitPos        = bitPos2;
       current       = current2;
       return rt;
   }

   // Überspringt Bits.
   public void
     skip_bits (
       int count
     ) throws java.text.ParseException
   {
       while( count-- > 0 )
         get_bit();
   }

   // Liefert die Anzahl der noch verfügbaren bits.
   //
   public int
     get_bits_left (
     )
   {
     return bitEnd - bitPos;
   }

   // Liefert die aktuelle Bitposition.
   //
   public int
     get_bits_count (
     )
   {
     return bitPos;
   }

}
