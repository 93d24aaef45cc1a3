/*
 * Swing variant of the wrap label that draws its lines with JLabel and uses no extra spacing.
 */
package hob.awt.lw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.LayoutManager;

import javax.swing.JLabel;

public class c_wraplabel_swing extends c_wraplabel
{


  public c_wraplabel_swing(String s, int i, int j, int k)
  {
    // Passes zero spacing, so getInsets adds nothing and heights are used as reported.
    super(s, i, j, k, 0);
  }

  protected Container create_dummy(LayoutManager lm)
  {
    return new c_lwhelper.c_panel(lm);
  }

  protected Component get_label_at(Component cmpused, String text, int alignment)
  {
    int jalignment;
    // AWT Label alignment values are mapped to the JLabel ones; any other value falls back to
    // left.
    switch (alignment)
    {
      case Label.CENTER:
        jalignment = JLabel.CENTER;
        break;
      case Label.RIGHT:
        jalignment = JLabel.RIGHT;
        break;
      case Label.LEFT:
      default:
        jalignment = JLabel.LEFT;
        break;
    }

    if (text.length() == 0)
      text = " "; // so the label gets a minimum height

    if (cmpused != null)
    {
      JLabel result = (JLabel)cmpused;
      result.setText(text);
      result.setHorizontalAlignment(jalignment);
      return result;
    }
    else
      return new JLabel(text, jalignment);
  }

  /**
   * Casts to JLabel, matching the labels that get_label_at creates here.
   */
  protected void set_label_text(Component cmp, String text)
  {
    ((JLabel)cmp).setText(text);
  }

}
