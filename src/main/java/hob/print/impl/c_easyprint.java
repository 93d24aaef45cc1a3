package hob.print.impl;

import hob.cuc.c_errorcode_exception;
import hob.cuc.dsd_tuple;
import hob.print.i_printer_listener;
import hob.tools.HOBException;
import hob.tools.i_callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The easy printer: interprets a PCL 5 job and draws it through a renderer (ca_easyprint_impl).
 * Positions are device pixels at the mpe's resolution, measured from the page's top left corner.
 * A command may be split over two writes; the incomplete tail waits for the next write.
 */
public class c_easyprint extends ca_printer
{
    public static class PtInt
    {
        public int x;
        public int y;

        public PtInt(int x, int y)
        {
            this.x = x;
            this.y = y;
        }
    }

    public static class PtDouble
    {
        public double x;
        public double y;

        public PtDouble(double x, double y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /** PCL page size codes with width and height in 1/300 inch. */
    private static final int[][] imrs_page_sizes = {
        { 1, 2175, 3150 }, { 2, 2550, 3300 }, { 3, 2550, 4200 }, { 6, 3300, 5100 },
        { 26, 2480, 3508 }, { 27, 3508, 4961 }, { 80, 1162, 2250 }, { 81, 1237, 2850 },
        { 90, 1299, 2598 }, { 91, 1913, 2704 }, { 100, 2078, 2952 } };

    private static final int IMS_E_FAIL = -2147467259;
    private static final int IMS_CANCELLED = -1073741536;

    private final ca_easyprint_impl dsc_impl;
    private final i_callback dsc_callback;
    private final Object dsc_cbparam;

    /** Pixel encoding of colour raster data: 0, 1 indexed, 2, 3 direct. */
    public int img_pixelencoding;

    private int imc_printdlg_mode;
    private String strc_printer_name;
    private String strc_document_name = "easy print";

    private c_easyprint_mpe dsc_mpe;
    private byte[] byrc_pending = new byte[0];
    private boolean boc_job_started;
    private boolean boc_cancelled;
    private boolean boc_page_started;
    private int imc_x;
    private int imc_y;
    private int imc_last_advance;
    private boolean boc_secondary;
    private boolean boc_raster;
    private int imc_raster_y;
    private int imc_raster_row;
    /** Planes of the current raster row (ESC *b#V), the last one comes with ESC *b#W. */
    private final ArrayList<byte[]> dsc_planes = new ArrayList<byte[]>();
    /** Raster rows are colour (int) rows: set by a colour palette or Configure Image Data. */
    private boolean boc_color;
    /** Downloaded soft fonts by ID, and the IDs selected as primary and secondary font (-1 none). */
    private final HashMap<Integer, c_easyprint_fnt> dsc_fonts = new HashMap<Integer, c_easyprint_fnt>();
    private int imc_pri_soft = -1;
    private int imc_sec_soft = -1;

    public c_easyprint(i_printer_listener dsp_listener, ca_easyprint_impl dsp_impl,
            i_callback dsp_callback, Object dsp_cbparam)
    {
        super(dsp_listener);
        dsc_impl = dsp_impl;
        dsc_callback = dsp_callback;
        dsc_cbparam = dsp_cbparam;
        dsp_impl.dsg_parent = this;
    }

    /** Option 3 names the printer, option 49 the document; others are ignored. */
    public void m_set_option(int imp_opt, Object dsp_val)
    {
        switch (imp_opt)
        {
            case 3:
                strc_printer_name = (String) dsp_val;
                break;

            case 49:
                strc_document_name = (String) dsp_val;
                break;
        }
    }

    public int get_printdlg_mode()
    {
        return imc_printdlg_mode;
    }

    public dsd_tuple<i_callback, Object> m_get_gui_callback()
    {
        return new dsd_tuple<i_callback, Object>(dsc_callback, dsc_cbparam);
    }

    /**
     * Asks the GUI callback ("ShowPrintBox", with the printer names and the preselected index)
     * to choose a printer. Returns the chosen index, or -1 when cancelled or failed.
     */
    public int m_show_print_box(String[] strrp_printers, int imp_selected)
    {
        try
        {
            Object dsl_ret = dsc_callback.callback("ShowPrintBox",
                    new Object[] { strrp_printers, imp_selected }, dsc_cbparam);
            return (dsl_ret == null) ? -1 : ((Integer) dsl_ret).intValue();
        }
        catch (Exception dsl_e)
        {
            dsl_e.printStackTrace();
            return -1;
        }
    }

    /** Width of the current HP-GL/2 pen in device pixels. */
    public float m_hpgl2_get_pen_width()
    {
        float fl_width = dsc_mpe.ds_palette.get_width(dsc_mpe.im_gl2_pen_number);
        if (!dsc_mpe.bo_gl2_pen_width_unit_metric)
        {
            // relative: percent of the P1-P2 diagonal, in plotter units (1016 per inch)
            return (float) (fl_width / 100 * m_gl2_diagonal() / 1016 * dsc_mpe.im_pcl_resolution);
        }
        return fl_width / 25.4f * dsc_mpe.im_pcl_resolution;
    }

    /** Length of one HP-GL/2 line pattern repeat in device pixels. */
    public float m_hpgl2_get_line_pattern_length()
    {
        if (dsc_mpe.bo_gl2_lt_mode_absolute)
        {
            return (float) (dsc_mpe.fd_gl2_lt_pattern_length / 25.4 * dsc_mpe.im_pcl_resolution);
        }
        // relative: percent of the P1-P2 diagonal
        return (float) (dsc_mpe.fd_gl2_lt_pattern_length / 100 * m_gl2_diagonal() / 1016
                * dsc_mpe.im_pcl_resolution);
    }

    private double m_gl2_diagonal()
    {
        return Math.hypot(dsc_mpe.ds_gl2_p2_pos.x - dsc_mpe.ds_gl2_p1_pos.x,
                dsc_mpe.ds_gl2_p2_pos.y - dsc_mpe.ds_gl2_p1_pos.y);
    }

    /** Unsigned big-endian 16-bit value at imp_off. */
    public static int m_read_short_be(byte[] byrp_data, int imp_off)
    {
        return ((byrp_data[imp_off] & 0xff) << 8) | (byrp_data[imp_off + 1] & 0xff);
    }

    public static int m_round(double fdp_value)
    {
        return (int) Math.floor(fdp_value + 0.5);
    }

    private static final double FDS_EPSILON = 1e-6;

    /** a equals b within a small tolerance. */
    public static boolean m_fd_e(double fdp_a, double fdp_b)
    {
        return Math.abs(fdp_a - fdp_b) < FDS_EPSILON;
    }

    /** a is greater than b by more than the tolerance. */
    public static boolean m_fd_g(double fdp_a, double fdp_b)
    {
        return fdp_a - fdp_b >= FDS_EPSILON;
    }

    /** a is smaller than b by more than the tolerance. */
    public static boolean m_fd_s(double fdp_a, double fdp_b)
    {
        return fdp_b - fdp_a >= FDS_EPSILON;
    }

    /** a is smaller than or equal to b. */
    public static boolean m_fd_se(double fdp_a, double fdp_b)
    {
        return !m_fd_g(fdp_a, fdp_b);
    }

    /** a is greater than or equal to b. */
    public static boolean m_fd_ge(double fdp_a, double fdp_b)
    {
        return !m_fd_s(fdp_a, fdp_b);
    }

    //////////////////////////////////////////////////////////////////////
    // JOB
    //////////////////////////////////////////////////////////////////////

    @Override
    protected void m_async_open(Object dsp_user)
    {
        int iml_result = 0;
        byrc_pending = new byte[0];
        boc_job_started = false;
        boc_cancelled = false;
        boc_page_started = false;
        try
        {
            m_reset();
        }
        catch (Exception dsl_e)
        {
            iml_result = m_error_code(dsl_e);
        }
        m_open_done(iml_result, dsp_user);
    }

    @Override
    protected void m_async_write(byte[] byrp_data, int imp_off, int imp_len, Object dsp_user)
    {
        int iml_result = 0;
        try
        {
            m_interpret(byrp_data, imp_off, imp_len);
        }
        catch (Exception dsl_e)
        {
            byrc_pending = new byte[0];
            iml_result = m_error_code(dsl_e);
        }
        m_write_done(iml_result, dsp_user);
    }

    @Override
    protected void m_async_close(Object dsp_user)
    {
        int iml_result = 0;
        try
        {
            if (boc_page_started) m_end_page();
            if (boc_job_started)
            {
                boc_job_started = false;
                if (dsc_impl.m_close() != 0) iml_result = IMS_E_FAIL;
            }
        }
        catch (Exception dsl_e)
        {
            iml_result = m_error_code(dsl_e);
        }
        m_close_done(iml_result, dsp_user);
    }

    private static int m_error_code(Exception dsp_e)
    {
        if (dsp_e instanceof c_errorcode_exception) return ((c_errorcode_exception) dsp_e).m_get_code();
        if (dsp_e instanceof HOBException) return ((HOBException) dsp_e).getCode();
        dsp_e.printStackTrace();
        return IMS_E_FAIL;
    }

    /** ESC E and the start of a job: default settings, black and white palette, primary font. */
    private void m_reset() throws c_errorcode_exception
    {
        dsc_mpe = new c_easyprint_mpe();
        int iml_res = dsc_mpe.im_pcl_resolution;
        dsc_mpe.im_uom_vmi = iml_res / 6;
        dsc_mpe.im_uom_topmargin = iml_res / 2;
        dsc_mpe.im_uom_leftmargin = 0;
        dsc_mpe.im_uom_rightmargin = m_page_size()[0];
        boc_secondary = false;
        boc_raster = false;
        boc_hpgl = false;
        dsc_planes.clear();
        imc_pri_soft = -1;
        imc_sec_soft = -1;
        dsc_fonts.clear();
        m_simple_palette(1);
        imc_last_advance = 0;
        imc_x = 0;
        m_home();
        m_select_font();
    }

    /** Cursor to the first line below the top margin; the baseline lies 3/4 of a line down. */
    private void m_home()
    {
        imc_y = dsc_mpe.im_uom_topmargin + dsc_mpe.im_uom_vmi * 3 / 4;
    }

    /** Width and height of the page image in pixels, turned with the orientation. */
    private int[] m_page_size()
    {
        int[] imrl_size = imrs_page_sizes[4];
        for (int[] imrl_entry : imrs_page_sizes)
        {
            if (imrl_entry[0] == dsc_mpe.im_pcl_pagesize) imrl_size = imrl_entry;
        }
        int iml_w = imrl_size[1] * dsc_mpe.im_pcl_resolution / 300;
        int iml_h = imrl_size[2] * dsc_mpe.im_pcl_resolution / 300;
        if ((dsc_mpe.im_pcl_orientation & 1) != 0) return new int[] { iml_h, iml_w };
        return new int[] { iml_w, iml_h };
    }

    /** Starts the job before the first page, and the page, unless the job was cancelled. */
    private boolean m_need_page() throws HOBException, c_errorcode_exception
    {
        if (boc_page_started) return true;
        if (boc_cancelled) return false;
        int[] imrl_size = m_page_size();
        if (!boc_job_started)
        {
            if (dsc_impl.m_startprint(imc_printdlg_mode, strc_printer_name, null, dsc_mpe,
                    imrl_size[0], imrl_size[1], false, strc_document_name) != 0)
            {
                boc_cancelled = true;
                throw new c_errorcode_exception(IMS_CANCELLED, "print cancelled", null);
            }
            boc_job_started = true;
        }
        dsc_impl.m_set_clip(0, 0, imrl_size[0] - 1, imrl_size[1] - 1);
        if (dsc_impl.m_start_page() != 0)
        {
            boc_cancelled = true;
            throw new c_errorcode_exception(IMS_E_FAIL, "page not started", null);
        }
        boc_page_started = true;
        return true;
    }

    private void m_end_page() throws c_errorcode_exception
    {
        boc_page_started = false;
        boc_raster = false;
        dsc_impl.m_end_page();
    }

    /** Page settings changed: the renderer takes them between pages. */
    private void m_page_setup_changed()
    {
        if (boc_job_started && !boc_page_started)
        {
            int[] imrl_size = m_page_size();
            dsc_impl.m_update_mpe(dsc_mpe, imrl_size[0], imrl_size[1], false);
        }
    }

    /** Selects the current (primary or secondary) resident font in the renderer. */
    private void m_select_font() throws c_errorcode_exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        boolean bol_prop = boc_secondary ? dsl_m.bo_sec_spacing : dsl_m.bo_pri_spacing;
        float fl_pitch = boc_secondary ? dsl_m.fl_sec_pitch : dsl_m.fl_pri_pitch;
        int iml_width = dsc_impl.m_updateresidentfont(
                boc_secondary ? dsl_m.im_sec_typeface : dsl_m.im_pri_typeface,
                m_round(boc_secondary ? dsl_m.fl_sec_height : dsl_m.fl_pri_height),
                boc_secondary ? dsl_m.by_sec_strokewgt : dsl_m.by_pri_strokewgt,
                boc_secondary ? dsl_m.by_sec_style : dsl_m.by_pri_style,
                bol_prop, dsl_m.im_pcl_resolution);
        // a font sets the HMI: its pitch, or the renderer's default width when proportional
        c_easyprint_fnt dsl_soft = dsc_fonts.get(boc_secondary ? imc_sec_soft : imc_pri_soft);
        if (dsl_soft != null) fl_pitch = dsl_soft.fPitch;
        dsl_m.im_uom_hmi = (bol_prop && dsl_soft == null) ? iml_width : m_round(dsl_m.im_pcl_resolution / fl_pitch);
    }

    //////////////////////////////////////////////////////////////////////
    // PARSER
    //////////////////////////////////////////////////////////////////////

    private void m_interpret(byte[] byrp_data, int imp_off, int imp_len) throws Exception
    {
        byte[] byrl_buf = new byte[byrc_pending.length + imp_len];
        System.arraycopy(byrc_pending, 0, byrl_buf, 0, byrc_pending.length);
        System.arraycopy(byrp_data, imp_off, byrl_buf, byrc_pending.length, imp_len);
        int iml_pos = 0;
        while (iml_pos < byrl_buf.length)
        {
            int iml_next = (byrl_buf[iml_pos] == 0x1b) ? m_escape(byrl_buf, iml_pos)
                    : boc_hpgl ? m_hpgl(byrl_buf, iml_pos) : m_character(byrl_buf[iml_pos] & 0xff, iml_pos + 1);
            if (iml_next < 0) break; // incomplete
            iml_pos = iml_next;
        }
        byrc_pending = Arrays.copyOfRange(byrl_buf, iml_pos, byrl_buf.length);
    }

    /** Control codes and printable text; returns the next position. */
    private int m_character(int imp_c, int imp_next) throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        switch (imp_c)
        {
            case 0x0d: // CR
                imc_x = dsl_m.im_uom_leftmargin;
                break;
            case 0x0a: // LF
                imc_y += dsl_m.im_uom_vmi;
                break;
            case 0x0c: // FF: the page is ejected, even when empty
                if (m_need_page()) m_end_page();
                m_home();
                break;
            case 0x08: // BS
                imc_x = Math.max(imc_x - imc_last_advance, dsl_m.im_uom_leftmargin);
                break;
            case 0x09: // HT: tab stops every 8 columns from the left margin
                {
                    int iml_tab = 8 * Math.max(dsl_m.im_uom_hmi, 1);
                    imc_x = dsl_m.im_uom_leftmargin
                            + ((imc_x - dsl_m.im_uom_leftmargin) / iml_tab + 1) * iml_tab;
                }
                break;
            case 0x0e: // SO
            case 0x0f: // SI
                if (boc_secondary != (imp_c == 0x0e))
                {
                    boc_secondary = (imp_c == 0x0e);
                    m_select_font();
                }
                break;
            default:
                if (imp_c < 0x20 || !m_need_page()) break;
                c_easyprint_fnt dsl_soft = dsc_fonts.get(boc_secondary ? imc_sec_soft : imc_pri_soft);
                if (dsl_soft != null)
                {
                    // a glyph: left offset and top offset above the baseline, advance in dots
                    byte[] byrl_glyph = dsl_soft.CharData[imp_c];
                    if (byrl_glyph != null)
                    {
                        int iml_w = dsl_soft.CharSize[imp_c].width;
                        dsc_impl.m_drawsoftfontchar(byrl_glyph, imc_x + dsl_soft.CharOffset[imp_c].width,
                                imc_y - dsl_soft.CharOffset[imp_c].height, iml_w,
                                dsl_soft.CharSize[imp_c].height, (iml_w + 7) >> 3, dsl_soft.CharDeltaX[imp_c]);
                    }
                    imc_last_advance = dsl_soft.bSpacing ? dsl_soft.CharDeltaX[imp_c] : dsl_m.im_uom_hmi;
                    imc_x += imc_last_advance;
                    break;
                }
                int iml_width = dsc_impl.m_drawresidentchar(String.valueOf((char) imp_c), imc_x, imc_y);
                boolean bol_prop = boc_secondary ? dsl_m.bo_sec_spacing : dsl_m.bo_pri_spacing;
                imc_last_advance = bol_prop ? iml_width : dsl_m.im_uom_hmi;
                imc_x += imc_last_advance;
        }
        return imp_next;
    }

    /**
     * Parses the escape sequence at imp_pos and runs its commands. Returns the position after it,
     * or -1 when it is not complete yet.
     */
    private int m_escape(byte[] byrp_buf, int imp_pos) throws Exception
    {
        int iml_len = byrp_buf.length;
        if (imp_pos + 1 >= iml_len) return -1;
        int iml_cmd = byrp_buf[imp_pos + 1] & 0xff;
        if (iml_cmd >= 48 && iml_cmd <= 126) // two-character sequence
        {
            if (iml_cmd == 'E')
            {
                if (boc_page_started) m_end_page();
                m_reset();
            }
            return imp_pos + 2;
        }
        if (iml_cmd < 33 || iml_cmd > 47) return imp_pos + 1; // not an escape sequence: dropped
        int iml_pos = imp_pos + 2;
        int iml_group = 0;
        if (iml_pos >= iml_len) return -1;
        if ((byrp_buf[iml_pos] & 0xff) >= 96 && (byrp_buf[iml_pos] & 0xff) <= 126)
        {
            iml_group = byrp_buf[iml_pos++] & 0xff;
        }
        // first the whole sequence, with the data its commands carry, must be there
        ArrayList<double[]> dsl_params = new ArrayList<double[]>(); // char, value, signed, data offset
        while (true)
        {
            int iml_start = iml_pos;
            boolean bol_signed = false;
            while (iml_pos < iml_len && "+-.0123456789".indexOf(byrp_buf[iml_pos]) >= 0)
            {
                if (byrp_buf[iml_pos] == '+' || byrp_buf[iml_pos] == '-') bol_signed = true;
                iml_pos++;
            }
            if (iml_pos >= iml_len) return -1;
            int iml_term = byrp_buf[iml_pos] & 0xff;
            if (iml_term < 64 || iml_term > 126) break; // malformed: the sequence ends here
            double fdl_value = 0;
            String strl_value = new String(byrp_buf, iml_start, iml_pos - iml_start, "ISO-8859-1");
            try
            {
                if (strl_value.length() > 0) fdl_value = Double.parseDouble(strl_value);
            }
            catch (NumberFormatException dsl_e)
            {
                // taken as 0
            }
            iml_pos++;
            int iml_upper = iml_term & ~0x20;
            int iml_data = iml_pos;
            if (iml_upper == 'W' || (iml_cmd == '&' && iml_group == 'p' && iml_upper == 'X')
                    || (iml_cmd == '*' && iml_group == 'b' && iml_upper == 'V'))
            {
                iml_pos += Math.max((int) fdl_value, 0);
                if (iml_pos > iml_len) return -1;
            }
            dsl_params.add(new double[] { iml_upper, fdl_value, bol_signed ? 1 : 0, iml_data });
            if (iml_term < 96) break; // an upper-case character ends the sequence
        }
        boolean bol_font = false;
        for (double[] fdrl_p : dsl_params)
        {
            bol_font |= m_command(iml_cmd, iml_group, (int) fdrl_p[0], fdrl_p[1], fdrl_p[2] != 0,
                    byrp_buf, (int) fdrl_p[3]);
        }
        if (bol_font) m_select_font();
        return iml_pos;
    }

    /**
     * Runs one command. Relative (signed) positions add to the cursor. Returns true when the
     * current font changed.
     */
    private boolean m_command(int imp_cmd, int imp_group, int imp_char, double fdp_value,
            boolean bop_signed, byte[] byrp_buf, int imp_data) throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        int iml_value = (int) fdp_value;
        int iml_res = dsl_m.im_pcl_resolution;
        if ((imp_cmd == '(' || imp_cmd == ')') && imp_group == 0 && imp_char == 'X')
        {
            // selects a downloaded font by ID; an unknown ID is ignored
            c_easyprint_fnt dsl_font = dsc_fonts.get(iml_value);
            if (dsl_font == null) return false;
            if (imp_cmd == '(') imc_pri_soft = iml_value;
            else imc_sec_soft = iml_value;
            return boc_secondary == (imp_cmd == ')');
        }
        if ((imp_cmd == '(' || imp_cmd == ')') && imp_group == 0)
        {
            // symbol set, such as 8U: stored only, text is taken as ISO 8859-1
            if (imp_cmd == '(') dsl_m.im_pri_symset = iml_value * 32 + imp_char - 64;
            else dsl_m.im_sec_symset = iml_value * 32 + imp_char - 64;
            return false;
        }
        switch (imp_cmd << 16 | imp_group << 8 | imp_char)
        {
            // page setup
            case '&' << 16 | 'l' << 8 | 'A': // page size
            case '&' << 16 | 'l' << 8 | 'O': // orientation
                if (imp_char == 'O' ? (iml_value < 0 || iml_value > 3) : !m_known_size(iml_value)) break;
                if (boc_page_started) m_end_page();
                if (imp_char == 'O') dsl_m.im_pcl_orientation = iml_value;
                else dsl_m.im_pcl_pagesize = iml_value;
                dsl_m.im_uom_leftmargin = 0;
                dsl_m.im_uom_rightmargin = m_page_size()[0];
                dsl_m.im_gl2_frame_width = 0;
                m_home();
                break;
            case '&' << 16 | 'l' << 8 | 'X': // copies
                dsl_m.im_copies = Math.max(iml_value, 1);
                break;
            case '&' << 16 | 'l' << 8 | 'E': // top margin in lines
                dsl_m.im_uom_topmargin = iml_value * dsl_m.im_uom_vmi;
                break;
            case '&' << 16 | 'l' << 8 | 'C': // line spacing in 1/48 inch
                dsl_m.im_uom_vmi = m_round(fdp_value * iml_res / 48);
                break;
            case '&' << 16 | 'l' << 8 | 'D': // lines per inch
                if (fdp_value > 0) dsl_m.im_uom_vmi = m_round(iml_res / fdp_value);
                break;
            case '&' << 16 | 'a' << 8 | 'L': // left margin in columns
                dsl_m.im_uom_leftmargin = m_round(fdp_value * dsl_m.im_uom_hmi);
                imc_x = Math.max(imc_x, dsl_m.im_uom_leftmargin);
                break;
            case '&' << 16 | 'a' << 8 | 'M': // right margin in columns
                dsl_m.im_uom_rightmargin = m_round((fdp_value + 1) * dsl_m.im_uom_hmi);
                break;
            case '&' << 16 | 'k' << 8 | 'H': // HMI in 1/120 inch
                dsl_m.im_uom_hmi = m_round(fdp_value * iml_res / 120);
                break;

            // cursor
            case '&' << 16 | 'a' << 8 | 'R': // row
                imc_y = m_position(imc_y, fdp_value * dsl_m.im_uom_vmi, bop_signed,
                        dsl_m.im_uom_topmargin + dsl_m.im_uom_vmi * 3 / 4);
                break;
            case '&' << 16 | 'a' << 8 | 'C': // column
                imc_x = m_position(imc_x, fdp_value * dsl_m.im_uom_hmi, bop_signed, 0);
                break;
            case '&' << 16 | 'a' << 8 | 'V': // decipoints from the top margin
                imc_y = m_position(imc_y, fdp_value * iml_res / 720, bop_signed, dsl_m.im_uom_topmargin);
                break;
            case '&' << 16 | 'a' << 8 | 'H': // decipoints
                imc_x = m_position(imc_x, fdp_value * iml_res / 720, bop_signed, 0);
                break;
            case '*' << 16 | 'p' << 8 | 'X': // PCL units
                imc_x = m_position(imc_x, fdp_value, bop_signed, 0);
                break;
            case '*' << 16 | 'p' << 8 | 'Y': // PCL units from the top margin
                imc_y = m_position(imc_y, fdp_value, bop_signed, dsl_m.im_uom_topmargin);
                break;

            // fonts: '(' primary, ')' secondary
            case '(' << 16 | 's' << 8 | 'P': // spacing
            case ')' << 16 | 's' << 8 | 'P':
                if (imp_cmd == '(') dsl_m.bo_pri_spacing = iml_value == 1;
                else dsl_m.bo_sec_spacing = iml_value == 1;
                return m_font_changed(imp_cmd);
            case '(' << 16 | 's' << 8 | 'H': // pitch
            case ')' << 16 | 's' << 8 | 'H':
                if (fdp_value <= 0) break;
                if (imp_cmd == '(') dsl_m.fl_pri_pitch = (float) fdp_value;
                else dsl_m.fl_sec_pitch = (float) fdp_value;
                return m_font_changed(imp_cmd);
            case '(' << 16 | 's' << 8 | 'V': // height in points
            case ')' << 16 | 's' << 8 | 'V':
                if (fdp_value <= 0) break;
                if (imp_cmd == '(') dsl_m.fl_pri_height = (float) fdp_value;
                else dsl_m.fl_sec_height = (float) fdp_value;
                return m_font_changed(imp_cmd);
            case '(' << 16 | 's' << 8 | 'S': // style
            case ')' << 16 | 's' << 8 | 'S':
                if (imp_cmd == '(') dsl_m.by_pri_style = (byte) iml_value;
                else dsl_m.by_sec_style = (byte) iml_value;
                return m_font_changed(imp_cmd);
            case '(' << 16 | 's' << 8 | 'B': // stroke weight
            case ')' << 16 | 's' << 8 | 'B':
                if (imp_cmd == '(') dsl_m.by_pri_strokewgt = (byte) iml_value;
                else dsl_m.by_sec_strokewgt = (byte) iml_value;
                return m_font_changed(imp_cmd);
            case '(' << 16 | 's' << 8 | 'T': // typeface
            case ')' << 16 | 's' << 8 | 'T':
                if (imp_cmd == '(') dsl_m.im_pri_typeface = iml_value;
                else dsl_m.im_sec_typeface = iml_value;
                return m_font_changed(imp_cmd);

            // raster graphics
            case '*' << 16 | 't' << 8 | 'R': // resolution
                if (iml_value > 0 && iml_value <= iml_res && iml_res % iml_value == 0)
                {
                    dsl_m.im_pcl_raster_resolution = iml_value;
                }
                break;
            case '*' << 16 | 'r' << 8 | 'A': // start at the left edge (0) or at the cursor (1)
                m_start_raster(iml_value == 1 ? imc_x : 0);
                break;
            case '*' << 16 | 'r' << 8 | 'S':
                dsl_m.im_raster_width = Math.max(iml_value, 0);
                break;
            case '*' << 16 | 'r' << 8 | 'T':
                dsl_m.im_raster_height = Math.max(iml_value, 0);
                break;
            case '*' << 16 | 'r' << 8 | 'C': // end, and compression back to 0
                dsl_m.im_compression = 0;
                // fall through
            case '*' << 16 | 'r' << 8 | 'B': // end
                if (boc_raster) imc_y = imc_raster_y + imc_raster_row * m_raster_scale();
                boc_raster = false;
                break;
            case '*' << 16 | 'b' << 8 | 'M':
                dsl_m.im_compression = iml_value;
                break;
            case '*' << 16 | 'b' << 8 | 'Y': // skip rows
                if (!boc_raster) m_start_raster(0);
                imc_raster_row += Math.max(iml_value, 0);
                break;
            case '*' << 16 | 'b' << 8 | 'V': // one plane of a row
                dsc_planes.add(m_decode_row(byrp_buf, imp_data, Math.max(iml_value, 0)));
                break;
            case '*' << 16 | 'b' << 8 | 'W': // the row's last plane
                dsc_planes.add(m_decode_row(byrp_buf, imp_data, Math.max(iml_value, 0)));
                m_raster_row();
                break;

            // HP-GL/2
            case '%' << 16 | 'B': // enter; 1: the pen starts at the cursor
                boc_hpgl = true;
                imc_pcl_x = imc_x;
                imc_pcl_y = imc_y;
                if (dsl_m.im_gl2_frame_width == 0) m_gl2_init();
                if (iml_value == 1)
                {
                    dsl_m.ds_gl2_pen_pos.x = (imc_x - dsl_m.im_gl2_anchor_x) * 1016.0 / iml_res;
                    dsl_m.ds_gl2_pen_pos.y = (dsl_m.im_gl2_anchor_y + dsl_m.im_gl2_frame_height - imc_y) * 1016.0 / iml_res;
                }
                break;
            case '%' << 16 | 'A': // back to PCL; 1: the cursor goes to the pen
                if (!boc_hpgl) break;
                boc_hpgl = false;
                imc_x = (iml_value == 1) ? m_dev_x(dsl_m.ds_gl2_pen_pos.x) : imc_pcl_x;
                imc_y = (iml_value == 1) ? m_dev_y(dsl_m.ds_gl2_pen_pos.y) : imc_pcl_y;
                // PCL draws in its foreground colour, on the whole page
                dsc_impl.m_setcurrentcolor();
                int[] imrl_size = m_page_size();
                dsc_impl.m_set_clip(0, 0, imrl_size[0] - 1, imrl_size[1] - 1);
                break;

            // soft fonts
            case '*' << 16 | 'c' << 8 | 'D': // font ID
                dsl_m.im_font_id = iml_value;
                break;
            case '*' << 16 | 'c' << 8 | 'E': // character code
                dsl_m.im_char_id = iml_value;
                break;
            case ')' << 16 | 's' << 8 | 'W': // font header; refused when c_easyprint_fnt can't parse it
                {
                    c_easyprint_fnt dsl_font = new c_easyprint_fnt(dsl_m.im_font_id);
                    if (dsl_font.SetFontCharacteristics(Arrays.copyOfRange(byrp_buf, imp_data, imp_data + iml_value), 0, iml_value) == 0)
                    {
                        dsc_fonts.put(dsl_m.im_font_id, dsl_font);
                    }
                }
                break;
            case '(' << 16 | 's' << 8 | 'W': // character data for the font ID
                {
                    c_easyprint_fnt dsl_font = dsc_fonts.get(dsl_m.im_font_id);
                    if (dsl_font != null && dsl_m.im_char_id >= 0 && dsl_m.im_char_id < 256)
                    {
                        dsl_font.AddCharacter(dsl_m.im_char_id, Arrays.copyOfRange(byrp_buf, imp_data, imp_data + iml_value), 0, iml_value);
                    }
                }
                break;
            case '*' << 16 | 'c' << 8 | 'F': // font control
                m_font_control(iml_value);
                break;

            // colour
            case '*' << 16 | 'r' << 8 | 'U': // simple palette: 1 black and white, 3 RGB, -3 CMY
                if (iml_value == 1 || iml_value == 3 || iml_value == -3) m_simple_palette(iml_value);
                break;
            case '*' << 16 | 'v' << 8 | 'W': // Configure Image Data
                m_configure_image_data(Arrays.copyOfRange(byrp_buf, imp_data, imp_data + iml_value));
                break;
            case '*' << 16 | 'v' << 8 | 'A': // colour components
                imrc_components[0] = iml_value;
                break;
            case '*' << 16 | 'v' << 8 | 'B':
                imrc_components[1] = iml_value;
                break;
            case '*' << 16 | 'v' << 8 | 'C':
                imrc_components[2] = iml_value;
                break;
            case '*' << 16 | 'v' << 8 | 'I': // assign the components to a palette entry
                if (iml_value >= 0 && iml_value < dsl_m.ds_palette.get_size())
                {
                    int iml_rgb = (imrc_components[0] & 0xff) << 16 | (imrc_components[1] & 0xff) << 8
                            | (imrc_components[2] & 0xff);
                    dsl_m.ds_palette.set_color(iml_value, boc_cmy ? ~iml_rgb & 0xffffff : iml_rgb);
                }
                Arrays.fill(imrc_components, 0);
                break;
            case '*' << 16 | 'v' << 8 | 'S': // foreground colour
                if (iml_value >= 0 && iml_value < dsl_m.ds_palette.get_size())
                {
                    dsc_impl.img_currentcolor_rgb = dsl_m.ds_palette.get_color(iml_value);
                    dsc_impl.m_setcurrentcolor();
                }
                break;

            // rectangles
            case '*' << 16 | 'c' << 8 | 'A': // width in PCL units
                dsl_m.im_area_width = Math.max(iml_value, 0);
                break;
            case '*' << 16 | 'c' << 8 | 'B': // height in PCL units
                dsl_m.im_area_height = Math.max(iml_value, 0);
                break;
            case '*' << 16 | 'c' << 8 | 'H': // width in decipoints
                dsl_m.im_area_width = Math.max(m_round(fdp_value * iml_res / 720), 0);
                break;
            case '*' << 16 | 'c' << 8 | 'V': // height in decipoints
                dsl_m.im_area_height = Math.max(m_round(fdp_value * iml_res / 720), 0);
                break;
            case '*' << 16 | 'c' << 8 | 'G': // shading percent or cross-hatch id
                dsl_m.im_area_fillid = iml_value;
                break;
            case '*' << 16 | 'c' << 8 | 'P': // 0 black, 1 white, 2 shading, 3 cross-hatch
                if (iml_value < 0 || iml_value > 3 || (iml_value == 3
                        && (dsl_m.im_area_fillid < 1 || dsl_m.im_area_fillid > 6))) break;
                if (!m_need_page()) break;
                dsc_impl.m_fillrect(iml_value, (iml_value == 2)
                        ? Math.min(Math.max(dsl_m.im_area_fillid, 0), 100) : dsl_m.im_area_fillid,
                        imc_y, imc_x, dsl_m.im_area_height, dsl_m.im_area_width,
                        dsl_m.im_uom_patref_x, dsl_m.im_uom_patref_y);
                break;

            default:
                return false;
        }
        if (imp_cmd == '&' && (imp_group != 'a' || imp_char == 'L' || imp_char == 'M')) m_page_setup_changed();
        return false;
    }

    private boolean m_known_size(int imp_code)
    {
        for (int[] imrl_entry : imrs_page_sizes)
        {
            if (imrl_entry[0] == imp_code) return true;
        }
        return false;
    }

    /** A resident font attribute changed: the soft font is no longer selected. */
    private boolean m_font_changed(int imp_cmd)
    {
        if (imp_cmd == '(') imc_pri_soft = -1;
        else imc_sec_soft = -1;
        return boc_secondary == (imp_cmd == ')');
    }

    /** An absolute position counts from imp_origin; a signed one moves the cursor. */
    private static int m_position(int imp_cursor, double fdp_offset, boolean bop_relative, int imp_origin)
    {
        return m_round((bop_relative ? imp_cursor : imp_origin) + fdp_offset);
    }

    private int m_raster_scale()
    {
        return dsc_mpe.im_pcl_resolution / dsc_mpe.im_pcl_raster_resolution;
    }

    private void m_start_raster(int imp_x)
    {
        boc_raster = true;
        dsc_mpe.im_pcl_raster_x = imp_x;
        imc_raster_y = imc_y;
        imc_raster_row = 0;
        dsc_impl.img_max_xdpi = dsc_mpe.im_pcl_raster_resolution;
        dsc_impl.img_max_ydpi = dsc_mpe.im_pcl_raster_resolution;
    }

    /** Decodes one row or plane: compression 0, 1 run-length or 2 PackBits. */
    private byte[] m_decode_row(byte[] byrp_buf, int imp_off, int imp_len)
    {
        byte[] byrl_row;
        switch (dsc_mpe.im_compression)
        {
            case 0:
                byrl_row = Arrays.copyOfRange(byrp_buf, imp_off, imp_off + imp_len);
                break;
            case 1: // pairs of repeat count - 1 and byte
                {
                    c_bytes dsl_out = new c_bytes();
                    for (int iml_i = imp_off; iml_i + 1 < imp_off + imp_len; iml_i += 2)
                    {
                        dsl_out.m_repeat(byrp_buf[iml_i + 1], (byrp_buf[iml_i] & 0xff) + 1);
                    }
                    byrl_row = dsl_out.toByteArray();
                }
                break;
            case 2: // PackBits: 0..127 literal n+1 bytes, -127..-1 repeat the next byte 1-n times
                {
                    c_bytes dsl_out = new c_bytes();
                    int iml_end = imp_off + imp_len;
                    for (int iml_i = imp_off; iml_i < iml_end;)
                    {
                        int iml_n = byrp_buf[iml_i++];
                        if (iml_n >= 0)
                        {
                            int iml_cnt = Math.min(iml_n + 1, iml_end - iml_i);
                            dsl_out.write(byrp_buf, iml_i, iml_cnt);
                            iml_i += iml_cnt;
                        }
                        else if (iml_n != -128 && iml_i < iml_end)
                        {
                            dsl_out.m_repeat(byrp_buf[iml_i++], 1 - iml_n);
                        }
                    }
                    byrl_row = dsl_out.toByteArray();
                }
                break;
            default: // not supported: the row stays blank
                byrl_row = new byte[0];
        }
        return byrl_row;
    }

    /** Prints the collected planes as one raster row: 1-bit ink, or colour pixels. */
    private void m_raster_row() throws Exception
    {
        if (!boc_raster) m_start_raster(0);
        byte[][] byrrl_planes = dsc_planes.toArray(new byte[0][]);
        dsc_planes.clear();
        int iml_row = imc_raster_row++;
        c_easyprint_mpe dsl_m = dsc_mpe;
        if (dsl_m.im_raster_height > 0 && iml_row >= dsl_m.im_raster_height) return;
        byte[] byrl_row = byrrl_planes[0];
        // bits per pixel in a plane: 24 direct by pixel, the index size indexed by pixel, else 1
        int iml_bits = !boc_color ? 1 : (img_pixelencoding == 3) ? 24
                : (img_pixelencoding == 1) ? dsc_impl.img_bits_1 : 1;
        int iml_pixels = (dsl_m.im_raster_width > 0) ? dsl_m.im_raster_width : byrl_row.length * 8 / iml_bits;
        if (iml_pixels == 0 || !m_need_page()) return;
        if (!boc_color)
        {
            dsc_impl.m_printpicline(Arrays.copyOf(byrl_row, (iml_pixels + 7) / 8), dsl_m.im_pcl_raster_x,
                    imc_raster_y, iml_pixels, iml_row, false);
            return;
        }
        int[] imrl_pixels = new int[iml_pixels];
        for (int iml_i = 0; iml_i < iml_pixels; iml_i++)
        {
            int iml_v = 0;
            if (iml_bits == 24)
            {
                for (int iml_b = 0; iml_b < 3; iml_b++) iml_v = iml_v << 8 | m_byte(byrl_row, iml_i * 3 + iml_b);
            }
            else if (iml_bits > 1)
            {
                // packed index, most significant bits first
                int iml_bit = iml_i * iml_bits;
                iml_v = (m_byte(byrl_row, iml_bit >> 3) >> (8 - iml_bits - (iml_bit & 7))) & ((1 << iml_bits) - 1);
            }
            else
            {
                // one bit per plane: plane 0 is the low bit of an index, or red of a direct pixel
                for (int iml_p = 0; iml_p < byrrl_planes.length; iml_p++)
                {
                    int iml_set = (m_byte(byrrl_planes[iml_p], iml_i >> 3) >> (7 - (iml_i & 7))) & 1;
                    iml_v |= (img_pixelencoding == 2) ? iml_set << (byrrl_planes.length - 1 - iml_p) : iml_set << iml_p;
                }
            }
            // indexed pixels go to the renderer as 0xRRGGBB
            if (img_pixelencoding <= 1)
            {
                iml_v = (iml_v < dsl_m.ds_palette.get_size()) ? dsl_m.ds_palette.get_color(iml_v) : 0;
            }
            imrl_pixels[iml_i] = iml_v;
        }
        dsc_impl.m_printpicline(imrl_pixels, dsl_m.im_pcl_raster_x, imc_raster_y, iml_pixels, iml_row, false);
    }

    private static int m_byte(byte[] byrp_data, int imp_index)
    {
        return (imp_index < byrp_data.length) ? byrp_data[imp_index] & 0xff : 0;
    }

    /** ESC *c#F: 0, 1 delete all fonts, 2 the font ID, 3 its character, 6 copy the current font to the ID. */
    private void m_font_control(int imp_op)
    {
        c_easyprint_fnt dsl_font = dsc_fonts.get(dsc_mpe.im_font_id);
        switch (imp_op)
        {
            case 0:
            case 1:
                dsc_fonts.clear();
                imc_pri_soft = -1;
                imc_sec_soft = -1;
                break;
            case 2:
                dsc_fonts.remove(dsc_mpe.im_font_id);
                break;
            case 3:
                if (dsl_font != null && dsl_font.CharData != null && dsc_mpe.im_char_id >= 0
                        && dsc_mpe.im_char_id < 256)
                {
                    dsl_font.RemoveCharacter(dsc_mpe.im_char_id);
                }
                break;
            case 6:
                c_easyprint_fnt dsl_current = dsc_fonts.get(boc_secondary ? imc_sec_soft : imc_pri_soft);
                if (dsl_current != null)
                {
                    dsc_fonts.put(dsc_mpe.im_font_id, new c_easyprint_fnt(dsc_mpe.im_font_id, dsl_current));
                }
                break;
        }
    }

    /** Colour components for the next palette entry (ESC *v#A/B/C). */
    private final int[] imrc_components = new int[3];
    /** The palette's colour space is CMY. */
    private boolean boc_cmy;

    /**
     * A simple palette: 1 black and white (raster rows are 1-bit ink), 3 RGB, -3 CMY (three planes
     * indexed by plane). The foreground goes back to black.
     */
    private void m_simple_palette(int imp_type) throws c_errorcode_exception
    {
        int[] imrl_codes = (imp_type == 1) ? c_easyprint_mpe.imr_simple_color_k_palette
                : (imp_type == 3) ? c_easyprint_mpe.imr_simple_color_rgb_palette
                : c_easyprint_mpe.imr_simple_color_cmy_palette;
        int[] imrl_rgb = new int[imrl_codes.length];
        for (int iml_i = 0; iml_i < imrl_codes.length; iml_i++)
        {
            // K: 1 is black; RGB and CMY: bit 2 red or cyan, bit 1 green or magenta, bit 0 blue or yellow
            int iml_c = imrl_codes[iml_i];
            int iml_v = (imp_type == 1) ? ((iml_c != 0) ? 0xffffff : 0)
                    : ((iml_c & 4) != 0 ? 0xff0000 : 0) | ((iml_c & 2) != 0 ? 0xff00 : 0) | ((iml_c & 1) != 0 ? 0xff : 0);
            imrl_rgb[iml_i] = (imp_type == 3) ? iml_v : ~iml_v & 0xffffff;
        }
        boc_color = imp_type != 1;
        m_set_palette(imrl_rgb, imp_type == -3, imp_type == 1 ? 1 : 3, 0, 8);
    }

    /**
     * ESC *v#W: colour space (0 RGB, 1 CMY), pixel encoding (0, 1 indexed by plane or pixel, 2, 3
     * direct by plane or pixel), bits per index and bits per primary.
     */
    private void m_configure_image_data(byte[] byrp_cid) throws c_errorcode_exception
    {
        if (byrp_cid.length < 6 || byrp_cid[1] < 0 || byrp_cid[1] > 3 || byrp_cid[2] < 1 || byrp_cid[2] > 8) return;
        boolean bol_cmy = byrp_cid[0] == 1;
        int iml_bits = (byrp_cid[1] <= 1) ? byrp_cid[2] : 3;
        int[] imrl_rgb = new int[1 << iml_bits];
        int[] imrl_def = (iml_bits == 1) ? new int[] { 0, 0xffffff }
                : (iml_bits == 2) ? (bol_cmy ? c_easyprint_mpe.imr_cid_cmy_2_bit_palette : c_easyprint_mpe.imr_cid_rgb_2_bit_palette)
                : (bol_cmy ? c_easyprint_mpe.imr_cid_cmy_3_bit_palette : c_easyprint_mpe.imr_cid_rgb_3_bit_palette);
        for (int iml_i = 0; iml_i < imrl_def.length; iml_i++)
        {
            imrl_rgb[iml_i] = (bol_cmy && iml_bits == 1) ? ~imrl_def[iml_i] & 0xffffff : imrl_def[iml_i];
        }
        boc_color = true;
        m_set_palette(imrl_rgb, bol_cmy, byrp_cid[2], byrp_cid[1],
                byrp_cid[3] | byrp_cid[4] << 8 | byrp_cid[5] << 16);
    }

    /**
     * Installs the palette and tells the renderer the input format: black and white rows are
     * 1-bit, indexed pixels arrive as 0xRRGGBB, direct ones with the given bits per primary
     * (packed red, green, blue).
     */
    private void m_set_palette(int[] imrp_rgb, boolean bop_cmy, int imp_index_bits, int imp_encoding,
            int imp_primary_bits) throws c_errorcode_exception
    {
        c_easyprint_mpe.Palette dsl_pal = new c_easyprint_mpe.Palette(true, false, false, imrp_rgb.length);
        for (int iml_i = 0; iml_i < imrp_rgb.length; iml_i++)
        {
            dsl_pal.set_color(iml_i, imrp_rgb[iml_i]);
            dsl_pal.set_width(iml_i, 0.35f);
        }
        dsc_mpe.ds_palette = dsl_pal;
        boc_cmy = bop_cmy;
        img_pixelencoding = imp_encoding;
        if (!boc_color) m_set_bits(imp_index_bits, 0, 0, 0);
        else if (imp_encoding <= 1) m_set_bits(imp_index_bits, 8, 8, 8);
        else m_set_bits(imp_index_bits, imp_primary_bits & 0xff, imp_primary_bits >> 8 & 0xff, imp_primary_bits >> 16);
        dsc_impl.img_currentcolor_rgb = 0;
        dsc_impl.m_setcurrentcolor();
    }

    private void m_set_bits(int imp_index, int imp_r, int imp_g, int imp_b)
    {
        ca_easyprint_impl dsl_i = dsc_impl;
        dsl_i.img_bits_1 = imp_index;
        dsl_i.img_bits_2 = imp_r;
        dsl_i.img_bits_3 = imp_g;
        dsl_i.img_bits_4 = imp_b;
        // white: all bits set; indexed pixels are 0xRRGGBB
        dsl_i.img_color_mask = (1 << (imp_r + imp_g + imp_b)) - 1;
        dsl_i.img_color_white = dsl_i.img_color_mask;
        dsl_i.initColorMode(false);
    }

    //////////////////////////////////////////////////////////////////////
    // HP-GL/2: coordinates are plotter units (1016 per inch) from the picture frame's lower left,
    // y up, or user units when scaled (SC)
    //////////////////////////////////////////////////////////////////////

    private boolean boc_hpgl;
    private int imc_pcl_x;
    private int imc_pcl_y;
    /** Polygon buffer (PM): operation (0 move, 1 line, 2 curve, 3 close) and device points. */
    private final ArrayList<int[]> dsc_polygon = new ArrayList<int[]>();

    /**
     * Runs the HP-GL/2 instruction at imp_pos. Returns the position after it, or -1 when it is
     * not complete yet.
     */
    private int m_hpgl(byte[] byrp_buf, int imp_pos) throws Exception
    {
        int iml_len = byrp_buf.length;
        if (!Character.isLetter(byrp_buf[imp_pos])) return imp_pos + 1; // separators, blanks
        if (imp_pos + 1 >= iml_len) return -1;
        String strl_mn = new String(byrp_buf, imp_pos, 2, "ISO-8859-1").toUpperCase();
        int iml_pos = imp_pos + 2;
        if (strl_mn.equals("LB")) // a label runs up to its terminator
        {
            while (iml_pos < iml_len && byrp_buf[iml_pos] != dsc_mpe.by_gl2_lb_term) iml_pos++;
            return (iml_pos < iml_len) ? iml_pos + 1 : -1;
        }
        if (strl_mn.equals("DT") && iml_pos < iml_len && byrp_buf[iml_pos] != ';')
        {
            dsc_mpe.by_gl2_lb_term = byrp_buf[iml_pos++];
        }
        boolean bol_free = strl_mn.equals("PE") || strl_mn.equals("CO") || strl_mn.equals("DT");
        int iml_start = iml_pos;
        while (true)
        {
            if (iml_pos >= iml_len) return -1;
            int iml_c = byrp_buf[iml_pos];
            if (iml_c == ';' || iml_c == 0x1b || (!bol_free && Character.isLetter(iml_c))) break;
            iml_pos++;
        }
        ArrayList<Double> dsl_values = new ArrayList<Double>();
        for (String strl_v : new String(byrp_buf, iml_start, iml_pos - iml_start, "ISO-8859-1").split("[,\\s]+"))
        {
            try
            {
                if (!bol_free && strl_v.length() > 0) dsl_values.add(Double.valueOf(strl_v));
            }
            catch (NumberFormatException dsl_e)
            {
                // not a number: ignored
            }
        }
        double[] fdrl_p = new double[dsl_values.size()];
        for (int iml_i = 0; iml_i < fdrl_p.length; iml_i++) fdrl_p[iml_i] = dsl_values.get(iml_i);
        m_gl2_command(strl_mn, fdrl_p);
        return (iml_pos < iml_len && byrp_buf[iml_pos] == ';') ? iml_pos + 1 : iml_pos;
    }

    private void m_gl2_command(String strp_mn, double[] fdrp_p) throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        int iml_n = fdrp_p.length;
        switch (strp_mn)
        {
            case "IN":
                m_gl2_init();
                break;
            case "DF":
                m_gl2_defaults();
                break;
            case "SP": // select pen; pens beyond the palette wrap around
                {
                    int iml_size = dsl_m.ds_palette.get_size();
                    int iml_pen = (iml_n > 0) ? Math.max((int) fdrp_p[0], 0) : 0;
                    dsl_m.im_gl2_pen_number = (iml_pen < iml_size) ? iml_pen : (iml_pen - 1) % (iml_size - 1) + 1;
                }
                break;
            case "PW": // pen width in millimetres, for one pen or all
                if (iml_n == 0) fdrp_p = new double[] { 0.35 };
                for (int iml_i = 0; iml_i < dsl_m.ds_palette.get_size(); iml_i++)
                {
                    if (fdrp_p.length < 2 || (int) fdrp_p[1] == iml_i) dsl_m.ds_palette.set_width(iml_i, (float) fdrp_p[0]);
                }
                break;
            case "LT": // line type, pattern length, 0 relative or 1 absolute
                dsl_m.bo_gl2_solid_line = iml_n == 0 || (int) fdrp_p[0] == 0 || Math.abs((int) fdrp_p[0]) > 8;
                if (iml_n > 0) dsl_m.im_gl2_line_type = Math.abs((int) fdrp_p[0]);
                if (iml_n > 1 && fdrp_p[1] > 0) dsl_m.fd_gl2_lt_pattern_length = fdrp_p[1];
                if (iml_n > 2) dsl_m.bo_gl2_lt_mode_absolute = (int) fdrp_p[2] == 1;
                break;
            case "PU":
            case "PD":
                dsl_m.bo_gl2_pen_down = strp_mn.equals("PD");
                m_gl2_plot(fdrp_p);
                break;
            case "PA":
            case "PR":
                dsl_m.bo_gl2_absolute_plotting = strp_mn.equals("PA");
                m_gl2_plot(fdrp_p);
                break;
            case "CI": // circle around the pen
                if (iml_n > 0) m_gl2_circle(fdrp_p[0] * Math.abs(m_gl2_factor()[0]));
                break;
            case "EA": // rectangles from the pen to a corner: edged or filled
            case "ER":
            case "RA":
            case "RR":
                if (iml_n >= 2 && !dsl_m.bo_gl2_polygon_mode)
                {
                    double[] fdrl_c = m_gl2_target(fdrp_p[0], fdrp_p[1], strp_mn.charAt(1) == 'A');
                    c_easyprint.PtDouble dsl_p = dsl_m.ds_gl2_pen_pos;
                    dsc_polygon.clear();
                    m_gl2_add(0, dsl_p.x, dsl_p.y);
                    m_gl2_add(1, fdrl_c[0], dsl_p.y);
                    m_gl2_add(1, fdrl_c[0], fdrl_c[1]);
                    m_gl2_add(1, dsl_p.x, fdrl_c[1]);
                    m_gl2_add(3, 0, 0);
                    m_gl2_replay(1, strp_mn.charAt(0) == 'R');
                    dsc_polygon.clear();
                }
                break;
            case "PM": // 0 starts the polygon at the pen, 1 closes a part, 2 closes and ends it
                {
                    int iml_op = (iml_n > 0) ? (int) fdrp_p[0] : 0;
                    if (iml_op == 0)
                    {
                        dsc_polygon.clear();
                        dsl_m.bo_gl2_polygon_mode = true;
                        m_gl2_add(0, dsl_m.ds_gl2_pen_pos.x, dsl_m.ds_gl2_pen_pos.y);
                    }
                    else if (dsl_m.bo_gl2_polygon_mode)
                    {
                        m_gl2_add(3, 0, 0);
                        if (iml_op == 2) dsl_m.bo_gl2_polygon_mode = false;
                    }
                }
                break;
            case "EP":
                m_gl2_replay(1, false);
                break;
            case "FP": // 0 even-odd, 1 non-zero winding
                m_gl2_replay((iml_n > 0 && (int) fdrp_p[0] == 1) ? 1 : 0, true);
                break;
            case "FT": // fill type and its options
                {
                    int iml_type = (iml_n > 0) ? (int) fdrp_p[0] : 1;
                    dsl_m.im_gl2_fill_type = iml_type;
                    if (iml_type == 3 || iml_type == 4)
                    {
                        // spacing 0: 1 % of the P1-P2 diagonal
                        double fdl_space = (iml_n > 1 && fdrp_p[1] > 0) ? fdrp_p[1] : m_gl2_diagonal() / 100;
                        double fdl_angle = (iml_n > 2) ? fdrp_p[2] : 0;
                        dsl_m.fd_gl2_ft3_spacing = fdl_space;
                        dsl_m.fd_gl2_ft3_angle = fdl_angle;
                        dsl_m.fd_gl2_ft4_spacing = fdl_space;
                        dsl_m.fd_gl2_ft4_angle = fdl_angle;
                    }
                    else if (iml_type == 10 && iml_n > 1) dsl_m.im_gl2_ft10_shading = (int) fdrp_p[1];
                    else if (iml_type == 11 && iml_n > 1) dsl_m.im_gl2_ft11_index = (int) fdrp_p[1];
                    else if (iml_type == 21 && iml_n > 1) dsl_m.im_gl2_ft21_type = (int) fdrp_p[1];
                    else if (iml_type == 22 && iml_n > 1) dsl_m.im_gl2_ft22_id = (int) fdrp_p[1];
                }
                break;
            case "IP": // scaling points P1 and P2 in plotter units
                if (iml_n >= 2)
                {
                    int iml_dx = dsl_m.ds_gl2_p2_pos.x - dsl_m.ds_gl2_p1_pos.x;
                    int iml_dy = dsl_m.ds_gl2_p2_pos.y - dsl_m.ds_gl2_p1_pos.y;
                    dsl_m.ds_gl2_p1_pos = new c_easyprint.PtInt((int) fdrp_p[0], (int) fdrp_p[1]);
                    dsl_m.ds_gl2_p2_pos = (iml_n >= 4) ? new c_easyprint.PtInt((int) fdrp_p[2], (int) fdrp_p[3])
                            : new c_easyprint.PtInt((int) fdrp_p[0] + iml_dx, (int) fdrp_p[1] + iml_dy);
                }
                else m_gl2_p1_p2();
                break;
            case "SC": // user units xmin, xmax, ymin, ymax between P1 and P2
                if (iml_n >= 4 && fdrp_p[1] != fdrp_p[0] && fdrp_p[3] != fdrp_p[2])
                {
                    dsl_m.im_gl2_scaling_type = 0;
                    dsl_m.fd_gl2_xmin = fdrp_p[0];
                    dsl_m.fd_gl2_xmax = fdrp_p[1];
                    dsl_m.fd_gl2_ymin = fdrp_p[2];
                    dsl_m.fd_gl2_ymax = fdrp_p[3];
                }
                else dsl_m.im_gl2_scaling_type = -1;
                break;
            case "IW": // input window: clips HP-GL/2 drawing
                if (iml_n >= 4)
                {
                    double[] fdrl_a = m_gl2_target(fdrp_p[0], fdrp_p[1], true);
                    double[] fdrl_b = m_gl2_target(fdrp_p[2], fdrp_p[3], true);
                    int iml_x1 = m_dev_x(fdrl_a[0]), iml_y1 = m_dev_y(fdrl_a[1]);
                    int iml_x2 = m_dev_x(fdrl_b[0]), iml_y2 = m_dev_y(fdrl_b[1]);
                    dsc_impl.m_set_clip(Math.min(iml_x1, iml_x2), Math.min(iml_y1, iml_y2),
                            Math.max(iml_x1, iml_x2), Math.max(iml_y1, iml_y2));
                }
                else
                {
                    int[] imrl_size = m_page_size();
                    dsc_impl.m_set_clip(0, 0, imrl_size[0] - 1, imrl_size[1] - 1);
                }
                break;
        }
    }

    /** IN: picture frame (the text area), P1 and P2 at its corners, defaults, pen 1 up at the origin. */
    private void m_gl2_init() throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        int[] imrl_size = m_page_size();
        int iml_res = dsl_m.im_pcl_resolution;
        dsl_m.im_gl2_anchor_x = 0;
        dsl_m.im_gl2_anchor_y = iml_res / 2;
        dsl_m.im_gl2_frame_width = imrl_size[0];
        dsl_m.im_gl2_frame_height = imrl_size[1] - iml_res;
        m_gl2_p1_p2();
        m_gl2_defaults();
        dsl_m.bo_gl2_pen_down = false;
        dsl_m.bo_gl2_absolute_plotting = true;
        dsl_m.ds_gl2_pen_pos = new c_easyprint.PtDouble(0, 0);
        for (int iml_i = 0; iml_i < dsl_m.ds_palette.get_size(); iml_i++) dsl_m.ds_palette.set_width(iml_i, 0.35f);
        dsl_m.im_gl2_pen_number = 1;
    }

    private void m_gl2_p1_p2()
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        dsl_m.ds_gl2_p1_pos = new c_easyprint.PtInt(0, 0);
        dsl_m.ds_gl2_p2_pos = new c_easyprint.PtInt(dsl_m.im_gl2_frame_width * 1016 / dsl_m.im_pcl_resolution,
                dsl_m.im_gl2_frame_height * 1016 / dsl_m.im_pcl_resolution);
    }

    /** DF: solid lines, solid fill, no scaling, no input window, no polygon, label terminator ETX. */
    private void m_gl2_defaults() throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        dsl_m.bo_gl2_solid_line = true;
        dsl_m.fd_gl2_lt_pattern_length = 4.0;
        dsl_m.bo_gl2_lt_mode_absolute = false;
        dsl_m.im_gl2_fill_type = 1;
        dsl_m.im_gl2_scaling_type = -1;
        dsl_m.bo_gl2_polygon_mode = false;
        dsl_m.by_gl2_lb_term = 0x03;
        dsc_polygon.clear();
        int[] imrl_size = m_page_size();
        dsc_impl.m_set_clip(0, 0, imrl_size[0] - 1, imrl_size[1] - 1);
    }

    /** Plotter units per user unit in x and y. */
    private double[] m_gl2_factor()
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        if (dsl_m.im_gl2_scaling_type < 0) return new double[] { 1, 1 };
        return new double[] { (dsl_m.ds_gl2_p2_pos.x - dsl_m.ds_gl2_p1_pos.x) / (dsl_m.fd_gl2_xmax - dsl_m.fd_gl2_xmin),
                (dsl_m.ds_gl2_p2_pos.y - dsl_m.ds_gl2_p1_pos.y) / (dsl_m.fd_gl2_ymax - dsl_m.fd_gl2_ymin) };
    }

    /** A point given absolutely or relative to the pen, in plotter units. */
    private double[] m_gl2_target(double fdp_x, double fdp_y, boolean bop_absolute)
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        double[] fdrl_f = m_gl2_factor();
        if (!bop_absolute) return new double[] { dsl_m.ds_gl2_pen_pos.x + fdp_x * fdrl_f[0], dsl_m.ds_gl2_pen_pos.y + fdp_y * fdrl_f[1] };
        if (dsl_m.im_gl2_scaling_type < 0) return new double[] { fdp_x, fdp_y };
        return new double[] { dsl_m.ds_gl2_p1_pos.x + (fdp_x - dsl_m.fd_gl2_xmin) * fdrl_f[0],
                dsl_m.ds_gl2_p1_pos.y + (fdp_y - dsl_m.fd_gl2_ymin) * fdrl_f[1] };
    }

    private int m_dev_x(double fdp_plu)
    {
        return m_round(dsc_mpe.im_gl2_anchor_x + fdp_plu * dsc_mpe.im_pcl_resolution / 1016);
    }

    private int m_dev_y(double fdp_plu)
    {
        return m_round(dsc_mpe.im_gl2_anchor_y + dsc_mpe.im_gl2_frame_height - fdp_plu * dsc_mpe.im_pcl_resolution / 1016);
    }

    /** PU, PD, PA, PR with points: moves the pen, drawing a polyline while it is down. */
    private void m_gl2_plot(double[] fdrp_p) throws Exception
    {
        c_easyprint_mpe dsl_m = dsc_mpe;
        if (fdrp_p.length < 2) return;
        boolean bol_draw = dsl_m.bo_gl2_pen_down && !dsl_m.bo_gl2_polygon_mode;
        if (bol_draw)
        {
            // a stroke draws only its own line, not a polygon left by PM, EP or FP
            dsc_polygon.clear();
            m_gl2_add(0, dsl_m.ds_gl2_pen_pos.x, dsl_m.ds_gl2_pen_pos.y);
        }
        for (int iml_i = 0; iml_i + 1 < fdrp_p.length; iml_i += 2)
        {
            double[] fdrl_t = m_gl2_target(fdrp_p[iml_i], fdrp_p[iml_i + 1], dsl_m.bo_gl2_absolute_plotting);
            dsl_m.ds_gl2_pen_pos = new c_easyprint.PtDouble(fdrl_t[0], fdrl_t[1]);
            // the polygon buffer takes moves too; outside it only drawn lines count
            if (dsl_m.bo_gl2_pen_down || dsl_m.bo_gl2_polygon_mode)
            {
                m_gl2_add(dsl_m.bo_gl2_pen_down ? 1 : 0, fdrl_t[0], fdrl_t[1]);
            }
        }
        if (bol_draw)
        {
            m_gl2_replay(1, false);
            dsc_polygon.clear();
        }
    }

    /** A circle around the pen (radius in plotter units), as four Bezier curves. */
    private void m_gl2_circle(double fdp_r) throws Exception
    {
        c_easyprint.PtDouble dsl_p = dsc_mpe.ds_gl2_pen_pos;
        boolean bol_polygon = dsc_mpe.bo_gl2_polygon_mode;
        double fdl_k = fdp_r * 0.5522847498;
        if (!bol_polygon) dsc_polygon.clear();
        m_gl2_add(0, dsl_p.x + fdp_r, dsl_p.y);
        for (int iml_q = 0; iml_q < 4; iml_q++)
        {
            // quarter iml_q from angle q*90 to (q+1)*90 degrees
            double fdl_c0 = Math.cos(iml_q * Math.PI / 2), fdl_s0 = Math.sin(iml_q * Math.PI / 2);
            double fdl_c1 = Math.cos((iml_q + 1) * Math.PI / 2), fdl_s1 = Math.sin((iml_q + 1) * Math.PI / 2);
            m_gl2_add(2, dsl_p.x + fdp_r * fdl_c0 - fdl_k * fdl_s0, dsl_p.y + fdp_r * fdl_s0 + fdl_k * fdl_c0);
            m_gl2_add(2, dsl_p.x + fdp_r * fdl_c1 + fdl_k * fdl_s1, dsl_p.y + fdp_r * fdl_s1 - fdl_k * fdl_c1);
            m_gl2_add(2, dsl_p.x + fdp_r * fdl_c1, dsl_p.y + fdp_r * fdl_s1);
        }
        m_gl2_add(3, 0, 0);
        if (bol_polygon) m_gl2_add(0, dsl_p.x, dsl_p.y);
        else
        {
            m_gl2_replay(1, false);
            dsc_polygon.clear();
        }
    }

    private void m_gl2_add(int imp_op, double fdp_x, double fdp_y)
    {
        dsc_polygon.add(new int[] { imp_op, m_dev_x(fdp_x), m_dev_y(fdp_y) });
    }

    /** Sends the buffered path to the renderer and draws its edges or fills it. */
    private void m_gl2_replay(int imp_winding, boolean bop_fill) throws Exception
    {
        if (!dsc_impl.is_hpgl_supported() || dsc_polygon.isEmpty() || !m_need_page()) return;
        ca_easyprint_impl dsl_i = dsc_impl;
        // the current pen's colour and stroke
        dsl_i.m_set_color(dsc_mpe.ds_palette.get_color(dsc_mpe.im_gl2_pen_number));
        dsl_i.m_set_stroke(dsc_mpe);
        dsl_i.m_path_create(imp_winding);
        for (int iml_i = 0; iml_i < dsc_polygon.size(); iml_i++)
        {
            int[] imrl_p = dsc_polygon.get(iml_i);
            if (imrl_p[0] == 0) dsl_i.m_path_move_to(imrl_p[1], imrl_p[2]);
            else if (imrl_p[0] == 1) dsl_i.m_path_line_to(imrl_p[1], imrl_p[2]);
            else if (imrl_p[0] == 3) dsl_i.m_path_close();
            else
            {
                int[] imrl_b = dsc_polygon.get(iml_i + 1), imrl_c = dsc_polygon.get(iml_i + 2);
                dsl_i.m_path_bezier_to(imrl_p[1], imrl_p[2], imrl_b[1], imrl_b[2], imrl_c[1], imrl_c[2]);
                iml_i += 2;
            }
        }
        if (bop_fill) dsl_i.m_path_fill(dsc_mpe, m_dev_x(0), m_dev_y(0));
        else dsl_i.m_path_draw(dsc_mpe);
    }

    private static class c_bytes extends java.io.ByteArrayOutputStream
    {
        void m_repeat(byte byp_value, int imp_count)
        {
            while (--imp_count >= 0) write(byp_value);
        }
    }
}
