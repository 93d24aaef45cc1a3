package hob.cuc.awt;

import hob.awt.c_tools;
import hob.awt.lw.c_groupbox;
import hob.cuc.c_const;
import hob.cuc.c_databuffer;
import hob.cuc.c_datahelper;
import hob.cuc.c_jssocks;
import hob.cuc.dsd_hob_error;
import hob.cuc.i_socksui;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Wrapper for SOCKS result class UI. AWT components are used to display messages.
 */
public class JSsocks implements i_socksui{

  /**
   * Owner frame of dialogs.
   */
  private Frame ds_aframe;

  /**
   * Dialog title.
   */
  private String str_title;

  /**
   * Screen number taken from option "SCREEN".
   */
  private int im_screen;

  /**
   * Login dialog.
   */
  private JSsocksLogindlg adlguser;

  /**
   * Message dialog.
   */
  private JSmsgbox adlg;

  /**
   * Creates a new JSsocks for Dialogs
   */
  private JSsocks(Frame aframe, String title, int a_screen){
    ds_aframe = aframe;
    str_title = title;
    im_screen = a_screen;
  }

  /**
   * Create Dummy
   */
  public JSsocks(){
  }

  /**
   * Close dialogs.
   */
  private void close(){
    // The login dialog is closed first, then the message box. Each close sets its field to null,
    // so a second close does nothing.
    close_dlguser();
    close_msgbox();
  }

  /**
   * Close dialog for login.
   */
  private void close_dlguser(){
    if (adlguser != null){
      adlguser.dispose();
      adlguser = null;
    }
  }

  /**
   * Close message dialog
   */
  private void close_msgbox(){
    if (adlg != null){
      adlg.closedlg();
      adlg = null;
    }
  }

  /**
   * Do SOCKS handshake and login.
   * See c_jssocks#doSocksHandshaking for details.
   */
  public static int doSocksHandshaking(InputStream ains,
                                       OutputStream aoutps,
                                       String userid,
                                       String pwd,
                                       Frame aframe,
                                       String username,
                                       int socks_version,
                                       int target_type,
                                       String targethost,
                                       Hashtable<String,String> options)
                                 throws Exception{
    // This runs before any c_const text is read.
    c_const.init_txt();
    String title = c_const.STR_SOCKSLOGIN_BRTITLE;
    // Target type 2 picks the title "HOB RD VPN". Because that differs from
    // STR_SOCKSLOGIN_BRTITLE, socks_login then uses the reusable non-modal dialog. The login
    // dialog also loads its rdvpn2.jpg picture for this title.
    if (target_type == 2)
      title = "HOB RD VPN";
    JSsocks asocks;
    int ret;
    asocks = new JSsocks(aframe,
                         title,
                         m_get_screen(options));
    try{
      ret = c_jssocks.doSocksHandshaking(ains,
                                         aoutps,
                                         userid,
                                         pwd,
                                         asocks,
                                         null,
                                         username,
                                         socks_version,
                                         target_type,
                                         targethost,
                                         options);
    } finally{
      // Dialogs left open by the handshake are disposed even when it throws.
      asocks.close();
    }
    return ret;
  }

  /**
   * Get the current UI system status.
   *
   * @param ref_context Context object, may be <code>null</code>.
   *
   * @return
   * 1 if a message dialog exists but is not showing, otherwise 0.
   * A showing message dialog is closed.
   */
  public int socks_get_state(Object ref_context){
    // A box the user has dismissed stays referenced, so every call returns 1 until the next
    // message or close.
    int iret = 0;
    if (adlg != null){
      if (!adlg.isShowing()){
        iret = 1;
      }
      else
        close_msgbox();
    }
    return iret;
  }//socks_get_state

  /**
   * Display Login dialog.
   *
   * @return <code>false</code> if cancel button pressed.
   *
   * @see i_socksui#socks_login(String,String,int,String[],Object)
   */
  public boolean socks_login(String prompt,
                             String ausername,
                             int vallow,
                             String[] val,
                             Object ref_context){
    boolean bret = false;

    // Any message box is closed before asking for input.
    close_msgbox();

    String[] as_prompt = cut_string(prompt,60);

    // With the browser title, a new modal dialog is built on each call. On OK it writes val[0] to
    // val[2] whatever vallow says, so val needs three entries.
    if (str_title.equals(c_const.STR_SOCKSLOGIN_BRTITLE))
      bret = JSsocksLogindlg.showmsg(ds_aframe,
                                     ausername,
                                     str_title,
                                     as_prompt,
                                     c_const.STR_SOCKSLOGIN_PASSWORD,
                                     vallow,
                                     im_screen,
                                     val );
    else{
      // Otherwise one non-modal dialog is kept between calls and only its fields are switched, so
      // a user id entered earlier stays in place.
      if (adlguser == null){
        adlguser = new JSsocksLogindlg(ds_aframe,
                                       ausername,
                                       str_title,
                                       as_prompt,
                                       c_const.STR_SOCKSLOGIN_PASSWORD,
                                       vallow,
                                       false,
                                       null,
                                       im_screen);
      }else
        adlguser.setfieldstatus(as_prompt,c_const.STR_SOCKSLOGIN_PASSWORD,vallow);
      //show user dialog and wait for return
      adlguser.showandwait();
      // vallow bits: 1 is the user id, 2 the code, and 4 or 8 the new code. Only the requested
      // entries of val are written. Example: vallow 3 fills val[0] and val[1].
      if (adlguser.getretflag()){
        if ((vallow & 1) != 0)//SOCKS.USERLOGIN)
          val[0] = adlguser.getuser();
        if ((vallow & 2) != 0)//SOCKS.CODETEXT)
          val[1] = adlguser.getcode();
        if ((vallow & 12) != 0)//SOCKS.NEWPWD|SOCKS.NEWPWDYES)
          val[2] = adlguser.getnewcode();
        // Commands 0 puts the dialog in its wait state until the next call switches it back. That
        // means a wait cursor, the user id shown as a label, and the code and new-code fields
        // removed.
        adlguser.setfieldstatus(as_prompt,c_const.STR_SOCKSLOGIN_PASSWORD,0);
        bret = true;
      }else{
        // After cancel the dialog goes into the same wait state, and val is left untouched.
        adlguser.setfieldstatus(as_prompt,c_const.STR_SOCKSLOGIN_PASSWORD,0);
      }
    }

    return bret;
  }//socks_login


  /**
   * Display a message dialog.
   *
   * @see i_socksui#socks_message(String,int,Object)
   */
  public void socks_message(String hmessage,
                            int alerttyp,
                            Object ref_context){
    // Only one dialog is shown at a time, so both the login dialog and the message box are closed
    // first.
    close_dlguser();
    close_msgbox();
    String[] abut=null;
    String astricon = null;
    int iiconpos = 0;
    // Bit 1 adds an OK button and makes the box modal, so setVisible below blocks until it is
    // dismissed. Without the bit the box is non-modal and the caller goes on at once.
    if ( (alerttyp & 1) != 0/*SOCKS.OK*/){
      abut = new String[1];
      abut[0] = c_const.STR_DIALOG_OK;
    }

    String[] asmsg = cut_string(hmessage,60);
    // Bit 2 appends a line with the time from the upper 16 bits and shows the rdvpn2.gif icon,
    // centred vertically. Example: alerttyp (30 << 16) | 3 shows OK and a time line formatted with
    // "30".
    if ((alerttyp & 2) != 0/*SOCKS.RDVPNTIME*/){
      int img_time = alerttyp >> 16;
      final String[] astr_help = new String[asmsg.length+1];
      System.arraycopy(asmsg,0,astr_help,0,asmsg.length);
      astr_help[asmsg.length] = c_datahelper.printf(c_const.STR_RDVPN_TIME,Integer.toString(img_time));
      asmsg = astr_help;

      astricon = "/hob/cuc/awt/rdvpn2.gif";
      iiconpos = 4;
    }

    adlg = new JSmsgbox(ds_aframe,str_title,asmsg,abut,astricon,iiconpos);
    setCompLayout(adlg);
    adlg.setVisible(true);
  }//socks_message


  /**
   * Displays a waiting dialog and returns the selected server.
   * @see i_socksui#socks_select_servers(String,String[],Object)
   */
  public int socks_select_servers(String ahmessage,
                                  String[] aservers,
                                  Object ref_context){
    close_msgbox();
    close_dlguser();

    // The result is the index of the chosen entry in aservers, or -1 on cancel or window close. An
    // empty array gives a free text field, and typed text not in the array also gives -1. With
    // duplicate names the first index is returned.
    int iret = -1;
    ArrayList<String> alserver = new ArrayList<String>(aservers.length);

    for(int i=0;i<aservers.length;i++)
      alserver.add(aservers[i]);

    // A fresh dialog is built each time. The server list makes it a selection dialog that
    // setfieldstatus leaves alone.
    adlguser = new JSsocksLogindlg(ds_aframe,
                                   "",
                                   "HOB RD VPN",
                                   cut_string(ahmessage,60),
                                   "",
                                   0,
                                   false,
                                   alserver,
                                   im_screen);
    adlguser.showandwait();
    String str_selected = null;
    if (adlguser.getretflag())
      str_selected = adlguser.getuser();
    // Disposed here, so adlguser is null afterwards and the next socks_login builds a new dialog.
    close_dlguser();

    if (str_selected == null)
      iret = -1;
    else
      iret = alserver.indexOf(str_selected);
    return iret;
  }// socks_select_servers


  /*
   * Splits text at line endings "\r\n" and, where a line is longer
   * than <code>il_maxlen</code> characters, at spaces.
   * @param text Original text. 
   * @param il_maxlen Maximum character count in a line.
   * @return Lines of text without line endings.
   *
   */
  public static String[] cut_string(String text,
                                    int    il_maxlen){
    // Two passes: the first only counts lines to size the array, the second fills it. Both must
    // split at exactly the same places, or the second pass runs past the array or leaves null
    // entries. Empty text gives one empty string, and null text throws at text.length(). Example:
    // "aaa bbb" with il_maxlen 5 gives ["aaa","bbb"].
    int ii = 0;
    int il_lines = 1;
    int ipos_endofline;
    int idist;
    for (int ipos=0;ipos<text.length();){
      // A found "\r\n" always counts one more line, even when nothing follows it. The surplus line
      // after a trailing "\r\n" is taken back after the loop.
      ipos_endofline = text.indexOf("\r\n",ipos);

      if (ipos_endofline < 0)
        ipos_endofline = text.length();
      else
        il_lines++;

      //Create lines in in total string if length of a line
      //between current ipos and ipos_endofline is longer then il_maxlen.
      while(ipos < ipos_endofline){
        idist = ipos_endofline - ipos;
        if (idist > il_maxlen){
          //Line too long: Try to separate with ' ' (space).
          int ioldpos = ipos;
          ipos += il_maxlen;
          // The scan goes back from ipos+il_maxlen-1 towards the line start and stops on a space.
          // In "aaa bbb" with il_maxlen 5 it stops at index 3.
          for (;--ipos > ioldpos && text.charAt(ipos) != ' ';);
  
          //No space found? apply separation at position il_maxlen.
          if (ioldpos == ipos)
            ipos = ioldpos + il_maxlen;
          else
            //Line separated at ' ' char, but separating ' ' not needed in total string
            ipos++;
          il_lines++;
        }else
          ipos = ipos_endofline;
      }
      // This jumps over "\r\n". After the last line it moves ipos past text.length() and ends the
      // loop.
      ipos += 2;//skip line ending
    }
    // Example: "ab\r\n" counts 2 lines above but gives only ["ab"].
    if (text.endsWith("\r\n"))
      il_lines--;

    String[] astr = new String[il_lines];
    int ipos_start = 0;
    int ipos = 0;
    for(int ii2=0;ii2<astr.length;){
      // Here ipos_start always sits at the start of a source line. ii2 counts the filled entries,
      // and the loop ends once every counted line is filled.
      ipos_endofline = text.indexOf("\r\n",ipos_start);
      if (ipos_endofline < 0)
        ipos_endofline = text.length();

      // The "<=" lets an empty source line, where ipos_start equals the line end, still give an
      // empty string. For example "a\r\n\r\nb" gives ["a","","b"].
      for(;ipos_start<=ipos_endofline;){
        idist = ipos_endofline - ipos_start;
        if (idist > il_maxlen){
          //Line too long: Try to separate with ' ' (space).
          int ioldpos = ipos_start;
          ipos = ipos_start + il_maxlen;
          for (;--ipos > ioldpos && text.charAt(ipos) != ' ';);

          //No space found? apply separation at position il_maxlen.
          if (ioldpos == ipos)
            ipos = ioldpos + il_maxlen;

          astr[ii2] = text.substring(ipos_start,ipos);
          ii2++;

          // A space where the line was separated goes into neither line; at a forced break the
          // next line starts at ipos. The first pass counts the same way.
          ipos_start = (ipos == ioldpos + il_maxlen) ? ipos : ipos + 1;
        }
        else{
          ipos = ipos_endofline;
          astr[ii2] = text.substring(ipos_start,ipos);
          ipos_start = ipos;
          ii2++;
          break;
        }
      }
      // This skips "\r\n". For the last line it moves past text.length() once the array is full.
      ipos_start += 2;
    }
    return astr;
  }

  /**
   * Extract screen to be displayed from Hashtable
   */
  private static int m_get_screen(Hashtable<String,String> options){
    // The default screen is 1, and 0 is mapped to 1 as well. An unparsable value keeps 1, so "abc"
    // gives 1 and "2" gives 2. Negative numbers pass unchanged.
    int ireti = 1;
    if ( options != null &&
         options.get("SCREEN") != null ){
      try{
        ireti = Integer.parseInt(options.get("SCREEN").toString());
      }catch(NumberFormatException ne){
        System.out.println(ne);
      }
      if (ireti == 0)
        ireti = 1;
    }
    return ireti;
  }//m_get_screen

  /**
   * Layout hook for a component; does nothing here.
   *
   * @param a_compo Component to be positioned
   */
  static void setCompLayout(Component a_compo){
  }


  /**
   * Canvas to display an Image object.
   */
  private static class JSiconcan extends Canvas{

    private final Image aimage;
    private final Dimension aiconsize;

    /**
     * Creates a new JSiconcan
     */
    public JSiconcan(Image aimage){
      super();
      this.aimage = aimage;
      // Width and height are read once here. They are -1 until the image has loaded, so callers
      // wait on a MediaTracker before building the canvas.
      aiconsize = new Dimension(aimage.getWidth(this),
                                aimage.getHeight(this));
      super.setSize(aiconsize);
    }

    /**
     * Returns image size as preferred size.
     * @see Canvas#getPreferredSize()
     *
     * @return Size of the image from constructor argument.
     */
    public Dimension getPreferredSize(){
      return aiconsize;
    }

    /**
     * Returns image size as current size.
     * @see Canvas#getSize()
     *
     * @return Size of the image from constructor argument.
     */
    public Dimension getSize(){
      return aiconsize;
    }

    /**
     * Ignores the given size and keeps the image size.
     *
     * @see Component#setSize(Dimension)
     */
    public void setSize(Dimension dsize){
      // Layout calls cannot resize the canvas; it always keeps the image size.
      super.setSize(aiconsize);
    }

    /**
     * Paints component.
     *
     * @see java.awt.Canvas#paint(java.awt.Graphics)
     */
    public void paint(Graphics g){
      Color ol_col = null;
      Container parent = getParent();
      if (parent != null)
        ol_col = parent.getBackground();

      // The parent background fills transparent image pixels. Without a parent the image is drawn
      // as is.
      if (ol_col == null)
        g.drawImage(aimage,0,0,this);
      else
        g.drawImage(aimage,0,0,ol_col,this);
    }

  }//JSiconcan

  /**
   * Message dialog for JSsocks.
   */
  private static class JSmsgbox extends Dialog implements ActionListener,
                                                          KeyListener,
                                                          WindowListener,
                                                          Runnable{

    private String strtitle;
    private Label lbltitle;
    private Label []almsg;
    private Button []abbut;
    private int ianzbut;

    //default button, button with escape function
    private final int idefault = -1;
    private final int iescape  = -1;

    private long ilg_starttime;
    private int img_countdown,
                img_countdownidx;
    private String str_beforecountdown,
                   str_aftercountdown,
                   strg_countdownmsg;
    private Thread dsg_thread;

    private int iiconpos;
    private Image aimage;
    private JSiconcan aimagecan;

    private final Frame frm_parent;

    /**
     * Creates a new msgbox with given parameter.
     *
     * @param frm_parent Frame from which this dialog is opened.
     * @param title Title of dialog.
     * @param amessage Text messages in the dialog.
     * @param abuttons Text on buttons in the dialog.
     * @param fnico Resource path of icon image file.
     */
    public JSmsgbox(Frame frm_parent,
                    String title,
                    String[] amessage,
                    String[] abuttons,
                    String fnico,
                    int iiconpos){
      // The box is modal only with at least one button. Without buttons setVisible does not block,
      // and the caller keeps running while the box shows.
      super(frm_parent,title,abuttons == null || abuttons.length == 0 ? false : true);
      this.frm_parent = frm_parent;
      initdialog(frm_parent,title,amessage,abuttons,fnico,iiconpos);
    }//constructor

    /*
     * Initialize the dialog
     */
    private void initdialog(Frame frm_parent,
                            String strtitle,
                            String[] amessage,
                            String[] abuttons,
                            String fnico,
                            int iiconpos){
      URL url = null;
      this.strtitle = strtitle;
      this.iiconpos = iiconpos;

      //set layout manager with own handling - this is only a message box
      setLayout(null);

      //create text fields and add
      almsg = new Label[amessage.length];
      int ipos;
      // A line may hold "<countdownsec>N</countdownsec>". The tags are removed, and N is shown and
      // counted down by run(). 14 and 15 are the lengths of the opening and closing tags. Example:
      // "Wait <countdownsec>10</countdownsec> s" shows "Wait 10 s" and counts down from 10.
      for(int i=0;i<amessage.length;i++){
        ipos = 0;
        if (amessage[i] != null)
          ipos = amessage[i].indexOf("<countdownsec>");
        if (ipos >= 0){
          // Any parse failure shows the line unchanged. Only the last tagged line is counted down,
          // because each match overwrites the index and texts of the one before.
          try{
            ilg_starttime = System.currentTimeMillis();
            img_countdownidx = i;
            strg_countdownmsg = amessage[i];
            str_beforecountdown = amessage[i].substring(0,ipos);
            int ipos1 = amessage[i].indexOf("</countdownsec>",ipos+14);
            String str_help = amessage[i].substring(ipos+14,ipos1);
            img_countdown = Integer.parseInt(str_help);
            str_aftercountdown = amessage[i].substring(ipos1+15);
            almsg[i] = new Label(str_beforecountdown+
                                 str_help+
                                 str_aftercountdown
                                );
          }catch(Exception aexc){
            almsg[i] = new Label(amessage[i]);
          }
        }else
          almsg[i] = new Label(amessage[i]);
        add(almsg[i]);
      }

      //create buttons and add
      if (abuttons != null){
        ianzbut = abuttons.length;
        if (ianzbut > 0){
          abbut = new Button[ianzbut];
          for (int i=0;i<ianzbut;i++){
            abbut[i]=new Button(abuttons[i]);
            abbut[i].setActionCommand("BUTTON"+i);
            abbut[i].addActionListener(this);
            abbut[i].addKeyListener(this);
            add(abbut[i]);
          }
        }
      }else
        ianzbut = 0;

      //See if we have an icon. Create image object and Canvas for painting
      if (fnico!=null){
        try{
          url = getClass().getResource(fnico);
          if (url != null){
            aimage = Toolkit.getDefaultToolkit().getImage(url);
          }
        }
        catch(Exception ex){
          System.out.println("Unable to load icon from " + url);
          System.out.println("Reason: " + ex);
        };
        if (aimage != null){
          MediaTracker mediaTracker = new MediaTracker(this);
          mediaTracker.addImage(aimage,1);
          try{
            // This blocks until the icon is loaded, so JSiconcan can read its size. On a load
            // error the box is shown without an icon.
            mediaTracker.waitForID(1);
          } catch (InterruptedException ie){
          }
          if (!mediaTracker.isErrorID(1)){
            aimagecan = new JSiconcan(aimage);
            add(aimagecan);
          }
          else
            aimage = null;
        }
        else
          System.out.println("Unable to load icon from " + url);
      }

      //register listener for closing dialog when X is clicked
      addWindowListener(this);
    }//initdialog

    /**
     * Dispose dialog.
     */
    public void closedlg(){
      dispose();
    }//closedlg

    /**
     * Add this dialog to a Container.
     *
     * @see Dialog#addNotify()
     */
    public void addNotify(){
      // Insets and font metrics are read after super.addNotify, since they depend on the peer it
      // creates.
      super.addNotify();

      //calculate size of dialog necessary to display message text
      int idiawidth,idiaheight,idialheight;
      int iicon_x = 0,
          iicon_y = 0,
          iicon_hspacing = 0,
          iicon_vspacing = 0;

      // With no lines, nothing is sized or placed and no countdown thread starts.
      if (almsg.length==0) return;

      // Line height is the font height + 5, and the text block is one line more than the number of
      // lines. Example: font height 15 gives 20, and three lines give 80, a height of insets +
      // 100, plus 40 with buttons.
      Dimension dsd_size = new Dimension();
      Insets dsd_insets = getInsets();

      //calculate height of one line.
      //Height is font height plus 5 pixel.
      idialheight = getFontMetrics(almsg[0].getFont()).getHeight() + 5;

      //calculate height of whole text field in dialog.
      //Text field = line height * (lines + one additional line).
      idiaheight = idialheight * (almsg.length+1);

      //add insets and one line
      dsd_size.height =  dsd_insets.top + dsd_insets.bottom +
                         idiaheight +
                         idialheight;

      //calculate maximum text width
      int itextwidth = 0;
      for(int i=0;i<almsg.length;i++){
        itextwidth = Math.max(almsg[i].getPreferredSize().width,
                              itextwidth);
      }
      //add slim space around text
      itextwidth = itextwidth + 10; 

      //minimum width of text area depends on title
      lbltitle = new Label(strtitle);
      // The text area is at least the title width + 150 and never below 280.
      int idiawmin = lbltitle.getPreferredSize().width + 150;
      if (idiawmin < 280)
        idiawmin = 280;
      int itextarea = Math.max(itextwidth,
                               idiawmin);

      //button width
      int idiabwidth = 70;
      for (int i=0;i<ianzbut;i++)
        idiabwidth = Math.max(abbut[i].getPreferredSize().width,
                              idiabwidth);
      idiabwidth += 10; //insets
      // Each button is at least 70 wide plus 10, and the row needs width + 5 per button. Example:
      // one 60 pixel button gives 80, so a text area of 280 decides the width.
      idiawidth = Math.max(itextarea,(idiabwidth+5)*ianzbut);

      dsd_size.width = dsd_insets.left +
                       dsd_insets.right +
                       idiawidth+20; //insets

      //---- Set icon if necesarry.
      //----
      if (aimagecan != null){
        Dimension dsd_isize = aimagecan.getPreferredSize();
        // iiconpos bits: 1 puts the icon right of the text, otherwise it sits left and the text
        // moves right by icon width + 5. Bit 4 centres it against the text and bit 2 aligns it
        // with the bottom. When the icon is taller, bit 2 wins if both are set.
        if ((iiconpos & 1) != 0){
          //icon right of the text
          iicon_hspacing = 0;
          iicon_x = itextarea + 15;
          if ( iicon_x+dsd_isize.width+5 < idiawidth)
            iicon_x = idiawidth - (dsd_isize.width+5);
        }else{
          iicon_x = 10;
          iicon_hspacing = dsd_isize.width+5;
        }
        if (itextarea + dsd_isize.width+20 > idiawidth)
          dsd_size.width = itextarea +
                           dsd_isize.width +
                           dsd_insets.left +
                           dsd_insets.right+40;
        iicon_y = dsd_insets.top + (idialheight/2);
        // When the icon is taller than the text, the height follows the icon and the text moves
        // down by iicon_vspacing.
        if (idiaheight < dsd_isize.height){
          dsd_size.height = dsd_insets.top + dsd_insets.bottom +
                            dsd_isize.height +
                            idialheight;
          if ((iiconpos & 4) != 0)
            iicon_vspacing = (dsd_isize.height - idiaheight) / 2;
          if ((iiconpos & 2) != 0)
            iicon_vspacing = dsd_isize.height - idiaheight;
        }else{
          // icon smaller than message(s) -
          // center at middle of message(s)
          if ((iiconpos & 4) != 0){
            iicon_y += (idiaheight - dsd_isize.height) / 2;
          }
          // icon smaller than message(s) -
          // align with bottom of message(s)
          if ((iiconpos & 2) != 0){
            iicon_y += idiaheight - dsd_isize.height;
          }
        }
      }
      if (ianzbut > 0)
        dsd_size.height += idialheight+idialheight;
      //
      //---- icon

      c_tools.dsd_screen_layout_info dsd_sinfo = c_tools.get_tools().m_get_screen_info();
      Rectangle dsd_screen_bounds = dsd_sinfo.m_get_default_info().m_get_bounds();

      //use screen which contains the frame of parent component
      if (frm_parent != null &&
          frm_parent.getSize().width > 0 &&
          frm_parent.getSize().height > 0){
        Rectangle dsd_bounds_cmp = frm_parent.getBounds();
        // The screen whose bounds contain the parent frame's top-left corner is used. No parent,
        // or one of zero size, keeps the default screen.
        for(int i=0;i<dsd_sinfo.m_get_screen_count();i++){
          Rectangle dsd_bounds_scr = dsd_sinfo.m_get_screen(i).m_get_bounds();
          if (dsd_bounds_cmp.x >=
              dsd_bounds_scr.x
              &&
              dsd_bounds_cmp.x <=
              dsd_bounds_scr.x+dsd_bounds_scr.width
              &&
              dsd_bounds_cmp.y >=
              dsd_bounds_scr.y
              &&
              dsd_bounds_cmp.y <=
              dsd_bounds_scr.y+dsd_bounds_scr.height
             ){
            dsd_screen_bounds = dsd_bounds_scr;
            break;
          }
        }
      }
   
      //position dialog at screen middle,
      //size is defined by calculated size above
      Dimension dsd_scr = new Dimension(dsd_screen_bounds.width,
                                        dsd_screen_bounds.height);
      setLocation(dsd_screen_bounds.x + (dsd_scr.width-dsd_size.width)/2,
                  dsd_screen_bounds.y + (dsd_scr.height-dsd_size.height)/2
                 );
      setSize(dsd_size);

      if (aimagecan != null){
        aimagecan.setLocation(iicon_x,iicon_y);
      }

      //set text field size and position
      //---------------------------------------
      int iy = idialheight * 2 + iicon_vspacing;
      int ix_add = 10 + iicon_hspacing;
      for(int i=0;i<almsg.length;i++){
        almsg[i].setBounds(ix_add,
                           iy,
                           itextarea,
                           idialheight);
        iy = iy + idialheight;
      }

      // set button size and position
      //---------------------------------------
      iy = ((int)(dsd_size.height - (dsd_insets.bottom+idialheight*1.5)));
      if (ianzbut == 1)
        abbut[0].setBounds((dsd_size.width-idiabwidth)/2,
                           iy,
                           idiabwidth,
                           idialheight);
      else{
        //position the buttons on far left of dialog
        for(int i=0;i<ianzbut;i++){
          abbut[i].setBounds(10+(i*(idiabwidth+5)),
                             iy,
                             idiabwidth,
                             idialheight);
        }
      }

      if (idefault >= 0 && idefault < ianzbut)
        abbut[idefault].requestFocus();

      // Each addNotify call starts another countdown thread for a box with a countdown line.
      if (strg_countdownmsg != null){
        dsg_thread = new Thread(this);
        dsg_thread.start();
      }
    }//addNotify

    //******************************************************************
    // COMMANDS PROCESSING
    //******************************************************************
    /**
     * Implements clicking on one of configured buttons.
     *
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent ldbactionevent) {
      int ify;
      //get action command and process outstanding event
      String strgcommand = ldbactionevent.getActionCommand();
      // Button commands are "BUTTON"+index. Any of the buttons disposes the box, which also ends a
      // modal setVisible.
      for (ify = 0;ify < ianzbut;ify++){
        if(strgcommand.equals("BUTTON"+ify)){ break;}
      }
      if (ify<ianzbut){
        //user has clicked a button
        dispose();
      } //end button-processing
    } //actionPerformed

    /**
     * Activate this window.
     *
     * @see WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent awe){
      toFront();
    }//windowActivated

    //not used
    /**
     * Not used.
     */
    public void windowClosed(WindowEvent awe){
    }//windowClosed


    /**
     * Close window.
     *
     * @see WindowListener#windowClosing(WindowEvent)
     */
    public void windowClosing(WindowEvent awe){
      dispose();
    }//windowClosing

    //not used
    /**
     * Not used.
     */
    public void windowDeactivated(WindowEvent awe){
    }//windowDeactivated


    //not used
    /**
     * Not used.
     */
    public void windowDeiconified(WindowEvent awe){
    }//windowDeiconified

    //not used
    /**
     * Not used.
     */
    public void windowIconified(WindowEvent awe){
    }//windowIconified

    //not used
    /**
     * Not used.
     */
    public void windowOpened(WindowEvent awe){
    }//windowOpened

    // Called if some key events occur. 
    //   HOT KEYS
    /**
     * Closes the dialog on Enter or Escape if a default or escape button exists.
     * @see KeyListener#keyPressed(KeyEvent)
     */
    public void keyPressed(KeyEvent aKeyEvent){
      if (aKeyEvent.getKeyCode()==KeyEvent.VK_ENTER){
        //processing ENTER button
        //exist default button??
        if (idefault >= 0 && idefault < ianzbut){
          dispose();
        } //if default button
      } //if enter button
      if (aKeyEvent.getKeyCode()==KeyEvent.VK_ESCAPE){
        //processing ESCAPE button
        //escape button exist??
        if (iescape >= 0 && iescape < ianzbut){
          dispose();
        } //if exit button
      } //if escape button
    } //keyPressed
    //not used
    /**
     * Not used.
     */
    public void keyReleased(KeyEvent akeyevent){
    }//keyReleased

    //not used
    /**
     * Not used.
     */
    public void keyTyped(KeyEvent akeyevent){ }//keyTyped

    /**
     * Thread for updating countdown.
     */
    public void run(){
      int idifftime;
      // Remaining seconds are the countdown minus the whole seconds since the line was parsed,
      // never below 0. The loop ends after 0 has been shown. Example: countdown 10 and 3400 ms
      // elapsed shows 7.
      int img_help = img_countdown;

      while(img_help > 0){

        idifftime = (int) ((System.currentTimeMillis() - ilg_starttime) /
                           ((long)1000)
                          );

        img_help = img_countdown - idifftime;
        if (img_help < 0)
          img_help = 0;
        // The label is set from this thread, not the event thread. Any exception is ignored and
        // the count goes on.
        try{
          almsg[img_countdownidx].setText(str_beforecountdown+
                                      Integer.toString(img_help)+
                                      str_aftercountdown
                                     );
        }catch(Exception ne){
        }

        long ilgdiff = System.currentTimeMillis() - ilg_starttime;
        try{
          Thread.sleep(1000 - (ilgdiff % 1000));
        }
        catch(InterruptedException iexc){
        }
      }
    }//run

  } //class JSmsgbox

  /**
   * Class {@link JSsocksLogindlg} is the "user password"
   * dialog.
   */
  public static class JSsocksLogindlg extends Dialog implements
                                                                  ActionListener,
                                                                  ItemListener,
                                                                  KeyListener,
                                                                  MouseListener,
                                                                  WindowListener
  {
    private Image  aimage;
    private JSiconcan aimagecan;

    /**
     * Group box surrounding controls.
     */
    private final c_groupbox agbdlg;

    /**
     * Static text fields (prompt).
     */
    private Label [] altext;

    /**
     * Label for user id and label showing a fixed user id.
     */
    private Label  dsg_labeltf1,
                   dsg_labeltf12;
 
    /**
     * Text field for user id.
     */
    private TextField dsg_textfield1;

    //list of servers to select from
    private List alisrv;

    /**
     * Label for code.
     */
    private Label  lcode;

    /**
     * Text field for code.
     */
    private TextField tfcode;//only key input

    /**
     * Checkbox for new code definition and labels
     * for inputting and confirming new code.
     */
    private Checkbox cbnewcode;
    //enter new code, repeat
    private Label  lnewcode1,
                   lnewcode2;
    private TextField
      tfnewcode1,
      tfnewcode2;//only key input

    private final Button
      abok,
      abca;

    /**
     * Static method for displaying a dialog.
     * @param parent Parent Frame on which this dialog is shown.
     * @param userid User Id to display in user id input field.
     * @param aftitle Title for dialog.
     * @param astrprompt Prompt to be displayed.
     * @param codetext Text label for password input field.
     * @param commands Specifies the fields of login dialog.
     * <ul>
     *   <li> Value 1 shows a user id input
     *  field at position 0 in array of parameter val.
     *   <li>  Value 2 shows code text label and text field at position 1.
     *   <li>  Value 8 shows input fields for a new code at position 2. If one
     *         of new code text field is not filled if OK is clicked, field
     *         content is invalid and retflag is not set. If both values are not equal,
     *         an error message is shown and no data are returned.
     * </ul>
     **/
    public static boolean showmsg(Frame parent,
                                  String userid,
                                  String aftitle,
                                  String[] astrprompt,
                                  String codetext,
                                  int commands,
                                  int screen,
                                  String[] val){
      JSsocksLogindlg ldg = new JSsocksLogindlg(parent,
                                                userid,
                                                aftitle,
                                                astrprompt,
                                                codetext,
                                                commands,
                                                true,
                                                null,
                                                screen);
      // The dialog is modal, so showandwait blocks until OK, Cancel, Escape or window close calls
      // endshow, which disposes it.
      ldg.showandwait();
      boolean bret = ldg.getretflag();
      // All three entries are written, as empty strings for fields that do not exist.
      if (bret){
        val[0] = ldg.getuser();
        val[1] = ldg.getcode();
        val[2] = ldg.getnewcode();
      }
      return bret;
    }//showmsg

    private Component compfocus = null;
    private boolean retflag = false;

    private final Frame frm_parent;

    /**
     * Creates a new Dialog to which user name and code may be entered.
     *
     * @param nextframe Frame from which this dialog is opened.
     * @param userid User Id to display in user id input field.
     * @param aftitle Title for dialog.
     * @param astrprompt Prompt to be displayed.
     * @param codetext Text label for password input field.
     * @param commands Specifies the fields of login dialog.
     * <ul>
     *   <li> Value 1 shows a user id input
     *  field at position 0 in array of parameter val.
     *   <li>  Value 2 shows code text label and text field at position 1.
     *   <li>  Value 8 shows input fields for a new code at position 2. If one
     *         of new code text field is not filled if OK is clicked, field
     *         content is invalid and retflag is not set. If both values are not equal,
     *         an error message is shown and no data are returned.
     * </ul>
     */
    public JSsocksLogindlg(Frame nextframe,
                           String userid,
                           String aftitle,
                           String[] astrprompt,
                           String codetext,
                           int commands,
                           boolean is_modal,
                           ArrayList<String> inlalist_srv,
                           int a_screen)
    {
      super(nextframe, aftitle,is_modal);
      this.frm_parent = nextframe;

      URL url = null;
      c_const.init_txt();

      //set layout manager with own handling - this is only a message box
      setLayout(null);

      String str_title = null;
      // A non-null server list makes this a selection dialog. It builds no code or new-code fields
      // and ignores the commands bits there.
      if (inlalist_srv == null)
        str_title = c_const.STR_SOCKSLOGIN_SIGNON;
      else
        str_title = c_const.STR_SOCKSLOGIN_SELECTSERVER;
      agbdlg = new c_groupbox(str_title);
      // The picture is loaded only for the title "HOB RD VPN", in any letter case.
      if (aftitle.equalsIgnoreCase("HOB RD VPN")){
        try{
          url = this.getClass().getResource("/hob/cuc/awt/rdvpn2.jpg");
          if (url != null){
            aimage = Toolkit.getDefaultToolkit().getImage(url);
          }
        }
        catch(Exception ex){
          System.out.println("Unable to load icon from " + url);
          System.out.println("Reason: " + ex);
        };
        if (aimage != null){
          MediaTracker mediaTracker = new MediaTracker(this);
          mediaTracker.addImage(aimage,1);
          try{
            mediaTracker.waitForID(1);
          } catch (InterruptedException ie){
          }
          if (!mediaTracker.isErrorID(1)){
            aimagecan = new JSiconcan(aimage);
            add(aimagecan);
          }
          else
            aimage = null;
        }
        else
          System.out.println("Unable to load icon from " + url);
      }
      setCompLayout(agbdlg);
      add(agbdlg);

      //prompt text fields
      altext = new Label[astrprompt.length];
      for(int i=0;i<astrprompt.length;i++){
        altext[i] = new Label(astrprompt[i]);
        setCompLayout(altext[i]);
        agbdlg.add(altext[i]);
      }

      if (inlalist_srv != null){
        // The first entry is preselected, so OK without a click returns it.
        if (inlalist_srv.size() > 0){
          alisrv = new List(5,false);
          int ii_listsize = inlalist_srv.size();
          for ( int ii_listidx=0;
                ii_listidx<ii_listsize;
                ii_listidx++){
            alisrv.add(inlalist_srv.get(ii_listidx));
          }
          alisrv.select(0);
          alisrv.addMouseListener(this);
          alisrv.addKeyListener(this);
          setCompLayout(alisrv);
          agbdlg.add(alisrv);
        }else{
          //empty list: free text input instead of selection
          dsg_labeltf1 = new Label(c_const.STR_SOCKSLOGIN_INPUT);
          setCompLayout(dsg_labeltf1);
          agbdlg.add(dsg_labeltf1);
          dsg_textfield1 = new TextField();
          setCompLayout(dsg_textfield1);
          agbdlg.add(dsg_textfield1);
        }
      }
      else{
        //user text
        dsg_labeltf1 = new Label(c_const.STR_SOCKSLOGIN_USERID);
        setCompLayout(dsg_labeltf1);
        agbdlg.add(dsg_labeltf1);
   
        //user input or text
        if ( (commands & 1) != 0/*SOCKS.USERLOGIN*/){
          dsg_textfield1 = new TextField();
          setCompLayout(dsg_textfield1);
          agbdlg.add(dsg_textfield1);
        }
        else{
          dsg_labeltf12 = new Label(userid);
          setCompLayout(dsg_labeltf12);
          agbdlg.add(dsg_labeltf12);
        }

        //text entry for specified code text
        if ( (commands & 2) != 0/*SOCKS.CODETEXT*/){
          lcode = new Label(codetext);
          setCompLayout(lcode);
          agbdlg.add(lcode);

          tfcode = new TextField();
          setCompLayout(tfcode);
          agbdlg.add(tfcode);
          tfcode.setEchoChar('*');
        }

        //y/n for change code - not visible on renew code
        if ( (commands & 4) != 0/*SOCKS.NEWPWDYES*/ &&
             (commands & 8) == 0/*SOCKS.NEWPWD*/){
          // Bit 4 without 8 offers the change checkbox, and bit 8 shows the new-code fields at
          // once. The checkbox is built before the next test reads its state, and it starts
          // unchecked.
          cbnewcode = new Checkbox(c_const.STR_SOCKSLOGIN_CHANGEPWD);
          agbdlg.add(cbnewcode);
          setCompLayout(cbnewcode);
          cbnewcode.addItemListener(this);
        }
        //text entry for new code and confirmation if 0 or Checkbox is 1
        if ((commands & 8) != 0/*SOCKS.NEWPWD*/ ||
            ( (commands & 4) != 0/*SOCKS.NEWPWDYES*/ && cbnewcode.getState())
           ){
          lnewcode1 = new Label(c_const.STR_SOCKSLOGIN_NEWPWD);
          agbdlg.add(lnewcode1);

          tfnewcode1 = new TextField();
          agbdlg.add(tfnewcode1);
          tfnewcode1.setEchoChar('*');
          setCompLayout(lnewcode1);
          setCompLayout(tfnewcode1);
          tfnewcode1.addKeyListener(this);

          lnewcode2 = new Label(c_const.STR_SOCKSLOGIN_CONFIRMPWD);
          agbdlg.add(lnewcode2);

          tfnewcode2 = new TextField();
          agbdlg.add(tfnewcode2);
          tfnewcode2.setEchoChar('*');
          setCompLayout(lnewcode2);
          setCompLayout(tfnewcode2);
          tfnewcode2.addKeyListener(this);
        }

        //set focus
        if ( (commands & 1) != 0/*SOCKS.USERLOGIN*/){
          // The user field gets focus, or the code field when a user id is prefilled. windowOpened
          // applies the choice.
          compfocus = dsg_textfield1;
          if ( userid != null &&
               userid.length() > 0
             ){
            dsg_textfield1.setText(userid);
            if ( (commands & 2) != 0/*SOCKS.CODETEXT*/)
              compfocus = tfcode;
          }
        }
        else{
          if ( (commands & 2) != 0/*SOCKS.CODETEXT*/){
            compfocus = tfcode;
          }
        }
        //else the single text display has focus
      }//list not null

      abca = new Button(c_const.STR_DIALOG_CANCEL);
      abok = new Button(c_const.STR_DIALOG_OK);

      //text, button handling
      setCompLayout(abok);
      setCompLayout(abca);

      // With a server list, bit 2 would reach a code field that list mode never builds, and bit 1
      // a user field that only an empty list builds. Selection dialogs therefore pass commands 0.
      if ((commands & 1) != 0/*SOCKS.USERLOGIN*/){
        dsg_textfield1.addKeyListener(this);
      }
      if ((commands & 2) != 0/*SOCKS.CODETEXT*/){
        tfcode.addKeyListener(this);
      }

      abca.addKeyListener(this);
      abok.addKeyListener(this);

      //Listener
      abca.setActionCommand("Cancel");
      abca.addActionListener(this);
      abok.setActionCommand("OK");
      abok.addActionListener(this);
      add(abok);
      add(abca);

      //register listener
      addWindowListener(this);
    }//constructor


    /**
     * Return value of this Dialog.
     *
     * @return If "OK" button pressed, return value is "true".
     */
    public boolean getretflag(){
      return retflag;
    }//getretflag


    /**
     * Return user input (if input field is visible).
     *
     * @return Content of the user input field, otherwise the selected list item.
     * Returns empty String if there is no value.
     */
    public String getuser(){
      // The text field takes precedence over the list, and the result is never null.
      String str_ret = null;
      if (dsg_textfield1 != null)
        str_ret = dsg_textfield1.getText();
      else if (alisrv != null)
        str_ret = alisrv.getSelectedItem();
      if (str_ret == null)
        str_ret = "";
      return str_ret;
    }//getuser


    /**
     * Return entered code if code text field is visible.
     *
     * @return Empty String if no data are entered.
     */
    public String getcode(){
      String ret = null;
      if (tfcode != null)
        ret = tfcode.getText();
      if (ret == null)
        ret = "";
      return ret;
    }//getcode


    /**
     * Return entered new code if field exist.
     *
     * @return Empty String if field does not exist or no data are entered.
     */
    public String getnewcode(){
      String ret = null;
      String str2 = null;
      // The new code is returned only when both fields exist and match, otherwise "".
      if (tfnewcode1 != null){
        ret = tfnewcode1.getText();
        if (ret != null && tfnewcode2 != null){
          str2 = tfnewcode2.getText();
          if ( (str2 == null) || (! ret.equals(str2)) ){
            ret = null;
          }
        }
        else
          ret = null;
      }
      if (ret == null)
        ret = "";
      return ret;
    }//getnewcode


    /**
     * Waits for user input or pending action.
     */
    public void showandwait(){
      // pack() runs addNotify, which computes the preferred size read on the next line. The owner
      // frame must not be null here.
      pack();
      setLocation(c_tools.get_tools().get_child_position(frm_parent.getBounds(),getPreferredSize()));
      if (isModal()){
        // show directly
        setVisible(true);
      } // is modal
      else{
        // A non-modal dialog on the event thread is made modal for this call, so setVisible runs a
        // nested event loop and blocks. Modality is reset afterwards, so later calls from other
        // threads use wait/notify. While it is modal, endshow disposes the dialog.
        if (EventQueue.isDispatchThread()){
          // Event-Thread ... modal
          setModal(true);
          try { setVisible(true);}
          finally { setModal(false);}
        } //if Dispatchthread
        else{
          // other threads .. block
          if (!isShowing()){
            setVisible(true); // show
            toFront();
          }
          // Other threads block on this monitor until endshow calls notifyAll. An interrupt also
          // ends the wait, with retflag as it stands. The dialog stays on screen afterwards, until
          // close_dlguser disposes it or setfieldstatus switches it.
          synchronized (this) {
            try { wait(); }
            catch (InterruptedException e) {
              System.out.println(e+"occurred in waitforuser");
            }
          }
        } //else not dispatchthread
      }//is not Modal
    }


    /**
     * Stops waiting in {@link #showandwait()} and removes dialog from screen.
     */
    public void endshow(){
      // This branch uses the modality current at call time, so during the event-thread path of
      // showandwait it disposes the dialog.
      if (isModal()){
        dispose(); //dialog disposable
      } //if modal
      else{
        // cancel synchron
        synchronized (this) {
          notifyAll();
        } //synchronized
      } //else not modal
    } //endshow


    /**
     * Reloads fields in dialog.
     *
     * @param aprompt Prompt to be displayed.
     * @param codetext Text describing password.
     * @param commands SOCKS.USERLOGIN, SOCKS.CODETEXT | SOCKS.NEWPWDYES
     * or SOCKS.CODETEXT | SOCKS.NEWPWD.
     */
    public void setfieldstatus(String[] aprompt,
                               String codetext,
                               int commands){
      // Selection dialogs built with a server list are never switched.
      if (alisrv != null)
        return;
      String str_user = "";
      // Commands 0 is the wait state. It sets the wait cursor, and the steps below show the user
      // id as a label and remove the code and new-code fields.
      if (commands == 0/*WAIT*/)
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      else
        setCursor(Cursor.getDefaultCursor());

      //prompt text fields
      if (aprompt != null){
        // Prompt labels are reused by index, surplus ones are removed from the group box, and
        // missing ones are added. Example: 3 labels and 2 prompts keep the first two and remove
        // the third.
        if (aprompt.length != altext.length){
          Label[] atmp = altext;
          altext = new Label[aprompt.length];
          System.arraycopy(atmp,
                           0,
                           altext,
                           0,
                           Math.min(altext.length,
                                    atmp.length));
          if (altext.length < atmp.length)
            for(int i=atmp.length;--i>=altext.length;)
              agbdlg.remove(atmp[i]);
        }
        for(int i=0;i<aprompt.length;i++){
          if (altext[i] == null){
            altext[i] = new Label(aprompt[i]);
            agbdlg.add(altext[i]);
            setCompLayout(altext[i]);
          }
          else{
            altext[i].setText(aprompt[i]);
          }
        }
      }//aprompt
   
      // Outside list mode exactly one of dsg_textfield1 and dsg_labeltf12 exists. Switching moves
      // the user id text from one to the other.
      if ( (commands & 1) != 0/*SOCKS.USERLOGIN*/){
        if (dsg_textfield1 == null){
          str_user = dsg_labeltf12.getText();
          agbdlg.remove(dsg_labeltf12);
          dsg_labeltf12 = null;
          if (str_user == null)
            str_user = "";
          dsg_textfield1 = new TextField();
          agbdlg.add(dsg_textfield1);
          dsg_textfield1.setText(str_user);
          setCompLayout(dsg_textfield1);
          dsg_textfield1.addKeyListener(this);
        }
      }
      else{
        if (dsg_labeltf12 == null){
          str_user = dsg_textfield1.getText();
          agbdlg.remove(dsg_textfield1);
          dsg_textfield1 = null;
          if (str_user == null)
            str_user = "";
          dsg_labeltf12 = new Label(str_user);
          agbdlg.add(dsg_labeltf12);
          setCompLayout(dsg_labeltf12);
        }//dsg_labeltf12 == null
      }//else

      if ( (commands & 2) != 0/*SOCKS.CODETEXT*/){
        // A code field already present is emptied for the next round.
        if (tfcode == null){
          lcode = new Label(codetext);
          agbdlg.add(lcode);
   
          tfcode = new TextField();
          agbdlg.add(tfcode);
          tfcode.setEchoChar('*');
          setCompLayout(lcode);
          setCompLayout(tfcode);
          tfcode.addKeyListener(this);
        }
        else
          tfcode.setText("");
      }//SOCKS.CODETEXT
      else{
        if (tfcode != null){
          agbdlg.remove(tfcode);
          tfcode = null;
          agbdlg.remove(lcode);
          lcode = null;
        }
      }

      // The checkbox step must come before the new-code step, which reads its state. A new
      // checkbox is unchecked, so bit 4 alone leaves the new-code fields hidden. Bit 8 shows them
      // without the checkbox.
      if ( (commands & 4) != 0/*SOCKS.NEWPWDYES*/ &&
           (commands & 8) == 0/*SOCKS.NEWPWD*/){
        if (cbnewcode == null){
          cbnewcode = new Checkbox(c_const.STR_SOCKSLOGIN_CHANGEPWD);
          agbdlg.add(cbnewcode);
          setCompLayout(cbnewcode);
          cbnewcode.addItemListener(this);
        }
      }else{
        if (cbnewcode != null){
          agbdlg.remove(cbnewcode);
          cbnewcode = null;
        }
      }
      //text entry for new code and confirmation if 0 or Checkbox is 1
      if ((commands & 8) != 0/*SOCKS.NEWPWD*/ ||
          ( (commands & 4) != 0/*SOCKS.NEWPWDYES*/ && cbnewcode.getState())
         ){
        // New-code fields already present are emptied, so no earlier entry is sent again.
        if (tfnewcode1 == null){
          lnewcode1 = new Label(c_const.STR_SOCKSLOGIN_NEWPWD);
          agbdlg.add(lnewcode1);
   
          tfnewcode1 = new TextField();
          agbdlg.add(tfnewcode1);
          tfnewcode1.setEchoChar('*');
          setCompLayout(lnewcode1);
          setCompLayout(tfnewcode1);
          tfnewcode1.addKeyListener(this);
        }
        else
          tfnewcode1.setText("");

        if (tfnewcode2 == null){
          lnewcode2 = new Label(c_const.STR_SOCKSLOGIN_CONFIRMPWD);
          agbdlg.add(lnewcode2);

          tfnewcode2 = new TextField();
          agbdlg.add(tfnewcode2);
          tfnewcode2.setEchoChar('*');
          setCompLayout(lnewcode2);
          setCompLayout(tfnewcode2);
          tfnewcode2.addKeyListener(this);
        }
        else
          tfnewcode2.setText("");
      }
      else{
        if (tfnewcode1 != null){
          agbdlg.remove(tfnewcode1);
          tfnewcode1 = null;
          agbdlg.remove(lnewcode1);
          lnewcode1 = null;
        }
        if (tfnewcode2 != null){
          agbdlg.remove(tfnewcode2);
          tfnewcode2 = null;
          agbdlg.remove(lnewcode2);
          lnewcode2 = null;
        }
      }//cbnewcode

      //call addNotify after setting text(fields) to set new location
      addNotify();

      // The code field gets focus only when this call has just turned the label back into a field
      // with a non-empty user id. In every other case str_user is still "".
      if ( (commands & 1) != 0/*SOCKS.USERLOGIN*/){
        if ( (commands & 2) != 0/*SOCKS.CODETEXT*/ &&
             !str_user.equals(""))
          tfcode.requestFocus();
        else
          dsg_textfield1.requestFocus();
      }
      else
        if ( (commands & 2) != 0/*SOCKS.CODETEXT*/)
          tfcode.requestFocus();
    }//setfieldstatus


    /**
     * Preferred width, calculated in addNotify.
     */
    private int imc_pref_w;

    /**
     * Preferred height, calculated in addNotify.
     */
    private int imc_pref_h;

    /**
     * Returns the size calculated in addNotify.
     */
    public Dimension getPreferredSize(){
      // This is 0 x 0 until addNotify has run.
      return new Dimension(imc_pref_w,imc_pref_h);
    }


    /**
     * Calls super.reshape.
     */
    public void reshape(int x, int y, int width, int height){
      super.reshape(x,y,width,height);
    }


    /**
     * Calculates preferred size and positions the controls.
     */
    public void addNotify(){
      setResizable(false);
      super.addNotify();
      setCompLayout(this);
      //calculate after super.addNotify, insets may not be available before
      Dimension dsd_isize = null;
      Insets dsd_insets = this.getInsets();
      Insets dsd_inin = agbdlg.getInsets();
      //see what controls exist, that control with greatest height determines
      //height of entry row
      int i_rowheight;
      //maximum row
      if (dsg_textfield1 != null)
        i_rowheight = dsg_textfield1.getPreferredSize().height;
      else if (tfcode != null)
        i_rowheight = tfcode.getPreferredSize().height;
      else //use font height
        i_rowheight = getFontMetrics(altext[0].getFont()).getHeight();

      // Row height is the text field height, else the font height of the first prompt, and never
      // below 20. The font case needs at least one prompt line. cut_string always returns one.
      if (i_rowheight < 20)
        i_rowheight = 20;

      // Every row takes row height + 5. Example: row height 20 with two prompt lines, user id and
      // code gives 25 + 50 + 25 + 25 = 125, plus the group box insets.
      int i_rows,
          i_width;
      i_rows = i_rowheight + 5; //Header
      if (altext != null)
        i_rows += altext.length * (i_rowheight + 5); //Eingabeaufforderungen
      if (dsg_labeltf1 != null)
        i_rows += i_rowheight + 5;         //Userid
      if (lcode != null)
        i_rows += i_rowheight + 5;         //Password
      if (cbnewcode != null)
        i_rows += i_rowheight + 5;         //Neues Password Ja/Nein
      if (lnewcode1 != null)
        i_rows += i_rowheight + 5;
      if (lnewcode2 != null)
        i_rows += i_rowheight + 5;
      if (alisrv != null)
        i_rows += alisrv.getPreferredSize().height + 5;

      //add insets of groupbox
      i_rows += (dsd_inin.top+dsd_inin.bottom);

      //button width
      int idiabwidth = 90;

      //suche groesste Bezeichnung fuer groupbox mit Eingabefeldern
      i_width = 250; //minimum
      // The group box is at least 250 wide and is widened for the longest prompt, the list or the
      // checkbox. Labels of the other rows are not measured.
      for (int i=0;i<altext.length;i++)
        i_width = Math.max(altext[i].getPreferredSize().width,i_width);
      if (alisrv != null)
        i_width = Math.max(alisrv.getPreferredSize().width,i_width);
      if (cbnewcode != null)
        i_width = Math.max(cbnewcode.getPreferredSize().width,i_width);
      i_width = i_width + (10                        //ix+linker Abstand groupbox
                           + dsd_inin.left+dsd_inin.right); //Insets

      if (aimagecan != null){
        dsd_isize = aimagecan.getPreferredSize();
        // A taller picture stretches the group box to the picture height.
        if (dsd_isize.height > i_rows)
          i_rows = dsd_isize.height;
        // The width adds icon width + 30, or a margin of 20 without a picture. The height adds a
        // button row and 30 below the box.
        imc_pref_w = i_width + dsd_isize.width + 30 + dsd_insets.left+dsd_insets.right;
      }
      else
        imc_pref_w = i_width + 20 + dsd_insets.left+dsd_insets.right;
      imc_pref_h = i_rows +
                   i_rowheight+ //Buttons
                   30 +          //Spacing
                   dsd_insets.top+dsd_insets.bottom; //Insets

      // set icon size and position
      if (aimagecan != null && dsd_isize != null){
        aimagecan.setLocation(10+dsd_insets.left,
                              10 + dsd_insets.top + ((i_rows - dsd_isize.height)/2));
        agbdlg.setBounds(10+dsd_insets.left+dsd_isize.width+10,
                         10+dsd_insets.top,
                         i_width,
                         i_rows);
      }
      else
        agbdlg.setBounds(10+dsd_insets.left,
                         10+dsd_insets.top,
                         i_width,
                         i_rows);

      //dialog groupbox, adjust dimension to remove insets
      i_width = i_width - (10 + dsd_inin.left+dsd_inin.right); //Insets

      int iy = 5; //erste Zeile vom oberen Rand verschoben
      for (int i=0;i<altext.length;i++){
        altext[i].setBounds(5,
                            iy,
                            i_width - 10,
                            i_rowheight);
        iy = iy + i_rowheight + 5;
      }

      if (alisrv != null){
        alisrv.setBounds(5,
                         iy,
                         i_width,
                         i_rowheight * 5);
      }
      else{
        // Outside list mode dsg_labeltf1 always exists. Labels take the left half and fields the
        // right half, with a 10 pixel gap between them. Example: inner width 240 puts the label at
        // 5..120 and the field at 125, 115 wide.
        dsg_labeltf1.setBounds(5,
                               iy,
                               (i_width - 10) / 2,
                               i_rowheight);
   
        if (dsg_textfield1 != null)
          dsg_textfield1.setBounds(
                                   (i_width + 10) / 2,
                                   iy,
                                   (i_width - 10) / 2,
                                   i_rowheight);
        else
          dsg_labeltf12.setBounds(
                                  (i_width + 10) / 2,
                                  iy,
                                  (i_width - 10) / 2,
                                  i_rowheight);
   
        iy = iy + i_rowheight + 5;
        if (tfcode != null){
          lcode.setBounds(5,
                          iy,
                          (i_width - 10) / 2,
                          i_rowheight);
   
          tfcode.setBounds(
                           (i_width + 10) / 2,
                           iy,
                           (i_width - 10) / 2,
                           i_rowheight);
   
          iy = iy + i_rowheight + 5;
        }//.. non static fiels
   
        if (cbnewcode != null){
          cbnewcode.setBounds(5,
                              iy,
                              i_width - 10,
                              i_rowheight);
          iy = iy + i_rowheight + 5;
        }//neuer Geheimnis Ja / Nein
   
        if (tfnewcode1 != null){
          lnewcode1.setBounds(5,
                              iy,
                              (i_width - 10)/2,
                              i_rowheight);
   
          tfnewcode1.setBounds((i_width + 10) / 2,
                               iy,
                               (i_width - 10) / 2,
                               i_rowheight);
          iy = iy + i_rowheight + 5;
        }
        if (tfnewcode2 != null){
          lnewcode2.setBounds(5,
                              iy,
                              (i_width - 10)/ 2,
                              i_rowheight);
   
          tfnewcode2.setBounds((i_width + 10) / 2,
                               iy,
                               (i_width - 10) / 2,
                               i_rowheight);
          iy = iy + i_rowheight + 5;
        }
      }//list == null

      //set button size and position
      //---------------------------------------
      iy = imc_pref_h
           - i_rowheight
           - 10
           - dsd_insets.bottom;
      // OK ends 10 pixels left of the centre and Cancel starts 10 pixels right of it. Both are 90
      // wide.
      i_width = (imc_pref_w - dsd_insets.left - dsd_insets.right) / 2;
      abok.setBounds(i_width - 10 - idiabwidth, iy, idiabwidth,
                     i_rowheight);
      abca.setBounds(i_width + 10, iy,
                     idiabwidth, i_rowheight);
      setResizable(false);
    }//addNotify


    //******************************************************************
    // COMMANDS PROCESSING
    //******************************************************************
    /**
     * Implements clicking on one of configured buttons or closes window.
     *
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent aevt){
      String cmd = aevt.getActionCommand();
   
      // OK is refused while the user field is empty, while either new-code field is empty, or
      // while the two new codes differ. The dialog then stays open, the focus moves, and retflag
      // is unchanged.
      if ( cmd.equals("OK")){
        //Prüfung auf leere Formularfelder
        if (dsg_textfield1 != null){
          if ( dsg_textfield1.getText() == null ||
               dsg_textfield1.getText().length() == 0
             ){
            dsg_textfield1.requestFocus();
            return;
          }
        }
        if (tfnewcode1 != null){
          String str_pw1 = tfnewcode1.getText();
          if ( str_pw1 == null || str_pw1.length() == 0){
            tfnewcode1.requestFocus();
            return;
          }
          String str_pw2 = tfnewcode2.getText();
          if ( str_pw2 == null || str_pw2.length() == 0){
            tfnewcode2.requestFocus();
            return;
          }
          // On a mismatch the prompt lines are replaced by the error text and the layout is
          // redone. The old prompt comes back only with the next setfieldstatus call.
          if (! str_pw1.equals(str_pw2)){
            String[] asdg_hlp = JSsocks.cut_string(c_const.STR_SOCKSLOGIN_PWDS_DIFFERENT,
                                                  60);
   
            //set text
            //prompt text fields
            if (asdg_hlp.length != altext.length){
              Label[] atmp = altext;
              altext = new Label[asdg_hlp.length];
              System.arraycopy(atmp,
                               0,
                               altext,
                               0,
                               Math.min(altext.length,
                                        atmp.length));
              if (altext.length < atmp.length){
                for(int i=atmp.length;--i>=altext.length;)
                  agbdlg.remove(atmp[i]);
              }
            }
            for(int i=0;i<asdg_hlp.length;i++){
              if (altext[i] == null){
                altext[i] = new Label(asdg_hlp[i]);
                agbdlg.add(altext[i]);
                JSsocks.setCompLayout(altext[i]);
              }
              else{
                altext[i].setText(asdg_hlp[i]);
              }
   
            }
            tfnewcode1.requestFocus();
   
            addNotify();//set new position
            return;
          }//str_pw1 is not str_pw2
        }//tfnewcode1 != null
   
        retflag = true;
        endshow();
      } //OK
      if ( cmd.equals("Cancel")){
        retflag = false;
        endshow();
      }// Cancel-Button
    }//actionPerformed


    //------------------------------------------------------------
    // Func: keyPressed
    // Desc: Called if some key events occur.
    //       HOT KEYS
    //------------------------------------------------------------
    public void keyPressed(KeyEvent aKeyEvent){
      // Enter runs the same checks as OK, and Escape acts as Cancel. This applies to every
      // component this listener was added to.
      if (aKeyEvent.getKeyCode()==KeyEvent.VK_ENTER){
        if (dsg_textfield1 != null){
          if ( dsg_textfield1.getText() == null ||
               dsg_textfield1.getText().length() == 0
             ){
            dsg_textfield1.requestFocus();
            return;
          }
        }
        if (tfnewcode1 != null){
          String str_pw1 = tfnewcode1.getText();
          if ( str_pw1 == null || str_pw1.length() == 0 ){
            tfnewcode1.requestFocus();
            return;
          }
          String str_pw2 = tfnewcode2.getText();
          if ( str_pw2 == null || str_pw2.length() == 0 ){
            tfnewcode2.requestFocus();
            return;
          }
          if ( ! str_pw1.equals(str_pw2) ){
            String[] asdg_hlp = JSsocks.cut_string(c_const.STR_SOCKSLOGIN_PWDS_DIFFERENT,
                                                  60);
   
            //set text
            //prompt text fields
            if (asdg_hlp.length != altext.length){
              Label[] atmp = altext;
              altext = new Label[asdg_hlp.length];
              System.arraycopy(atmp,
                               0,
                               altext,
                               0,
                               Math.min(altext.length,
                                        atmp.length));
              if (altext.length < atmp.length){
                for(int i=atmp.length;--i>=altext.length;)
                  agbdlg.remove(atmp[i]);
              }
            }
            for(int i=0;i<asdg_hlp.length;i++){
              if (altext[i] == null){
                altext[i] = new Label(asdg_hlp[i]);
                agbdlg.add(altext[i]);
                JSsocks.setCompLayout(altext[i]);
              }
              else{
                altext[i].setText(asdg_hlp[i]);
              }
   
            }
            addNotify();//set new position
            return;
          }//str_pw1 is not str_pw2
        }//tfnewcode1 != null
   
        retflag = true;
        endshow();
      } //ENTER button
      if (aKeyEvent.getKeyCode()==KeyEvent.VK_ESCAPE){
        retflag = false;
        endshow();
      } //escape button
    } //keyPressed


    //not used
    /**
     * Not used.
     *
     * @see KeyListener#keyReleased(KeyEvent)
     */
    public void keyReleased(KeyEvent akeyevent){
    }//keyReleased


    //not used
    /**
     * Not used.
     *
     * @see KeyListener#keyTyped(KeyEvent)
     */
    public void keyTyped(KeyEvent akeyevent){ }//keyTyped


    //not used
    /**
     * Not used.
     *
     * @see WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent awe){
    }//windowActivated


    //not used
    /**
     * Not used.
     *
     * @see WindowListener#windowClosed(WindowEvent)
     */
    public void windowClosed(WindowEvent awe){
    }//windowClosed


    /**
     * Close window.
     *
     * @see WindowListener#windowClosing(WindowEvent)
     */
    public void windowClosing(WindowEvent awe){
      // Closing the window counts as Cancel.
      retflag = false;
      endshow();
    }//window Closing


    //not used
    /**
     * Not used.
     *
     * @see WindowListener#windowDeactivated(WindowEvent)
     */
    public void windowDeactivated(WindowEvent awe){
    }//windowDeactivated


    //not used
    /**
     * Not used.
     *
     * @see WindowListener#windowDeiconified(WindowEvent)
     */
    public void windowDeiconified(WindowEvent awe){
    }//windowDeiconified


    //not used
    /**
     * Not used.
     *
     * @see WindowListener#windowIconified(WindowEvent)
     */
    public void windowIconified(WindowEvent awe){
    }//windowIconified


    /**
     * Set focus to component.
     *
     * @see WindowListener#windowOpened(WindowEvent)
     */
    public void windowOpened(WindowEvent aWindowEvent){
      // The initial focus is applied once; later openings leave the focus alone.
      if (compfocus != null){
        compfocus.requestFocus();
        compfocus = null;
      }
    }//windowOpened


    /**
     * Item state changed, Check box handling.
     *
     * @see ItemListener#itemStateChanged(ItemEvent)
     */
    public void itemStateChanged(ItemEvent aItemEvent) {
      Object selected = aItemEvent.getSource();
      //processing now - this is a call-back for the new state
      if (selected.equals(cbnewcode)){
        //evaluate new state
        if (aItemEvent.getStateChange() == ItemEvent.SELECTED){
          // When checked, the new-code fields appear empty. When unchecked they are removed, so
          // getnewcode returns "" again.
          if (tfnewcode1 == null){
            lnewcode1 = new Label(c_const.STR_SOCKSLOGIN_NEWPWD);
            agbdlg.add(lnewcode1);
   
            tfnewcode1 = new TextField();
            agbdlg.add(tfnewcode1);
            tfnewcode1.setEchoChar('*');
            setCompLayout(lnewcode1);
            setCompLayout(tfnewcode1);
            tfnewcode1.addKeyListener(this);
          }
          else
            tfnewcode1.setText("");
   
          if (tfnewcode2 == null){
            lnewcode2 = new Label(c_const.STR_SOCKSLOGIN_CONFIRMPWD);
            agbdlg.add(lnewcode2);
   
            tfnewcode2 = new TextField();
            agbdlg.add(tfnewcode2);
            tfnewcode2.setEchoChar('*');
            setCompLayout(lnewcode2);
            setCompLayout(tfnewcode2);
            tfnewcode2.addKeyListener(this);
          }
          else
            tfnewcode2.setText("");
        }//SELECTED
        else{
          if (tfnewcode1 != null){
            agbdlg.remove(tfnewcode1);
            tfnewcode1 = null;
            agbdlg.remove(lnewcode1);
            lnewcode1 = null;
          }
          if (tfnewcode2 != null){
            agbdlg.remove(tfnewcode2);
            tfnewcode2 = null;
            agbdlg.remove(lnewcode2);
            lnewcode2 = null;
          }
        }//deselected
        // The layout is recomputed for the changed number of rows.
        addNotify();
        setSize(getPreferredSize());
      }//cbnewcode
    } //itemStateChanged


    /**
     * List handling, get double click on List field.
     *
     * @see MouseListener#mouseClicked(MouseEvent)
     */
    public void mouseClicked(MouseEvent arg0){
      // A left double click on the list accepts the selection like OK, but runs none of the OK
      // checks.
      if ( (arg0.getModifiers() & InputEvent.BUTTON1_MASK) != 0 &&
           arg0.getClickCount() == 2 ){
        retflag = true;
        endshow();
      }
    }//mouseClicked


    //not used
    /**
     * Not used.
     *
     * @see MouseListener#mouseEntered(MouseEvent)
     */
    public void mouseEntered(MouseEvent arg0){
    }//mouseEntered


    //not used
    /**
     * Not used.
     *
     * @see MouseListener#mouseExited(MouseEvent)
     */
    public void mouseExited(MouseEvent arg0){
    }//mouseExited


    //not used
    /**
     * Not used.
     *
     * @see MouseListener#mousePressed(MouseEvent)
     */
    public void mousePressed(MouseEvent arg0){
    }//mousePressed


    //not used
    /**
     * Not used.
     *
     * @see MouseListener#mouseReleased(MouseEvent)
     */
    public void mouseReleased(MouseEvent arg0){
    }//mouseReleased

  }//class JSsocksLogindlg

  public int socks_vmwhv(int i_operation,c_databuffer[] adsp_result){
    throw new dsd_hob_error("VMWHV not implemented");
  }
}
