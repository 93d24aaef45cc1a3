/*
 * Shows a text as a column of labels that wraps at blanks to the current width, with explicit line
 * breaks starting new lines. doLayout fills the visible inner panel through layout_by_width, which
 * reuses, adds and removes labels so there is one label per wrapped line. Preferred size is
 * measured on a second, hidden panel. The base size (natural or column-based) is computed first,
 * the text is wrapped at the larger of that width and the current width, and the measuring labels
 * are removed again afterwards. When the line count changes, a posted event later calls run() to
 * revalidate the enclosing window.
 */
package hob.awt.lw;

import hob.awt.c_awthelper;
import hob.awt.c_runnable_event;
import hob.awt.c_tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;

public class c_wraplabel extends c_lwhelper.c_panel implements Runnable
{
  /**
   * Visible panel at the top; it holds one label per wrapped line and is refilled on every
   * doLayout.
   */
  private final c_lwhelper.c_panel ds_pnlinner;
  /**
   * Hidden panel used only while measuring in ui_preferred_size; it is emptied again before that
   * method returns.
   */
  private final Container ds_pnldummy;

  /**
   * Text as given, compared in set_text to skip unchanged text; the two prepared copies below are
   * derived from it.
   */
  private String str_text;
  /**
   * Copy with each CR turned into a blank, so layout_by_width breaks lines only at LF.
   */
  private String str_prepared_text;
  /**
   * Copy with each LF turned into CR, so calc_size splits at every CR or LF; a CR LF pair
   * therefore counts as two breaks there.
   */
  private String str_prepared_text2;
  private final int im_alignment;
  private final int im_default_cols;
  private final int im_default_lines;
  private final int im_hspacing;
  /**
   * Number of labels placed by the last doLayout; a change triggers the deferred window
   * revalidation.
   */
  private int im_layout_lines;
  /**
   * Set while ui_preferred_size fills the hidden panel; invalidate() ignores all calls during that
   * time.
   */
  private boolean bo_skip_invalidate;

  /**
   * Factory for the hidden measuring panel; it is called from the constructor, so an override runs
   * before subclass fields are initialised.
   */
  protected Container create_dummy(LayoutManager lm)
  {
    return new c_lwhelper.c_panel(lm);
  }

  protected c_wraplabel(String text, int alignment, int default_cols, int default_lines, int h_spacing)
  {
    setLayout(new BorderLayout());
    ds_pnlinner = new c_lwhelper.c_panel(new GridLayout(0,1));
    ds_pnldummy = create_dummy(new GridLayout(0,1));
    // Kept invisible so the measuring labels never show, although the panel sits in the SOUTH
    // slot.
    ds_pnldummy.setVisible(false);
    add(ds_pnlinner, BorderLayout.NORTH);
    add(ds_pnldummy, BorderLayout.SOUTH);
    // The label takes no keyboard focus.
    c_tools.get_tools().set_focusable(this, false);

    // Null is stored as empty text, which lays out as no lines at all.
    if (text == null)
      text = "";
    str_text = text;
    str_prepared_text = text.replace('\r', ' ');
    str_prepared_text2 = text.replace('\n', '\r'); // this will preserve empty lines
    im_alignment = alignment;
    im_default_cols = default_cols;
    im_default_lines = default_lines;
    im_hspacing = h_spacing;
  }

  public void set_text(String text)
  {
    // The old text is compared before null is turned into empty text.
    if (str_text.equals(text))
      return;

    if (text == null)
      text = "";
    str_text = text;
    str_prepared_text = text.replace('\r', ' ');
    str_prepared_text2 = text.replace('\n', '\r'); // this will preserve empty lines
    // Invalidating and then validating asks for a fresh layout right away, so the labels are
    // rebuilt for the new text.
    invalidate();
    validate();
  }

  public Insets getInsets()
  {
    Insets result = super.getInsets();
    // Half the spacing goes above and half below, rounded down; e.g. spacing 5 adds 2 at the top
    // and 2 at the bottom. The AWT labels subtract the full spacing from their height (see
    // get_label_at).
    int additional = im_hspacing / 2;
    return new Insets(result.top + additional, result.left, result.bottom + additional, result.right);
  }

  /**
   * Measures the text line by line without wrapping: the width is that of the widest line and the
   * height is the sum of the line heights. With an empty panel, one label is created and added
   * first. Empty text gives 0 by 0 and adds nothing.
   */
  private Dimension calc_size(Container ds_pnl)
  {
    int max_width = 0;
    int height = 0;
    int cols_count = ds_pnl.getComponentCount();
    String text = str_prepared_text2;
    int text_len = text.length();
    for (int pos = 0; pos < text_len; )
    {
      int newpos = text.indexOf('\r', pos);
      if (newpos == -1)
        newpos = text_len;

      String part = text.substring(pos, newpos);
      // Skips the separator, so a text ending in a break produces no trailing empty part.
      pos = newpos + 1;

      // the first label is reused to measure every line
      Component cmp;
      if (cols_count > 0)
        cmp = get_label_at(ds_pnl.getComponent(0), part, im_alignment);
      else
      {
        cmp = get_label_at(null, part, im_alignment);
        ds_pnl.add(cmp);
        ++cols_count;
      }

      Dimension cmpsize = cmp.getPreferredSize();
      max_width = Math.max(max_width, cmpsize.width);
      height += cmpsize.height;
    }
    return new Dimension(max_width, height);
  }

  /**
   * Size for a fixed box: the width of a label showing im_default_cols digit zeros, and the height
   * of im_default_lines such labels plus the full spacing. E.g. 20 columns, 3 lines, label height
   * 14 and spacing 4 give 14*3+4 = 46. The hidden label stays in the panel until ui_preferred_size
   * clears it.
   */
  private Dimension calc_size_by_cols(Container ds_pnl)
  {
    int bxols = im_default_cols;
    char[] astr = new char[bxols];
    for (int i = 0; i < bxols; ++i)
      astr[i] = '0';
    String str_dummy = new String(astr);
    Component cmp = get_label_at(null, str_dummy, im_alignment);
    cmp.setVisible(false);
    ds_pnl.add(cmp);
    Dimension wanted = cmp.getPreferredSize();
    wanted.height = wanted.height * im_default_lines + im_hspacing;
    return wanted;
  }

  /**
   * Fills the panel with one label per output line for the given width and returns how many labels
   * it used. Labels are taken by index and reused, and new ones are appended. Each LF-separated
   * paragraph goes into a label; while the paragraph is wider than the width, it is cut at a
   * blank, the left part stays in that label and the rest continues in the next one. Consecutive
   * LFs give empty labels; empty text removes all labels and returns 0.
   */
  private int layout_by_width(Container ds_pnl, int width)
  {
    String text = str_prepared_text;
    int col_i = 0;
    int cols_count = ds_pnl.getComponentCount();
    int text_len = text.length();
    for (int pos = 0; pos < text_len; )
    {
      int newpos = text.indexOf('\n', pos);
      if (newpos == -1)
        newpos = text_len;
      String part_remaining = text.substring(pos, newpos);
      pos = newpos + 1;

      while (true)
      {
        int start_col;
        Component cmp;
        if (col_i < cols_count)
          cmp = get_label_at(ds_pnl.getComponent(col_i), part_remaining, im_alignment);
        else
        {
          cmp = get_label_at(null, part_remaining, im_alignment);
          ds_pnl.add(cmp);
        }
        // Each pass of this loop consumes one label, whether or not the text fits.
        ++col_i;

        int prefwidth = cmp.getPreferredSize().width;
        // Text that fits ends this paragraph, and the label keeps the whole remainder.
        if (prefwidth <= width)
          break;

        // We have to split up
        if (width == 0)
          start_col = 0;
        else
          start_col = (prefwidth * part_remaining.length()) / width;
        int part_len = start_col;

        // Walk through all possible splits and find the longest one that fits
        String best_left = null;
        while (true)
        {
          int newpos_part = part_remaining.indexOf(' ', part_len);
          if (newpos_part == -1)
            break;
          String left = part_remaining.substring(0, newpos_part);
          set_label_text(cmp, left);
          prefwidth = cmp.getPreferredSize().width;
          if (prefwidth > width)
            break; // remembering the last is ok
          part_len = newpos_part + 1;
          best_left = left;
        }
        if (best_left == null)
        {
          // Walk through all possible splits backwards and find the longest one that fits
          while (true)
          {
            int newpos_part = part_remaining.lastIndexOf(' ', part_len - 1);
            // A blank at index 0 ends the walk, because cutting there would leave an empty line.
            if (newpos_part <= 0)
              break;
            String left = part_remaining.substring(0, newpos_part);
            set_label_text(cmp, left);
            prefwidth = cmp.getPreferredSize().width;
            if (prefwidth <= width)
            {
              best_left = left;
              break;
            }
            part_len = newpos_part;
          }
          if (best_left == null)
          {
            // No fitting split found --> take everything up to the next blank
            int newpos_part = part_remaining.indexOf(' ', part_len);
            // A piece with no further blank is taken whole, even if it is wider than the width.
            if (newpos_part == -1)
              newpos_part = part_remaining.length();
            best_left = part_remaining.substring(0, newpos_part);
          }
        }
        set_label_text(cmp, best_left);
        // The blank at the cut is dropped; e.g. cutting "ab cd" after "ab" gives right_pos 3, and
        // the next label shows "cd".
        int right_pos = 0 + (best_left.length() + 1);
        // If the chosen prefix reaches the end, the paragraph is finished without another label.
        if (right_pos >= part_remaining.length())
          break;

        part_remaining = part_remaining.substring(right_pos);

      }
    }

    // Removes labels left over from an earlier, longer layout, going from the last index down to
    // col_i.
    while (--cols_count >= col_i)
    {
      ds_pnl.remove(cols_count);
    }

    return col_i;
  }

  /**
   * Minimum equals preferred, so the wrapped text is never squeezed below its measured size.
   */
  public Dimension minimumSize()
  {
    return preferredSize();
  }

  public void invalidate()
  {
    if (bo_skip_invalidate)
      return;
    super.invalidate();
  }

  /**
   * Computes the preferred size for the current width without touching the visible labels. E.g.
   * with both defaults 0 and a widest line of 100 pixels, a current width of 60 is widened to 100
   * and the text is wrapped at 100, while a current width of 300 gives the wrapped height at 300.
   * The result is never smaller than the base size in either direction.
   */
  public Dimension ui_preferred_size()
  {
    Insets insets = getInsets();
    int width = get_width() - insets.left - insets.right;

    Container ds_pnl = ds_pnldummy;
    // Stops invalidate calls caused by the label changes below from reaching this component while
    // it is being measured.
    bo_skip_invalidate = true;

    Dimension wanted;
    if (im_default_cols == 0 && im_default_lines == 0)
      wanted = calc_size(ds_pnl);
    else
      wanted = calc_size_by_cols(ds_pnl);

    if (width < wanted.width)
      width = wanted.width;

    layout_by_width(ds_pnl, width);

    // Validating lays out the hidden panel, so its preferred size reflects the labels just placed.
    ds_pnl.validate();
    Dimension bounds = ds_pnl.getPreferredSize();
    // Clears all measuring labels, including those added by calc_size or calc_size_by_cols, so the
    // next measurement starts from an empty panel.
    ds_pnl.removeAll();

    bo_skip_invalidate = false;

    if (bounds.width < wanted.width)
      bounds.width = wanted.width;
    if (bounds.height < wanted.height)
      bounds.height = wanted.height;

    plus_insets(bounds);
    return bounds;
  }

  public void reshape(int x, int y, int width, int height)
  {
    // After a move or resize the panel validates itself, so the labels are wrapped again for the
    // new width.
    super.reshape(x, y, width, height);
    validate();
  }

  /**
   * Returns a label showing the text: an existing component is reused as a Label, otherwise a new
   * one is created. New labels report their preferred height reduced by the spacing, never below
   * zero; getInsets adds the spacing back as padding above and below.
   */
  protected Component get_label_at(Component cmpused, String text, int alignment)
  {
    if (cmpused != null)
    {
      Label result = (Label)cmpused;
      result.setText(text);
      result.setAlignment(alignment);
      return result;
    }

    final int h_spacing = im_hspacing;
    // Attempt to simulate the effect of getInsets() also for AWT side
    return new Label(text, alignment) {
      public Dimension getPreferredSize()
      {
        Dimension result = super.getPreferredSize();
        result.height -= h_spacing;
        if (result.height < 0)
          result.height = 0;
        return result;
      }
    };
  }

  /**
   * Changes only the text of a label made by get_label_at; the Swing variant overrides this method
   * and get_label_at together.
   */
  protected void set_label_text(Component cmp, String text)
  {
    ((Label)cmp).setText(text);
  }

  public void doLayout()
  {
    Insets insets = getInsets();
    int width = get_width() - insets.left - insets.right;

    Container ds_pnl = ds_pnlinner;
    // The previous count is kept so that a change in the number of lines can be detected below.
    int layout_lines_old = im_layout_lines;
    int layout_lines_new = layout_by_width(ds_pnl, width); // This will add and remove the correct number of labels to/from ds_pnlinner
    im_layout_lines = layout_lines_new;
    super.doLayout();

    // if the number of labels has changed, the window should be revalidated
    if (layout_lines_old != layout_lines_new)
      c_tools.get_tools().post_active_event(new c_runnable_event(str_text, this));
  }

  /**
   * Runs after a line-count change. If this label is still valid and inside a window, it marks
   * itself invalid and validates the whole window, so its parents make room for the new height.
   */
  public void run()
  {
    Container ds_win;
    if (isValid() && (ds_win = c_awthelper.get_nearest_window(this)) != null)
    {
      invalidate();
      ds_win.validate();
    }
  }
}
