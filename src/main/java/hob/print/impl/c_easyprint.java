package hob.print.impl;

import hob.cuc.c_errorcode_exception;
import hob.cuc.dsd_tuple;
import hob.print.i_printer_listener;
import hob.tools.HOBException;
import hob.tools.i_callback;

import java.util.ArrayList;
import java.util.Arrays;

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

    /** ESC E and the start of a job: default settings, black, primary font. */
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
        imc_last_advance = 0;
        imc_x = 0;
        m_home();
        dsc_impl.img_currentcolor_rgb = 0;
        dsc_impl.m_setcurrentcolor();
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
        dsl_m.im_uom_hmi = bol_prop ? iml_width : m_round(dsl_m.im_pcl_resolution / fl_pitch);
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
            int iml_next = (byrl_buf[iml_pos] == 0x1b)
                    ? m_escape(byrl_buf, iml_pos) : m_character(byrl_buf[iml_pos] & 0xff, iml_pos + 1);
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
            if (iml_upper == 'W' || (iml_cmd == '&' && iml_group == 'p' && iml_upper == 'X'))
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
        if ((imp_cmd == '(' || imp_cmd == ')') && imp_group == 0 && imp_char != 'X')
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
            case '*' << 16 | 'b' << 8 | 'W': // one row
                m_raster_row(byrp_buf, imp_data, Math.max(iml_value, 0));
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

    private boolean m_font_changed(int imp_cmd)
    {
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

    /** Decodes one row (compression 0, 1 run-length or 2 PackBits) and prints it. */
    private void m_raster_row(byte[] byrp_buf, int imp_off, int imp_len) throws Exception
    {
        if (!boc_raster) m_start_raster(0);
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
        int iml_row = imc_raster_row++;
        c_easyprint_mpe dsl_m = dsc_mpe;
        if (dsl_m.im_raster_height > 0 && iml_row >= dsl_m.im_raster_height) return;
        int iml_pixels = (dsl_m.im_raster_width > 0) ? dsl_m.im_raster_width : byrl_row.length * 8;
        if (iml_pixels == 0 || !m_need_page()) return;
        dsc_impl.m_printpicline(Arrays.copyOf(byrl_row, (iml_pixels + 7) / 8), dsl_m.im_pcl_raster_x,
                imc_raster_y, iml_pixels, iml_row, false);
    }

    private static class c_bytes extends java.io.ByteArrayOutputStream
    {
        void m_repeat(byte byp_value, int imp_count)
        {
            while (--imp_count >= 0) write(byp_value);
        }
    }
}
