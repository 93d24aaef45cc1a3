/*
 * Draws an etched frame with a title around an inner container and hands child management to that
 * container. The constructor puts the inner panel in the center of a border layout, and the add
 * and remove overloads send every other component into it. addNotify sizes the insets from the
 * title font height, and getPreferredSize adds those insets and the title width to the inner
 * panel's size. paint draws the frame and title, then lets the superclass paint the children.
 */
package hob.awt.lw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

public class c_groupbox extends c_lwhelper.c_panel {

	private String name;
    private c_lwhelper.c_panel inGroup;
    private Color col;
    private Color colout,colin;
	private Color textcolor;
	private Font textfont;
	private int verBorderOffset;
	private int horBorderOffset;
	/**
	 * Starts at 2 on every side and is replaced in addNotify, so a preferred size taken before
	 * then leaves out the title height.
	 */
	private Insets ins;
	
	public c_groupbox(String name){
		super(new BorderLayout());
		this.ins = new Insets(2, 2, 2, 2);
		this.textcolor = Color.black;
		this.name = name;
		this.inGroup = new c_lwhelper.c_panel();
		this.textcolor=Color.black;

		// With no layout manager, children added to the group keep whatever bounds they are given.
		inGroup.setLayout(null);
		add(inGroup,BorderLayout.CENTER);
	}

    public void paint(Graphics g) {
        Font f = getTextFont();
        FontMetrics fm = getFontMetrics(f);
        int fontHeight = fm.getHeight();
        
        // ----------------------------------
        // clear the entire component
        // ----------------------------------
        Dimension dim = getSize();
        
        g.clearRect(0,0,dim.width, dim.height);
        
        // ----------------------------------
        // define important positions
        // ----------------------------------
        Point startPos = new Point(0, fontHeight / 2 + 2);
        Point endPos = new Point(dim.width - 1, dim.height - 1);
        // With a font height of 15, startPos.y is 15/2+2 = 9 and yMiddle is 4, so the top lines
        // run at y 7 and 8.
        int yMiddle = startPos.y / 2;

        // ----------------------------------
        // fill color
        // ----------------------------------
        //if the color is not defined the standard color is taken
        if(col==null) 
        	col = getBackground();
        //derive the etched border colors from col
        if(colin==null)
        	colin=col.brighter();
        if(colout==null)
        	colout=col.darker();
       
        // ----------------------------------
        // draw start-line
        // ----------------------------------
        
        g.setColor(colout);
        // Each edge is a darker line with a brighter line one pixel over, which gives the etched
        // look; this short segment sits left of the title.
        g.drawLine(startPos.x, yMiddle + 3, startPos.x + 10, yMiddle + 3);
        g.setColor(colin);
        g.drawLine(startPos.x + 1, yMiddle + 4, startPos.x + 10, yMiddle + 4);

        // ----------------------------------
        // write text
        // ----------------------------------
        int stringWidth = fm.stringWidth(name);
        
        if (!name.equals("")) {
            Font old = g.getFont();
            g.setFont(f);
            g.setColor(textcolor);
            // Keeps the title between x 17 and 10 pixels short of the right edge, so a long name
            // stops before the right frame; the clip is widened again so super.paint can draw
            // children over the whole area.
            g.setClip(startPos.x + 17, 0, endPos.x - 10 - (startPos.x + 17), fontHeight + 1);
            g.drawString(name, startPos.x + 17, startPos.y + 4);
            g.setClip(0, 0, dim.width, dim.height);
            g.setFont(old);
        }

        // ----------------------------------
        // draw end-line
        // ----------------------------------
        g.setColor(colout);
        // The top line right of the title is drawn only if there is room: with stringWidth 50 and
        // width 200, 50 < 199-24 = 175, so it runs from x 74 to 198.
        if (stringWidth < endPos.x - (startPos.x + 24)) {
        	g.drawLine(startPos.x + stringWidth + 24, yMiddle + 3, endPos.x - 1, yMiddle + 3);
            g.setColor(colin);
            g.drawLine(startPos.x + stringWidth + 24, yMiddle + 4, endPos.x - 1, yMiddle + 4);

        } else {
        	//else only a vertical line is necessary
        	g.setColor(colin);
        }
        g.drawLine(endPos.x, yMiddle + 3, endPos.x, endPos.y + 3);
        g.setColor(colout);
        g.drawLine(endPos.x - 1, yMiddle + 4, endPos.x - 1, endPos.y + 4);

        // ---------------------------
        // -- bottom line
        // ---------------------------
        g.drawLine(endPos.x - 1, endPos.y - 1, startPos.x, endPos.y - 1);
        g.setColor(colin);
        g.drawLine(endPos.x  , endPos.y , startPos.x, endPos.y );

        // ---------------------------
        // -- left vertical line
        // ---------------------------
        g.drawLine(startPos.x+1, endPos.y-2, startPos.x+1, yMiddle + 4);
        g.setColor(colout);
        g.drawLine(startPos.x, endPos.y-1, startPos.x, yMiddle + 3);

        //paint inner group box
        super.paint(g);
    }

    /**
     * Stores col and clears colin and colout, so paint derives them again from the new color.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        col=c;
        colin=null;
        colout=null;
     }
    /**
     * Uses the component font when no separate title font is set.
     */
    public Font getTextFont() {
        if (textfont != null) {
            return textfont;
        } else {
            return getFont();
        }
    }
    public Insets getInsets() {
        return ins;
    }
	
	public Dimension getPreferredSize(){
		Dimension insideSize = inGroup.getPreferredSize();
		int width = ins.left + insideSize.width + ins.right;
		int height = ins.top + insideSize.height + ins.bottom;
		Font font = getTextFont();
		if (font != null) {
			FontMetrics fm = getFontMetrics(font);
			if (fm != null) {
				// A 50-pixel name needs 50+34 = 84 pixels, which becomes the width if the inner
				// panel plus insets is narrower.
				int fontWidth = fm.stringWidth(name) + 12	+ 10 + 12;
				if (fontWidth > width)
					width = fontWidth;
			}
		}
		return new Dimension(width, height);
	}
    public Component add(Component comp) {
    	if (comp == inGroup) {
    		super.add(comp);
    	} else {
    		inGroup.add(comp);
    	}
        return comp;
    }
    /**
     * The constructor's add with BorderLayout.CENTER lands here and passes the inner panel to
     * super.add without a constraint; BorderLayout puts such a component in the center.
     */
    public Component add(Component comp, String constraints) {
        if (comp == inGroup) {
            super.add(comp);
        } else {
            inGroup.add(comp,constraints);
        }
        return comp;
    }
	public void add(Component comp, Object constraints) {
		if (comp == inGroup) {
			super.add(comp,constraints);
		} else {
			inGroup.add(comp,constraints);
		}
	}
    public void remove(Component comp) {
        if (comp == inGroup) {
            super.remove(comp);
        } else {
            inGroup.remove(comp);
        }
        
    }
    public void addNotify() {
        super.addNotify();
        Font font = getTextFont();
        FontMetrics fm = getFontMetrics(font);
        int h = fm.getHeight();
        // With a font height of 15 and zero offsets this gives insets (15, 2, 2, 2).
        ins = new Insets(h + verBorderOffset, horBorderOffset + 2, verBorderOffset + 2, horBorderOffset + 2);
    }

	public String toString() {
		return super.toString() + ",label=" + name;
	}

}
