package hob.print.impl;

import hob.cuc.c_errorcode_exception;
import hob.cuc.c_rectangle;
import hob.tools.HOBException;

/**
 * Renderer of the easy printer. c_easyprint interprets the PCL job and draws it through these
 * methods; positions and sizes are device pixels at img_resolution_x/y.
 */
public abstract class ca_easyprint_impl
{
    /** The interpreter that drives this renderer; c_easyprint sets it. */
    protected c_easyprint dsg_parent;

    /** Device resolution (dpi) and orientation (0 to 3) of the page. */
    protected int img_resolution_x;
    protected int img_resolution_y;
    protected int img_orientation;

    /** Resolution of the raster data; each raster pixel covers img_resolution / img_max_dpi pixels. */
    protected int img_max_xdpi = 75;
    protected int img_max_ydpi = 75;

    /** Bits of the input pixels: 1 the index, 2 to 4 red, green and blue. */
    protected int img_bits_1 = 1;
    protected int img_bits_2;
    protected int img_bits_3;
    protected int img_bits_4;

    /** White and the valid bits of an input pixel. */
    protected int img_color_white;
    protected int img_color_mask;

    /** Bits per colour component of the page buffer, its white, black and mask. */
    protected int img_buf_bits_r;
    protected int img_buf_bits_g;
    protected int img_buf_bits_b;
    protected int img_buf_color_white;
    protected int img_buf_color_black;
    protected int img_buf_color_mask;

    /** Foreground colour as 0xRRGGBB. */
    protected int img_currentcolor_rgb;

    /** Starts the job; 0 started, 1 cancelled. */
    public abstract int m_startprint(int imp_printdlg_mode, String strp_printer, String strp_path,
            c_easyprint_mpe dsp_mpe, int imp_xpageimg, int imp_ypageimg, boolean bop_color,
            String strp_title) throws HOBException;

    /** 0 when the page is started, 2 when the job can take no more pages. */
    public abstract int m_start_page() throws c_errorcode_exception;

    public abstract int m_end_page() throws c_errorcode_exception;

    public abstract int m_close() throws c_errorcode_exception;

    /** Takes changed page settings between pages; false when refused. */
    public abstract boolean m_update_mpe(c_easyprint_mpe dsp_mpe, int imp_xpageimg,
            int imp_ypageimg, boolean bop_color);

    /** img_currentcolor_rgb has changed. */
    public abstract void m_setcurrentcolor() throws c_errorcode_exception;

    /** Adapts the page buffer to the input bits img_bits_1 to 4; bop_force creates it. */
    public abstract void initColorMode(boolean bop_force);

    /** Draws a glyph of rows of (width + 7) / 8 bytes, set bits in the current colour. */
    public abstract void m_drawsoftfontchar(byte[] byrp_glyph, int imp_x, int imp_y, int imp_width,
            int imp_height, int imp_arg1, int imp_arg2);

    /** Draws a resident character with its baseline at y; returns its advance. */
    public abstract int m_drawresidentchar(String strp_char, int imp_x, int imp_y)
            throws c_errorcode_exception;

    /**
     * Draws raster row imp_row of a raster started at x, y: imp_count pixels, 1 bits are ink.
     * When bop_rotated, the row runs down the page.
     */
    public abstract void m_printpicline(byte[] byrp_row, int imp_x, int imp_y, int imp_count,
            int imp_row, boolean bop_rotated);

    /** The same for pixels in the input colour format. */
    public abstract void m_printpicline(int[] imrp_row, int imp_x, int imp_y, int imp_count,
            int imp_row, boolean bop_rotated) throws Exception;

    /**
     * Fills a rectangle: type 0 black, 1 white, 2 shading in percent, 3 cross-hatch pattern id,
     * with the pattern aligned to the reference point.
     */
    public abstract void m_fillrect(int imp_type, int imp_id, int imp_y, int imp_x, int imp_height,
            int imp_width, int imp_ref_x, int imp_ref_y) throws c_errorcode_exception;

    /** Tiles a 1-bit pattern over a rectangle; bop_opaque draws its 0 bits white. */
    public abstract void m_fillrect(byte[] byrp_pattern, int imp_pat_width, int imp_pat_height,
            int imp_y, int imp_x, int imp_height, int imp_width, int imp_ref_x, int imp_ref_y,
            boolean bop_opaque) throws c_errorcode_exception;

    /** Selects the resident font (height in points); returns a default character width. */
    public abstract int m_updateresidentfont(int imp_typeface, int imp_height, byte byp_weight,
            byte byp_style, boolean bop_proportional, int imp_dpi) throws c_errorcode_exception;

    public abstract void m_beep();

    // HP-GL/2: only renderers that return true from is_hpgl_supported draw these.

    public boolean is_hpgl_supported()
    {
        return false;
    }

    public void m_draw_pixel(int imp_x, int imp_y) throws c_errorcode_exception
    {
    }

    public void m_set_color(int imp_rgb) throws c_errorcode_exception
    {
    }

    public void m_path_create(int imp_winding_mode)
    {
    }

    public void m_path_reset()
    {
    }

    public void m_path_move_to(int imp_x, int imp_y)
    {
    }

    public void m_path_line_to(int imp_x, int imp_y)
    {
    }

    public void m_path_bezier_to(int imp_x1, int imp_y1, int imp_x2, int imp_y2, int imp_x3,
            int imp_y3)
    {
    }

    public void m_path_close()
    {
    }

    public void m_path_draw(c_easyprint_mpe dsp_mpe) throws c_errorcode_exception
    {
    }

    public void m_path_fill(c_easyprint_mpe dsp_mpe, int imp_x, int imp_y)
    {
    }

    public void m_set_stroke(c_easyprint_mpe dsp_mpe) throws c_errorcode_exception
    {
    }

    public void m_set_clip(int imp_x1, int imp_y1, int imp_x2, int imp_y2)
            throws c_errorcode_exception
    {
    }

    /**
     * Copies imp_count source bits (most significant bit first, 1 is ink) into a 1-bit buffer
     * row, where ink is 0 and white is 1. Source 0 bits write white when bop_opaque, else leave
     * the pixel as it is.
     */
    protected void m_copy_pixels_1bpp(byte[] byrp_src, int imp_src_offset, int imp_src_bit,
            byte[] byrp_dst, int imp_dst_offset, int imp_dst_bit, int imp_count,
            boolean bop_opaque)
    {
        m_copy_pixels_1bpp(byrp_src, imp_src_offset, imp_src_bit, byrp_dst, imp_dst_offset,
                imp_dst_bit, imp_count, 1, bop_opaque);
    }

    /**
     * The same, with each source bit widened to imp_ratio bits, starting at buffer pixel
     * imp_dst_x * imp_ratio.
     */
    protected void m_copy_pixels_1bpp(byte[] byrp_src, int imp_src_offset, int imp_src_bit,
            byte[] byrp_dst, int imp_dst_offset, int imp_dst_x, int imp_count, int imp_ratio,
            boolean bop_opaque)
    {
        int iml_dst = imp_dst_x * imp_ratio;
        for (int iml_i = 0; iml_i < imp_count; iml_i++)
        {
            int iml_src = imp_src_bit + iml_i;
            boolean bol_ink =
                (byrp_src[imp_src_offset + (iml_src >> 3)] & (0x80 >>> (iml_src & 7))) != 0;
            for (int iml_r = 0; iml_r < imp_ratio; iml_r++, iml_dst++)
            {
                int iml_byte = imp_dst_offset + (iml_dst >> 3);
                if (bol_ink) byrp_dst[iml_byte] &= ~(0x80 >>> (iml_dst & 7));
                else if (bop_opaque) byrp_dst[iml_byte] |= 0x80 >>> (iml_dst & 7);
            }
        }
    }

    /**
     * Converts imp_count input pixels from imp_pos on into the page buffer's format
     * (img_buf_bits_r/g/b). Input pixels are 0xRRGGBB for the indexed pixel encodings (0 and 1,
     * the palette is already applied) and img_bits_2/3/4 wide for the direct ones.
     */
    protected void m_convert2rgb(int[] imrp_pixels, int imp_pos, int imp_count)
    {
        m_convert(imrp_pixels, imp_pos, imp_count, img_buf_bits_r, img_buf_bits_g, img_buf_bits_b);
    }

    /** Converts direct input pixels (img_bits_2/3/4 wide) into 0xRRGGBB. */
    protected void m_convert2rgb_v2(int[] imrp_pixels, int imp_pos, int imp_count)
    {
        m_convert(imrp_pixels, imp_pos, imp_count, 8, 8, 8);
    }

    private void m_convert(int[] imrp_pixels, int imp_pos, int imp_count, int imp_r, int imp_g,
            int imp_b)
    {
        boolean bol_rgb = dsg_parent.img_pixelencoding <= 1;
        int iml_sr = bol_rgb ? 8 : img_bits_2;
        int iml_sg = bol_rgb ? 8 : img_bits_3;
        int iml_sb = bol_rgb ? 8 : img_bits_4;
        for (int iml_i = imp_pos; iml_i < imp_pos + imp_count; iml_i++)
        {
            int iml_v = imrp_pixels[iml_i];
            imrp_pixels[iml_i] = m_scale(iml_v >>> (iml_sg + iml_sb), iml_sr, imp_r) << (imp_g + imp_b)
                    | m_scale(iml_v >>> iml_sb, iml_sg, imp_g) << imp_b
                    | m_scale(iml_v, iml_sb, imp_b);
        }
    }

    /** Scales a component of imp_from bits (taken from the low bits of imp_v) to imp_to bits. */
    private static int m_scale(int imp_v, int imp_from, int imp_to)
    {
        if (imp_from == 0) return 0;
        int iml_max = (1 << imp_from) - 1;
        return (imp_v & iml_max) * ((1 << imp_to) - 1) / iml_max;
    }

    /** Grows dsp_rect to cover dsp_rect2 as well. */
    protected static void unionR(c_rectangle dsp_rect, c_rectangle dsp_rect2)
    {
        int iml_x = Math.min(dsp_rect.x, dsp_rect2.x);
        int iml_y = Math.min(dsp_rect.y, dsp_rect2.y);
        int iml_right = Math.max(dsp_rect.x + dsp_rect.width, dsp_rect2.x + dsp_rect2.width);
        int iml_bottom = Math.max(dsp_rect.y + dsp_rect.height, dsp_rect2.y + dsp_rect2.height);
        dsp_rect.setBounds(iml_x, iml_y, iml_right - iml_x, iml_bottom - iml_y);
    }
}
