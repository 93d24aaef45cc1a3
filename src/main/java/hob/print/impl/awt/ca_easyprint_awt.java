/*
 * Drives an AWT PrinterJob from a producer that emits pages one at a time. m_startprint configures
 * the job, starts a thread whose run() calls PrinterJob.print, and waits for the first print()
 * callback. On that thread, print() offers each page's Graphics through a hand-off slot that
 * m_start_page takes; every later drawing request is queued as an Object[] command and executed by
 * print() on that Graphics until a page-done command ends the callback with PAGE_EXISTS or
 * NO_SUCH_PAGE. The required order is m_startprint, then pairs of m_start_page and m_end_page with
 * drawing between them, then m_close, all coordinated by wait/notifyAll on this object's monitor
 * over shared flags.
 */
package hob.print.impl.awt;

import hob.awt.c_tools;
import hob.awt.c_tools12;
import hob.cuc.c_errorcode_exception;
import hob.cuc.c_iotools;
import hob.cuc.dsd_hob_error;
import hob.cuc.dsd_tuple;
import hob.print.impl.c_easyprint_mpe;
import hob.print.impl.ca_easyprint_impl;
import hob.tools.HOBException;
import hob.tools.i_callback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import sun.print.PeekGraphics;

abstract public class ca_easyprint_awt extends ca_easyprint_impl
     implements Pageable, Printable, Runnable
{
    /**
     * Page size in device pixels, created by m_startprint and resized by m_update_mpe;
     * getPageFormat and adjustpage read it.
     */
    protected Dimension ds_dimPage = null;

    /**
     * Print service remembered from a dialog or an earlier job; m_startprint selects it again
     * instead of showing a dialog.
     */
    private Object ds_prtserv;
    /**
     * Index of the last page taken by m_start_page, reset to -1 for each job so the first page
     * must have index 0.
     */
    private int img_lastpage = -1;

    /**
     * Imageable area in device pixels, recomputed by adjustpage at each page init.
     */
    protected Rectangle ds_rect_imageable;
    protected int img_pagebuffer_size_h;

    /**
     * Font set on each fresh page Graphics at page init.
     */
    protected Font ds_font_charimg = null;

    private long il_start_time = 0;
    private long il_end_time = 0;

    protected ca_easyprint_awt()
    {
    }

    /**
     * Fetches the AWT component through the GUI callback tuple: the first element is the callback,
     * the second its argument; any failure, including a bad cast, is rethrown as dsd_hob_error.
     */
    protected Component get_component()
    {
        try{
            dsd_tuple dsl_cb =
                dsg_parent.m_get_gui_callback();
            Component dsl_c =
                (Component)((i_callback)dsl_cb.m_get_first()).
                    callback("GetAWTComponent",null,dsl_cb.m_get_second());
            return dsl_c;
        }
        catch(Exception e)
        {
            throw new dsd_hob_error("get_component failed",e);
        }
    }

    /// start page
    public int m_start_page()
        throws c_errorcode_exception
    {
        PageFormat dsl_pageformat;
        int iml_pagenr;

        synchronized(this){
            // Returns 2 once the print job has ended, so no further pages are produced.
            if( boc_printjob_closed) return 2;

            try{
                // Lets a probing print() offer the page, then waits until print() hands over the
                // next page's Graphics and empties the slot so print() can offer the page after.
                boc_page_wanted = true;
                notifyAll();
                Graphics2D dsl_g2d = m_await_page();
                boc_page_wanted = false;
                // The job ended without handing over another page.
                if( dsl_g2d == null) return 2;
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
                return 2;
            }
        }

        // Read outside the lock: print() wrote these before filling the slot and stays in its
        // command loop until this page is done, so they cannot change here.
        dsl_pageformat = dsc_pageformat;
        iml_pagenr = imc_page_index;

        /// page index out of sequence: finish this page and cancel
        if(iml_pagenr != img_lastpage + 1)
        {
            img_lastpage = iml_pagenr;
            // Status 1 makes print() return NO_SUCH_PAGE, which ends the job; e.g. last page 2 and
            // offered index 4 gives 4 != 3, so the job stops instead of leaving a gap.
            m_page_done(1);
            return 2;
        }
        img_lastpage = iml_pagenr;

        /// initColorMode(): before calling adjustpage() !
        initColorMode(true);

        /// graphics for awt must be reset every page
        m_page_init();

        // While set, m_update_mpe refuses to change the page geometry.
        boc_page_started = true;

        return 0;
    }

    /// eject the given page
    protected abstract void ejectpage(int piv_pagenr)
        throws c_errorcode_exception;

    /// eject page
    public int m_end_page()
        throws c_errorcode_exception
    {
        // The subclass draws the page here through the m_graphics_* commands, which need print()
        // still in its command loop; after the page-done command the Graphics is disposed.
        ejectpage(img_lastpage);

        /// finish pageformat callback
        m_page_done(0);

        boc_page_started = false;

        return 0;
    }

    /// print file closed
    public int m_close()
        throws c_errorcode_exception
    {
        // 0 on success, 2 if the job ended with a PrinterException.
        int iml_ret = 0;
        // dsc_thread is only set after m_startprint saw the first callback, so without it there is
        // no job to close and only the fields are cleared.
        if( dsc_thread != null)
        {
            synchronized(this){

            // If the job has already ended, no print() call is waiting for a page-done command.
            if( !boc_printjob_closed){

                boc_printing_closed = true;

                /// break print-callback and return pageformat
                m_page_done(1);

            }

            // Answered by run() after PrinterJob.print has returned; its result is the job's
            // PrinterException, if any, and makes the close fail.
            if( m_close_print_job() != null) iml_ret = 2;

            }
        }

        // run() returns after answering the close command, so this join waits for PrinterJob.print
        // to have finished.
        Thread dsl_thread = dsc_thread;
        if( dsl_thread != null){
            dsc_thread = null;
            try{
            dsl_thread.join();
            }
            catch(InterruptedException e){ e.printStackTrace();}
        }
        dsc_g2d_next = null;
        dsc_pageformat = null;
        dsc_prtjob = null;

        return iml_ret;
    }

    public void m_beep()
    {
        Component dsl_c;
        // Beeps through the toolkit of the component from the GUI callback; a failed lookup
        // surfaces as dsd_hob_error.
        dsl_c = get_component();
        dsl_c.getToolkit().beep();
    }

    //////////////////////////////////////////////////////////////////////
    // PAGEABLE-/PRINTABLE-IMPLEMENTATION
    //////////////////////////////////////////////////////////////////////

    private Graphics2D dsc_g2d_next;
    /**
     * Page format and page index of the Graphics in the slot, written by print() together with it.
     */
    private PageFormat dsc_pageformat;
    private int imc_page_index;

    /**
     * Job started by run(); set by m_startprint before the thread starts.
     */
    private PrinterJob dsc_prtjob;
    /**
     * Exception thrown by PrinterJob.print, checked by m_startprint while it waits for the first
     * callback.
     */
    private PrinterException dsc_prtexception;
    /**
     * Set once PrinterJob.print has returned; no further print() call follows.
     */
    private boolean boc_printjob_closed;
    /**
     * Set by the first print() callback; m_startprint waits for it.
     */
    private boolean boc_printing_started;
    /**
     * Set by m_close so that a waiting print() returns NO_SUCH_PAGE.
     */
    private boolean boc_printing_closed;
    protected boolean boc_page_started;
    /**
     * True while m_start_page waits for a page; a probing print() call waits for it before
     * reporting PAGE_EXISTS.
     */
    private boolean boc_page_wanted;

    /**
     * Printing thread, kept only after a successful start; m_close clears it and joins it.
     */
    private Thread dsc_thread;


    /**
     * Caller must hold this monitor. Returns the Graphics that print() placed in the slot and
     * empties the slot, or null once the job has ended with nothing offered.
     */
    private Graphics2D m_await_page()
        throws InterruptedException
    {
        while(dsc_g2d_next == null && !boc_printjob_closed)
        {
            wait();
        }

        Graphics2D dsl_g2d = dsc_g2d_next;
        dsc_g2d_next = null;

        return dsl_g2d;
    }

    // queue of pending print commands
    // command layout: [0] = owner, [3] = command id, [4..] = parameters
    private final LinkedList<Object[]> dsc_print_queue =
        new LinkedList<Object[]>();

    /**
     * Stamps the owner into slot 0, queues the command, wakes the consumer and returns what
     * c_iotools.async_wait yields for it; the consumer answers each command with async_return or
     * async_exception, and an exception answer becomes error 100728832 naming the command id.
     */
    private synchronized Object
    m_push_print_command(Object o_params[])
        throws c_errorcode_exception
    {
        o_params[0] = this;
        dsc_print_queue.add(o_params);
        notifyAll();
        try{
            return c_iotools.async_wait(o_params);
        }
        catch(InvocationTargetException e)
        {
            e.printStackTrace();
            int iml_cmd = ((Integer)o_params[3]).intValue();
            throw new c_errorcode_exception(
                100728832,"command "+iml_cmd+" failed",e.getTargetException());
        }
    }

    /**
     * Blocks until a command is queued and removes the oldest, so commands run in the order they
     * were pushed.
     */
    private synchronized Object[] m_pop_print_command()
        throws InterruptedException
    {
        while(dsc_print_queue.isEmpty()) wait();
        return dsc_print_queue.pop();
    }

    // initialize graphics of a new page
    private void m_page_init()
        throws c_errorcode_exception
    {
        // Command 0: print() restores font, color and background and calls adjustpage on the new
        // page Graphics.
        Object o_params[] = new Object[4];
        o_params[3] = new Integer(0);
        m_push_print_command(o_params);
    }

    // finish the current page with the given status code
    private void m_page_done(int piv_statuscode)
        throws c_errorcode_exception
    {
        // Command 1: print() returns the status itself, so 0 keeps the page (PAGE_EXISTS) and 1
        // ends the job (NO_SUCH_PAGE).
        Object o_params[] = new Object[5];
        o_params[3] = new Integer(1);
        o_params[4] = new Integer(piv_statuscode);
        m_push_print_command(o_params);
    }

    /**
     * Command 2; like the other drawing commands it takes effect only while print() is in its
     * command loop, i.e. between m_start_page and m_end_page; after the job has ended run()
     * answers it without drawing.
     */
    protected void m_graphics_set_color(Color pio_color)
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[5];
        o_params[3] = new Integer(2);
        o_params[4] = pio_color;
        m_push_print_command(o_params);
    }

    protected void m_graphics_set_font(Font pio_font)
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[5];
        o_params[3] = new Integer(3);
        o_params[4] = pio_font;
        m_push_print_command(o_params);
    }

    /**
     * Command 4; coordinates are device pixels, since adjustpage scales the Graphics.
     */
    protected void m_graphics_draw_string(String poc_string,
            int piv_x,
            int piv_y)
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[7];
        o_params[3] = new Integer(4);
        o_params[4] = poc_string;
        o_params[5] = new Integer(piv_x);
        o_params[6] = new Integer(piv_y);
        m_push_print_command(o_params);
    }

    protected void m_graphics_fill_rect(int piv_x,
            int piv_y,
            int piv_width,
            int piv_height)
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[8];
        o_params[3] = new Integer(5);
        o_params[4] = new Integer(piv_x);
        o_params[5] = new Integer(piv_y);
        o_params[6] = new Integer(piv_width);
        o_params[7] = new Integer(piv_height);
        m_push_print_command(o_params);
    }

    protected void m_graphics_clear_rect(int piv_x,
            int piv_y,
            int piv_width,
            int piv_height)
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[8];
        o_params[3] = new Integer(6);
        o_params[4] = new Integer(piv_x);
        o_params[5] = new Integer(piv_y);
        o_params[6] = new Integer(piv_width);
        o_params[7] = new Integer(piv_height);
        m_push_print_command(o_params);
    }

    protected void m_graphics_draw_image(Image pio_image,
            int piv_x,
            int piv_y,
            int piv_width,
            int piv_height,
            ImageObserver dsp_obs)
        throws c_errorcode_exception
    {
        // Command 7: image scaled into the given rectangle, with the observer passed through to
        // drawImage.
        Object o_params[] = new Object[10];
        o_params[3] = new Integer(7);
        o_params[4] = pio_image;
        o_params[5] = new Integer(piv_x);
        o_params[6] = new Integer(piv_y);
        o_params[7] = new Integer(piv_width);
        o_params[8] = new Integer(piv_height);
        o_params[9] = dsp_obs;
        m_push_print_command(o_params);
    }


    /**
     * Command 13, served only by run(); its answer is the job's PrinterException or null.
     */
    private Object m_close_print_job()
        throws c_errorcode_exception
    {
        Object o_params[] = new Object[4];
        o_params[3] = new Integer(13);
        return m_push_print_command(o_params);
    }

    ////////////////////////////////////////////////////////////////////

    /// callback: PageFormat for next page
    /// - if no more pages provided, return NO_SUCH_PAGE
    /// - page append as long as print thread signals continue
    /// - break after last "m_end_page" without any graphics commands
    public final synchronized int print(
            Graphics o_g,
            PageFormat pio_pf,
            int piv_pageidx)
    {
        // single start of specific print job
        if( !boc_printing_started)
        {
            // The first callback only signals that the job is running; it draws nothing and
            // returns PAGE_EXISTS so the job keeps calling print().
            boc_printing_started = true;
            notifyAll();
            return Printable.PAGE_EXISTS;
        }

        Graphics2D dsl_g2d = null;

        try{

        // A Graphics handed out earlier has not yet been taken by m_start_page; wait rather than
        // overwrite it.
        while(dsc_g2d_next != null)
        {
            if(boc_printing_closed) return Printable.NO_SUCH_PAGE;
            wait();
        }

        // skip pages that were already handed out
        if( piv_pageidx <= imc_page_index)
        {
            return Printable.NO_SUCH_PAGE;
        }

        if(boc_printing_closed)
        {
            return Printable.NO_SUCH_PAGE;
        }

        // PeekGraphics calls only probe the page. Once the producer wants another page,
        // returning PAGE_EXISTS keeps the page, and the handoff happens on the real Graphics; once
        // it has closed, there is no page, so no empty page is started at the end.
        if( (Object)o_g instanceof PeekGraphics)
        {
            while( !boc_page_wanted && !boc_printing_closed) wait();
            return boc_printing_closed ? Printable.NO_SUCH_PAGE : Printable.PAGE_EXISTS;
        }

        // A real Graphics: place it with its format and index in the slot, then wake m_start_page.
        dsl_g2d = (Graphics2D)(Object)o_g;

        dsc_g2d_next = dsl_g2d;
        dsc_pageformat = pio_pf;
        imc_page_index = piv_pageidx;

        notifyAll();

        }catch(InterruptedException e)
        {
            e.printStackTrace();
            return Printable.NO_SUCH_PAGE;
        }

        Object[] dsl_params;

        int iml_cmd;

        try{

        // Runs on the printing thread and executes queued producer commands on this page's
        // Graphics until a page-done command; m_pop_print_command waits while the queue is empty.
        while(true)
        {

        dsl_params = m_pop_print_command();

        try
        {
        iml_cmd = ((Integer)dsl_params[3]).intValue();

        switch(iml_cmd)
        {
            case 1: // page done

                int iml_status = ((Integer)dsl_params[
                        4]).intValue();
                // The Graphics is disposed before answering, so no command for this page can reach
                // it afterwards.
                o_g.dispose();
                c_iotools.async_return(dsl_params,null);
                // The page-done status is returned as the Printable result, 0 or 1.
                return iml_status;

            case 0: // page init

                // Font and color are restored because the job supplies a fresh Graphics for every
                // page; its background is set to white, so that a clear gives paper.
                o_g.setFont(ds_font_charimg);
                o_g.setColor(new java.awt.Color(img_currentcolor_rgb));
                dsl_g2d.setBackground(Color.white);
                // Sets the device-pixel scale, the rotation for orientation 2 and the page clip.
                adjustpage(dsl_g2d,pio_pf);
               break;

            case 4: // draw string
                o_g.drawString(
                            (String)dsl_params[4],
                            ((Integer)dsl_params[5]).intValue(),
                            ((Integer)dsl_params[6]).intValue());
                break;

            case 5: // fill rect
                o_g.fillRect(((Integer)dsl_params[4]).intValue(),
                             ((Integer)dsl_params[5]).intValue(),
                             ((Integer)dsl_params[6]).intValue(),
                             ((Integer)dsl_params[7]).intValue());
                break;

            case 6: // clear rect
                o_g.clearRect(((Integer)dsl_params[4]).intValue(),
                              ((Integer)dsl_params[5]).intValue(),
                              ((Integer)dsl_params[6]).intValue(),
                              ((Integer)dsl_params[7]).intValue());
                break;

            case 7: // draw image (scaled)
                o_g.drawImage(
                        (Image)dsl_params[4],
                        ((Integer)dsl_params[5]).intValue(),
                        ((Integer)dsl_params[6]).intValue(),
                        ((Integer)dsl_params[7]).intValue(),
                        ((Integer)dsl_params[8]).intValue(),
                        (ImageObserver)dsl_params[9]);
                break;

            case 8: // draw image (source/destination rectangles)
                o_g.drawImage((Image)dsl_params[4],
                              ((Integer)dsl_params[5]).intValue(),
                              ((Integer)dsl_params[6]).intValue(),
                              ((Integer)dsl_params[7]).intValue(),
                              ((Integer)dsl_params[8]).intValue(),
                              ((Integer)dsl_params[9]).intValue(),
                              ((Integer)dsl_params[10]).intValue(),
                              ((Integer)dsl_params[11]).intValue(),
                              ((Integer)dsl_params[12]).intValue(),
                              (ImageObserver)dsl_params[13]);
                break;

            case 9: // draw shape
                dsl_g2d.draw((Shape)dsl_params[4]);
                break;

            case 10: // draw line
                o_g.drawLine(((Integer)dsl_params[4]).intValue(),
                             ((Integer)dsl_params[5]).intValue(),
                             ((Integer)dsl_params[6]).intValue(),
                             ((Integer)dsl_params[7]).intValue());
                break;

            case 2: // set color
                o_g.setColor((Color)dsl_params[4]);
                break;

            case 11: // set stroke
                dsl_g2d.setStroke(((Stroke)dsl_params[4]));
                break;

            case 3: // set font
                o_g.setFont(((Font)dsl_params[4]));
                break;

            case 12: // set clip
                o_g.setClip(((Integer)dsl_params[4]).intValue(),
                            ((Integer)dsl_params[5]).intValue(),
                            ((Integer)dsl_params[6]).intValue(),
                            ((Integer)dsl_params[7]).intValue());
                break;

            default:
                // Any id not handled above, such as the close command 13, is answered with an
                // exception and the loop continues.
                throw new Error("bad command "+iml_cmd);
        }
        c_iotools.async_return(dsl_params,null);

        }catch(Throwable e){ // error in inner loop
            // A failing command is reported to its pusher instead of ending the page.
            c_iotools.async_exception(dsl_params,e);
        }
        } // while(true)

        }catch(InterruptedException e){
            e.printStackTrace();
            return Printable.NO_SUCH_PAGE;
        }
    }

    /// number of pages is unknown in advance
    public final int getNumberOfPages()
    {
        // Pages are produced until the producer ends the job, so print() signals the end with
        // NO_SUCH_PAGE.
        return UNKNOWN_NUMBER_OF_PAGES;
    }

    /// set printable area and size
    public final PageFormat getPageFormat(int piv_page)
        throws IndexOutOfBoundsException
    {
        Paper pageph = new Paper();

        // Pixels divided by dots per inch times 72 gives points; e.g. 2480 pixels at 300 dpi gives
        // 2480 / 300 * 72 = 595.2.
        double rl_width = (double)ds_dimPage.width/img_resolution_x*72;
        double rl_height = (double)ds_dimPage.height/img_resolution_y*72;

        // For odd orientations the paper is swapped, so together with the landscape orientation
        // the page format's width is still rl_width.
        if((img_orientation & 1) == 0)
        {
            pageph.setSize(rl_width, rl_height);
            pageph.setImageableArea(0,0,rl_width,rl_height);
        }else{
            pageph.setSize(rl_height, rl_width);
            pageph.setImageableArea(0,0,rl_height,rl_width);
        }

        PageFormat dspPF = new PageFormat();
        dspPF.setPaper(pageph);
        // Orientation 2 stays PORTRAIT here; adjustpage turns it by 180 degrees.
        switch(img_orientation)
        {
            case 1: dspPF.setOrientation(PageFormat.LANDSCAPE);
                               break;
            case 3: dspPF.setOrientation(PageFormat.REVERSE_LANDSCAPE);
                                 break;
            default: dspPF.setOrientation(PageFormat.PORTRAIT);
        }

        return dspPF;
    }

    public final Printable getPrintable(int piv_page)
        throws IndexOutOfBoundsException
    {
        /// every page is rendered by print()
        return this;
    }

    //////////////////////////////////////////////////////////////////////

    public int m_startprint(int piv_mode,
            String poc_printerservice,
            String poc_printerpath,
            c_easyprint_mpe pip_pcl_print_env,
            int piv_xpageimg,
            int piv_ypageimg,
            boolean bop_color,
            String poc_title)
        throws HOBException
    {
        // The same resolution is used for both axes.
        img_orientation = pip_pcl_print_env.im_pcl_orientation;
        img_resolution_x = pip_pcl_print_env.im_pcl_resolution;
        img_resolution_y = pip_pcl_print_env.im_pcl_resolution;

        // A dialog is shown unless a print service is selected without one.
        boolean boc_showdlg = true;

        // call awt methods
        PrinterJob dsl_prtjob =
                PrinterJob.getPrinterJob();

        // Mode 0: no service name means the job's default service is used without a dialog;
        // otherwise the remembered service is preferred over a lookup by name, and the dialog
        // appears only if neither can be set.
        if( piv_mode == 0)
        {
            if( poc_printerservice == null) boc_showdlg = false;
            else if(ds_prtserv != null)
            {
                c_tools12 dpl_osmp =
                    ( c_tools12)c_tools.get_tools();
                try{
                    dpl_osmp.set_print_service(dsl_prtjob,ds_prtserv);
                    boc_showdlg = false;
                }
                catch(PrinterException e)
                {
                    throw new HOBException(
                        4096,
                        "set_print_service failed - "+e.getMessage());
                }
            }
            else if( set_print_service(dsl_prtjob,poc_printerservice)
            )
            {
                boc_showdlg = false;
            }
        }
        else
        {
            // Other modes reuse the remembered service if there is one and otherwise show the
            // dialog.
            if(ds_prtserv != null)
            {
                c_tools12 dpl_osmp =
                    ( c_tools12)c_tools.get_tools();
                try{
                    dpl_osmp.set_print_service(dsl_prtjob,ds_prtserv);
                    boc_showdlg = false;
                }
                catch(PrinterException e)
                {
                    throw new HOBException(
                        4096,
                        "set_print_service failed - "+e.getMessage());
                }
            }
        }

        // The page is given in device pixels at the environment resolution.
        ds_dimPage = new Dimension(
                piv_xpageimg,
                piv_ypageimg);

        dsl_prtjob.setJobName(poc_title);
        dsl_prtjob.setCopies(pip_pcl_print_env.im_copies);
        // This object supplies page count, formats and the Printable for every page.
        dsl_prtjob.setPageable(this);

        // A canceled dialog returns 1 before any thread or state is touched.
        if(boc_showdlg && !show_print_dialog(dsl_prtjob))
        {
            return 1; //canceled or error
        }

        // Both start at -1 so that page 0 is the first accepted and print() rejects no index above
        // -1.
        img_lastpage = -1;
        imc_page_index = -1;

        dsc_prtjob = dsl_prtjob;
        dsc_prtexception = null;
        boc_printing_started = false;
        boc_printing_closed = false;
        boc_printjob_closed = false;
        dsc_g2d_next = null;

        // PrinterJob.print blocks until the last page, so it runs on its own thread.
        Thread dsl_thread = new Thread(this);
        dsl_thread.start();

        PrinterException dsl_e;

        synchronized(this){

        // Waits for the first print() callback, or for run() to report that PrinterJob.print
        // failed.
        while( !boc_printing_started)
        {
            dsl_e = dsc_prtexception;
            if( dsl_e != null)
            {
                 // The job ended before its first page; run() ends on the close command.
                 try{ m_close_print_job(); } catch(c_errorcode_exception e){}
                 if( dsl_e instanceof PrinterAbortException)
                 {
                     return 1;
                 }
                 throw new HOBException(
                         4097,
                         "print failed - "+dsl_e.getMessage(),
                         dsl_e);
            }
            try{
            wait();
            }
            catch(InterruptedException e)
            {
                throw new HOBException(
                    4097,
                    "thread interrupted",e);
            }
        }

        }

        // Stored only now, so m_close waits on and joins a thread only for a job that started.
        dsc_thread = dsl_thread;

        // Mode 2 forgets the service, so the next m_startprint does not reuse it.
        if( piv_mode == 2) ds_prtserv = null;

        return 0;
    }

    /// runs the printer job; print() callbacks are served from here
    public final void run()
    {
        // Read before printing so this thread uses the job m_startprint set up.
        PrinterJob dsl_prtjob = dsc_prtjob;

        PrinterException dsl_e = null;

        try{

        try{
        dsl_prtjob.print();
        }
        catch(PrinterException e)
        {
            // Published at once so m_startprint, still waiting for the first callback, can report
            // it.
            dsl_e = e;

            synchronized(this){

            dsc_prtexception = dsl_e;
            notifyAll();
            }
        }

        synchronized(this){
        // No print() call follows, so m_start_page stops waiting for a page.
        boc_printjob_closed = true;
        notifyAll();
        }

        /// commands processed only to get finish point after print-callback

        Object[] dsl_params;

        int iml_cmd;

        // Producer calls may still be pending after the job ended; each gets an empty answer, and
        // the loop lasts until the close command.
        while(true)
        {
            dsl_params = m_pop_print_command();

            try
            {
                iml_cmd = ((Integer)dsl_params[3]).intValue();

                switch(iml_cmd)
                {
                    // Answers the close with the job's exception, which m_close and m_startprint
                    // turn into a failure, then ends the thread.
                    case 13: // close job
                        c_iotools.async_return(dsl_params,dsl_e);
                        return;

                    default:
                        c_iotools.async_return(dsl_params,null);
                }
            }catch(Throwable e){ // error in inner loop
                c_iotools.async_exception(dsl_params,e);
            }
        } // while(true)

        }catch(InterruptedException e){
            e.printStackTrace();

        }finally{ /// fall through in error cases
            // Also reached when interrupted while waiting for a command, so waiting producers
            // still see the job as ended.
            synchronized(this){

            boc_printjob_closed = true;
            notifyAll();
            }
        }
    }

    /// update print environment unless a page is in progress
    public boolean m_update_mpe(
        c_easyprint_mpe pip_pcl_print_env,
        int piv_xpageimg,
        int piv_ypageimg,
        boolean bop_color)
    {
        // Geometry cannot change while a page is drawn between m_start_page and m_end_page.
        if(boc_page_started){
            return false;
        }else{
            img_orientation = pip_pcl_print_env.im_pcl_orientation;
            img_resolution_x = pip_pcl_print_env.im_pcl_resolution;
            img_resolution_y = pip_pcl_print_env.im_pcl_resolution;

            // Resizes in place, so m_startprint must have created ds_dimPage; later getPageFormat
            // and adjustpage use the new size.
            ds_dimPage.setSize(
                            piv_xpageimg,
                            piv_ypageimg);
            return true;
        }
    }

    /// select the print service with the given name
    protected boolean set_print_service(
            PrinterJob pip_prtjob,
            String poc_printerservice)
    {
        // Selects the first service whose name equals the given one exactly and can be set on the
        // job; the name must not be null.
        c_tools12 dpl_osmp =
            ( c_tools12)c_tools.get_tools();

        Object[] dpl_prtservs =
            dpl_osmp.get_available_print_services();
        if(dpl_prtservs != null && dpl_prtservs.length > 0)
        {
            for( int i = 0; i < dpl_prtservs.length; ++i)
            {
                if(poc_printerservice.equals(
                        dpl_osmp.printservice_get_name(
                        dpl_prtservs[i])))
                {
                    try{
                        dpl_osmp.set_print_service(
                            pip_prtjob,dpl_prtservs[i]);
                        return true;
                    }
                    catch(PrinterException e)
                    {
                        // A failure is only logged and the search continues with later services of
                        // the same name.
                        System.err.println("easy print: failed to set "+
                                "print service ("+e+")");
                    }
                }
            }
        }
        return false;
    }

    /// let the user choose a printer
    protected boolean show_print_dialog(PrinterJob pip_prtjob)
    {
        // Print dialog mode 0 shows the application's own list of service names; other modes, no
        // services or a failure to set the chosen one fall back to the standard dialog.
        if( dsg_parent.get_printdlg_mode()
                == 0)
        {
            // Preselects the default service, or the first entry if the default is not in the
            // list.
            int iml_choice = 0;
            c_tools12 dpl_osmp =
                ( c_tools12)c_tools.get_tools();
            Object[] dpl_prtservs =
                dpl_osmp.get_available_print_services();
            Object dpl_defaultserv =
                dpl_osmp.get_default_print_service();
            if(dpl_prtservs != null && dpl_prtservs.length > 0)
            {
                String ds_prterv[] = new String[dpl_prtservs.length];
                for( int i = 0; i < dpl_prtservs.length; ++i)
                {
                    ds_prterv[i] =
                        dpl_osmp.printservice_get_name(dpl_prtservs[i]);
                    if( dpl_prtservs[i].equals(dpl_defaultserv))
                    {
                        iml_choice = i;
                    }
                }
                // A negative choice means the user canceled.
                iml_choice = dsg_parent.m_show_print_box(ds_prterv,iml_choice);
                if( iml_choice < 0)
                {
                    return false;
                }
                try{
                    dpl_osmp.set_print_service(
                            pip_prtjob,dpl_prtservs[iml_choice]);
                    // Remembered so that the next m_startprint can select it without a dialog.
                    ds_prtserv = dpl_prtservs[iml_choice];
                    return true;
                }
                catch(PrinterException e)
                {
                    System.err.println("easy print: failed to set "+
                            "print service ("+e+")");
                }
            }
        }
        // fall through - choice or error
        boolean boc_ret = pip_prtjob.printDialog();
        if(boc_ret)
        {
            // The service picked in the standard dialog is remembered the same way.
            ds_prtserv = ((c_tools12)c_tools.get_tools()).
                get_print_service(pip_prtjob);
        }
        return boc_ret;
    }

    /// scale and clip the graphics to the page in printer resolution
    public void adjustpage(Graphics2D o_g2d,PageFormat pageformat)
    {
        // Converts the imageable area from points to device pixels, rounding to nearest; e.g.
        // 595.2 points at 300 dpi gives 595.2 * 300 / 72 = 2480.
        ds_rect_imageable = new Rectangle(
         (int)(pageformat.getImageableX()*img_resolution_x/72 + .5),
         (int)(pageformat.getImageableY()*img_resolution_y/72 + .5),
         (int)(pageformat.getImageableWidth()*img_resolution_x/72 + .5),
         (int)(pageformat.getImageableHeight()*img_resolution_y/72 + .5));

        // After this scale, drawing coordinates are device pixels; at 300 dpi the factor is 72 /
        // 300 = 0.24.
        o_g2d.scale(
            (double)72/img_resolution_x,
            (double)72/img_resolution_y);

        // orientation 2: rotate the page by 180 degrees
        if(img_orientation == 2)
        {
            // Rotating by pi and then translating by minus the page size maps a point (x, y) to
            // (width - x, height - y), so the page content turns around its centre.
            o_g2d.rotate(Math.PI);
            o_g2d.translate(-ds_dimPage.width,-ds_dimPage.height);
        }

        // Drawing is limited to the page in device pixels.
        o_g2d.setClip(0, 0, ds_dimPage.width, ds_dimPage.height);
    }

}
