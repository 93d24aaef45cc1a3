package hob.cuc.awt;

import hob.cuc.c_iotools;
import hob.cuc.dsd_hob_error;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;

/** Image with a file as buffer source, creates execution overhead but allows caching images
  * in the file-system and/or reclaim remapped areas instead of suffering from fragmented memory.
  * IMPORTANT NOTE: Always call flush() before discarding the instance! */
public class c_filemapped_bufimage extends BufferedImage
{
   // helper to clean up files
   private static class dsd_myfile_cleaner
   {
      final File dsl_filename;
      dsd_myfile_cleaner(File dsc_filename) { dsl_filename = dsc_filename; }

      protected void m_cleanup()
      {
         if (!dsl_filename.exists()) return; // nothing left to do

         // If the file cannot be deleted now, deletion is deferred to JVM exit.
         if (!dsl_filename.delete())
            dsl_filename.deleteOnExit();
      }

      @Override
      protected void finalize() throws Throwable
      {
         super.finalize();
         m_cleanup(); // final cleanup as late as possible
      }
   }



   public static class DataBufferSubClass extends DataBuffer
   {
      private final File dsc_filename;
      private final int imc_filesize;
      private final boolean boc_delete_on_flush;



      private RandomAccessFile dsc_raf;
      private FileChannel dsc_channel;
      private FileLock dsc_lock;
      private IntBuffer dsc_intbuf;



      public DataBufferSubClass
                (int plc_size, File dsc_filename, boolean boc_delete_on_flush)
                   throws IOException
      {
         super(DataBuffer.TYPE_INT, plc_size);
         this.dsc_filename = dsc_filename;
         // For example, 1920x1080 elements give 2,073,600 * 4 = 8,294,400 bytes. plc_size must
         // stay at or below 536,870,911 so that the byte count fits an int.
         imc_filesize = plc_size * 4; // 4 bytes per integer (ints are size 4)

         this.boc_delete_on_flush = boc_delete_on_flush;

         m_open_file();
      }


      private void m_open_file() throws IOException
      {
         // A second call is a no-op while the file is open.
         if (dsc_raf != null) return; // file already opened

         // "rw" creates the file if it does not exist. Mapping past the end of the file below
         // enlarges it to imc_filesize.
         RandomAccessFile reader = new RandomAccessFile(dsc_filename, "rw");
         try {
            FileChannel channel = reader.getChannel();
            // Blocks until no other process holds a lock on this file.
            FileLock lock = channel.lock(); // exclusive lock on the whole file
            IntBuffer intb = channel.map(FileChannel.MapMode.READ_WRITE, 0, imc_filesize).asIntBuffer();


            // ------ success, so assign values
            dsc_raf = reader;
            // Fields are assigned only after every step succeeded, so a non-null dsc_raf means the
            // channel, lock and buffer are all set.
            dsc_channel = channel;
            dsc_lock = lock;
            dsc_intbuf = intb;
         } catch (IOException ex) {
            // closing the file also closes its channel and releases the lock
            c_iotools.close(reader);
            throw ex;
         }
      }




      private void m_close_file() throws IOException
      {
         if (dsc_raf == null) return; // no open file

         // The lock is released while the channel is still open.
         if (dsc_lock != null) {
            try { dsc_lock.release(); }
               catch (IOException ex1) { /* normal if file error */ }
            dsc_lock = null;
         }

         dsc_channel.close();
          dsc_channel = null;
         // The mapping stays valid until its buffer is garbage collected. Dropping this reference
         // lets the gc below release it.
         dsc_intbuf = null;

         // now its safe to re-close the file
         c_iotools.close(dsc_raf);
         dsc_raf = null;


         // nothing left to do?
         if (!boc_delete_on_flush) return; // very expensive step

         // clean up by deleting if finalising now
         System.gc(); // system side cleaning
         // Unmapping the buffer first lets the delete below succeed on systems that refuse to
         // delete a mapped file.
         System.runFinalization();

         new dsd_myfile_cleaner(dsc_filename).m_cleanup();
      }










      /** Single bank only, the bank index is ignored. */
      @Override public int getElem(int bank, int i)
      {
         // dsc_intbuf is null after m_flush, so element access needs an open file.
         return dsc_intbuf.get(i);
      }

      /** Single bank only, the bank index is ignored. */
      @Override public void setElem(int bank, int i, int val)
      {
         dsc_intbuf.put(i, val);
      }


      // closes the mapped file and deletes it if requested
      public void m_flush() throws IOException
      {
         // Repeated calls do nothing once the file is closed.
         m_close_file();
      }
   }






   public static class MyWritableRaster extends WritableRaster
   {
      public MyWritableRaster(SampleModel sampleModel, DataBufferSubClass buffer, Point origin)
      {
         super(sampleModel, buffer, origin);
      }

      public void m_flush() throws IOException
      {
         ((DataBufferSubClass)getDataBuffer()).m_flush();
      }
   }






   public c_filemapped_bufimage(ColorModel cm,
           MyWritableRaster wr, boolean isRasterPremultiplied, Hashtable<?,?> props)
           throws IOException
   {
      super(cm, wr, isRasterPremultiplied, props);
   }




   /**
    * After this call the backing file is closed and pixel access through the raster no longer
    * works.
    */
   @Override public void flush()
   {
      super.flush();

      try {
         ((MyWritableRaster)getRaster()).m_flush();
      } catch (IOException ex) {
         // flush() cannot declare IOException, so the failure is wrapped in an unchecked error.
         throw new dsd_hob_error("writeable raster flush failed", ex);
      }
   }
}
