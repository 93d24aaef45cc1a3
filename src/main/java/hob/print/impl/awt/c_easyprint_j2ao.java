/*
 * Renders printer page content into an in-memory page buffer and hands it to the AWT graphics when
 * the page is ejected. initColorMode picks one buffer from the input color depth and fills it with
 * white: packed bits, or one byte, short or int per pixel. The soft-font, picture-line and
 * pattern-fill methods then write pixels into that buffer and record each touched area through
 * mark2bprinted. ejectpage turns every recorded area into an image with a matching color model,
 * draws it, and sets the mode to -1, so the drawing switches write nothing until initColorMode
 * runs again. Resident-font text skips the buffer and goes straight to the graphics, as do some
 * one-row fills in m_fillrect.
 */
package hob.print.impl.awt;

import hob.cuc.c_errorcode_exception;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class c_easyprint_j2ao
extends c_easyprint_j2
{
   /**
    * Holds the page for mode 5 (packed bits, img_pagebuffer_size_h bytes per row) and mode 7 (one
    * byte per pixel). initColorMode allocates only one of the three buffers per call, and
    * ejectpage nulls all three.
    */
   private byte[] aby_page_buffer=null;
   /**
    * One short per pixel in mode 8, with a row stride of ds_dimPage.width.
    */
   private short[] as_page_buffer=null;
   /**
    * One int per pixel in mode 9, with a row stride of ds_dimPage.width.
    */
   private int[] ai_page_buffer=null;

   /**
    * Palette for the 1-bit IndexColorModel, passed as red, green and blue alike. Index 0 maps to
    * full intensity in each component and index 1 to zero, so a set bit shows black.
    */
   private static final byte aby_cmbw[]={(byte)0xff, (byte)0x00};

   public c_easyprint_j2ao()
   {
      super(true);
   }

   /**
    * Grows the pending rectangle to cover the given area, and creates it on first use. The area
    * also goes to c_easyprint_j2's rectangle list, which its m_fillrect extends.
    */
   private void mark2bprinted(int x, int y, int w, int h)
   {
      // The union covers every area marked since the last eject, while the list keeps each area
      // separately; ejectpage draws only from the list.
      if(dsg_rect2bprinted!=null)
         unionR(dsg_rect2bprinted, x, y, x+w, y+h);
      else
      {
         // The list is created together with the first rectangle, so a null rectangle means
         // nothing has been marked since the last eject.
         dsg_rect2bprinted=new Rectangle(x, y, w, h);
         ds_vec_rects2bprinted=new ArrayList<Rectangle>();
      }
      ds_vec_rects2bprinted.add(new Rectangle(x, y, w, h));
   }

   /**
    * Chooses the buffer when the page starts, by the input bits as c_easyprint_j2 chooses its
    * modes 0 to 4: 1 bit gives mode 5, up to 8 bits mode 7, up to 16 mode 8, more mode 9. The
    * buffer keeps its mode until the page is ejected.
    */
   @Override
   public void initColorMode(boolean on)
   {
      // Returns when switched off or when a mode is already chosen for this page, so repeated
      // calls keep the existing buffer and its content.
      if(!on||img_buf_colormode>=0)
         return;
      // Formats with separate component bits use their sum. When img_bits_2 to img_bits_4 are all
      // 0, img_bits_1 alone gives the depth.
      int in_bits=img_bits_2+img_bits_3+img_bits_4;
      if(in_bits==0)
         in_bits=img_bits_1;
      int size=ds_dimPage.width*ds_dimPage.height;
      // Row stride in buffer elements. Modes 7 to 9 use one element per pixel; mode 5 replaces
      // this with a byte count below.
      img_pagebuffer_size_h=ds_dimPage.width;
      // White is every input bit set: 24 bits give a mask and a white of 0xffffff, and 8 bits give
      // 0xff.
      img_buf_color_mask=(1<<in_bits)-1;
      img_buf_color_white=img_buf_color_mask;
      img_buf_bits_r=img_bits_2;
      img_buf_bits_g=img_bits_3;
      img_buf_bits_b=img_bits_4;
      if(in_bits>16)
      {
         img_buf_colormode=9;
         ai_page_buffer=new int[size];
         Arrays.fill(ai_page_buffer, img_buf_color_white);
      }
      else if(in_bits>8)
      {
         img_buf_colormode=8;
         as_page_buffer=new short[size];
         Arrays.fill(as_page_buffer, (short)img_buf_color_white);
      }
      else if(in_bits>1)
      {
         img_buf_colormode=7;
         aby_page_buffer=new byte[size];
         Arrays.fill(aby_page_buffer, (byte)img_buf_color_white);
      }
      else
      {
         // 1 is ink here (aby_cmbw), so an empty buffer is white.
         img_buf_colormode=5;
         // Rows are padded to whole bytes: a width of 1001 pixels needs 126 bytes per row, and a
         // width of 1000 needs exactly 125.
         img_pagebuffer_size_h=(ds_dimPage.width+7)>>>3;
         aby_page_buffer=new byte[img_pagebuffer_size_h*ds_dimPage.height];
      }
   }

   /**
    * Draws each marked area of the buffer as an image, then drops the buffer and the marks.
    */
   @Override
   protected void ejectpage(int i)
      throws c_errorcode_exception
   {
      // Nothing is drawn if no area was marked or no buffer exists, but the reset below still
      // runs.
      if(ds_vec_rects2bprinted!=null
         &&(aby_page_buffer!=null||as_page_buffer!=null||ai_page_buffer!=null))
      {
         // For modes 7 to 9 the masks place red above green above blue. Bits of 5, 6 and 5 give a
         // 16-bit model with masks 0xf800, 0x07e0 and 0x001f; 8 bits each give 0xff0000, 0xff00
         // and 0xff.
         ColorModel cm=(img_buf_colormode==5)
            ?new IndexColorModel(1, 2, aby_cmbw, aby_cmbw, aby_cmbw)
            :new DirectColorModel(img_buf_bits_r+img_buf_bits_g+img_buf_bits_b,
               ((1<<img_buf_bits_r)-1)<<(img_buf_bits_g+img_buf_bits_b),
               ((1<<img_buf_bits_g)-1)<<img_buf_bits_b, (1<<img_buf_bits_b)-1);
         // A pattern fill is marked here and again by c_easyprint_j2.m_fillrect; it is drawn once.
         for(Rectangle mark:new LinkedHashSet<Rectangle>(ds_vec_rects2bprinted))
         {
            // Marks are not always inside the page; picture-line marks, for example, end one pixel
            // past the ink. Each mark is therefore clipped to the page before the buffer is read,
            // and a mark wholly off the page is skipped.
            Rectangle rect=mark.intersection(new Rectangle(ds_dimPage));
            if(rect.isEmpty())
               continue;
            // Pixels are copied row by row into a packed array of rect.width values per row, which
            // is the scan length passed to MemoryImageSource.
            int[] pixels=new int[rect.width*rect.height];
            int k=0;
            for(int y=rect.y;y<rect.y+rect.height;y++)
            {
               for(int x=rect.x;x<rect.x+rect.width;x++)
               {
                  // Index for the one-element-per-pixel buffers; mode 5 addresses its packed rows
                  // separately.
                  int pos=y*ds_dimPage.width+x;
                  switch(img_buf_colormode)
                  {
                     case 5:
                        // Reads bit 7-(x&7) of the row byte, so pixel 0 is the byte's top bit. For
                        // x=10 this reads byte 1, bit 5.
                        pixels[k++]=(aby_page_buffer[y*img_pagebuffer_size_h+(x>>3)]>>(~x&7))&1;
                        break;
                     case 7:
                        // The mask undoes sign extension, so a stored byte 0x80 yields 128, not
                        // -128; the short case works the same way with 0xffff.
                        pixels[k++]=aby_page_buffer[pos]&0xff;
                        break;
                     case 8:
                        pixels[k++]=as_page_buffer[pos]&0xffff;
                        break;
                     default:
                        // Mode 9 reads the int values as stored.
                        pixels[k++]=ai_page_buffer[pos];
                        break;
                  }
               }
            }
            // Each area becomes its own image, drawn at its page position and at its unscaled
            // size.
            m_graphics_draw_image(get_component().getToolkit().createImage(
               new MemoryImageSource(rect.width, rect.height, cm, pixels, 0, rect.width)),
               rect.x, rect.y, rect.width, rect.height, null);
         }
      }
      // The buffer and the marks are dropped even when nothing was drawn. Mode -1 makes the next
      // initColorMode(true) allocate a fresh white buffer.
      aby_page_buffer=null;
      as_page_buffer=null;
      ai_page_buffer=null;
      dsg_rect2bprinted=null;
      ds_vec_rects2bprinted=null;
      img_buf_colormode=-1;
   }

   /**
    * The base's copy writes ink as 0; mode 5 keeps ink as 1, so the bytes it touches are inverted
    * around it.
    */
   @Override
   protected void m_copy_pixels_1bpp(byte[] src, int srcoffset, int srcbit, byte[] dst,
                                     int dstoffset, int dstx, int count, int ratio, boolean opaque)
   {
      // The range spans destination bits dstx*ratio through dstx*ratio+count*ratio-1. For dstx 3,
      // ratio 2 and count 5 that is bits 6 to 15, which are bytes 0 and 1 past dstoffset.
      int first=dstoffset+((dstx*ratio)>>3);
      int last=dstoffset+((dstx*ratio+count*ratio-1)>>3);
      for(int b=first;b<=last;b++)
         dst[b]=(byte)~dst[b];
      super.m_copy_pixels_1bpp(src, srcoffset, srcbit, dst, dstoffset, dstx, count, ratio, opaque);
      // The second inversion returns the bits outside the copied span, and any the base did not
      // write, to their stored values.
      for(int b=first;b<=last;b++)
         dst[b]=(byte)~dst[b];
   }

   /**
    * Writes a glyph bitmap into the buffer at x, y and marks the w by h area. Mode 5 copies packed
    * rows through the 1-bit copier. Modes 7 to 9 walk the glyph bit by bit, writing the current
    * color for set bits and leaving clear bits untouched. In both paths each glyph row starts on a
    * new byte.
    */
   @Override
   public void m_drawsoftfontchar(byte[] glyph, int x, int y, int w, int h, int image_stride, int cellheight)
   {
      switch(img_buf_colormode)
      {
         case 5:
            // dst is the byte offset of the glyph's top row. src steps by the glyph's whole-byte
            // row size, so w 10 gives 2 bytes per row.
            int dst=y*img_pagebuffer_size_h;
            int src=0;
            int s=h;
            while(--s>=0)
            {
               m_copy_pixels_1bpp(glyph, src, 0, aby_page_buffer, dst, x, w, false);
               src+=(w+7)>>3;
               dst+=img_pagebuffer_size_h;
            }
            break;

         case 7:
            // The glyph's first byte sits in the top bits of glyphbit, so the sign bit is the
            // current pixel and each left shift brings up the next one.
            dst=x+(y*ds_dimPage.width);
            int cnt=w;
            int glyphbit=glyph[0]<<24;
            src=1;
            int bytes=glyph.length-1;
            // The current color is cut to its low 8 bits to fit the byte buffer.
            byte yVal=(byte) img_currentcolor_rgb;
            while(--bytes>=0)
            {
               // A row may end inside a byte: w 10 takes 8 bits from the first byte and 2 from the
               // second, which leaves cnt at 0.
               int bitlen=Math.min(cnt,8);
               cnt-=bitlen;
               while(--bitlen>=0)
               {
                  if(glyphbit<0)
                     aby_page_buffer[dst]=yVal;
                  glyphbit<<=1;
                  dst++;
               }
               // After a row's last pixel, dst sits w past the row start, so adding the width
               // minus w moves it to column x of the next row. The unused bits of the current byte
               // are dropped when the next byte is loaded.
               if(cnt<=0)
               {
                  cnt=w;
                  dst+=ds_dimPage.width-cnt;
               }
               glyphbit=glyph[src++]<<24;
            }
             break;

         case 8:
            dst=x+(y*ds_dimPage.width);
            cnt=w;
            glyphbit=glyph[0]<<24;
            src=1;
            bytes=glyph.length-1;
            // The current color is cut to its low 16 bits for the short buffer.
            short s16Val=(short) img_currentcolor_rgb;
            while(--bytes>=0)
            {
               int bitlen=Math.min(cnt,8);
               cnt-=bitlen;
               while(--bitlen>=0)
               {
                  if(glyphbit<0)
                     as_page_buffer[dst]=s16Val;
                  glyphbit<<=1;
                  dst++;
               }
               if(cnt<=0)
               {
                  cnt=w;
                  dst+=ds_dimPage.width-cnt;
               }
               glyphbit=glyph[src++]<<24;
            }
            break;

         case 9:
            dst=x+(y*ds_dimPage.width);
            cnt=w;
            glyphbit=glyph[0]<<24;
            src=1;
            bytes=glyph.length-1;
            int rgbvalue=img_currentcolor_rgb;
            while(--bytes>=0)
            {
               int bitlen=Math.min(cnt,8);
               cnt-=bitlen;
               while(--bitlen>=0)
               {
                  if(glyphbit<0)
                     ai_page_buffer[dst]=rgbvalue;
                  glyphbit<<=1;
                  dst++;
               }
               if(cnt<=0)
               {
                  cnt=w;
                  dst+=ds_dimPage.width-cnt;
               }
               glyphbit=glyph[src++]<<24;
            }
            break;

         default:
            break;
      }
      // Marks in every mode, even when no buffer was written, and without clipping to the page.
      if((w>0)&&(h>0))
         mark2bprinted(x, y, w, h);
   }

   /**
    * Draws the text with the graphics font directly instead of into the buffer, and returns its
    * advance from ds_fm. It returns 0 when x or y lies at or past the right or bottom page edge;
    * negative positions are still drawn.
    */
   @Override
   public int m_drawresidentchar(String s, int x, int y)
      throws c_errorcode_exception
   {
      if(x<ds_dimPage.width&&y<ds_dimPage.height)
      {
         m_graphics_draw_string(s, x, y);
         return ds_fm.stringWidth(s);
      }
      return 0;
   }


   /**
    * Draws one image row whose entries hold color values, each entry covering dx by dy device
    * pixels. With bVertical the row runs down the page and successive rows (cnt) step left;
    * otherwise it runs across and rows step down. White entries at both ends are skipped, the span
    * is clipped to the page and converted by m_convert2rgb, and only non-white entries are
    * written.
    */
   @Override
   public void m_printpicline(int[] picline, int xpos, int ypos, int pxwidth,
                              int cnt, boolean bVertical)
      throws Exception
   {
      // Device pixels per input pixel, by integer division: a resolution of 600 with 300 dpi input
      // gives 2.
      int dx=img_resolution_x/img_max_xdpi;
      int dy=img_resolution_y/img_max_ydpi;

      int img_buf_color_mask=this.img_buf_color_mask;
      int img_buf_color_white=this.img_buf_color_white;
      // Total input bits, which the vertical path compares with the buffer depth before writing
      // anything.
      int img_max_colorsteps=img_bits_1+img_bits_2+img_bits_3+img_bits_4;

      byte[] aby_page_buffer=this.aby_page_buffer;
      // A single set top bit, used as the source when one ink pixel is drawn through
      // m_copy_pixels_1bpp.
      byte[] bits={(byte)0x80};
      int ymin=0, xmin=0, ymax=0, xmax=0;

      int i=0, last, max;

      // i becomes the first non-white entry, and an all-white row returns without marking.
      for (i=0; i<picline.length&&(picline[i]&img_buf_color_mask)==img_buf_color_white; i++);
      if (i==picline.length)
         return;

      last=picline.length;
      while (--last>=0&&(picline[last]&img_buf_color_mask)==img_buf_color_white);
      if(last<i)
         return;

      // max is one past the last non-white entry, so w is capped to end there.
      max=last+1;

      int scxpos;
      int w;
      if(bVertical)
      {
         // Vertical rows are placed right to left: row cnt 3 with dx 2 starts 6 pixels left of
         // xpos. ypos moves down past the skipped white entries.
         scxpos=xpos-(cnt*dx);
         ypos=ypos+(i*dy);
         w=pxwidth-i;
         if (i+w>max)
            w=max-i;
         // A start above the page skips the entries that fall above it, counted by truncating
         // division. With ypos -5 and dy 2, 2 entries are skipped and drawing starts at 0.
         if(ypos<0)
         {
            i-=ypos/dy;
            w+=ypos/dy;
            ypos=0;
         }
         if(ypos>=ds_dimPage.height || scxpos<0 || scxpos>=ds_dimPage.width)
            return;
         // Shortens the run to the whole entries that fit. With height 100, ypos 90, dy 3 and w 5
         // the end is 105, so w becomes 10/3 = 3.
         if((ypos+w*dy)>=ds_dimPage.height)
            w=(ds_dimPage.height-ypos)/dy;
         if(w<=0)
            return;
      }
      else
      {
         // Horizontal rows stack downward by cnt*dy and start after the skipped white entries.
         ypos=ypos+(cnt*dy);
         scxpos=xpos+(i*dx);
         w=pxwidth-i;
         if (i+w>max)
            w=max-i;
         if(scxpos<0)
         {
            i-=scxpos/dx;
            w+=scxpos/dx;
            scxpos=0;
         }
         if(scxpos>=ds_dimPage.width || ypos<0 || ypos>=ds_dimPage.height )
            return;
         if((scxpos+w*dx)>=ds_dimPage.width)
            w=(ds_dimPage.width-scxpos)/dx;
         if(w<=0)
            return;
      }

      // Converts the visible span of picline, w entries from i. The loops below read the values
      // back from picline afterwards.
      m_convert2rgb(picline, i, w);

      if(bVertical)
      {
         // The vertical mark is one column block wide. ymin and ymax follow the inked entries and
         // stay 0 when none is inked, so no mark is made.
         xmin=scxpos;
         xmax=scxpos+dx+1;
         switch(img_buf_colormode)
         {
            case 5:
               // The input depth must match the buffer; a mismatch throws before anything is
               // written for this row.
               if(img_max_colorsteps!=1)
                  throw new Exception("color depth mismatch pagebuffer=1, input="+img_max_colorsteps);
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        // For each of the dy rows, asks for one pixel at position scxpos/dx with
                        // ratio dx, through the override that keeps set bits as ink.
                        m_copy_pixels_1bpp(bits, 0, 0, aby_page_buffer, yoffs*img_pagebuffer_size_h, scxpos/dx, 1, dx, false);
                     }
                     // ymin takes the row of an inked entry while it still holds 0. ymax ends one
                     // row past the dy block of the latest inked entry.
                     if(ymin==0)
                        ymin=ypos;
                     ymax=ypos+dy+1;
                  }
                  ypos+=dy;
               }
               break;

            case 7:
               if(img_max_colorsteps!=8)
                  throw new Exception("color depth mismatch pagebuffer=8, input="+img_max_colorsteps);
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           // Each inked entry fills a dx by dy block with its value cut to the
                           // buffer's element width.
                           aby_page_buffer[yoffs*ds_dimPage.width+xoffs]=(byte)rgb;
                        }
                     }
                     if(ymin==0)
                        ymin=ypos;
                     ymax=ypos+dy+1;
                  }
                  ypos+=dy;
               }
               break;

            case 8:
               if(img_max_colorsteps!=16)
                  throw new Exception("color depth mismatch pagebuffer=16, input="+img_max_colorsteps);
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           as_page_buffer[yoffs*ds_dimPage.width+xoffs]=(short)rgb;
                        }
                     }
                     if(ymin==0)
                        ymin=ypos;
                     ymax=ypos+dy+1;
                  }
                  ypos+=dy;
               }
               break;

            case 9:
               if(img_max_colorsteps!=24)
                  throw new Exception("color depth mismatch pagebuffer=24, input="+img_max_colorsteps);
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           ai_page_buffer[yoffs*ds_dimPage.width+xoffs]=rgb;
                        }
                     }
                     if(ymin==0)
                        ymin=ypos;
                     ymax=ypos+dy+1;
                  }
                  ypos+=dy;
               }
               break;

            default:
               break;
         }
      }
      else  // hori
      {
         // The horizontal mark is one row block high. xmin and xmax come from the inked entries,
         // and xmax 0 means none has been seen yet.
         ymin=ypos;
         ymax=ypos+dy+1;
         switch(img_buf_colormode)
         {
            case 5:
               while(w-->0)
               {
                  if((picline[i++]&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        // Each of the dy rows gets one ink pixel at scxpos/dx with ratio dx.
                        m_copy_pixels_1bpp(bits, 0, 0, aby_page_buffer, yoffs*img_pagebuffer_size_h, scxpos/dx, 1, dx, false);
                     }
                     if(xmax==0)
                        xmin=scxpos;
                     xmax=scxpos+dx+1;
                  }
                  scxpos+=dx;
               }
               break;

            case 7:
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        int row=yoffs*ds_dimPage.width;
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           aby_page_buffer[row+xoffs]=(byte)rgb;
                        }
                     }
                     if(xmax==0)
                        xmin=scxpos;
                     xmax=scxpos+dx+1;
                  }
                  scxpos+=dx;
               }
               break;

            case 8:
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        int row=yoffs*ds_dimPage.width;
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           as_page_buffer[row+xoffs]=(short)rgb;
                        }
                     }
                     if(xmax==0)
                        xmin=scxpos;
                     xmax=scxpos+dx+1;
                  }
                  scxpos+=dx;
               }
               break;

            case 9:
               while(w-->0)
               {
                  int rgb=picline[i++];
                  if((rgb&img_buf_color_mask)!=img_buf_color_white)
                  {
                     for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                     {
                        int row=yoffs*ds_dimPage.width;
                        for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                        {
                           ai_page_buffer[row+xoffs]=rgb;
                        }
                     }
                     if(xmax==0)
                        xmin=scxpos;
                     xmax=scxpos+dx+1;
                  }
                  scxpos+=dx;
               }
               break;

            default:
               break;
         }
      }
      // Marks only when some entry was inked; otherwise one pair of bounds stays at 0 and 0.
      if((xmax>xmin)&&(ymax>ymin))
         mark2bprinted(xmin, ymin, xmax-xmin, ymax-ymin);
   }

   /**
    * Draws one row of 1-bit image data, most significant bit first, where each set bit paints a dx
    * by dy block. Mode 5 stores packed bits and modes 7 to 9 store img_buf_color_black; clear bits
    * are left as they are. Placement and clipping follow the int[] overload, but only whole zero
    * bytes at the ends are skipped, not single bits.
    */
   @Override
   public void m_printpicline(byte[] erow, int xpos, int ypos, int pxwidth,
                              int cnt, boolean bVertical)
   {
      int img_buf_color_black=this.img_buf_color_black;
      byte[] bits={(byte)0x80};
      int dx=img_resolution_x/img_max_xdpi;
      int dy=img_resolution_y/img_max_ydpi;
      int rgb=0;
      int rgbbits=0;
      int ymin, xmin=0, ymax, xmax=0;

      int i=0, last, max;

      // i becomes the first nonzero byte, and an all-zero row returns without marking.
      for (i=0; i<erow.length&&erow[i]==0; i++);
      if (i==erow.length)
         return;

      last=erow.length;
      while (--last>=0&&erow[last]==0);
      if(last<i)
         return;

      // bit positions of the first and behind the last non-empty byte
      max=(last+1)<<3;
      i<<=3;

      int scxpos;
      int w;
      if(bVertical)
      {
         // Same placement as the int[] overload, but i and w count bits, so ypos advances one dy
         // per skipped bit.
         scxpos=xpos-(cnt*dx);
         ypos=ypos+(i*dy);
         w=pxwidth-i;
         if (i+w>max)
            w=max-i;
         if(ypos<0)
         {
            // Clipping a negative start can leave i inside a byte; the loading step below handles
            // that.
            i-=ypos/dy;
            w+=ypos/dy;
            ypos=0;
         }
         if(ypos>=ds_dimPage.height || scxpos<0|| scxpos>=ds_dimPage.width)
            return;
         if((ypos+w*dy)>=ds_dimPage.height)
            w=(ds_dimPage.height-ypos)/dy;
         if(w<=0)
            return;
      }
      else
      {
         ypos=ypos+(cnt*dy);
         scxpos=xpos+(i*dx);
         w=pxwidth-i;
         if (i+w>max)
            w=max-i;
         if(scxpos<0)
         {
            i-=scxpos/dx;
            w+=scxpos/dx;
            scxpos=0;
         }
         if(scxpos>=ds_dimPage.width || ypos<0|| ypos>=ds_dimPage.height)
            return;
         if((scxpos+w*dx)>=ds_dimPage.width)
            w=(ds_dimPage.width-scxpos)/dx;
         if(w<=0)
            return;
      }

      // Loads the byte holding bit i with that bit in the sign position. For i 13 this is byte 1
      // shifted left by 29, with 3 bits left in it.
      int count=i;
      if(erow.length>0)
      {
         if(count!=0)
         {
            int shl=(count&7);

            count>>=3;
            rgb=erow[count++]<<(32-8+shl);
            rgbbits=8-shl;
         }
         else
         {
            rgb=erow[0]<<24;
            count=1;
            rgbbits=8;
         }
      }

      int cniter=w;
      // The first batch is limited by the bits left in the loaded byte; later batches take up to 8
      // bits from each new byte.
      int numbits=Math.min(rgbbits,cniter);

      if(bVertical)
      {
         // Vertical marks cover the whole clipped run plus one row and one column, whether or not
         // any bit is set.
         xmin=scxpos;
         xmax=scxpos+dx+1;
         ymin=ypos;
         ymax=ypos+cniter*dy+1;

         switch(img_buf_colormode)
         {
            case 5:
            {
               byte[] aby_page_buffer=this.aby_page_buffer;
               // At one device pixel per bit, each bit is ORed straight in, moving down one row
               // per input bit; mask selects column scxpos within its byte.
               if(dx==1 && dy==1)
               {
                  int pos=ypos*img_pagebuffer_size_h+(scxpos>>>3);
                  int mask=0x80>>>(scxpos&7);
                  while(cniter>0)
                  {
                     cniter-=numbits;
                     while(--numbits>=0)
                     {
                        if(rgb<0)
                           aby_page_buffer[pos]|=(byte)mask;
                        pos+=img_pagebuffer_size_h;
                        rgb<<=1;
                     }
                     // Stops before loading a byte beyond the run.
                     if(cniter==0)
                        break;
                     rgb=erow[count++]<<24;
                     numbits=(cniter<8)?cniter:8;
                  }
                  break;
               }
               // Scaled case: each set bit is drawn through m_copy_pixels_1bpp for dy rows.
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           m_copy_pixels_1bpp(bits, 0, 0, aby_page_buffer, yoffs*img_pagebuffer_size_h, scxpos/dx, 1, dx, false);
                        }
                     }
                     ypos+=dy;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;
            }

            case 7:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              // Writes img_buf_color_black, cut to a byte, to every pixel of the
                              // block.
                              this.aby_page_buffer[yoffs*ds_dimPage.width+xoffs]=(byte)img_buf_color_black;
                           }
                        }
                     }
                     ypos+=dy;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            case 8:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              as_page_buffer[yoffs*ds_dimPage.width+xoffs]=(short)img_buf_color_black;
                           }
                        }
                     }
                     ypos+=dy;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            case 9:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              ai_page_buffer[yoffs*ds_dimPage.width+xoffs]=img_buf_color_black;
                           }
                        }
                     }
                     ypos+=dy;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            default:
               break;
         }
      }
      else  // hori
      {
         // Horizontal marks are one row block high and span from the first to the last inked
         // block. xmax 0 means none has been seen yet.
         ymin=ypos;
         ymax=ypos+dy+1;

         switch(img_buf_colormode)
         {
            case 5:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           int row=yoffs*img_pagebuffer_size_h;
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              // ORs each of the dx columns in as one set bit, top bit first within
                              // each byte.
                              this.aby_page_buffer[row+(xoffs>>3)]|=0x80>>(xoffs&7);
                           }
                        }
                        if(xmax==0)
                           xmin=scxpos;
                        xmax=scxpos+dx+1;
                     }
                     scxpos+=dx;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            case 7:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           int row=yoffs*ds_dimPage.width;
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              this.aby_page_buffer[row+xoffs]=(byte)img_buf_color_black;
                           }
                        }
                        if(xmax==0)
                           xmin=scxpos;
                        xmax=scxpos+dx+1;
                     }
                     scxpos+=dx;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            case 8:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           int row=yoffs*ds_dimPage.width;
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              as_page_buffer[row+xoffs]=(short)img_buf_color_black;
                           }
                        }
                        if(xmax==0)
                           xmin=scxpos;
                        xmax=scxpos+dx+1;
                     }
                     scxpos+=dx;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            case 9:
               while(cniter>0)
               {
                  cniter-=numbits;
                  while(--numbits>=0)
                  {
                     if(rgb<0)
                     {
                        for(int yoffs=ypos;yoffs<ypos+dy;yoffs++)
                        {
                           int row=yoffs*ds_dimPage.width;
                           for(int xoffs=scxpos;xoffs<scxpos+dx;xoffs++)
                           {
                              ai_page_buffer[row+xoffs]=img_buf_color_black;
                           }
                        }
                        if(xmax==0)
                           xmin=scxpos;
                        xmax=scxpos+dx+1;
                     }
                     scxpos+=dx;
                     rgb<<=1;
                  }
                  if(cniter==0)
                     break;
                  rgb=erow[count++]<<24;
                  numbits=(cniter<8)?cniter:8;
               }
               break;

            default:
               break;
         }
      }
      // Marks when both bound pairs are non-empty. A horizontal row with no set bit in the clipped
      // run makes no mark.
      if((xmax>xmin)&&(ymax>ymin))
         mark2bprinted(xmin, ymin, xmax-xmin, ymax-ymin);
   }

   /**
    * Fills a rectangle with a tiled 1-bit pattern whose rows are patsize bytes, most significant
    * bit first, with pattern positions counted from xof and yof. Set bits get the current color;
    * clear bits become white only when bJustDemand is set and are left alone otherwise. The buffer
    * is written first, and the graphics call or mark below follows.
    */
   @Override
   public void m_fillrect(byte[] pattern, int patwidthbits, int patheight,
                          int top, int left, int height, int width, int xof, int yof,
                          boolean bJustDemand)
      throws c_errorcode_exception
   {
      // Bytes per pattern row: 12 bits need 2.
      int patsize=(patwidthbits+7)/8;

      // Only the right and bottom page edges clip. With top 90 and height 20 on a 100-row page, py
      // becomes 10.
      int py = Math.min(height, ds_dimPage.height-top);
      int px = Math.min(width, ds_dimPage.width-left);

      // A zero extent returns before anything is drawn or marked.
      if((py==0)||(px==0))
         return;

      int col=img_currentcolor_rgb;

      int img_buf_color_white=this.img_buf_color_white;

      int mx_ds_fp_width=ds_dimPage.width;
      // xmax is one past the last column filled.
      int xmax=left+px;

      // Rows are filled from the bottom up, and cs2 is the byte offset of the pattern row for the
      // row below the area, as in c_easyprint_j2. Java % keeps the sign of the dividend, so -3 % 8
      // gives -3, which is moved to 5.
      int y=top+py;
      int cs2=(y-yof)%patheight;
      if(cs2<0)
         cs2+=patheight;
      // Turns the row index into a byte offset within pattern.
      cs2*=patsize;

      switch (img_buf_colormode)
      {
         case 5:
         {
            byte[] aby_page_buffer=this.aby_page_buffer;
            while(--y>=top)
            {
               int xx=left;
               // bitoff is the pattern bit for column left, made nonnegative as for rows. Left 10,
               // xof 0 and an 8-bit pattern give 2.
               int bitoff=(xx-xof)%patwidthbits;
               if (bitoff<0)
                  bitoff+=patwidthbits;

               while (xx<xmax)
               {
                  // The first chunk runs from bitoff to the pattern's end and later chunks a whole
                  // pattern width, each clipped at xmax. The example above gives 6 bits, then 8.
                  int x = Math.min(patwidthbits-bitoff, xmax-xx);
                  m_copy_pixels_1bpp(pattern, cs2, bitoff, aby_page_buffer, y*img_pagebuffer_size_h, xx, x, bJustDemand);
                  xx+=x;
                  bitoff = 0; // only once not negative
               }
               // Steps back one pattern row, wrapping from row 0 to the last row.
               cs2-=patsize;
               if (cs2<0)
                  cs2=(patheight-1)*patsize;
            }
            break;
         }

         case 7:
         {
            byte[] aby_page_buffer=this.aby_page_buffer;
            byte yval=(byte)col;

            while(--y>=top)
            {
               // Columns are filled right to left, so xx starts at the pattern bit counted for
               // column xmax and steps back, wrapping from 0 to patwidthbits-1.
               int x=xmax;
               int xx=(xmax-xof)%patwidthbits;
               if(xx<0)
                  xx+=patwidthbits;
               while(--x>=left)
               {
                  // Tests bit xx of the pattern row, most significant bit first. xx 10 reads byte
                  // 1, shifted right by 5.
                  if(((pattern[cs2+(xx>>>3)]>>>(7-(xx&7)))&1)!=0)
                  {
                     aby_page_buffer[(y*mx_ds_fp_width)+x]=yval;
                  }
                  else if(bJustDemand)
                  {
                     aby_page_buffer[(y*mx_ds_fp_width)+x]=(byte)img_buf_color_white;
                  }
                  xx--;
                  if(xx<0)
                     xx=patwidthbits-1;
               }
               cs2-=patsize;
               if(cs2<0)
                  cs2=(patheight-1)*patsize;
            }
            break;
         }

         case 8:
         {
            short[] as_page_buffer=this.as_page_buffer;
            short wval=(short)col;

            while(--y>=top)
            {
               int x=xmax;
               int xx=(xmax-xof)%patwidthbits;
               if(xx<0)
                  xx+=patwidthbits;
               while(--x>=left)
               {
                  if(((pattern[cs2+(xx>>>3)]>>>(7-(xx&7)))&1)!=0)
                  {
                     as_page_buffer[(y*mx_ds_fp_width)+x]=wval;
                  }
                  else if(bJustDemand)
                  {
                     as_page_buffer[(y*mx_ds_fp_width)+x]=(short)img_buf_color_white;
                  }
                  xx--;
                  if(xx<0)
                     xx=patwidthbits-1;
               }
               cs2-=patsize;
               if(cs2<0)
                  cs2=(patheight-1)*patsize;
            }
            break;
         }

         case 9:
         {
            int[] ai_page_buffer=this.ai_page_buffer;
            int lval=col;

            while(--y>=top)
            {
               int x=xmax;
               int xx=(xmax-xof)%patwidthbits;
               if(xx<0)
                  xx+=patwidthbits;
               while(--x>=left)
               {
                  if(((pattern[cs2+(xx>>>3)]>>>(7-(xx&7)))&1)!=0)
                  {
                     ai_page_buffer[(y*mx_ds_fp_width)+x]=lval;
                  }
                  else if(bJustDemand)
                  {
                     ai_page_buffer[(y*mx_ds_fp_width)+x]=img_buf_color_white;
                  }
                  xx--;
                  if(xx<0)
                     xx=patwidthbits-1;
               }
               cs2-=patsize;
               if(cs2<0)
                  cs2=(patheight-1)*patsize;
            }
            break;
         }

         default:
            break;
      }
      // A one-row pattern of at most 8 bits clears the area in the graphics when it is all clear
      // under bJustDemand, and fills it when it is all set. Another such pattern with set bits, and
      // any larger pattern, marks the clipped area.
      if(patheight==1&&patwidthbits<=8)
      {
         if(bJustDemand && pattern[0]==0)
         {
            m_graphics_clear_rect(left, top, px, py);
         }
         else if((pattern[0]&255)==255)
         {
            m_graphics_fill_rect(left, top, px, py);
         }
         else if(pattern[0]!=0)
         {
            mark2bprinted(left, top, px, py);
         }
      }
      else
      {
         mark2bprinted(left, top, px, py);
      }
   }

}
