/*
 * A message box shown as an internal frame, with a blocking show_modal for threads other than the
 * event dispatch thread. show_modal posts a c_runnable_event with the key "s", which
 * async_callback routes to show_internal. It then waits on a shared array {observer, tag, result}
 * until notify_state stores a result. That result comes from window_action, which first consults
 * the caller's observer, or from hide.
 */
package hob.awt.tkswing;

import hob.awt.c_runnable_event;
import hob.awt.c_tools;
import hob.awt.i_msgbox;
import hob.awt.i_window;
import hob.awt.i_windowowner;

public class c_internalmsgbox
extends c_internalframe
implements i_msgbox, i_window.i_observer,
           hob.cuc.i_async_callback
{
  private Object[] dsr_async;
  private i_window.i_observer ds_observer2;

  public c_internalmsgbox(i_windowowner dswowner,
                         c_toolkit_swing.c_jinternalframe peer,
                         javax.swing.Icon dsdefault_icon)
  { super(dswowner, peer, dsdefault_icon); }

  // ------ implementation --------------------------------------------------

  private void show_internal(Object[] ru)
  {
    pack();
    ds_observer2 = (i_window.i_observer) ru[0];
    dsr_async = ru;
    super.show(this, ru[1]);
  }


  // ----- i_msgbox ---------------------------------------------------------

  /**
     \warning must not be called from the dispatch thread
  */
  public int show_modal(i_window.i_observer observer, Object tag)
  {
    if (c_tools.get_tools().is_dispatch_thread(true))
      throw new IllegalStateException("internal modal " +
                                      "dialogs are not supported");
    Object[] ru = {observer, tag, null};
    c_tools.get_tools().post_active_event(
     new c_runnable_event("s", this, ru)
    );
    synchronized(ru)
    {
      // Loops because wait may wake without a result; interrupts are swallowed, so the call
      // returns only once a result has been stored.
      while(ru[2] == null)
        try { ru.wait(); } catch(InterruptedException oops) { }
      int ires = ((Integer) ru[2]).intValue();
      return (ires == -2) ? -1 : ires;
    }
  }

  public int   show_modal()
  { return show_modal(null, null); }

  private void
  notify_state(int istate)
  {
    Object[] ru = dsr_async;
    if (ru == null) return;
    synchronized(ru)
    {
      // Only the first result is kept, so a hide that follows a window action does not overwrite
      // it.
      if (ru[2] != null) return;
      ru[2] = new Integer(istate);
      ru.notifyAll();
    }
  }

  // @see c_internalframe#hide()
  public void hide()
  {
    super.hide();
    notify_state(-1);
  }

  public boolean window_action(int selector, Object info)
  {
    // An observer returning false vetoes the action: no result is stored and false is returned.
    if (ds_observer2 != null)
      if (ds_observer2.window_action(selector, info) == false)
        return false;
    notify_state(selector);
    return true;
  }

  public void async_callback(Object ufoo, Object rfoo)
  {
    // Compares by reference, which matches because both places use the same interned string
    // literal.
    if (ufoo == "s")
      // parameter show_internal(): Object[] {observer, tag, result}
      { show_internal((Object[]) rfoo); return; }
  }

}
