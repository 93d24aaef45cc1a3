/*
 * Writes a binary trace log to an output stream: an optional header, then records that each begin
 * with a type byte and a length, followed by strings, integers, raw bytes or timestamped packet
 * data encoded through c_datawriter. Each public method that writes is either synchronized or
 * delegates to one that is, because they all build records in the shared byr_temp buffer and write
 * straight to ds_osm; the private helpers intern_command, intern_string and intern_keyid are
 * called only from such methods. create_key takes an id from ds_idmap, close_key or delete_key
 * releases it, and print_info with an int key refers to one. The nested stream wrappers pass each
 * byte read or written to extra_data while forwarding it.
 */
package hob.cuc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class c_tracer implements i_print_writer
{
    /**
     * Record type bytes written as the first byte of each record; the writers below also use the
     * literal types 3, 4, 5 and 11, which have no named constant.
     */
    private static final int HASN1T_KEY = 0;
    private static final int HASN1T_VALUE = 1;
    private static final int HASN1T_STRING = 2;
    private static final int HASN1T_UINT32ARRAY = 6;
    private static final int HASN1T_BINARYARRAY = 7;
    private static final int HASN1T_KEYSTRING = 8;
    private static final int HASN1T_CLOSEKEY = 9;
    private static final int HASN1T_KEYVALUE = 10;

    /**
     * Written once by the constructor before any record; the bytes after the eight-character tag
     * are copied as given.
     */
    private static final byte[] BYR_LOGHEADER = new byte[]{
        //0-7: "hobtrace"
        (byte)'h', (byte)'o', (byte)'b', (byte)'t', (byte)'r', (byte)'a', (byte)'c', (byte)'e',
        1,
        0, 5,
        1,
    };

    private final OutputStream ds_osm;
    private final PrintStream ds_psm;      // sink as PrintStream
    /**
     * Shared scratch buffer for record headers and encoded chunks; its 1024-byte size caps each
     * string chunk at 341 characters in intern_string.
     */
    private final byte[] byr_temp;
    private final char[] chr_temp;
    private int imc_dump_flags;
    /**
     * Time of the previous timestamped record; it starts at 0, so the first record's delta is the
     * whole get_time value.
     */
    private long il_latest_time;
    /**
     * Maps key ids handed out by create_key to their identifier strings, checked again in
     * close_key.
     */
    private final c_idmap<String> ds_idmap;

    public c_tracer(OutputStream ads_sink)
    {
        this(ads_sink, null, 37, BYR_LOGHEADER);
    }

    protected c_tracer(OutputStream ads_sink, PrintStream ads_sinkalt, int aimc_filter, byte[] abyr_header)
    {
        ds_osm = ads_sink;
        ds_psm = ads_sinkalt;
        imc_dump_flags = aimc_filter;
        byr_temp = new byte[1024];
        chr_temp = new char[1024];

        // Write header if given
        if (ads_sink != null && abyr_header != null) {
            // A failing header write is swallowed, so construction does not fail on it and the log
            // simply has no header.
            try { ads_sink.write(abyr_header); } catch (IOException ds) {}
        }

        ds_idmap = new c_idmap<>(256);
    }

    /**
     * Writes ads_dump in chunks: each pass copies at most a third of the free buffer in
     * characters, encodes them with write_hasn1_string and writes the bytes out at once, so the
     * buffer is empty at the start of every pass. With the 1024-byte buffer a 700-character string
     * goes out as 341, 341 and 18 characters.
     */
    private void intern_string(String ads_dump, int aimc_totallen) throws IOException
    {
        int imt_cur, imt_src;
        imt_cur = 0;
        int imt_strleft = ads_dump.length();
        int imt_next = 0;
        byte[] byrt = byr_temp;
        while (imt_next < imt_strleft)
        {
            // Calculate length
            imt_src = imt_strleft - imt_next;
            // Dividing by three reserves three bytes of room for each character copied.
            int imt_left = (byrt.length - imt_cur) / 3;
            if (imt_src > imt_left)
                imt_src = imt_left;

            // Get characters
            ads_dump.getChars(imt_next, imt_next + imt_src, chr_temp, 0);
            imt_next += imt_src;

            // Write to output
            imt_cur += c_datawriter.write_hasn1_string(
                byrt, imt_cur, chr_temp, 0, imt_src);

            // Flush data
            ds_osm.write(byrt, 0, imt_cur);
            imt_cur = 0;
        }

        // Flush any remaining
        if (imt_cur > 0)
            ds_osm.write(byrt, 0, imt_cur);
    }

    /**
     * Writes one record: the type byte, the encoded string length as a uint32, then the string
     * through intern_string. A null string is written as an empty one instead of failing.
     */
    private void intern_command(byte abt_id, String ads_dump) throws IOException
    {
        if (ads_dump == null)
            ads_dump = "";

        // Size of messages
        byte[] byrt = byr_temp;
        int imt_cur = 0;
        byrt[imt_cur++] = abt_id;
        // The length must be known before any body bytes go out, because the header precedes the
        // chunked string.
        int imt_totallen = c_datawriter.get_hasn1_string_length(
            ads_dump, 0, ads_dump.length());
        imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
            imt_totallen);
        ds_osm.write(byrt, 0, imt_cur);

        // Intern the string portion of the message
        intern_string(ads_dump, imt_totallen);
    }

    /**
     * Ends the log with a type 11 record carrying a length of 0; ds_osm is neither flushed nor
     * closed here, and unlike the other writers an IOException reaches the caller.
     */
    public synchronized void close() throws IOException
    {
        // Write closing entry with empty content
        byte[] byrt = byr_temp;
        int imt_cur = 0;
        byrt[imt_cur++] = 11;
        imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur, 0);
        ds_osm.write(byrt, 0, imt_cur);
    }

    /**
     * Registers ads_ident in ds_idmap and writes a KEYSTRING record: type byte, total length, the
     * new id, then the identifier's string bytes. The length covers the id's and the string's
     * encodings but not the type byte or the length field itself. The id is returned even when
     * writing fails.
     */
    public synchronized int create_key(String ads_ident)
    {
        int imc_id = ds_idmap.put(ads_ident);

        // Write Key info
        try {
            // Data to intern
            byte[] byrt = byr_temp;
            int imt_cur = 0;
            byrt[imt_cur++] = HASN1T_KEYSTRING;
            int imt_strpart =
                c_datawriter.get_hasn1_string_length(ads_ident, 0,
                ads_ident.length());
            int imt_totallen = imt_strpart +
                c_datawriter.get_hasn1_uint32_length(imc_id);
            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
                imt_totallen);
            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
                imc_id);
            ds_osm.write(byrt, 0, imt_cur);

            // Intern the string portion of the message
            intern_string(ads_ident, imt_strpart);
        } catch (IOException ds) {}

        return imc_id;
    }

    /**
     * Closes the key unless it is -1 and always returns -1, so callers can assign the result back
     * to their key variable.
     */
    public int delete_key(int aimc_key, String ads_linkrepresent)
    {
        if (aimc_key == -1)
            return -1;
        close_key(aimc_key, ads_linkrepresent);
        return -1;
    }

    public synchronized void close_key(int aimc_key, String ads_key)
    {
        if (aimc_key == -1)
            return;

        // Free
        if (!ads_key.equals(ds_idmap.free(aimc_key)))
            throw new IllegalStateException("invalid id");

        // Write close info
        try {
            intern_keyid((byte)HASN1T_CLOSEKEY, aimc_key);
        } catch (IOException ds) {}
    }

    /**
     * Writes a KEY record for the name followed by a VALUE record for the text; if the first write
     * fails, the second is skipped.
     */
    public synchronized void print_info(String ads_ident, String ads_value)
    {
        // Commands
        try {
            intern_command((byte)HASN1T_KEY, ads_ident);
            intern_command((byte)HASN1T_VALUE, ads_value);
        } catch (IOException ds) {}
    }

    /**
     * Builds a record holding one integer by prepending backwards from offset 11: the key, then
     * the length of the key's encoding, then the command byte. Eleven bytes fit the command plus
     * two integers of up to five bytes each, the same per-integer room the int array writer
     * reserves. With one-byte encodings the key lands at 10, its length at 9 and the command at 8,
     * so three bytes from offset 8 are written.
     */
    private void intern_keyid(byte abt_command, int aimc_key) throws IOException
    {
        // Info command, built backwards from the end of the area
        byte[] byrt = byr_temp;
        int imt_size = 11;
        int imt_cur = imt_size;

        // Key ID
        imt_cur -= c_datawriter.prepend_hasn1_uint32_be(byrt, imt_cur, aimc_key);
        // imt_size - imt_cur is the number of bytes the key just took.
        imt_cur -= c_datawriter.prepend_hasn1_uint32_be(byrt, imt_cur, imt_size - imt_cur);
        byrt[--imt_cur] = abt_command;

        // Write
        ds_osm.write(byrt, imt_cur, imt_size - imt_cur);
    }

    /**
     * Writes a KEYVALUE record naming the key id, followed by a VALUE record with the text.
     */
    public synchronized void print_info(int aimc_key, String ads_dump)
    {
        // Commands
        try {
            // Look up ID on the map
            String ds = ds_idmap.get(aimc_key);

            // Key Id
            intern_keyid((byte)HASN1T_KEYVALUE, aimc_key);

            // String
            intern_command((byte)HASN1T_VALUE, ads_dump);
        } catch (IOException ds) {}
    }

    /**
     * Writes a KEY record, then a UINT32ARRAY record whose length covers the element count and
     * every element, each encoded as a uint32. The buffer is written out whenever fewer than five
     * bytes remain, so arrays larger than the buffer stream through it in pieces.
     */
    public synchronized void print_info(String ads_ident, int[] aimr_dump, int aimc_offset, int aimc_len)
    {
        try {
            intern_command((byte)HASN1T_KEY, ads_ident);

            byte[] byrt = byr_temp;
            int imt_cur = 0;

            // Write
            byrt[imt_cur++] = HASN1T_UINT32ARRAY;

            // Calculate size array
            int imt_size = 0;
            int imt_i;
            int imt_end = aimc_offset + aimc_len;
            for (imt_i = aimc_offset; imt_i < imt_end; imt_i++)
                imt_size += c_datawriter.get_hasn1_uint32_length(aimr_dump[imt_i]);
            // The count prefix is part of the record length too.
            imt_size += c_datawriter.get_hasn1_uint32_length(aimc_len);

            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur, imt_size);
            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur, aimc_len);
            for (imt_i = aimc_offset; imt_i < imt_end; imt_i++)
            {
                // Cannot fit?
                if (imt_cur + 5 > byrt.length)
                {
                    ds_osm.write(byrt, 0, imt_cur);
                    imt_cur = 0;
                }

                imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
                                    aimr_dump[imt_i]);
            }

            // Write last of data
            ds_osm.write(byrt, 0, imt_cur);
        } catch (IOException ds) {}
    }

    /**
     * Binary payloads are copied straight from abyr_data, and unlike the other records the length
     * field is the raw byte count aimc_len.
     */
    public synchronized void print_info(String ads_ident, byte[] abyr_data, int aimc_offset, int aimc_len)
    {
        try
        {
            intern_command((byte)HASN1T_KEY, ads_ident);

            // Write header
            byte[] byrt = byr_temp;
            int imt_cur = 0;
            byrt[imt_cur++] = HASN1T_BINARYARRAY;
            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
                                            aimc_len);
            ds_osm.write(byrt, 0, imt_cur);

            // Write array
            ds_osm.write(abyr_data, aimc_offset, aimc_len);
        }
        catch (IOException ds) {}
    }

    @Override
    public synchronized void println(String ads_line)
    {
        try {
            intern_command((byte)HASN1T_STRING, ads_line);
        } catch (IOException ds) {}
    }

    /**
     * Appends the throwable's message in parentheses and its stack trace from c_datahelper, then
     * writes everything as one STRING record; with a null throwable only ads_out is written.
     */
    public void write_trace_msg(String ads_out, Throwable ads_t)
    {
        if (ads_t != null)
            ads_out += " (" + ads_t.getLocalizedMessage() + ")\n" +
                c_datahelper.stack_trace_to_string(ads_t);

        println(ads_out);
    }

    /**
     * Writes a timestamped record: type, length, the time since the previous record as a
     * little-endian sint64, then the payload. The length counts the encoded delta plus aimc_len.
     * It runs only inside synchronized callers, since get_delta_time updates il_latest_time.
     */
    private void trace_data(byte abt_type, byte[] abyr_data, int aimc_offset, int aimc_len) throws IOException
    {
        OutputStream ds_osm = this.ds_osm;
        byte[] byrt = byr_temp;

        // Write header
        long lt = get_delta_time();
        int imt_cur = 0;
        byrt[imt_cur++] = abt_type;
        imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
            c_datawriter.get_hasn1_sint64_length(lt) + aimc_len);
        imt_cur += c_datawriter.write_hasn1_sint64_le(byrt, imt_cur, lt);
        ds_osm.write(byrt, 0, imt_cur);

        // Write contents
        ds_osm.write(abyr_data, aimc_offset, aimc_len);
    }

    /**
     * Type 4 marks written packets and type 3 read ones; both use the trace_data layout.
     */
    public synchronized void packet_written(byte[] abyr_packet, int aimc_offset, int aimc_len)
    {
        try { trace_data((byte)4, abyr_packet, aimc_offset, aimc_len); } catch (IOException ds) {}
    }

    public synchronized void packet_read(byte[] abyr_packet, int aimc_offset, int aimc_len)
    {
        try { trace_data((byte)3, abyr_packet, aimc_offset, aimc_len); } catch (IOException ds) {}
    }

    /**
     * Same layout as trace_data, but a 4-byte little-endian aimc_id sits between the time delta
     * and the payload, which is why 4 is added to the length.
     */
    public synchronized void extra_data(int aimc_id, byte[] abyr_data, int aimc_offset, int aimc_len)
    {
        try {
            OutputStream ds_osm = this.ds_osm;
            byte[] byrt = byr_temp;

            // Write header
            long lt = get_delta_time();
            int imt_cur = 0;
            byrt[imt_cur++] = 5;
            imt_cur += c_datawriter.write_hasn1_uint32_be(byrt, imt_cur,
                       c_datawriter.get_hasn1_sint64_length(lt) + 4 + aimc_len);

            imt_cur += c_datawriter.write_hasn1_sint64_le(byrt, imt_cur, lt);
            c_datawriter.write_uint32_le(byrt, imt_cur, aimc_id);
            imt_cur += 4;
            ds_osm.write(byrt, 0, imt_cur);

            // Write contents
            ds_osm.write(abyr_data, aimc_offset, aimc_len);
        } catch (IOException ds) {}
    }

    /**
     * Clock in milliseconds; it is protected, so a subclass can supply another time source for the
     * deltas.
     */
    protected long get_time()
    {
        return System.currentTimeMillis();
    }

    /**
     * Returns the time since the previous call and stores the new time, so readings of 1000 then
     * 1250 yield a delta of 250.
     */
    private long get_delta_time()
    {
        long lt = get_time();
        long lt_delta = lt - il_latest_time;
        il_latest_time = lt;
        return lt_delta;
    }

    /**
     * This input stream is used to trace read bytes.
     */
    public static class c_inputstream extends InputStream
    {
        private final InputStream in;
        private final c_tracer ds_tracer;
        private final int im_extratag;
        /**
         * Checked on every read; when false, data passes through untraced.
         */
        private boolean boc_active;

        public c_inputstream(InputStream ads, c_tracer ads_tracer, int aImExtraTag)
        {
            in = ads;
            ds_tracer = ads_tracer;
            im_extratag = aImExtraTag;
            boc_active = true;
        }

        /**
         * Set if logging is activated.
         *
         * @param aboActive The new flag.
         */
        public void m_set_active(boolean aboActive)
        {
            boc_active = aboActive;
        }

        /**
         * Each byte returned is traced as its own one-byte extra_data record; end of stream (-1)
         * is not traced.
         */
        public int read() throws IOException
        {
            int imt_read = in.read();
            if (!boc_active)
                return imt_read;

            // Trace data?
            if (imt_read >= 0)
            {
                byte[] b = new byte[1];
                b[0] = (byte) imt_read;
                ds_tracer.extra_data(im_extratag, b, 0, 1);
            }
            return imt_read;
        }

        /**
         * Only bytes actually read are traced, so results of 0 or -1 write no record.
         */
        public int read(byte[] aby, int aimOff, int aimLen) throws IOException
        {
            int imt_read = in.read(aby, aimOff, aimLen);

            // Trace data?
            if (boc_active && imt_read > 0)
                ds_tracer.extra_data(im_extratag, aby, aimOff, imt_read);
            return imt_read;
        }

        /**
         * Skipped bytes go to the wrapped stream untraced.
         */
        public long skip(long alSkip) throws IOException
        {
            return in.skip(alSkip);
        }

        public int available() throws IOException
        {
            return in.available();
        }

        public void close() throws IOException
        {
            in.close();
        }

        public void mark(int readlimit)
        {
            in.mark(readlimit);
        }

        public void reset() throws IOException
        {
            in.reset();
        }

        public boolean markSupported()
        {
            return in.markSupported();
        }
    }

    /**
     * This output stream is used to trace written bytes.
     */
    public static class c_outputstream extends OutputStream
    {
        private final OutputStream out;
        private final c_tracer ds_tracer;
        private final int im_extratag;
        private boolean boc_active;

        public c_outputstream(OutputStream ads, c_tracer ads_tracer, int aImExtraTag)
        {
            out = ads;
            ds_tracer = ads_tracer;
            im_extratag = aImExtraTag;
            boc_active = true;
        }

        /**
         * Set if logging is activated.
         *
         * @param aboActive The new flag.
         */
        public void m_set_active(boolean aboActive)
        {
            boc_active = aboActive;
        }

        /**
         * Keeps only the low eight bits of b and routes them through the array write, so they are
         * traced the same way.
         */
        public void write(int b) throws IOException
        {
            write(new byte[] {(byte)b}, 0, 1);
        }

        /**
         * The data is traced before it is forwarded, so a record exists even when out.write then
         * throws.
         */
        public void write(byte[] aby, int aimOff, int aimLen) throws IOException
        {
            if (boc_active)
                ds_tracer.extra_data(im_extratag, aby, aimOff, aimLen);
            out.write(aby, aimOff, aimLen);
        }

        public void flush() throws IOException
        {
            out.flush();
        }

        /**
         * Closes only the wrapped stream; the tracer stays open.
         */
        public void close() throws IOException
        {
            out.close();
        }
    }
}
