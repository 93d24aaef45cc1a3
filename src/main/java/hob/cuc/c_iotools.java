/*
 * Collects I/O helpers: filename filters and comparators, stream copy, read and close helpers, a
 * lock-based handshake for results passed between threads in Object[] context arrays, wildcard
 * matching with pattern-driven file search, and URL building with percent quoting and dequoting.
 * The shared instance from get_tools() is created at class initialisation by loading c_iotools18,
 * c_iotools17 or c_iotools16 according to the JVM version checks, or a project default, so
 * platform-dependent instance methods here return "unsupported" values (null, false, -1) that
 * those classes may override. socket_connect passes the connect to a worker thread through
 * c_workthreads, which calls back into workthread_run. The two sides share a five-slot context:
 * [0] the mutex, cleared once the operation is settled, [1] the exception, [2] the result, [3] the
 * host and [4] the port. dss_tools must be initialised before IMS_BYTE_ORDER, because
 * IMS_BYTE_ORDER reads it.
 */
package hob.cuc;

import hob.cuc.sec.c_crypto;
import hob.threads.c_workthreads;
import hob.threads.i_workthread_runnable;
import hob.tools.CHM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import project.cuc.c_projectsettings;

public class c_iotools implements i_workthread_runnable {

   /**
    * Accepts a name when it ends with one of the given suffixes. Directories are accepted only
    * when IMC_INCLUDESUBDIR is set, whatever their name. With IMC_IGNORECASE the suffixes are
    * lowercased once here and each name is lowercased per call, so both sides compare in lower
    * case.
    */
   public static class c_simplefilter implements FilenameFilter {
      public static final int IMC_IGNORECASE = 0x0001;
      public static final int IMC_INCLUDESUBDIR = 0x0002;
      private String[] strr_ext;
      private final int imc_flags;
      public c_simplefilter(String[] strr_ext,int imc_flags) {
         super();
         if ((imc_flags & IMC_IGNORECASE) != 0) {
           String[] strr_help = new String[strr_ext.length];
           // Builds a lowercased copy, so the caller's array is left unchanged and later accept
           // calls compare against lower case.
           for (int ii=0; ii<strr_ext.length; ii++) strr_help[ii] = c_datahelper.to_lower(strr_ext[ii]); // static method from free scope
           this.strr_ext = strr_help;
         }
          else this.strr_ext = strr_ext;
         this.imc_flags = imc_flags;
      }
      @Override
      public boolean accept(File file_in,String strc_name) {
         
         // The directory test comes before the suffix test, so a directory named "x.txt" is
         // decided only by the subdirectory flag.
         if ((new File(file_in,strc_name)).isDirectory()) {
             if ((this.imc_flags & c_simplefilter.IMC_INCLUDESUBDIR) == 0) return false;
           return true;
         }
         
         if ((this.imc_flags & c_simplefilter.IMC_IGNORECASE) != 0) strc_name = c_datahelper.to_lower(strc_name); // static method from free scope

         String[] strr_help = this.strr_ext;
         // The match is a plain endsWith. A suffix "txt" without a dot also matches "mytxt", and
         // an empty suffix array accepts no files at all.
         for (int ii = 0; ii < strr_help.length; ii++) if (strc_name.endsWith(strr_help[ii])) return true;
         
         return false;
      }
   }

   /**
    * Each set flag names an attribute whose entries are rejected. With no flags set, every entry
    * passes. For example, IMC_DIR|IMC_HIDDEN keeps only visible entries that are not directories.
    */
   public static class c_fileattributefilter implements FilenameFilter {
      public static final int IMC_FILE = 0x0001;
      public static final int IMC_DIR = 0x0002;
      public static final int IMC_HIDDEN = 0x0004;
      private final int im_flags;
      public c_fileattributefilter(int im_flags) {
         super();
         this.im_flags = im_flags;
      }
      @Override
      public boolean accept(File file_in,String strc_name) {
         File file_actfile = new File(file_in,strc_name);
         int im_help = this.im_flags;
         // The tests run in order and the first matching excluded attribute rejects the entry.
         if ((im_help & IMC_FILE) != 0) if ((file_actfile).isFile()) return false;
         if ((im_help & IMC_DIR) != 0) if ((file_actfile).isDirectory()) return false;
         if ((im_help & IMC_HIDDEN) != 0) if ((file_actfile).isHidden()) return false;

         return true;
      }
   }
   
   /**
    * Delegates to the natural ordering of the elements. The constructor is package-private, so
    * code outside the package uses the shared DSS_* instances below.
    */
   public static class c_comparable_comparator<T extends Comparable<T>> implements Comparator<T> {
      c_comparable_comparator() { }
      /**
       * compares two <code>Object</code>s
       * @param oo_o1 first <code>Object</code>
       * @param oo_o2 second <code>Object</code>
       * @return negative integer, zero, or positive integer as the first argument is less than, equal to, or greater than the second.
       */
      @Override
      public int compare(T oo_o1,T oo_o2) {
         return oo_o1.compareTo(oo_o2);
      }
      
   }
   
   /**
    * Inverts any wrapped comparator by negating its result, so ascending becomes descending.
    */
   public static class c_reverse_comparator<T extends Comparable<T>> implements Comparator<T> {
      private final Comparator<T> ds_comparator;

      public c_reverse_comparator(Comparator<T> ds_comparator) {
         this.ds_comparator = ds_comparator;
      }

      @Override
      public int compare(T t1,T t2) {
         return -ds_comparator.compare(t1, t2);
      }
   }

   /**
    * Stateless comparators that are shared and reused by the sort methods, so no instances need to
    * be created per call.
    */
   public static final c_comparable_comparator<File> DSS_FILE_COMPARABLE_COMPARATOR = new c_comparable_comparator<File>();
   public static final c_comparable_comparator<String> DSS_STRING_COMPARABLE_COMPARATOR = new c_comparable_comparator<String>();
   public static final c_reverse_comparator<File> DSS_FILE_REVERSE_COMPARABLE_COMPARATOR = new c_reverse_comparator<File>(DSS_FILE_COMPARABLE_COMPARATOR);
   public static final c_reverse_comparator<String> DSS_STRING_REVERSE_COMPARABLE_COMPARATOR = new c_reverse_comparator<String>(DSS_STRING_COMPARABLE_COMPARATOR);

   /** returns parent path or default value (e.g. ".", null, "") if no parent exists */
   public static String get_parent_path(String strp_path,String strp_default) {
      // File.getParent yields null when the path has no parent component, e.g. "a.txt", and the
      // caller's default is returned in that case.
      String str_parent = new File(strp_path).getParent();
      if (str_parent == null) str_parent = strp_default;
      return str_parent;
   }
   
   public static String get_canonical_or_absolute_path(File file_in) {
      // Canonical resolution can fail with IOException. The absolute path is the fallback, and it
      // does not resolve ".." or links.
      try { return file_in.getCanonicalPath(); } catch(IOException ee) { return file_in.getAbsolutePath(); }
   }

   /** return root (can be null) */
   public static File get_root(File file_in) {
      String strl_path;
      try { strl_path = file_in.getCanonicalPath(); } catch(IOException ee) { strl_path = file_in.getAbsolutePath(); }

      // For a UNC path the root is the server plus share. Example: "\\srv\share\x" finds the
      // backslash at 5 and the next one at 11, giving "\\srv\share\". Without a third backslash
      // ("\\srv\share") the whole string is used.
      if (strl_path.startsWith("\\\\")) {
         int iil_pos = strl_path.indexOf('\\',2);
         // A position of 2 or less means there is no server name between the leading backslashes
         // and the next one.
         if (iil_pos <= 2) return null; // Fehler
         int iil_pos2 = strl_path.indexOf('\\',iil_pos+1);
         if (iil_pos2 < 0) iil_pos2 = strl_path.length()-1;
         return new File(strl_path.substring(0,iil_pos2+1));
      }
      else {
         // Otherwise the root runs up to and including the first separator, e.g. "C:\dir" becomes
         // "C:\" and "/usr/x" becomes "/". A path without a separator yields null.
         int iil_pos = strl_path.indexOf(File.separatorChar);
         if (iil_pos >= 0) return new File(strl_path.substring(0,iil_pos+1));
         else return null;
      }
   }

   public static void copy_to(InputStream in,OutputStream out) throws IOException
   {
      // Copies in 1 KiB steps until read returns 0 or -1. Neither stream is closed here; the
      // caller keeps ownership of both.
      byte[] buf = new byte[1024]; // Transfer buffer
      int len;
      while((len = in.read(buf)) > 0) out.write(buf,0,len);
   }

   /**
    * These close helpers swallow IOException so they can run in finally blocks without hiding an
    * earlier exception. Only the RandomAccessFile variant prints the stack trace.
    */
   public static void close(InputStream in)
   {
      try { in.close(); } catch(IOException ee) { }
   }

   public static void close(OutputStream out)
   {
      try { out.close(); } catch(IOException ee) { }
   }

   public static void close(RandomAccessFile raf)
   {
      try { raf.close(); } catch(IOException ee) { ee.printStackTrace(); }
   }

   public static void close(Reader reader)
   {
      try { reader.close(); } catch(IOException ee) { }
   }

   public static void close(Socket socket)
   {
      try { socket.close(); } catch(IOException ee) { }
   }

   public static void copy_to_and_close(InputStream in,OutputStream out) throws IOException
   {
      // Both streams are closed even when the copy throws, the input first and then the output.
      try { copy_to(in,out); } finally { close(in); close(out); }
   }

   public static void copy_to(File file_from,File file_to) throws IOException
   {
      // The input is opened outside the try, so a failure there leaves nothing to close. If
      // opening the output fails, the finally block still closes the input.
      FileInputStream in = new FileInputStream(file_from);
      FileOutputStream out = null;
      try {
         out = new FileOutputStream(file_to);
         copy_to(in,out);
      }
      finally {
         if (out != null) close(out);
         close(in);
      }
   }

   public static void copy_to(InputStream in,File file) throws IOException
   {
      // Only the file stream created here is closed; the caller's input stream stays open.
      FileOutputStream out = new FileOutputStream(file);
      try { copy_to(in,out); } finally { close(out); }
   }

   public static void copy_to(byte[] bb,int ofs,int len,File file) throws IOException
   {
      // Wraps the byte range [ofs, ofs+len) in a stream and reuses the stream-to-file copy.
      copy_to(new ByteArrayInputStream(bb,ofs,len),file);
   }

   public static boolean move_to(File file_from,File file_to) throws IOException
   {
      // Tries a cheap rename first. If the target exists, it is deleted and the rename retried. As
      // a last resort the content is copied and the source deleted. Copy errors throw; false means
      // the copy succeeded but the source could not be deleted.
      if (file_from.renameTo(file_to)) return true;
      if (file_to.exists()) { if (file_to.delete()) if (file_from.renameTo(file_to)) return true; }

      copy_to(file_from,file_to);
      return file_from.delete();
   }

   public static byte[] read_complete(InputStream in) throws IOException {
      // available() only sizes the initial buffer; it may be 0, and the buffer then grows as data
      // arrives.
      c_bytearrayoutputstream bao =
          new c_bytearrayoutputstream(in.available());
      copy_to(in,bao);
      // The internal buffer and the count of bytes written go to c_datahelper.cut to produce the
      // returned array.
      return c_datahelper.cut(bao.get_buffer(),bao.get_size());
   }
   
   public static byte[] read_complete(RandomAccessFile raf) throws IOException {
      // The file length only sizes the buffer. Reading starts at the current file pointer, so
      // earlier reads shorten the result.
      c_bytearrayoutputstream bao =
          new c_bytearrayoutputstream((int)raf.length());
      byte[] bufr = new byte[1024]; // Buffer
      int len;
      while((len = raf.read(bufr)) > 0) bao.write(bufr,0,len);
      bao.close(); // no exception
      return c_datahelper.cut(bao.get_buffer(),bao.get_size());
   }

   public static byte[] read_complete_and_close(InputStream in) throws IOException
   {
      // The stream is closed whether reading succeeds or throws.
      try { return read_complete(in); } finally { in.close(); }
   }

   public static byte[] read_complete(File file_in) throws IOException
   {
      FileInputStream fis = null;
      try {
         // fis stays null if opening fails, which the null check in finally relies on.
         fis = new FileInputStream(file_in);
         return read_complete(fis);
      }
      finally { if (fis != null) fis.close(); }
   }

   /**
    * Repeats read until exactly len bytes have arrived at bufb[ofs..]. A read of 0 counts as an
    * error and -1 as end of stream, so len must be positive. For example, len 10 delivered as 6+4
    * returns normally, while 6 followed by end of stream throws.
    */
   public static void read_fully(InputStream in,byte[] bufb,int ofs,int len) throws IOException
   {
      do {
         int ii = in.read(bufb,ofs,len);
         if (ii <= 0) {
            if (ii == 0) throw new IOException("stream error (no data)");
            throw new IOException("stream closed (EOS)");
         }
         ofs += ii;
         len -= ii;
      }
      while (len > 0);
   }

   /**
    * Opens an output-only connection. For HTTP it sends a PUT with the given content type and
    * requests chunked streaming with a 4096-byte buffer. The base set_chunked_streaming_mode does
    * nothing and returns false, so chunking depends on the loaded subclass.
    */
   public static OutputStream write_url(URL url_in,String strp_mimetype) throws IOException
   {
      URLConnection con = url_in.openConnection();
      con.setDoInput(false);
      con.setDoOutput(true);

      if (con instanceof HttpURLConnection) {
         HttpURLConnection conh = (HttpURLConnection)con;
         conh.setRequestMethod("PUT");
         conh.setRequestProperty("Content-type",strp_mimetype);

         // Chunk Length nicht vorher bekannt
         // Blocksize ist das Maximum, was beim Schreiben gepuffert wird
         c_iotools.get_tools().set_chunked_streaming_mode(conh,4096);
      }

      return con.getOutputStream();
   }

   /**
    * Slot 0 is read unlocked as a quick test and then read again under the lock. Whoever clears
    * slot 0 first wins: a result, an exception, or a caller timing out. Every later attempt
    * returns false, so a late result can be discarded by the caller of this method.
    */
   public static boolean async_return(Object[] operationcontext,Object oo_return)
   {
     Object oo_mutex = operationcontext[0];
     if (oo_mutex == null) return false; // schon invalid
     synchronized(oo_mutex) {
       if (operationcontext[0] == null) return false; // schon invalid
       operationcontext[0] = null;
       operationcontext[2] = oo_return;
       oo_mutex.notifyAll();
       return true;
     }
   }

   /**
    * Same first-wins protocol as async_return, but the outcome is stored in slot 1, which
    * async_get_result turns into an InvocationTargetException.
    */
   public static boolean async_exception(Object[] operationcontext,Throwable th_exception)
   {
     Object oo_mutex = operationcontext[0];
     if (oo_mutex == null) return false; // schon invalid
     synchronized(oo_mutex) {
       if (operationcontext[0] == null) return false; // schon invalid
       operationcontext[0] = null;
       operationcontext[1] = th_exception;
       oo_mutex.notifyAll();
       return true;
     }
   }

   // fire (wake up) - workthread_call_mutex
   public static boolean async_fire_return(Object[] operationcontext,Object oo_return)
   {
     // Variant for contexts whose slot 0 holds a c_workthreads.dsd_workthread_call. The waiter is
     // woken through m_fire instead of notifyAll, with the same first-wins rule on slot 0.
     c_workthreads.dsd_workthread_call mtx = (c_workthreads.dsd_workthread_call)operationcontext[0];
     if (mtx == null) return false; // schon invalid
     synchronized(mtx) {
       if (operationcontext[0] == null) return false; // schon invalid
       operationcontext[0] = null;
       operationcontext[2] = oo_return;
       mtx.m_fire();
       return true;
     }
   }

   // fire (wake up) - workthread_call_mutex
   public static boolean async_fire_exception(Object[] operationcontext,Throwable th_exception)
   {
     // Exception counterpart of async_fire_return: stores the Throwable in slot 1, clears slot 0
     // and fires the call object.
     c_workthreads.dsd_workthread_call mtx = (c_workthreads.dsd_workthread_call)operationcontext[0];
     if (mtx == null) return false; // schon invalid
     synchronized(mtx) {
       if (operationcontext[0] == null) return false; // schon invalid
       operationcontext[0] = null;
       operationcontext[1] = th_exception;
       mtx.m_fire();
       return true;
     }
   }

   /**
    * Returns at once if slot 0 is already null. Otherwise it loops on wait until a producer clears
    * slot 0, so spurious wakeups do not end the wait early. Interruption becomes the unchecked
    * dsd_hob_error rather than a checked exception.
    */
   public static Object async_wait(Object[] operationcontext) throws InvocationTargetException
   {
     try {
       // waits on the mutex in [0], which async_return and async_exception notify
       Object oo_mutex = operationcontext[0];
       if (oo_mutex != null) synchronized(oo_mutex) {
         while (operationcontext[0] != null) oo_mutex.wait();
       }
     }
     catch(InterruptedException ee) { throw new dsd_hob_error("thread interrupted",ee); }
     return async_get_result(operationcontext);
   }

   // Vorsicht: kein weiterer synchronize ausser!
   public static Object async_get_result(Object[] operationcontext) throws InvocationTargetException
   {
     // Must only be called once slot 0 is null. An exception in slot 1 takes precedence over slot
     // 2, and the result in slot 2 may itself be null.
     if (operationcontext[0] != null) throw new dsd_hob_error("no result");
     if (operationcontext[1] != null) throw new InvocationTargetException((Throwable)operationcontext[1],"async_wait");
     return operationcontext[2];
   }
  
   /**
    * The event is a one-element counter array: 0 means no change is pending, and both
    * wait_for_change and notify_change lock on the array itself.
    */
   public static int[] create_wait_event()
   {
     return new int[1];
   }
  
   // RETURN: -1: interrupted, 0: timed out, <>0: wrapping-counter
   public static int wait_for_change(int[] event,int ime_timeout)
   {
     // A positive timeout waits up to that many milliseconds, 0 only polls, and a negative value
     // waits indefinitely. A pending count is returned and reset to 0. Example: with timeout 500
     // and a spurious wakeup after 200 ms, the next wait uses the remaining 300 ms because the
     // deadline is absolute.
     try {
       long ll_abszieltime = 0;
       if (ime_timeout > 0) ll_abszieltime = c_iotools.get_tools().get_interval_time_ms() + ime_timeout;
       synchronized(event) {
         for (;;) {
           int im_result = event[0];
           // The counter is consumed here, so only one waiter sees a given batch of notifications.
           if (im_result != 0) { event[0] = 0; return im_result; }

           // Timeout
           if (ime_timeout == 0) return 0;

           if (ime_timeout > 0) {
             long ll_timeout = ll_abszieltime - c_iotools.get_tools().get_interval_time_ms();
             if (ll_timeout <= 0) return 0; // Timeout
             event.wait(ll_timeout);
           }
           else event.wait();
         }
       }
     }
     catch(InterruptedException ee) { return -1; }
   }

   // Achtung: Verlust einzelner counts!!! (bei Ad-Hoc-Benutzung aber ok)
   public static int notify_change(int[] event)
   {
     // Returns the value before the increment and wakes all waiters. Notifications that arrive
     // before a wait accumulate, e.g. three calls yield 3 from a single wait_for_change.
     synchronized(event) { int im_result = event[0]++; event.notifyAll(); return im_result; }
   }

   // gibt dynamisch das implementierte Tools zurück
   // Das Klassenpaket, in dem die iotools implementiert werden, hängt von der Java-Version ab.
   private final static c_iotools dss_tools = init_tools();

   // IMS_BYTE_ORDER: BIG_ENDIAN / LITTLE_ENDIAN
   public final static int IMS_BYTE_ORDER = dss_tools.get_native_byte_order();

   // init tools
   @SuppressWarnings({"unchecked", "rawtypes"})
   private static c_iotools load(String strp_classname) {
      // Loads the named class from package hob.cuc and creates it through its no-argument
      // constructor. Any Throwable goes to rethrow_system_critical; if that returns, null tells
      // init_tools to try the next candidate.
      try {
         Class cls = c_datahelper_sys.load_class("hob.cuc",strp_classname);
         return (c_iotools)cls.newInstance();
      }
      catch (Throwable th) {
         c_datahelper.rethrow_system_critical(th); // static method from free scope
      }
      return null;
   }

   // init tools
   private static c_iotools init_tools() {
      // c_system must be initialised before its JVM version checks below are used.
      c_system.init();
      
      // Candidates are tried newest first, so the first class that loads on the running JVM is
      // used.
      if (c_system.is_jvm_version_ge18()) {
         c_iotools ref_tools = load("c_iotools18");
         if (ref_tools != null) return ref_tools;
      }
      
      if (c_system.is_jvm_version_ge17()) {
         c_iotools ref_tools = load("c_iotools17");
         if (ref_tools != null) return ref_tools;
      }
      
      if (c_system.is_jvm_version_ge16()) {
         c_iotools ref_tools = load("c_iotools16");
         if (ref_tools != null) return ref_tools;
      }
      
      // Reached when no version-specific class could be loaded; the project settings then supply
      // the instance.
      return c_projectsettings.create_default_iotools();
   }

   /**
    * Returns the single instance chosen during class initialisation; it is never replaced.
    */
   public static c_iotools get_tools() {
      return dss_tools;
   }

   // protected constructor - only used for subclasses (instance is IMS singelton)
   protected c_iotools() {

   }

   ////////////////////////////////////////////////////////////////
   // File-Tools
   ////////////////////////////////////////////////////////////////

   // liefert null, wenn nicht unterstützt wird
   public File[] list_roots() { return null; }

   /**
    * File.list returns null when the directory cannot be listed, and that null is passed on. Each
    * accepted name is turned into a child File of file_this.
    */
   public File[] list_files(File file_this,FilenameFilter filter) {
      String[] strr_list = file_this.list(filter);
      if (strr_list == null) return null;
      
      File[] filer_result = new File[strr_list.length];
      for (int ii = 0; ii < strr_list.length; ii++) filer_result[ii] = new File(file_this,strr_list[ii]);
      
      return filer_result;
   }

   public File get_absolute_file(File file_this) {
      // The returned File holds the absolute path string, with "." and ".." left unresolved.
      return new File(file_this.getAbsolutePath());
   }
   
   public File get_canonical_file(File file_this) throws IOException {
     // Throws when the canonical path cannot be determined; get_canonical_or_absolute_file covers
     // that case.
     return new File(file_this.getCanonicalPath());
   }

   public File get_canonical_or_absolute_file(File file_this) {
      // Falls back to the absolute form when canonicalisation fails, so this method never throws
      // IOException.
      try { return get_canonical_file(file_this); }
      catch(IOException ee) { return get_absolute_file(file_this); }
   }

   ////////////////////////////////////////////////////////////////
   // Random: ImsRandomObject
   ////////////////////////////////////////////////////////////////

   public int random_next_int(Random rnd_this,int ime_upper_bound) {
       // Scales nextDouble in [0,1) by the bound and truncates, e.g. bound 10 and 0.73 give 7. The
       // loop repeats in case rounding yields the bound itself.
       int im_value;
       for (;;) {
          im_value = (int)(rnd_this.nextDouble() * ime_upper_bound);
          if (im_value < ime_upper_bound) return im_value;
       }
   }

   public String random_uuid() {
     // Fills 16 bytes from c_crypto, then fixes the version nibble of byte 6 to 4 and the top two
     // bits of byte 8 to binary 10, giving the version-4 random UUID layout.
     byte[] bufr_rnd = new byte[16];
     c_crypto.get_random_bytes(bufr_rnd,0,16);
     // generierte 16 Bytes mit der Standard-Formatierung 8-4-4-4-12 (hex-chars) ausgeben

     bufr_rnd[6] &= 0x0F;
     bufr_rnd[6] |= 0x40;

     bufr_rnd[8] &= 0x3F;
     bufr_rnd[8] |= 0x80;

     // The 16 bytes are read as two big-endian 64-bit halves, which the formatting below splits
     // into fields.
     long ll_high = c_datareader.read_uint64_be(bufr_rnd,0,8);
     long ll_low = c_datareader.read_uint64_be(bufr_rnd,8,16);

     // Field widths are 8, 4, 4, 4 and 12 hex digits. They come from the top 32 bits, the next 16
     // bits and the low 16 bits of the high half, then the top 16 bits and the low 48 bits of the
     // low half.
     String str_result = c_datahelper.to_hex_string((int)(ll_high >> 32) & 0xFFFFFFFF,8)
                       + "-"
                       + c_datahelper.to_hex_string((int)(ll_high >> 16) & 0xFFFF,4)
                       + "-"
                       + c_datahelper.to_hex_string((int)ll_high & 0xFFFF,4)
                       + "-"
                       + c_datahelper.to_hex_string((int)(ll_low >> 48) & 0xFFFF,4)
                       + "-"
                       + c_datahelper.to_hex_string(ll_low & 0xFFFFFFFFFFFFl,12);

     return str_result;
   }

   ////////////////////////////////////////////////////////////////
   // Network: java.net.Socket
   ////////////////////////////////////////////////////////////////

   // Host Wechsel ist bei neoteris-Socket unmöglich
   public static boolean m_is_neoteris_socket(Socket skk_this) {
     // Recognises one particular socket implementation by its fully qualified class name.
     // m_create_filter_socket always wraps such a socket, even when the streams are unchanged.
     return skk_this.getClass().getName().equals("com.neoteris.NeoterisSocket");
   }

   // gleich wie ohne timeout - jedoch ev. connect - related exceptions
   public Socket socket_connect(final Socket skk_prototype,final InetAddress ina_host,final int ime_port,int ime_timeout,int ime_rcvbuffer_size) throws IOException {
     // The connect runs on a worker thread while this thread waits up to ime_timeout ms on the
     // mutex; Object.wait(0) waits without limit. Slots 3 and 4 carry the host and port to
     // workthread_run.
     final Object oo_mutex = new Object();
     Object[] operationcontext = new Object[5];
     operationcontext[0] = oo_mutex;
     operationcontext[3] = ina_host;
     operationcontext[4] = new Integer(ime_port);
     // Work type 0 selects the connect branch in workthread_run.
     c_workthreads.put_work(this,0,operationcontext);
     // this wird übergeben, obwohl es nicht notwendig wäre (dies kann völlig extern erfolgen)

     // mit socket.setSoTimeout(timeout); ... liefert durchgereichte Exceptions in die SocketFactory
     // wir machen deshalb mittels Thread
     Socket skk_result;
     // The lock is held from the check through the wait. The worker's async_return synchronises on
     // the same mutex, so a result cannot arrive unnoticed between the check and the wait.
     synchronized(oo_mutex) {
       if (operationcontext[0] != null) {
         try {
           oo_mutex.wait(ime_timeout);
           // Clearing slot 0 claims the operation as timed out. A connect that finishes later then
           // fails async_return, and the worker closes that socket.
           if (operationcontext[0] != null) { operationcontext[0] = null; throw new InterruptedIOException("connect timed out"); }
         }
         catch(InterruptedException ee) { operationcontext[0] = null; throw new IOException("operation interrupted"); }
       }

       // IOExceptions, including timeouts, are rethrown unchanged. Any other Throwable becomes an
       // IOException carrying only its message.
       Throwable th_exception = (Throwable)operationcontext[1];
       if (operationcontext[1] != null) {
         // transform to IOException (including wrapping of SocketTimeoutException)
         if (th_exception instanceof IOException) throw (IOException)th_exception;
         throw new IOException(th_exception.getMessage());
       }

       skk_result = (Socket)operationcontext[2];

       // The receive buffer is applied after the connect through the overridable hook; the base
       // version does nothing.
       if (ime_rcvbuffer_size > 0) this.socket_set_receive_buffer_size(skk_result,ime_rcvbuffer_size);
     }

     return skk_result;
   }

   @Override
   public final void workthread_run(int im_workobjecttype,Object workobject) {
      Object[] operationcontext = (Object[])workobject;
      try {
        switch (im_workobjecttype) {
        case 0:
          long ll_start = get_nano_time();
          Socket skk_result = new Socket((InetAddress)operationcontext[3],((Integer)operationcontext[4]).intValue());
          // The time the connect took is passed to c_crypto.seed_random_generator.
          c_crypto.seed_random_generator(get_nano_time() - ll_start);
          // If the caller already timed out or was interrupted, nobody will take the socket, so it
          // is closed here.
          if (!async_return(operationcontext,skk_result)) skk_result.close();
          return;
        default:
          throw new IllegalArgumentException("undefined action "+im_workobjecttype);
        }
      }
      catch(Throwable ee) { async_exception(operationcontext,ee); }

   } // workthread_run

   // -1: unknown
   public int socket_get_receive_buffer_size(Socket skk_this) throws SocketException {
     // Base version: -1 means the size is unknown; version-specific subclasses may override it.
     return -1;
   }

   // Result: succeeded
   public boolean socket_set_receive_buffer_size(Socket skk_this,int ime_Size) throws SocketException {
     // Base version: false reports that the size was not applied.
     return false;
   }

   // -1: unknown
   public int socket_get_send_buffer_size(Socket skk_this) throws SocketException {
     return -1;
   }

   // Result: succeeded
   public boolean socket_set_send_buffer_size(Socket skk_this,int ime_Size) throws SocketException {
     return false;
   }

   /**
    * Bundles a socket with the streams that should be used for it. The second constructor lets
    * filtered streams stand in for the socket's own.
    */
   public static class dsd_socket_context {
     private Socket dsc_socket;
     private InputStream dsc_ism;
     private OutputStream dsc_osm;
     public dsd_socket_context(Socket skk_this) throws IOException {
       this.dsc_socket = skk_this;
       this.dsc_ism = skk_this.getInputStream();
       this.dsc_osm = skk_this.getOutputStream();
     }
     public dsd_socket_context(Socket skk_this,InputStream ism_fileterd_input,OutputStream osm_filtered_output) {
       this.dsc_socket = skk_this;
       this.dsc_ism = ism_fileterd_input;
       this.dsc_osm = osm_filtered_output;
     }
     public Socket m_get_socket() { return this.dsc_socket; }
     public InputStream m_get_input_stream() { return this.dsc_ism; }
     public OutputStream m_get_output_stream() { return this.dsc_osm; }
   }

   // dummy socket mit anderen input/output-streams
   public static class dsd_dummy_socket extends Socket {

     /**
      * Address and port values that the overridden getters report instead of anything from the
      * base Socket.
      */
     private final InetAddress dsc_local_addr;
     private final int imc_local_port;
     private final InetAddress dsc_remote_addr;
     private final int imc_remote_port;
     private final InputStream dsc_ism;
     private final OutputStream dsc_osm;

     /**
      * Option values are only stored and returned; they have no effect on the supplied streams.
      */
     private int imc_timeout;
     private int imc_recvbuffer_size;
     private int imc_sendbuffer_size;
     private boolean boc_nodelay;
     
     private boolean boc_closed;

     public dsd_dummy_socket(InetSocketAddress dsl_local,InetSocketAddress dsl_remote,InputStream dsc_ism,OutputStream dsc_osm) {
       this(dsl_local.getAddress(),dsl_local.getPort(),dsl_remote.getAddress(),dsl_remote.getPort(),dsc_ism,dsc_osm);
     }

     public dsd_dummy_socket(InetAddress dsc_local_addr,int imc_local_port,InetAddress dsc_remote_addr,int imc_remote_port,InputStream dsc_ism,OutputStream dsc_osm) {
       // The base Socket is created unconnected. The overrides below answer from the fields, so
       // the wrapper acts as a connected socket over arbitrary streams.
       super();
       this.dsc_local_addr = dsc_local_addr;
       this.imc_local_port = imc_local_port;
       this.dsc_remote_addr = dsc_remote_addr;
       this.imc_remote_port = imc_remote_port;
       this.dsc_ism = dsc_ism;
       this.dsc_osm = dsc_osm;
     }

     @Override
     public boolean isConnected() { return !this.boc_closed; }
     
     @Override
     public InputStream getInputStream() { return dsc_ism; }

     @Override
     public OutputStream getOutputStream() { return dsc_osm; }

     @Override
     public int getSoTimeout() { return this.imc_timeout; }

     @Override
     public void setSoTimeout(int ime_Timeout) { this.imc_timeout = ime_Timeout; }

     @Override
     public void setReceiveBufferSize(int ime_Size) { this.imc_recvbuffer_size = ime_Size; }

     @Override
     public int getReceiveBufferSize() { return this.imc_recvbuffer_size; }

     @Override
     public void setSendBufferSize(int ime_Size) { this.imc_sendbuffer_size = ime_Size; }

     @Override
     public int getSendBufferSize() { return this.imc_sendbuffer_size; }

     @Override
     public void setTcpNoDelay(boolean boc_NoDelay) {
        this.boc_nodelay = boc_NoDelay;
     }

     @Override
     public boolean getTcpNoDelay() {
        return this.boc_nodelay;
     }

     @Override
     public void close() throws IOException {
       // Closing the wrapper closes both supplied streams. The unconnected base socket holds no
       // connection of its own.
       dsc_ism.close();
       dsc_osm.close();
       this.boc_closed = true;
     }

     @Override
     public InetAddress getInetAddress() {
        return this.dsc_remote_addr;
     }

     @Override
     public InetAddress getLocalAddress() {
        return this.dsc_local_addr;
     }

     @Override
     public int getPort() {
        return this.imc_remote_port;
     }

     @Override
     public int getLocalPort() {
        return this.imc_local_port;
     }

   }

   // zumindest ein neuer fileterd streams muss angegeben werden
   public static Socket m_create_filter_socket(Socket skk_this,InputStream ism_fileterd_input,OutputStream osm_filtered_output) throws IOException {
     // A null argument means that direction keeps the socket's own stream.
     InputStream ism_socket = skk_this.getInputStream();
     OutputStream osm_socket = skk_this.getOutputStream();

     if (ism_fileterd_input == null) ism_fileterd_input = ism_socket; // wird weitergereicht
     if (osm_filtered_output == null) osm_filtered_output = osm_socket; // wird weitergereicht

     // When neither stream changed and the socket is not the special type, the original socket is
     // returned unwrapped.
     if (!m_is_neoteris_socket(skk_this) && (ism_fileterd_input == ism_socket && osm_filtered_output == osm_socket)) return skk_this; // Standard-Usage
     
     // Dummy-Socket wird erzeugt
     int im_local_port = skk_this.getLocalPort();
     // getLocalPort returns -1 for an unbound socket, and the wrapper reports 0 instead.
     if (im_local_port < 0) im_local_port = 0; // disconnected
     return new c_iotools.dsd_dummy_socket(skk_this.getLocalAddress(),im_local_port,skk_this.getInetAddress(),skk_this.getPort(),ism_fileterd_input,osm_filtered_output);
   }

   ////////////////////////////////////////////////////////////////
   // Network: java.net.DatagramSocket
   ////////////////////////////////////////////////////////////////

   // Result: succeeded
   public boolean datagramsocket_set_receive_buffer_size(DatagramSocket skk_this,int ime_Size) throws SocketException {
     // Base version: false means the datagram receive buffer size was not applied.
     return false;
   }

   ////////////////////////////////////////////////////////////////
   // Network: InetAddress
   ////////////////////////////////////////////////////////////////

   public boolean is_inet6address(InetAddress ina_this) {
     // The base class cannot detect IPv6, so every address is reported as non-IPv6.
     return false;
   }

   public boolean inet6address_is_link_local(InetAddress ina_this) {
     return false;
   }

   /**
    * Base version returns null, which makes get_all_by_name fall back to a normal name lookup.
    */
   public InetAddress inetaddress_get_by_address(String strp_host,byte[] byrp_address) throws UnknownHostException {
     return null;
   }

   ////////////////////////////////////////////////////////////////
   // Network: NetworkInterface
   ////////////////////////////////////////////////////////////////

   // Objekt entspricht NetworkInterface - kann somit gecastet werden
   public Object[] netif_get_list() throws SocketException {
     // Base version: null means listing network interfaces is not supported.
     return null;
   }

   // Objekt entspricht NetworkInterface - kann somit gecastet werden
   public Object netif_get_by_inet_address(InetAddress ina_address) throws SocketException {
     return null;
   }

   public InetAddress[] netif_get_adresses(Object oo_networkinterface) {
     return null;
   }

   /**
    * Base versions of the interface queries report not-loopback and, below, no hardware address.
    */
   public boolean netif_is_loopback(Object oo_networkinterface) throws SocketException {
     return false;
   }

   public byte[] netif_get_hardware_address(Object oo_networkinterface) throws SocketException {
     return null;
   }

   ////////////////////////////////////////////////////////////////
   // RandomAccessFile
   ////////////////////////////////////////////////////////////////

   // Result: succeeded
   public boolean randomaccessfile_set_length(RandomAccessFile raf_this,long lep_size) throws IOException {
     // Base version: false means the file length was not changed.
     return false;
   }

   ////////////////////////////////////////////////////////////////
   // SortTools
   ////////////////////////////////////////////////////////////////

   // use string comparable comatator
  public final void sort(String[] ss_array) {
    // Sorts the whole array in natural string order through the overridable generic sort.
    this.sort(ss_array,0,ss_array.length,DSS_STRING_COMPARABLE_COMPARATOR);
  }

  public final void sort_by_locale(String[] ss_array,Locale locale) {
    // Ordering is delegated entirely to CHM.sort with the given locale.
    CHM.sort(ss_array,locale);
  }

   /**
    * Sorts the range [imp_startidx, imp_endidx) in ascending order. Each pass moves the largest
    * remaining value up to the border, so the border shrinks, and a pass without swaps ends the
    * sort. Example [3,1,2]: the first pass gives [1,2,3], the second swaps nothing and stops.
    */
   public void sort(int[] im_array,int imp_startidx,int imp_endidx) {
     // Sort-Algorithm: simple Bubble-Sort
     int im_last = imp_endidx - 1;
     int im_border = im_last;
     int ii_firstmovedidx = imp_startidx;
     for (int ii_pass = ii_firstmovedidx; ii_pass <= im_last; ii_pass++) {
       boolean boo_moved = false;
       for (int ii = ii_firstmovedidx; ii < im_border; ii++) {
         int im_x = im_array[ii];
         int im_x2 = im_array[ii + 1];
         // Equal values are never swapped, so their relative order is kept.
         if (im_x <= im_x2) continue;

         im_array[ii] = im_x2;
         im_array[ii + 1] = im_x;
         boo_moved = true;
       }

       if (!boo_moved) break;

       im_border--;
     }
   }

   /**
    * Sorts the given array with element-wise comparisons.
    * @param ooa_array array to sort
    * @param imp_startidx start index of the first swap
    * @param imp_endidx end index of the last swap
    */
  public <T extends Comparable<?>> void sort(T[] ooa_array,int imp_startidx,int imp_endidx,Comparator<? super T> oo_comparator) {
     // Sorts the range [imp_startidx, imp_endidx) with c_datahelper.bubble_sort; subclasses may
     // replace the algorithm.
     c_datahelper.bubble_sort(ooa_array,imp_startidx,imp_endidx,oo_comparator);
   }

  /**
   * Sorts the given array with element-wise comparisons, uses the given array count as endidx.
   * @param ooa_array array to sort, endidx as arrays length
   * @param oo_comparator the comperator to use
   */
  public final <T extends Comparable<?>> void sort(T[] ooa_array,Comparator<? super T> oo_comparator) {
    // Covers the whole array by passing 0 and its length to the range sort.
    this.sort(ooa_array, 0, ooa_array.length, oo_comparator);
  }

  ////////////////////////////////////////////////////////////////
  // File-Sytem: URL
  ////////////////////////////////////////////////////////////////
  
  // file-URL: file://host/path/
  // UNC-URL: file://UNCSERVER/path/

  // path MUST end with '/' if a directory is present
  public URL file_to_url(File file_this) throws MalformedURLException {
     // Builds the path from the absolute name with separators turned into '/'. A leading '/' is
     // added, so "C:\a b" becomes "/C:/a b", and directories get a trailing '/'. The result is
     // then quoted and wrapped in a file URL with an empty host.
     String str_url = file_this.getAbsolutePath();
     
     if (File.separatorChar != '/') str_url = str_url.replace(File.separatorChar,'/');
     
     // one '/' MUST be before the server name
     if (!str_url.startsWith("/")) str_url = "/" + str_url;
     
     // append '/' to file (if file is a directory)
     if (!str_url.endsWith("/")) if (file_this.isDirectory()) str_url = str_url + "/";
     
     // The masks select which ASCII characters stay unescaped; create_url passes the same pair.
     str_url = quote(str_url,3458764316252045313L,5188146764422578175L); // quote URL for UTF-8
     
     return new URL("file","",str_url);
  }
  
  public File url_to_file(URL url_input) {
     // Only file URLs with an empty host map to a File; anything else returns null. getFile also
     // contains any query part, which then stays in the path.
     if (!url_input.getProtocol().equals("file")) return null;
     if (!url_input.getHost().equals("")) return null;
     
     String str_path = url_input.getFile();
     // A malformed escape makes url_dequote_path return null, and the raw path is used instead.
     String str_path_dequoted = url_dequote_path(str_path); // converts special files (with percent-chars) to UTF-8-String
     
     if (str_path_dequoted == null) str_path_dequoted = str_path;
     
     return new File(str_path_dequoted.replace('/',File.separatorChar)); 
  }
  
  // create new URL with additional path (truncates query-part)
  // e.g. http://localhost/test1/test.html?query-part & e.g. test2/image.png -> http://localhost/test1/test2/image.png
  public URL create_url(URL url_input,String strp_partial_path) throws MalformedURLException {
     // Drops the query from the base path and forces a trailing '/'. Only the path part of the
     // addition is quoted, and its query is appended verbatim. Dot segments such as "../" are kept
     // as given.
     String str_old_path = c_datahelper.cut(url_input.getFile(),'?',0);
     
     if (!str_old_path.endsWith("/")) str_old_path += "/"; // force '/' at the end
     
     int iil_query_idx = strp_partial_path.indexOf("?");
     String str_query_part = null;
     if (iil_query_idx >= 0) {
        str_query_part = strp_partial_path.substring(iil_query_idx);
        strp_partial_path = strp_partial_path.substring(0,iil_query_idx);
     }
     
     String str_newpath = quote(str_old_path + strp_partial_path,3458764316252045313L,5188146764422578175L); // quote URL for UTF-8 (e.g. "%C3%BC")
     if (str_query_part != null) str_newpath += str_query_part;
     
     return new URL(url_input.getProtocol(),url_input.getHost(),url_input.getPort(),str_newpath);
  }
  
  public URL create_url_with_root(URL url_input,String str_absolute_path) throws MalformedURLException {
     // "//host/..." is resolved against the base protocol by the URL context constructor.
     if (str_absolute_path.startsWith("//")) { // if start with "//" (host with protocol) -> default processing
        return new URL(url_input,str_absolute_path);
     }
     if (str_absolute_path.startsWith("/")) { 
        // Achtung: create_url() hängt nach url_input.getFile() ev. '/' an -> bei einem rel. Pfad hat das keine Auswirkung
        URL url_temp = new URL(url_input.getProtocol(),url_input.getHost(),url_input.getPort(),""); // delete path
        return this.create_url(url_temp,str_absolute_path.substring(1)); // eliminate first '/' -> connected with create_url URL construct!
     }
     // relative -> default processing
     return this.create_url(url_input,str_absolute_path);
  }
  
  // partial path can be absolute, relative (with or without pre-slash) or complete
  public URL create_url_partial(URL url_input,String str_partialpath) throws MalformedURLException {
     if (!str_partialpath.startsWith("/") && !str_partialpath.startsWith(".")) { // Workaround -> do not consider files starting with '.' as protocoll definition!
        int iil_pos = str_partialpath.indexOf("://");
        if (iil_pos >= 0) { // detect protocol
           if (str_partialpath.substring(0,iil_pos).indexOf("/") < 0) { // check if before is no directory
              return new URL(str_partialpath); // complete URL with protocol
           }
        }
     }
     
     return this.create_url_with_root(url_input,str_partialpath);
  }
  
  public final InputStream open_stream(URL urlp_resource,boolean bop_use_cache) throws IOException {
     // Local file URLs are read directly through FileInputStream, without a URLConnection.
     File file_this = url_to_file(urlp_resource);
     if (file_this != null) return new FileInputStream(file_this);
     
     URLConnection url_con = urlp_resource.openConnection();
     
     // Caching is used only if the connection's default allows it and the caller asks for it.
     url_con.setUseCaches(url_con.getDefaultUseCaches() && bop_use_cache);
     
     url_con.connect(); // throws IOException if resource not exists!
     
     return url_con.getInputStream();
  }
  
  // e.g. for http://localhost/test.html?abcd#one -> return "?abcd" (the '#'-part is ignored)
  public String url_get_query(URL url_in) {
     // Works on the string form. The result includes the leading '?', ends before any '#', and is
     // null when there is no '?'.
     String strl_url = url_in.toString();
     
     int idxl_query = strl_url.indexOf('?');
     if (idxl_query < 0) return null; // no query
     
     int idxl_hash = strl_url.indexOf('#',idxl_query + 1);
     if (idxl_hash < 0) return strl_url.substring(idxl_query); // without hash
     
     return strl_url.substring(idxl_query,idxl_hash); // with hash
  }
  
  ////////////////////////////////////////////////////////////////
  // URL: java.net.HttpURLConnection
  ////////////////////////////////////////////////////////////////
  
  // Result: succeeded
  public boolean set_chunked_streaming_mode(HttpURLConnection con_this,int imp_chunk_length) {
     // Base version: false means chunked streaming is not enabled. write_url ignores the result.
     return false;
  }

   ////////////////////////////////////////////////////////////////
   // Disk Information
   ////////////////////////////////////////////////////////////////

   // -1: unknown
   public long get_total_space(File file_this) { return -1; }

   // -1: unknown
   public long get_free_space(File file_this) { return -1; }

   ////////////////////////////////////////////////////////////////
   // Machine Information
   ////////////////////////////////////////////////////////////////

   // -1: unknown
   public long get_max_memory() { return -1; }

   // -1: unknown
   public int get_available_processors() { return -1; }

   ////////////////////////////////////////////////////////////////
   // Time Information
   ////////////////////////////////////////////////////////////////

   public long get_nano_time() { return System.currentTimeMillis() * 1000000L; }

   /**
    * Wall-clock milliseconds. wait_for_change and create_file_lock compute their deadlines from
    * this, so clock adjustments shift those deadlines.
    */
   public long get_interval_time_ms() { return System.currentTimeMillis(); }

   /**
    * Milliseconds scaled to nanoseconds, so the resolution is still one millisecond.
    */
   public long get_interval_time_ns() { return System.currentTimeMillis() * 1000000L; }

   ////////////////////////////////////////////////////////////////
   // java.nio
   ////////////////////////////////////////////////////////////////

   // RETURN: 1 (little endian), 0 (big endian), -1 (unknown)
   public int get_native_byte_order() {
     // The JVM's endianness property is checked first, lowercased; the CPU architecture checks
     // below are the fallback. The result initialises IMS_BYTE_ORDER.
     String str_endian = System.getProperty("sun.cpu.endian");
     if (str_endian != null) {
        str_endian = c_datahelper.to_lower(str_endian);
        
        if (str_endian.equals("little")) return 1;
        if (str_endian.equals("big")) return 0;
     }

     // x86 and x64 are little endian; the PowerPC, SPARC and PA-RISC families checked below are
     // big endian. Any other architecture gives -1.
     if (c_system.is_arch_x86() || c_system.is_arch_x64()) return 1; // LITTLE_ENDIAN
     if (c_system.is_arch_ppc() || c_system.is_arch_ppc64()) return 0; // BIG_ENDIAN
     if (c_system.is_arch_sparc() || c_system.is_arch_sparc64()) return 0; // BIG_ENDIAN
     if (c_system.is_arch_parisc() || c_system.is_arch_parisc64()) return 0; // BIG_ENDIAN
     return -1; // unknown
   }

   ////////////////////////////////////////////////////////////////
   // extended Info
   ////////////////////////////////////////////////////////////////

   public IOException create_ioexception(String strp_message,Throwable th_cause) {
     // The cause's message is appended but the cause is not attached. "open failed" with cause
     // message "denied" gives "open failed (denied)", and a null cause message appears as
     // "(null)".
     String str_message = strp_message;
     if (th_cause != null) str_message += " (" + th_cause.getMessage() + ")";
     return new IOException(str_message);
   }

   public static InetAddress[] get_all_by_name(String strp_host) throws UnknownHostException {
     try {
       // An IPv4 literal is parsed directly so it needs no lookup. A ParseException means the host
       // is not a literal. The base inetaddress_get_by_address returns null, which also leads to
       // InetAddress.getAllByName.
       byte[] byr_address = c_datahelper.parse_ipv4_address(strp_host);
       InetAddress ina_host = get_tools().inetaddress_get_by_address(strp_host,byr_address);
       if (ina_host != null) return new InetAddress[] { ina_host };
     }
     catch(ParseException ee) {}

     return InetAddress.getAllByName(strp_host);
   }

   public static byte[] create_wake_on_lan_packet(byte[] byrp_hardware_address) {
     // Six 0xFF bytes followed by 16 copies of the hardware address. A 6-byte address gives 6 + 96
     // = 102 bytes, with copies at offsets 6, 12, ..., 96.
     byte[] byr_packet = new byte[6 + 16 * byrp_hardware_address.length];
     c_datahelper.fill(byr_packet,0,6,(byte)(0xFF));
     for (int ofs = 6; ofs < byr_packet.length; ofs += byrp_hardware_address.length) System.arraycopy(byrp_hardware_address,0,byr_packet,ofs,byrp_hardware_address.length);
     return byr_packet;
   }

   // RETURN: InetAddress
   public static Object inetaddress_bypass_get_by_name(String strp_host) throws UnknownHostException {
     // Plain name resolution through InetAddress.
     return InetAddress.getByName(strp_host);
   }

   // RETURN: InetAddress or null
   public Object inetaddress_bypass_get_by_address(String strp_host,byte[] byrp_address) throws UnknownHostException {
     // Base version: null means no bypass address could be created.
     return null;
   }

   public static DatagramSocket create_bypass_datagram_socket() throws SocketException {
     return new DatagramSocket();
   }

   public static DatagramPacket create_bypass_datagram_packet(byte[] byrp_buffer,int imp_ofs,int imp_len,Object oop_address,int imp_port) {
     // oop_address must be an InetAddress, or the cast throws ClassCastException.
     return create_datagram_packet(byrp_buffer,imp_ofs,imp_len,(InetAddress)oop_address,imp_port);
   }

   // hack for older versions of jvm (no offset available)
   public static DatagramPacket create_datagram_packet(byte[] byrp_buffer,int imp_ofs,int imp_len,InetAddress inp_address,int imp_port) {
     // The offset constructor is tried first. NoSuchMethodError leads to the constructor without
     // an offset, and a copied subarray is used when ofs is positive.
     try {
       return new DatagramPacket(byrp_buffer,imp_ofs,imp_len,inp_address,imp_port);
     }
     catch(NoSuchMethodError ee) {}
     // create new buffer for DatagramPacket without offset
     if (imp_ofs > 0) byrp_buffer = c_datahelper.subarray(byrp_buffer,imp_ofs,imp_len);
     return new DatagramPacket(byrp_buffer,imp_len,inp_address,imp_port);
   }

   public Object create_file_lock(File file_lockfile,String strp_random_suffix,int imp_timeout_ms) throws IOException,InterruptedIOException {
     // The lock is an open FileOutputStream on the lock file, and release_file_lock closes it. A
     // missing lock file is opened at once. An existing one is first renamed to the suffixed temp
     // name and deleted; a failed rename returns null.
     if (!file_lockfile.exists()) {
       // no wait required if lockfile was not generated before
       return new FileOutputStream(file_lockfile); // work-around: create tryLock on while lock file is open
     }
     
     File file_temp = new File(file_lockfile.getPath() + strp_random_suffix);
     // A leftover temp file from an earlier attempt must be removed first, or the rename below
     // would fail.
     if (file_temp.exists()) { // leftover temp file
       if (!file_temp.delete()) return null; // (old) delete failed
     }
     if (!file_lockfile.renameTo(file_temp)) return null; // lockfile exists, so try to rename it
     file_temp.delete(); // in case of success -> delete old lockfile
     
     // A negative timeout allows a single opening attempt, so its FileNotFoundException reaches
     // the caller.
     if (imp_timeout_ms < 0) return new FileOutputStream(file_lockfile); // work-around: create tryLock on while lock file is open
     
     c_iotools iotools = c_iotools.get_tools();
     
     // Opening is retried in a tight loop until the deadline passes, and then
     // InterruptedIOException is thrown.
     long ll_timeout_zielzeit = iotools.get_interval_time_ms() + imp_timeout_ms;
     for (;;) {
       try {
         return new FileOutputStream(file_lockfile); // work-around: create tryLock on while lock file is open
       }
       catch(FileNotFoundException ee) {
         String strh_message = ee.getMessage();
         if (iotools.get_interval_time_ms() > ll_timeout_zielzeit) throw new InterruptedIOException("operation timed out (" + strh_message + ")"); // time out
       }
     }
   }

   public void release_file_lock(Object oo_file_lock) {
     // Expects exactly the object returned by create_file_lock; anything else throws
     // ClassCastException.
     close((FileOutputStream)oo_file_lock);
   }

   // Hilfsfunktion ohne Pre Condition
   // ii_tidx <= ii_tidxend, ii_pidx <= ii_pidxend
   // flags: 1 = case-insensitive, 2 = '?' matches '.', 4 = '?' is no wildcard
   public static boolean matches_wildcard(String str_target,int ii_tidx,int ii_tidxend,String str_pattern,int ii_pidx,int ii_pidxend,int imp_flags) {
      // Matches target[ii_tidx..ii_tidxend) against pattern[ii_pidx..ii_pidxend). '*' matches any
      // run, including dots, and '?' matches one character. Bit 1 of the flags is not handled
      // here. A literal match is tried before any wildcard test, so a '?' in the target matches a
      // '?' in the pattern.
      for (;;) {
         // Once the target is used up, the match succeeds only if every remaining pattern
         // character is '*'.
         if (ii_tidx >= ii_tidxend) {
            for (;;) {
               if (ii_pidx >= ii_pidxend) return true; // Treffer
               if (str_pattern.charAt(ii_pidx) != '*') return false;
               ii_pidx++;
            }
         }

         char cc_targetch = str_target.charAt(ii_tidx);
         if (ii_pidx >= ii_pidxend) return false; // kein Pattern mehr, aber target noch da

         char cc_patternch = str_pattern.charAt(ii_pidx);
         if (cc_targetch == cc_patternch) {
            ii_tidx++;
            ii_pidx++;
            continue;
         }

         if (cc_patternch == '?' && ((imp_flags & 4) == 0)) {
            // Without flag 2, '?' refuses a dot. For example, "a?b" does not match "a.b", but
            // "a*b" does.
            if (cc_targetch == '.' && ((imp_flags & 2) == 0)) return false; // kein ? auf Punkt, wenn nicht erlaubt
            ii_tidx++;
            ii_pidx++;
            continue;
         }
         if (cc_patternch != '*') return false; // unterschiedliches zeichen
         break;
      }
      // cc_patternch == '*'
      // ev. mehrere * ignorieren --> Greedy
      for (;;) {
         // Consecutive stars collapse, and a star at the end of the pattern matches all the
         // remaining target.
         ii_pidx++;
         if (ii_pidx == ii_pidxend) return true; // Treffer
         if (str_pattern.charAt(ii_pidx) != '*') break;
      }

      // versuche mit allen Positionen
      while (ii_tidx < ii_tidxend) { if (matches_wildcard(str_target,ii_tidx,ii_tidxend,str_pattern,ii_pidx,ii_pidxend,imp_flags)) return true; ii_tidx++; }

      return false; // kein Treffer gefunden
   }

   // Pre Condition: str_target != null && str_pattern != null
   public static boolean matches_wildcard(String str_target,String str_pattern,int imp_flags) {
      // case-insensitive muss machanisch dargestellt werden
      if ((imp_flags & 1) != 0) {
         // Case-insensitivity is applied here by lowercasing both strings, since the index-based
         // overload ignores bit 1.
         str_target = c_datahelper.to_lower(str_target); // static method
         str_pattern = c_datahelper.to_lower(str_pattern); // static method
      }
      return matches_wildcard(str_target,0,str_target.length(),str_pattern,0,str_pattern.length(),imp_flags);
   }

   ////////////////////////////////////////////////////////////////
   // find files
   ////////////////////////////////////////////////////////////////

   // Helper Funktion
   // Im Fehlerfall bleibt result unverändert!
   // Helper-Funktion ohne Pre Condition
   public static boolean find_files(File file_act_dir,String[] strrp_pattern_path,int ii_pathidx,int imp_flags,List<File> lstr_result) {
      // Pattern-Pfad-Idx == Patternpfad-Länge
      if (ii_pathidx == strrp_pattern_path.length) {
         // Akt Ziel hinzufügen, falls nich schon vorhanden
          if (!lstr_result.contains(file_act_dir)) lstr_result.add(file_act_dir);
         // Reached only with a complete match, so the file just added is a result.
         return true;
      }

      String str_element = strrp_pattern_path[ii_pathidx];
      // Empty elements, e.g. from "a//b", are skipped without changing directory.
      if (str_element.length() == 0) { // Dis Pfad darf fehlen
         // nächste Pfadangabe
         return find_files(file_act_dir,strrp_pattern_path,ii_pathidx + 1,imp_flags,lstr_result);
      }

      // A wildcard element lists the directory and recurses into each match. The return values of
      // those calls are ignored, so this level reports true once the listing succeeded.
      if (str_element.indexOf('*') >= 0 || str_element.indexOf('?') >= 0) {
         // Pattern muss geprüft werden
         String[] strr_files = file_act_dir.list();  // Ohne Filter
         if (strr_files == null) return false; // Fehler --> kein Verzeichnis

         for (int ii = 0; ii < strr_files.length; ii++) {
            String str_filename = strr_files[ii];

            // Anhand Pattern vergleichen
            if (matches_wildcard(str_filename,str_element,imp_flags))
               find_files(new File(file_act_dir,str_filename),strrp_pattern_path,ii_pathidx + 1,imp_flags,lstr_result);
         }

         return true; // alles durchlaufen
      }

      // kein Pattern --> schnelle Variante
      File file_actfile = new File(file_act_dir,str_element);
      // A literal element only has to exist; whether it is a directory is left to the next level's
      // listing.
      if (!file_actfile.exists()) return false; // Fehler --> kein Verzeichnis

      return find_files(file_actfile,strrp_pattern_path,ii_pathidx + 1,imp_flags,lstr_result);
   }

   // return true, if pattern is ok (directory check must be make in advance)
   public static boolean find_files(File file_startdir,String strp_pattern,List<File> list_foundfiles) {
     // Relative patterns start at file_startdir. The return value reports only whether the pattern
     // could be applied, not whether anything was found.
     File file_start = file_startdir;
     String strl_pattern = strp_pattern;

     // matching flags: case-sensitive, '?' matches '.'
     int imp_flag = 2;

     if (c_system.is_os_windows()) {
       if (strl_pattern.startsWith("\\\\")) {
          int iil_pos = strp_pattern.indexOf('\\',2);
          if (iil_pos <= 2) return false; // Fehler
          int iil_pos2 = strp_pattern.indexOf('\\',iil_pos+1);
          if (iil_pos2 < 0) iil_pos2 = strp_pattern.length()-1;
          String stl_start = strp_pattern.substring(0,iil_pos2+1);
          file_start = new File(stl_start);
          strl_pattern = strp_pattern.substring(iil_pos2+1).replace('\\','/');
       }
       else {
         strl_pattern = strl_pattern.replace('\\','/');
         if (strl_pattern.startsWith("/")) {
           strl_pattern = strl_pattern.substring(1);
           file_start = new File("/");
         }
         else {
           int iil_pos = strl_pattern.indexOf(":/");
           if (iil_pos >= 0) {
             if (iil_pos == 0) return false; // Fehler ...

             file_start = new File(strl_pattern.substring(0,iil_pos + 2));
             strl_pattern = strl_pattern.substring(iil_pos + 2);
           }
         }
       }

       // windows: case-insensitive, '?' does not match '.'
       imp_flag = 1;
     }
     else if (strl_pattern.startsWith("/")) {
       strl_pattern = strl_pattern.substring(1);
       file_start = new File("/");
     }

     if (!file_start.exists()) return false;

     // The result of the search is not checked, so the method returns true even when nothing was
     // found.
     find_files(file_start,c_datahelper.split_string(strl_pattern,'/'),0,imp_flag,list_foundfiles);
     return true;
   }

   ////////////////////////////////////////////////////////////////
   // URL-Coding
   ////////////////////////////////////////////////////////////////

   // filter by bitmask: bit n of parameter_high set -> char n (0..63) is not quoted,
   // bit n of parameter_low set -> char 64+n (64..127) is not quoted
   // chars >= 0x80 that are space or control chars are quoted as UTF-8, if bit 0 of parameter_high is set
   private static String quote(String str_chardata,long parameter_high,long parameter_low) {
      // ASCII characters are kept only when their bit is set in the matching mask; otherwise they
      // become %XX. For example, ' ' (32) with bit 32 clear becomes "%20". The buffer is created
      // on the first escape and gets the prefix copied, so an unchanged input is returned as the
      // same string.
      int im_len = str_chardata.length();
      StringBuffer strbuf = null;

      boolean boo_space_encoding = (parameter_high & 0x0001) != 0;

      byte[] bufr_utf8_chars = null; // Puffer für die 3 erwarteten UTF8-Bytes (erzeugt Sonderzeichen)

      for (int ii = 0; ii < im_len; ii++) {
         char cc_char = str_chardata.charAt(ii);
         if (cc_char < 0x80) {
            if (cc_char < 64) {
               if (((1L << cc_char) & parameter_high) == 0) {
                  if (strbuf == null) {
                    strbuf = new StringBuffer(im_len);
                    strbuf.append(str_chardata.substring(0,ii));
                  }
                  strbuf.append('%');
                  strbuf.append(c_datahelper.to_hex_char(cc_char >> 4));
                  strbuf.append(c_datahelper.to_hex_char(cc_char));
                  continue;
               }
            }
            else if (((1L << (cc_char - 64)) & parameter_low) == 0) {
               if (strbuf == null) {
                 strbuf = new StringBuffer(im_len);
                 strbuf.append(str_chardata.substring(0,ii));
               }
               strbuf.append('%');
               strbuf.append(c_datahelper.to_hex_char(cc_char >> 4));
               strbuf.append(c_datahelper.to_hex_char(cc_char));
               continue;
            }
         }
         else if (boo_space_encoding) {
           // Characters from 0x80 up are copied unchanged unless mask bit 0 is set and they are
           // space or control characters; those are escaped byte by byte in UTF-8.
           if (Character.isSpaceChar(cc_char) || Character.isISOControl(cc_char)) {
              if (strbuf == null) { // FIFO-Puffer erzeugen
                strbuf = new StringBuffer(im_len);
                strbuf.append(str_chardata.substring(0,ii)); // alles bis dahin kopieren, dann aber direkt übernehmen
              }
              // Three bytes hold the UTF-8 form of any single char.
              if (bufr_utf8_chars == null) bufr_utf8_chars = new byte[3]; // Puffer für die 3 erwarteten UTF8-Bytes (erzeugt Sonderzeichen)
              int im_len2 = c_datawriter.write_utf8_string(bufr_utf8_chars,0,String.valueOf(cc_char)); // create UTF-8-bytes
              for (int ii2 = 0; ii2 < im_len2; ii2++) { // escape each byte
                int im_helpchar = bufr_utf8_chars[ii2];
                strbuf.append('%'); // Nur 4 Bit werden ausgegeben
                strbuf.append(c_datahelper.to_hex_char(im_helpchar >> 4));
                strbuf.append(c_datahelper.to_hex_char(im_helpchar));
              }
              continue;
           }
         }

         if (strbuf != null) strbuf.append(cc_char);
      }

      return (strbuf == null) ? str_chardata : strbuf.toString();
   }

   // decodes %-escaped UTF-8 characters, returns null for invalid escapes
   public static String url_dequote_path(String strl_encoded_url) {
     // Input without '%' is returned unchanged. Each escape's first byte gives the UTF-8 sequence
     // length, and the following bytes must come right after as %XX. Example: "a%C3%BCb" gives
     // "a", then C3 and BC form 'ü', then "b".
     int idxl_curr = strl_encoded_url.indexOf('%');
     if (idxl_curr < 0) return strl_encoded_url; // quick-check -> no escaped characters

     int iil_length = strl_encoded_url.length();

     StringBuffer sbl_dequoted_path = new StringBuffer(strl_encoded_url.length());
     int idxl_start = 0;
     byte[] bufl_utf8 = new byte[7]; // UTF-8 bytes of one char

     do {
       sbl_dequoted_path.append(strl_encoded_url.substring(idxl_start,idxl_curr));

       // Each escape needs the '%' plus two hex digits; a truncated escape makes the whole result
       // null.
       if (idxl_curr + 3 > iil_length) return null; // invalid URL
       idxl_curr++; // skip '%'
       int iil_nibble1 = c_datahelper.from_hex_char(strl_encoded_url.charAt(idxl_curr++));
       int iil_nibble2 = c_datahelper.from_hex_char(strl_encoded_url.charAt(idxl_curr++));
       if ((iil_nibble1 < 0) || (iil_nibble2 < 0)) return null; // invalid URL

       int iil_char = (iil_nibble1 << 4) | iil_nibble2;
       int iil_utf8_length = c_datahelper.get_utf8_char_size((byte)iil_char);

       bufl_utf8[0] = (byte)iil_char; // write first char

       // The continuation bytes must be contiguous escapes; any other character between them
       // rejects the input.
       for (int ii_idx=1; ii_idx < iil_utf8_length; ii_idx++) {
         if (idxl_curr + 3 > iil_length) return null; // invalid URL
         // check for error, starts with a '%' + hex-chars?
         if (strl_encoded_url.charAt(idxl_curr++) != '%') return null; // invalid URL

         iil_nibble1 = c_datahelper.from_hex_char(strl_encoded_url.charAt(idxl_curr++));
         iil_nibble2 = c_datahelper.from_hex_char(strl_encoded_url.charAt(idxl_curr++));
         if ((iil_nibble1 < 0) || (iil_nibble2 < 0)) return null; // invalid URL

         bufl_utf8[ii_idx] = (byte)((iil_nibble1 << 4) | iil_nibble2); // convert it
       }

       // append current dequoted char
       sbl_dequoted_path.append(c_datareader.read_utf8_char(bufl_utf8,0,iil_utf8_length));

       // Scanning resumes after the decoded sequence, and the literal text in between is copied on
       // the next pass.
       idxl_start = idxl_curr;
       idxl_curr = strl_encoded_url.indexOf('%',idxl_start);
     }
     while (idxl_curr >= 0); // check next escaped char

     // Copies the literal text after the last escape.
     if (idxl_start < iil_length) sbl_dequoted_path.append(strl_encoded_url.substring(idxl_start)); // append rest of string

     return sbl_dequoted_path.toString(); // return dequoted URL
   }

   public static boolean split_user_domain(String strp_fullname,String[] srrp_username_domainname) {
     if (strp_fullname == null) return false;

     int iil_pos = strp_fullname.indexOf('\\');
     if (iil_pos < 0) {
       srrp_username_domainname[0] = strp_fullname;
       return false;
     }

     srrp_username_domainname[0] = strp_fullname.substring(iil_pos + 1);
     srrp_username_domainname[1] = strp_fullname.substring(0,iil_pos);
     return true;
   }

}
