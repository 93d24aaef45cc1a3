package hob.cuc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Source of the data a c_datareader reads, when it does not read from memory.
 */
public abstract class ca_bufferin
{
  /** True when more data can be provided. */
  abstract boolean has_more(c_datareader ds_reader);

  /** Sets the reader's buffer to hold the im_carried unread bytes followed by new data, im_wanted
   *  bytes at least. */
  abstract void provide(c_datareader ds_reader, int im_carried, int im_wanted);

  abstract void dispose();

  abstract int get_total_rest();

  abstract int get_available_rest();

  /** Writes im_len bytes to the stream. */
  abstract void write_to(c_datareader ds_reader, OutputStream ds_out, int im_len) throws IOException;
}
