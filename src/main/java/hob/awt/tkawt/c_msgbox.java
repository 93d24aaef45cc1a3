/*
 * Runs a dialog as a blocking message box that returns the action that closed it. show_modal runs
 * the modal show directly on the event dispatch thread, or from another thread posts two callback
 * events and waits on a shared argument array until async_callback stores the result there.
 * Actions arrive through window_action, which lets an optional observer veto them, records the
 * accepted action in im_selected and hides the dialog. A close request reported as state 2 is
 * turned into action -1.
 */
package hob.awt.tkawt;

import hob.awt.c_runnable_event;
import hob.awt.c_tools;
import hob.awt.ca_toolkit;
import hob.awt.i_msgbox;
import hob.awt.i_window;
import hob.cuc.i_async_callback;

import java.awt.Dialog;
import java.awt.Window;

/**
 * AWT
 */
public class c_msgbox extends c_dialog implements i_msgbox,
                                                  i_window.i_observer,
                                                  i_window.i_window_listener,
                                                  i_async_callback
  {
  /**
   * Action code of the last accepted action; -2 while the box is shown and nothing has been
   * chosen.
   */
  private int im_selected;
  private i_window.i_observer ds_observer2;

  public c_msgbox(ca_toolkit.i_window_priv tkp,
                  Dialog cmpp,
                  ca_toolkit ptk)
    {
    super(tkp,cmpp,ptk);
    // Registering itself as window listener is what routes state changes of the dialog into
    // state_changed.
    add_listener(this);
    } // c_msgbox
  
  private int show_internal(i_window.i_observer observer,
                            Object userdata)
    {
    // Resetting to -2 before showing means a box closed without any accepted action reports -2,
    // which show_modal turns into -1.
    pack();
    // -2 marks "still running, nothing selected"
    im_selected = -2;
    set_modal(true);
    ds_observer2 = observer;
    super.show(this,userdata);
    set_modal(false);
    int iok = im_selected;
    dispose(0);
    return iok; 
    }    
  
  @Override
public int show_modal(i_window.i_observer observer,
                      Object userdata)
    {
    int selected;
    c_tools tools = c_tools.get_tools();
    if (tools.is_dispatch_thread(true))
      { selected = show_internal(observer,userdata); }
    else
      {
      // Slots 0 and 1 carry observer and userdata; slot 2 stays null until async_callback stores
      // the result, and the array is also the monitor this thread waits on.
      Object[] args = new Object[3];
      args[0] = observer;
      args[1] = userdata;
      c_runnable_event oevent = new c_runnable_event("s",this,args);
      tools.post_active_event(oevent);    
      // Queued after the show event, the "t" event calls toFront on the dialog peer.
      oevent = new c_runnable_event("t",this,args);
      tools.post_active_event(oevent);    

      synchronized (args)
        {
        while (args[2] == null)
          {        
          // The loop re-checks slot 2 after every wakeup, so spurious wakeups and interrupts keep
          // the thread waiting rather than ending early.
          try { args.wait(); } catch (InterruptedException e) {}
          }
        selected = ((Integer)args[2]).intValue();
        }
      }
    // -2 means no action was recorded and is reported as -1; any recorded action code, e.g. 3,
    // passes through unchanged.
    return selected == -2?-1:selected;
    } // show_modal
  
  @Override
public int show_modal()
    { return show_modal(null,null);  }
  
  @Override
public boolean window_action(int iaction,
                             Object userdata)
    {
    i_window.i_observer obj = ds_observer2;
    // An observer returning false vetoes the action, so the selection is not updated and the box
    // stays visible.
    if (obj != null && !obj.window_action(iaction,userdata))
      { return false; }
    im_selected = iaction;
    hide();
    return true;
    } // window_action
  
  @Override
public boolean state_changed(i_window pwindow,
                             int iwstate)
    { 
    // State 2 is what c_window sends from windowClosing, so a close request becomes action -1;
    // other states return false.
    return iwstate == 2?action(-1):false; 
    } // state_changed
  
  @Override
public void async_callback(Object p1,
                           Object p2)
    {
    if (p1 == "s")
      {
      Object[] oarg = (Object[])p2;
      i_window.i_observer observer = (i_window.i_observer)oarg[0];
      int iok = show_internal(observer,oarg[1]);
      synchronized (oarg)
        {
        // Setting slot 2 under the array's lock and notifying all waiters releases the thread
        // blocked in show_modal.
        oarg[2] = new Integer(iok);
        oarg.notifyAll();
        }
      }
    else if (p1 == "t")
      {
      Window dlg = (Window)get_peer();
      dlg.toFront();
      }
    else super.async_callback(p1,p2);
    } // async_callback
  
  } // c_msgbox
