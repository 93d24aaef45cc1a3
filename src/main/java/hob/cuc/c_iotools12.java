/*
 * Implements the c_iotools hooks for files, random numbers, socket buffers, file length and
 * sorting by passing each call straight to the matching standard library method. Setters return
 * true once the library call has finished, and any exception from the library reaches the caller
 * unchanged.
 */
package hob.cuc;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

/**
 * jvm local overrides of c_iotools that delegate directly to the standard
 * library calls.
 */
public class c_iotools12 extends c_iotools {
  @Override
  public File[] list_roots() {
    return File.listRoots();
  }

  @Override
  public File[] list_files(File im_test, FilenameFilter flt) {
    // listFiles returns null when im_test is not a directory or cannot be read, and a null filter
    // accepts every entry.
    return im_test.listFiles(flt);
  }

  @Override
  public File get_absolute_file(File im_test) {
    return im_test.getAbsoluteFile();
  }

  @Override
  public File get_canonical_file(File im_test) throws IOException {
    // Resolving "." and ".." and links may touch the filesystem, which is why IOException can be
    // thrown here.
    return im_test.getCanonicalFile();
  }

  @Override
  public int random_next_int(Random ra, int i_range) {
    // The result lies in 0 to i_range-1; a zero or negative range makes nextInt throw
    // IllegalArgumentException.
    return ra.nextInt(i_range);
  }

  /****************************************************************************
   * network functions:
   ****************************************************************************/
  @Override
  public int socket_get_receive_buffer_size(Socket is) throws SocketException {
    return is.getReceiveBufferSize();
  }

  @Override
  public boolean socket_set_receive_buffer_size(Socket is, int i_bufferSize) throws SocketException {
    // The size is only a hint to the platform, so a later get may report a different value.
    is.setReceiveBufferSize(i_bufferSize);
    // true only reports that the call finished; a failure throws instead of returning false.
    return true;
  }

  @Override
  public int socket_get_send_buffer_size(Socket is) throws SocketException {
    return is.getSendBufferSize();
  }

  @Override
  public boolean socket_set_send_buffer_size(Socket is, int i_bufferSize) throws SocketException {
    is.setSendBufferSize(i_bufferSize);
    return true;
  }

  /****************************************************************************
   * network datagramsocket functions:
   ****************************************************************************/
  @Override
  public boolean datagramsocket_set_receive_buffer_size(DatagramSocket im_ds, int i_bufferSize)
      throws SocketException {
    im_ds.setReceiveBufferSize(i_bufferSize);
    return true;
  }

  /*******************************************************************************
   * RandomAccessFile return type:
   ******************************************************************************/
  @Override
  public boolean randomaccessfile_set_length(RandomAccessFile im_raf, long im_size) throws IOException {
    // setLength truncates or extends the file, and a file pointer past the new end is moved back
    // to it.
    im_raf.setLength(im_size);
    return true;
  }

  /*******************************************************************************
   * Array.sort() functionality: First for int arrays is the basic one, then
   * generic for object arrays
   ******************************************************************************/
  @Override
  public void sort(int[] ia_unsorted, int i_from, int i_to) {
    // i_from is inclusive and i_to exclusive, so sort(a, 1, 4) orders a[1], a[2] and a[3].
    Arrays.sort(ia_unsorted, i_from, i_to);
  }

  @Override
  public <T extends Comparable<?>> void sort(T[] ia_unsorted, int i_from, int i_to, Comparator<? super T> im_compare) {
    // The object sort is stable, and a null comparator falls back to the elements' natural
    // ordering.
    Arrays.sort(ia_unsorted, i_from, i_to, im_compare);
  }
}
