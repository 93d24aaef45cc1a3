/*
 * Lightweight AWT widgets built on a shared Container base that caches its preferred size, adds
 * border or explicit insets plus a margin to content sizes, and paints background, then border,
 * then children. The image widget draws an aligned image or stretches it as a nine-grid. The label
 * draws one line of text and shortens it with "..." when it does not fit. The abstract button
 * turns mouse events into rollover, pressed and toggled bits, picks an image and border for each
 * state, and fires an ActionEvent on a release inside it. Subclasses report their size through
 * ui_preferred_size, and their paint code reuses values that method caches, such as font ascent
 * and text width.
 */
package hob.awt.lw;

import hob.awt.c_awthelper;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * Holder class whose nested types are used on their own and keep no shared state.
 */
public class c_lwhelper {
 /**
  * Base for the widgets below: subclasses supply ui_preferred_size and call plus_insets and
  * calc_aligned_origin, so the space taken by border or insets and by the margin is counted the
  * same way for sizing and for placement.
  */
 public abstract static class c_component
 extends Container
 implements c_awthelper.i_awt_extensible {
  private c_awthelper.ca_border ds_border;
  private boolean bo_fixed_ps;
  private Dimension ds_pref_size;
  private Insets ds_insets;
  private Insets ds_margin;
  private boolean bo_paint_bg;

  /** -1 not focusable, 0 default focusable, 1 always focusable. */
  private int im_focusable = 0;
  /**
   * Created on first set_extension, so a component that never gets an extension carries no table.
   */
  private Hashtable<String,Object> ds_htext;

  public Object get_extension(final String p_name) {
   // With no table yet, every name reads as null.
   final Hashtable l_htext = ds_htext;
   if (l_htext == null) return null;
   return l_htext.get(p_name);
  }

  /**
   * Returns the value previously stored under the name, or null; because the store is a Hashtable,
   * a null name or null data throws NullPointerException.
   */
  public Object set_extension(final String p_name, final Object p_data) {
   Hashtable l_htext = ds_htext;
   if (l_htext == null)
    ds_htext = l_htext = new Hashtable();
   return l_htext.put(p_name, p_data);
  }

  public final int get_width() { return getWidth(); }
  public final int get_height() { return getHeight(); }

  /**
   * An im_focusable of 0 defers to the AWT default; any other value forces the answer, with 1
   * meaning focusable and anything else, such as -1, meaning not.
   */
  public boolean isFocusTraversable() {
   if (im_focusable == 0) return super.isFocusTraversable();
   return im_focusable == 1;
  }

  public void set_border(final c_awthelper.ca_border l_border) {
   ds_border = l_border;
  }

  public c_awthelper.ca_border get_border() { return ds_border; }
  /**
   * Falls back to AWT's own computation; subclasses override this instead of preferredSize so that
   * the cache in preferredSize still applies.
   */
  public Dimension ui_preferred_size() { return super.preferredSize(); }

  public Image wait_for_image(final Image img) {
   if (img != null)
    c_awthelper.wait_for_image_size(img, this);
   return img;
  }

  /**
   * Dropping the cached size here makes the next preferredSize call recompute it, unless the size
   * has been fixed.
   */
  public void invalidate() {
   if (! bo_fixed_ps)
    ds_pref_size = null;
   super.invalidate();
  }

  /**
   * Clears the cached size and layout validity and asks for a repaint, so a change to content that
   * affects both size and look takes effect.
   */
  public void m_revalidate() {
   invalidate();
   repaint();
  }

  public Dimension preferredSize() {
   // The cache is reused while the component is valid, or at any time when the size is fixed;
   // otherwise ui_preferred_size is called again and its result stored.
   if (ds_pref_size != null && (bo_fixed_ps || isValid())) return ds_pref_size;
   return ds_pref_size = ui_preferred_size();
  }

  public void set_insets(final Insets l_insets) {
   ds_insets = l_insets;
  }
  
  /**
   * A border takes precedence and supplies its own insets for this component; without one,
   * explicit insets apply, and only without both does the AWT default apply.
   */
  public Insets insets() {
   if (ds_border != null)
    return ds_border.get_border_insets(this);
   if (ds_insets == null) return super.insets();
   return ds_insets;
  }

  /**
   * Hook called after a real size change; it does nothing here.
   */
  protected void ui_size_changed(int p_width, int p_height) { }

  public void reshape(int p_x, int p_y, int p_width, int p_height) {
   // Compared before super.reshape, because afterwards getWidth and getHeight already return the
   // new values and a resize could never be detected.
   final boolean l_resized = get_width() != p_width || get_height() != p_height;
   super.reshape(p_x, p_y, p_width, p_height);
   if (l_resized) ui_size_changed(p_width, p_height);
  }

  public void set_margin(final Insets l_margin) {
   ds_margin = l_margin;
  }

  public Insets get_margin() { return ds_margin; }

  public void set_paint_background(final boolean l_bo_paint_bg) {
   bo_paint_bg = l_bo_paint_bg;
  }

  /**
   * Adds the left plus right and top plus bottom of the insets, then of the margin, to the given
   * content size in place. For example, content 40x20 with insets of 2 and a margin of 3 on every
   * side becomes 50x30.
   */
  protected void plus_insets(final Dimension d) {
   final Insets l_insets_bd = insets();
   if (l_insets_bd != null) {
    d.width += l_insets_bd.left+l_insets_bd.right;
    d.height += l_insets_bd.top+l_insets_bd.bottom;
   }
   final Insets l_insets_m = get_margin();
   if (l_insets_m != null) {
    d.width += l_insets_m.left+l_insets_m.right;
    d.height += l_insets_m.top+l_insets_m.bottom;
   }
  }

  protected void paint_background(final Graphics g) {
   // Only fills when background painting was turned on; otherwise whatever the parent painted
   // shows through.
   if (bo_paint_bg) {
    final Dimension l_d = getSize();
    g.setColor(getBackground());
    g.fillRect(0, 0, l_d.width, l_d.height);
   }
  }

  protected void paint_border(final Graphics g)
  {
   final c_awthelper.ca_border l_border = get_border();
   if (l_border != null)
   {
    final Dimension l_d = getSize();
    // Uses get_border rather than the field, so a subclass that picks a border by state has that
    // border painted.
    l_border.paint_border(this, g, 0, 0, l_d.width, l_d.height);
   }
  }

  public void paint(final Graphics g) {
   // Background first, then the border over it, then the children over both.
   paint_background(g);
   paint_border(g);
   super.paint(g);
  }

  /**
   * Alignment bits: horizontal 1 left, 2 right, otherwise centered;
   * vertical 8 top, 16 bottom, otherwise centered.
   */
  protected Point calc_aligned_origin(
    final int p_alignment
   ,final int p_width
   ,final int p_height
  ) {
   // Edge offsets start at zero and sum the insets (getInsets goes through the insets method
   // above) and the margin, the same parts plus_insets adds for sizing.
   int n_left =  0;
   int n_top  =  0;
   int n_right =  0;
   int n_bottom  =  0;
   final Insets l_insets_bd = getInsets();
   if (l_insets_bd != null) {
    n_left = l_insets_bd.left;
    n_top = l_insets_bd.top;
    n_right = l_insets_bd.right;
    n_bottom = l_insets_bd.bottom;
   }
   final Insets l_insets_m = get_margin();
   if (l_insets_m != null) {
    n_left += l_insets_m.left;
    n_top += l_insets_m.top;
    n_right += l_insets_m.right;
    n_bottom += l_insets_m.bottom;
   }
   final int l_x;
   // The component size is fetched only when a right, bottom or centered case needs it, and then
   // reused for the other axis.
   Dimension d = null;
   switch (p_alignment & 7) {
    case 1:
     l_x = n_left;
     break;
    case 2:
     d = getSize();
     l_x = d.width - n_right - p_width;
     break;
    default:
     d = getSize();
     // Centered in the space left between the offsets: width 100, left 5, right 5, content 40
     // gives 5 + (100 - 10 - 40) / 2 = 30; a content wider than that space gives an x left of the
     // offset.
     l_x = n_left + ((d.width - n_left - n_right - p_width) / 2);
   }
   final int l_y;
   // Only bits 8 and 16 pick top or bottom; with alignment 33, the 32 bit alone falls to the
   // centered case.
   switch (p_alignment & 0x38) {
    case 8:
     l_y = n_top;
     break;
    case 16:
     if (d == null) d = getSize();
     l_y = d.height - n_bottom - p_height;
     break;
    default:
     if (d == null) d = getSize();
     l_y = n_top + ((d.height - n_top - n_bottom - p_height) / 2);
   }
   return new Point(l_x, l_y);
  }

  /**
   * Returns null when no font is set yet, for example before the component has a parent to inherit
   * one from; callers then treat the text as having no size.
   */
  protected FontMetrics get_font_metrics() {
   final Font l_font = getFont();
   if (l_font == null) return null;
   return getFontMetrics(l_font);
  }
 }

 public static class c_panel
 extends c_component {
  /**
   * Defaults to BorderLayout, as an AWT Panel would not.
   */
  public c_panel() {
   setLayout(new BorderLayout());
  }
  public c_panel(final LayoutManager p_layout) {
   setLayout(p_layout);
  }
 }

 /**
  * Shows one image, either placed by alignment or, with nine-grid insets, stretched so that its
  * corners keep their size while its edges and middle grow.
  */
 public static class c_image
 extends c_component {
  /**
   * Optional image field read by paint; nothing in this class sets it.
   */
  private Image ds_img;
  private int im_alignment;
  /**
   * Optional lower bound on the preferred size, applied after insets are added.
   */
  private Dimension ds_dimmin;
  /**
   * Insets into the image that mark its fixed corners and edges; null means the image is never
   * stretched.
   */
  private Insets ds_ninegrid;
  private Image ds_imgfg;

  public c_image(final Image l_img) {
   // Alignment 9 is the left bit 1 plus the top bit 8, so the image sits at the top-left corner.
   this(l_img, 9);
  }
  
  public c_image(final Image l_img, final int p_alignment) {
   ds_img = l_img;
   im_alignment = p_alignment;
  }
  
  public c_image(
    final Image l_img
   ,final Insets p_ninegrid
   ,final int p_alignment
   ,final Dimension l_dimmin
  ) {
   ds_img = l_img;
   im_alignment = p_alignment;
   ds_ninegrid = p_ninegrid;
   ds_dimmin = l_dimmin;
  }

  public void set_image(final Image l_img) {
   // The same image again triggers no relayout or repaint.
   if (ds_img == l_img) return;
   ds_img = l_img;
   m_revalidate();
  }

  /**
   * The minimum is the full preferred size, so layouts that respect minimums never shrink the
   * image.
   */
  public Dimension minimumSize() {
   return preferredSize();
  }

  /**
   * Overrides preferredSize directly, so the size is recomputed on every call rather than cached
   * by the base class.
   */
  public Dimension preferredSize() {
   final Dimension d;
   final Image l_img = ds_img;
   if (l_img == null) {
    d = new Dimension();
   } else {
    int l_width = l_img.getWidth(null);
    int l_height = l_img.getHeight(null);
    // A negative size means the image is not loaded yet; the helper is called to wait for it and
    // the size is read again.
    if (l_width < 0 || l_height < 0) {
     wait_for_image(l_img);
     l_width = l_img.getWidth(null);
     l_height = l_img.getHeight(null);
    }
    d = new Dimension(l_width, l_height);
   }
   plus_insets(d);

   final Dimension l_dimmin = ds_dimmin;
   if (l_dimmin != null) {
    // For example, an image of 16x16 with 2 pixels of insets on each side gives 20x20, and a
    // minimum of 24x24 raises that to 24x24.
    d.width = Math.max(d.width, l_dimmin.width);
    d.height = Math.max(d.height, l_dimmin.height);
   }
   return d;
  }

  public void paint(final Graphics g) {
   // The base paint runs first, so the image is drawn over the background and border.
   super.paint(g);
   final Image l_img = ds_img;
   if (l_img == null) return;
   final Insets  l_ninegrid = ds_ninegrid;
   final int l_img_width = l_img.getWidth(null);
   final int l_img_height = l_img.getHeight(null);
   final int l_comp_width = get_width();
   final int l_comp_height = get_height();
   // Without a nine-grid, or when the component is no larger than the image in both directions,
   // nothing needs stretching and the image is drawn whole at the aligned point.
   if (l_ninegrid == null
    || (l_img_width >= l_comp_width && l_img_height >= l_comp_height)
   ) {
    final Point p = calc_aligned_origin(
      im_alignment
     ,l_img_width
     ,l_img_height
    );
    // Passing the component as the image observer lets AWT repaint it as more of the image
    // arrives.
    g.drawImage(
      l_img
     ,p.x
     ,p.y
     ,this
    );
    final Image l_imgfg = ds_imgfg;
    return;
   }
   final int ng_padt = l_ninegrid.top;
   final int ng_padl = l_ninegrid.left;
   final int ng_padr = l_ninegrid.right;
   final int ng_padb = l_ninegrid.bottom;
   // Each target size is at least the image size, so a component smaller than the image in one
   // direction gets the image at its natural size in that direction.
   final int as_width = l_comp_width < l_img_width ? l_img_width : l_comp_width;
   final int as_height = l_comp_height < l_img_height ? l_img_height : l_comp_height;
   // The middle of the source is what remains after removing the fixed edges; it is zero or
   // negative when the edges take up the whole image.
   final int l_src_mid_width = l_img_width-ng_padl-ng_padr;
   final int l_src_mid_height= l_img_height-ng_padt-ng_padb;
   // For example, an image 30x30 with a nine-grid of 10 on each side in a component 100x40 gives a
   // source middle of 10x10 and a target middle of 80x20.
   int l_dst_mid_width = as_width-ng_padl-ng_padr;
   int l_dst_mid_height= as_height-ng_padt-ng_padb;

   // Source edges of the nine parts.
   final int a1 = ng_padl;
   // With that example, the source splits at 10 and 20 and ends at 30 in both directions.
   final int b1 = ng_padt;
   final int a3 = a1 + l_src_mid_width;
   final int b3 = b1 + l_src_mid_height;
   final int a7 = l_img_width;
   final int b7 = l_img_height;

   // A middle part that can't be stretched is left out and the image is aligned instead.
   int x1 = l_src_mid_width > 0 && l_dst_mid_width > 0 ? 0 : -1;
   // Here 0 means the grid starts at the component origin; -1 marks a direction whose middle
   // cannot be stretched.
   int y1 = l_src_mid_height > 0 && l_dst_mid_height > 0 ? 0 : -1;
   if (x1 < 0 || y1 < 0) {
    final Point p = calc_aligned_origin(
      im_alignment
     ,l_img_width
     ,l_img_height
    );
    // On such a direction the aligned position is used and the target middle is set to 0, so the
    // two fixed edges are drawn touching each other.
    if (x1 < 0) {
     x1 = p.x;
     l_dst_mid_width = 0;
    }
    if (y1 < 0) {
     y1 = p.y;
     l_dst_mid_height = 0;
    }
   }

   // Destination edges of the nine parts.
   final int x3 = x1 + ng_padl;
   // In the example, x splits at 10 and 90 and ends at 100, and y splits at 10 and 30 and ends at
   // 40.
   final int y3 = y1 + ng_padt;
   final int x5 = x3 + l_dst_mid_width;
   final int y5 = y3 + l_dst_mid_height;
   final int x7 = x5 + ng_padr;
   final int y7 = y5 + ng_padb;

   // Paint nine parts.
   if (ng_padt > 0) {
    // Each of the nine parts copies a source rectangle into a target rectangle, scaling it when
    // the sizes differ; parts of zero width or height are skipped.
    if (ng_padl > 0)
     g.drawImage(l_img, x1, y1, x3, y3, 0, 0, a1, b1, this);
    if (l_src_mid_width > 0 && l_dst_mid_width > 0)
     g.drawImage(l_img, x3, y1, x5, y3, a1, 0, a3, b1, this);
    if (ng_padr > 0)
     g.drawImage(l_img, x5, y1, x7, y3, a3, 0, a7, b1, this);
   }
   if (l_src_mid_height > 0 && l_dst_mid_height > 0) {
    if (ng_padl > 0)
     g.drawImage(l_img, x1, y3, x3, y5, 0, b1, a1, b3, this);
    if (l_src_mid_width > 0 && l_dst_mid_width > 0) /* inner */
     g.drawImage(l_img, x3, y3, x5, y5, a1, b1, a3, b3, this);
    if (ng_padr > 0)
     g.drawImage(l_img, x5, y3, x7, y5, a3, b1, a7, b3, this);
   }
   if (ng_padb > 0) {
    if (ng_padl > 0)
     g.drawImage(l_img, x1, y5, x3, y7, 0, b3, a1, b7, this);
    if (l_src_mid_width > 0 && l_dst_mid_width > 0)
     g.drawImage(l_img, x3, y5, x5, y7, a1, b3, a3, b7, this);
    if (ng_padr > 0)
     g.drawImage(l_img, x5, y5, x7, y7, a3, b3, a7, b7, this);
   }
  }
 }
 
 /**
  * Shows one line of text, shortened with "..." when it is wider than the space inside insets and
  * margin.
  */
 public static class c_label
 extends c_component {
  private String str_text;
  /**
   * Font ascent, text width and text height are filled in by ui_preferred_size and reused by
   * paint.
   */
  private int im_font_ascent;
  private int im_text_width;
  private int im_text_height;
  private int im_alignment;
  /**
   * A negative value means the width comes from the text alone; zero or more also reserves room
   * for that many digits.
   */
  private int im_columns;
  /**
   * Only when this is true does paint switch on text anti-aliasing; nothing in this class sets it.
   */
  private boolean boc_anti_aliasing;
  
  public c_label(final String l_text) {
   // Alignment 33 is the left bit 1 plus 32, which selects no vertical case, so the text is
   // left-aligned and vertically centered.
   this(l_text, 33);
  }
  
  public c_label(final String l_text, final int p_alignment) {
   // Runs while the text is still null, so any given text, including "", is stored and the
   // component is marked for relayout.
   set_label(l_text);
   im_alignment = p_alignment;
   im_columns = -1;
  }
  
  public void set_columns(final int p_columns)
  {
   if (im_columns == p_columns) return;
   im_columns = p_columns;
   // Only relayout is needed; the next paint recomputes the cached text width because invalidate
   // cleared it.
   invalidate();
  }
  
  public void set_label(String l_text) {
   // Null is stored as "", so paint and width measurement never see null text.
   if (l_text == null) l_text = "";
   if (l_text.equals(str_text)) return;
   str_text = l_text;
   m_revalidate();
  }

  public Dimension ui_preferred_size() {
   final FontMetrics fm = get_font_metrics();
   final Dimension d;
   if (fm != null) {
    final int l_fh = fm.getHeight();
    final int l_cols_width;
    if (im_columns >= 0)
     l_cols_width = fm.charWidth('0')*im_columns+20;
    else
     l_cols_width = 0;
    final int l_tw = fm.stringWidth(str_text);
    d = new Dimension(Math.max(l_tw, l_cols_width), l_fh);
    // Stored for paint as a side effect, which is why paint calls this method again when the
    // cached width has been cleared.
    im_font_ascent = fm.getAscent();
    im_text_width = l_tw;
    im_text_height = l_fh;
   } else {
    d = new Dimension();
   }
   plus_insets(d);
   return d;
  }

  public void invalidate() {
   super.invalidate();
   // -1 tells paint that the cached measurements are out of date.
   im_text_width = -1;
  }

  public void paint(final Graphics g) {
   super.paint(g);
   final String l_text = str_text;
   int textWidth = this.im_text_width;
   if (textWidth < 0) {
    ui_preferred_size();
    textWidth = this.im_text_width;
   }
   final int w = get_width();
   
   // An empty size passed through plus_insets yields just the total insets and margin, which are
   // taken from the width to get the space for text.
   final Dimension d = new Dimension();
   plus_insets(d);

   int availWidth = w-d.width;
   // With no space left, nothing is drawn.
   if (availWidth <= 0) return;

   final FontMetrics fm;
   String str_text;
   final Point p;
   final int l_text_width;
   if (textWidth > availWidth) {
    fm = get_font_metrics();
    if (fm == null) return;
    // The text is cut to fit, with "..." as the marker; afterwards the code takes d.width as the
    // width of the text it will draw.
    str_text = c_awthelper.scale_string(
      l_text
     ,"..."
     ,fm
     ,textWidth
     ,availWidth
     ,d
    );
    l_text_width = d.width;
    p = calc_aligned_origin(im_alignment, l_text_width, im_text_height);
   } else {
    str_text = l_text;
    l_text_width = textWidth;
    p = calc_aligned_origin(im_alignment, textWidth, im_text_height);
   }
   // Disabled text uses a lighter shade of the background color rather than the foreground.
   if (isEnabled())
    g.setColor(getForeground());
   else
    g.setColor(getBackground().brighter());


   if (boc_anti_aliasing) {
    // Requires a Graphics2D; the previous hint is saved and put back so that later painting with
    // the same Graphics is not affected.
    final Graphics2D g2d = (Graphics2D) g;
    Object curAlias = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Strings are drawn from their baseline, so the stored ascent is added to the top of the
    // aligned box.
    g.drawString(str_text, p.x, p.y+im_font_ascent);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, curAlias);
   }
   else {
    g.drawString(str_text, p.x, p.y+im_font_ascent);
   }
  }
 }

 /**
  * Button base: mouse events set state bits, the low three bits select an image and a border from
  * eight slots, and a release inside the button notifies listeners.
  */
 public static abstract class ca_abstract_button
 extends c_component {
  /**
   * States set by the one-argument set_border: 0, 1, 3, 4, 5 and 7, with repeats.
   */
  public static final int[] IMR_MSTATES_ALL = {0, 3, 1, 3, 4, 5, 7, 7};

  /**
   * Every state with the pressed bit 2 or the toggled bit 4 set.
   */
  public static final int[] IMR_MSTATES_ALL_DOWN = {2, 3, 4, 5, 6, 7};

  /**
   * Normal and rollover, neither pressed nor toggled.
   */
  public static final int[] IMR_MSTATES_ALL_UP = {0, 1};

  private String str_text;
  private int im_alignment;
  private String str_action_cmd;
  private Image[] dsr_images;
  private c_awthelper.ca_border[] dsr_borders;
  /** State bits: 1 rollover, 2 pressed, 4 toggled, 0x100 enabled, 0x200 toggles on click. */
  private int im_state;
  /**
   * The label width and font ascent are stored by ui_preferred_size for paint.
   */
  private int im_label_width;
  private int im_font_ascent;

  private ActionListener ds_action_listener;

  public ca_abstract_button(final String p_text) {
   str_text = p_text;
   // 36 is 4 plus 32, which chooses the centered case in the horizontal switch of paint.
   im_alignment = 36;
   // Starts with the enabled flag set; setEnabled does not change this bit, only change_flags
   // does.
   im_state |= 0x100;
   // Turning on mouse events makes AWT deliver them to processMouseEvent even with no mouse
   // listener added.
   enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   // Up states get the normal button border and down states the pressed one; state 0 is among the
   // up states, so it also becomes the base border.
   set_mborder(IMR_MSTATES_ALL_UP, c_awthelper.get_button_border());
   set_mborder(IMR_MSTATES_ALL_DOWN, c_awthelper.get_button_pressed_border());
  }

  public void set_icon(final int p_state, final Image img) {
   // The state indexes an array of eight slots, so only values 0 to 7 are accepted.
   if (p_state < 0 || p_state >= 8)
    throw new IllegalArgumentException("State out of range");
   final int istate = p_state;
   if (img != null) {
    // The image array is created only when a first non-null image arrives; clearing a slot before
    // that does nothing.
    Image[] l_dsr = dsr_images;
    if (l_dsr == null)
     dsr_images = l_dsr = new Image[8];
    l_dsr[istate] = img;
   } else {
    Image[] l_dsr = dsr_images;
    if (l_dsr == null) return;
    l_dsr[istate] = null;
   }
  }

  public void set_mborder(final int[] iar_mstates, final c_awthelper.ca_border l_border) {
   // Each entry is applied in turn, so a repeated state is simply set twice.
   for (int ii = 0; ii < iar_mstates.length; ii++)
    set_border(iar_mstates[ii], l_border);
  }

  public void set_border(final c_awthelper.ca_border l_border) {
   set_mborder(IMR_MSTATES_ALL, l_border);
  }

  /**
   * A null border clears that state's slot, and get_border then falls back to the state 0 slot or
   * the base border.
   */
  public void set_border(final int p_state, final c_awthelper.ca_border l_border) {
   if (p_state < 0 || p_state >= 8)
    throw new IllegalArgumentException("State out of range");
   final int istate = p_state;
   if (l_border != null) {
    c_awthelper.ca_border[] l_dsr = dsr_borders;
    if (l_dsr == null)
     dsr_borders = l_dsr = new c_awthelper.ca_border[8];
    l_dsr[istate] = l_border;
   } else {
    c_awthelper.ca_border[] l_dsr = dsr_borders;
    if (l_dsr != null)
     l_dsr[istate] = null;
   }
   // State 0 is also stored in the base field, which is the last fallback of get_border and the
   // one insets reads, so insets follow the state 0 border whatever the current state.
   if (p_state == 0)
    super.set_border(l_border);
  }

  public void change_flags(final int mask, final boolean set) {
   // Only the bits in 0xf00 can be changed here, so this can turn the enabled and toggle-on-click
   // flags on and off without touching the mouse bits.
   final int l_mask = mask & 0xf00;
   if (set)
    im_state |= l_mask;
   else
    im_state &= ~l_mask;
  }

  public void set_toggled(final boolean bo_toggled) {
   if (bo_toggled)
    im_state |= 4;
   else
    im_state &= ~4;
   // Only a repaint is needed, since the state picks the image and border but does not change the
   // layout.
   repaint();
  }

  public boolean is_toggled() {
   // Reports toggled only for a button that toggles on click; bit 4 alone, as set by set_toggled,
   // is not enough.
   return (im_state & 0x204) == 0x204;
  }

  public String get_label() {
   return str_text;
  }

  public void setEnabled(final boolean p_enabled) {
   super.setEnabled(p_enabled);
   // Clears the rollover, pressed and toggled bits, so a button enabled again starts in state 0.
   if (! p_enabled)
    im_state &= ~7;
   repaint();
  }

  protected void processMouseEvent(final MouseEvent e) {
   super.processMouseEvent(e);
   // The base handling runs first, so mouse listeners are notified even when the button is
   // disabled, but the state does not change.
   if (isEnabled() == false) return;
   switch (e.getID()) {
    case MouseEvent.MOUSE_ENTERED :
     im_state |= 1;
     repaint();
     break;
    case MouseEvent.MOUSE_EXITED :
     im_state &= ~1;
     repaint();
     break;
    case MouseEvent.MOUSE_PRESSED :
     im_state |= 2;
     repaint();
     break;
    case MouseEvent.MOUSE_RELEASED : {
     // Saved first, because the toggle and the action check below need the bits as they were
     // before this release.
     final int l_prev_state = im_state;
     // Only a button that toggles on click and was pressed flips its toggled bit on release.
     if ((l_prev_state & 0x202) == 0x202) {
      if ((l_prev_state & 4) == 0)
       im_state |= 4;
      else
       im_state &= ~4;
     }
     im_state &= ~2;
     repaint();
     final int mask = 3;
     // The action fires only when the mouse was both inside and pressed before the release, so
     // pressing inside and releasing outside does nothing. For example, state 0x103 becomes 0x101
     // and notifies the listeners.
     if ((l_prev_state & mask) == mask && ds_action_listener != null) {
      ds_action_listener.actionPerformed(new ActionEvent(
        this
       ,ActionEvent.ACTION_FIRST
       ,get_action_command()
      ));
     }
     break;
    }
   }
  }

  /** Size for the label and the state image. */
  public Dimension ui_preferred_size() {
   // Starts from the label text size, and the state image can then make it larger in either
   // direction.
   final Dimension d = new Dimension();
   final FontMetrics fm = get_font_metrics();
   if (fm != null) {
    final int l_fh = fm.getHeight();
    final String l_text = str_text;
    if (l_text != null) {
     final int l_tw = l_text != null ? fm.stringWidth(l_text) : 0;
     d.width = l_tw;
     d.height = l_fh;
     // With a font height of 16, the top and bottom margin are 4 each, and the left and right
     // margin are the width of "..".
     final int h_indent = l_fh/4;
     final int v_indent = fm.stringWidth("..");
     // The margin is set as a side effect before plus_insets, so it is counted in this size and
     // later used by paint.
     set_margin(new Insets(h_indent, v_indent, h_indent, v_indent));
     im_label_width = l_tw;
    }
    im_font_ascent = fm.getAscent();
   }
   final Image icon = get_state_image();
   if (icon != null) {
    // The image dimensions are used as returned; an image still loading reports -1, which leaves
    // the text size in place.
    d.width = Math.max(d.width, icon.getWidth(null));
    d.height = Math.max(d.height, icon.getHeight(null));
   }
   plus_insets(d);
   return d;
  }

  public Dimension minimumSize() {
   return preferredSize();
  }

  public void set_action_command(final String p_cmd) {
   this.str_action_cmd = p_cmd;
  }

  public String get_action_command() {
   // When no command is set, the label text is used, and "" when there is no label either.
   String l_cmd = str_action_cmd;
   if (l_cmd == null) {
    l_cmd = get_label();
    if (l_cmd == null) l_cmd = "";
   }
   return l_cmd;
  }

  public synchronized void addActionListener(final ActionListener l)
  {
   if (l == null)
    return;
   // AWTEventMulticaster chains the listeners so that one call notifies all of them in order; null
   // is ignored.
   ds_action_listener = AWTEventMulticaster.add(ds_action_listener, l);
  }

  public void paint(final Graphics g) {
   
   final Dimension l_d = getSize();
   // The background is darkened only while the mouse is over the button and the enabled flag is
   // set.
   if ((im_state & 0x101) == 0x101)
   {
    g.setColor(getBackground().darker());
   }
   else
   {
    g.setColor(getBackground());
   }
   g.fillRect(0, 0, l_d.width, l_d.height);

   final Insets insets = insets();
   // preferredSize also runs ui_preferred_size when the cache is empty, which fills the margin,
   // label width and ascent used below.
   final Dimension d = preferredSize();
   int l_padl =  0;
   int l_padt =  0;
   int l_padr =  0;
   int l_padb  =  0;
   if (insets != null) {
    l_padl = insets.left;
    l_padt = insets.top;
    l_padr = insets.right;
    l_padb = insets.bottom;
   }

   final Image icon = get_state_image();
   // The state image is drawn at the top-left inside the insets and is not aligned.
   if (icon != null)
    g.drawImage(icon, l_padl, l_padt, null);

   // The base paint draws the state border over the fill and the image, then paints any children.
   super.paint(g);
   final String str_text = this.str_text;
   if (str_text != null) {
    final Insets insets_m = get_margin();
    if (insets_m != null) {
     l_padl += insets_m.left;
     l_padt += insets_m.top;
     l_padr += insets_m.right;
     l_padb += insets_m.bottom;
    }
    final int l_x;
    // Only the horizontal bits of the alignment are used; the text is always placed from the top
    // inset and margin, not centered vertically.
    switch (im_alignment & 7) {
     case 1:
      l_x = l_padl;
      break;
     case 2:
      l_x = l_d.width - l_padr - d.width;
      break;
     default:
      l_x = l_padl + ((l_d.width - l_padl - l_padr - im_label_width) / 2);
      break;
    }
    g.setColor(getForeground());
    g.setFont(getFont());
    g.drawString(str_text, l_x, l_padt + im_font_ascent);
   }
  }

  /**
   * State images are looked up by the low state bits, and an empty slot falls back to the state 0
   * image. For example, state 3 (inside and pressed) with no image of its own shows the state 0
   * image.
   */
  protected Image get_state_image() {
   final Image[] l_dsr = dsr_images;
   if (l_dsr != null) {
    final int l_state = im_state & 0xf;
    final Image l_img = l_dsr[l_state];
    if (l_img != null) return l_img;
    if (l_state != 0)
     return l_dsr[0];
   }
   return null;
  }

  public c_awthelper.ca_border get_border() {
   final c_awthelper.ca_border[] l_dsr = dsr_borders;
   if (l_dsr != null) {
    // Same lookup as for images, with the base border as the last fallback, so paint_border in the
    // base class draws the border for the current state.
    final int l_state = im_state & 0xf;
    c_awthelper.ca_border l_border = l_dsr[l_state];
    if (l_border != null) return l_border;
    if (l_state != 0) {
     l_border = l_dsr[0];
     if (l_border != null) return l_border;
    }
   }
   return super.get_border();
  }
 }

 /**
  * A button with no label that shows one image normally and another while the mouse is over it.
  */
 public static class c_image_button
 extends ca_abstract_button {
  public c_image_button(final Image il, final Image im) {
   super(null);
   set_icon(0, il);
   // The second image goes to both state 1 (inside) and state 3 (inside and pressed); pressed or
   // toggled states without an image of their own show the first.
   set_icon(3, im);
   set_icon(1, im);
  }
 }
}
