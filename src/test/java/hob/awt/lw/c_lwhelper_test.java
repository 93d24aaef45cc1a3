/*
 * Tests the lightweight c_lwhelper.c_label and c_lwhelper.c_image_button, c_groupbox, and the
 * Swing wrapping label c_wraplabel_swing. The label and button tests never show a window:
 * addNotify or pack creates peers so fonts and metrics exist, and painting or events are driven
 * directly. The wrap test builds and sizes its frame on the event thread, waits for queued
 * revalidation, then checks the per-line labels.
 */
package hob.awt.lw;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The lightweight label, image button, group box and wrapping label. */
public class c_lwhelper_test
{
  /**
   * A monospaced font makes text width depend only on character count.
   */
  private static final Font DS_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);

  /** Paints the component into a wider image and returns the rightmost column with ink. */
  private static int m_ink_right(Component ds_c, int im_img_w)
  {
    // The image is wider than the component, so any painting past the component's width would be
    // seen.
    BufferedImage ds_img = new BufferedImage(im_img_w, ds_c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = ds_img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, im_img_w, ds_c.getHeight());
    ds_c.paint(g);
    g.dispose();
    // Stays -1 if nothing was drawn; otherwise it ends as the largest x with a non-white pixel.
    int im_right = -1;
    for (int x = 0; x < im_img_w; x++)
      for (int y = 0; y < ds_c.getHeight(); y++)
        if ((ds_img.getRGB(x, y) & 0xffffff) != 0xffffff) im_right = x;
    return im_right;
  }

  @Test
  public void m_label_truncates_to_its_width() throws Exception
  {
    Frame ds_f = new Frame();
    try
    {
      c_lwhelper.c_label ds_lbl = new c_lwhelper.c_label("a rather long label text here", 33);
      ds_f.add(ds_lbl);
      ds_lbl.setFont(DS_FONT);
      ds_lbl.setForeground(Color.black);
      // addNotify makes the frame and its label displayable without showing them, so font metrics
      // are available.
      ds_f.addNotify();
      Dimension ds_pref = ds_lbl.getPreferredSize();
      ds_lbl.setSize(ds_pref);
      int im_full = m_ink_right(ds_lbl, 400);
      // At preferred size the text reaches past 100 px.
      assertTrue(im_full > 100);
      ds_lbl.setSize(80, ds_pref.height);
      // Paint into an image is not clipped to the label, so ink ending below 80 shows that the
      // label itself shortens its text to fit its 80 px width.
      int im_cut = m_ink_right(ds_lbl, 400);
      assertTrue("ink to " + im_cut, im_cut > 40 && im_cut < 80);
    }
    finally
    {
      ds_f.dispose();
    }
  }

  @Test
  public void m_image_button_fires_and_groupbox_sizes() throws Exception
  {
    BufferedImage ds_il = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
    BufferedImage ds_im = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
    c_lwhelper.c_image_button ds_btn = new c_lwhelper.c_image_button(ds_il, ds_im);
    final List<String> ds_cmds = new ArrayList<>();
    ds_btn.addActionListener(e -> ds_cmds.add(e.getActionCommand()));
    ds_btn.set_action_command("go");
    c_groupbox ds_grp = new c_groupbox("Group title");
    ds_grp.add(ds_btn);
    Frame ds_f = new Frame();
    try
    {
      ds_f.add(ds_grp);
      ds_grp.setFont(DS_FONT);
      ds_f.pack();
      Dimension ds_bp = ds_btn.getPreferredSize();
      // The preferred size leaves room for at least the 16x12 image.
      assertTrue(ds_bp.toString(), ds_bp.width >= 16 && ds_bp.height >= 12);
      Dimension ds_gp = ds_grp.getPreferredSize();
      Insets ds_in = ds_grp.getInsets();
      // the caption sits in the top inset, and the width makes room for it
      FontMetrics ds_fm = ds_grp.getFontMetrics(DS_FONT);
      // The caption takes one font line of top inset, and the preferred width covers the caption
      // plus 34 px.
      assertEquals(ds_fm.getHeight(), ds_in.top);
      assertTrue(ds_gp.width >= ds_fm.stringWidth("Group title") + 34);
      long t = System.currentTimeMillis();
      // Enter, press and release inside the button fire one action carrying the command set above.
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_ENTERED, t, 0, 2, 2, 0, false));
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_RELEASED, t, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
      // pressed, dragged out and released: no action
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_EXITED, t, 0, 50, 50, 0, false));
      // The press is followed by an exit and a release outside the button.
      ds_btn.dispatchEvent(new MouseEvent(ds_btn, MouseEvent.MOUSE_RELEASED, t, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
      // Only the first click produced an action.
      assertEquals(java.util.Arrays.asList("go"), ds_cmds);
    }
    finally
    {
      ds_f.dispose();
    }
  }

  @Test
  public void m_wraplabel_wraps_at_the_width() throws Exception
  {
    final String str_text = "one two three four five six seven eight";
    final c_wraplabel_swing[] ds_wl = new c_wraplabel_swing[1];
    final JFrame[] ds_f = new JFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      ds_wl[0] = new c_wraplabel_swing(str_text, Label.LEFT, 0, 0);
      ds_wl[0].setFont(DS_FONT);
      ds_f[0] = new JFrame();
      // With a null layout, setBounds gives the wrap label exactly 100x200.
      ds_f[0].getContentPane().setLayout(null);
      ds_f[0].getContentPane().add(ds_wl[0]);
      ds_f[0].setSize(300, 300);
      ds_f[0].setVisible(true);
      ds_wl[0].setBounds(0, 0, 100, 200);
      ds_wl[0].validate();
    });
    // the revalidation that a changed line count posts
    SwingUtilities.invokeAndWait(() -> { });
    // A second empty round runs anything queued by the first.
    SwingUtilities.invokeAndWait(() -> { });
    try
    {
      // The wrap label holds one inner container with one JLabel per line.
      Container ds_inner = (Container) ds_wl[0].getComponent(0);
      int im_lines = ds_inner.getComponentCount();
      assertTrue("lines " + im_lines, im_lines > 1);
      StringBuilder ds_sb = new StringBuilder();
      FontMetrics ds_fm = ds_wl[0].getFontMetrics(ds_inner.getComponent(0).getFont());
      for (Component ds_c : ds_inner.getComponents())
      {
        String str = ((JLabel) ds_c).getText().trim();
        // Each line must fit in 100 px.
        assertTrue(str, ds_fm.stringWidth(str) <= 100);
        ds_sb.append(ds_sb.length() > 0 ? " " : "").append(str);
      }
      // Joining the lines with single spaces must reproduce the text, so no word was lost or
      // broken across lines.
      assertEquals(str_text, ds_sb.toString());
    }
    finally
    {
      // The frame is disposed on the event thread, where it was created.
      SwingUtilities.invokeAndWait(() -> ds_f[0].dispose());
    }
  }
}
