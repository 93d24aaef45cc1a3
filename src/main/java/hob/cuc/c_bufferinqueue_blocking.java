package hob.cuc;

  /**
   * wait and notifyAll work on this object's monitor, so every hook below must run while that
   * monitor is held. Otherwise Java throws IllegalMonitorStateException.
   */
  public class c_bufferinqueue_blocking extends ca_bufferinqueue
  {/*=c_bufferinqueue_blocking*/

    // Merker, ob der Schreibzugriff blockiert ist.
    //
    private boolean
      writerWaiting;

    // Merker, ob der Lesezugriff blockiert ist.
    //
    private boolean
      readerWaiting;



    // Konstruktor.
    //
    public
      c_bufferinqueue_blocking (
        ca_bufferinqueue.i_buffer_receiver receiver,
        int newPushLimit
      )
    {
      super( receiver, newPushLimit );
    }

    // Wird ausgeführt, wenn das Stopp-Limit für den Schreibzugriff
    // erreicht wird.
    //
    @Override
      protected void
        m_on_push_limit_reached (
        )
    {
      // Set before waiting, so the matching continue hook knows there is a writer to wake.
      writerWaiting = true;
      try
      {
        // Auf Lesezugriff warten...
        //
        wait();
      }
      catch( InterruptedException e )
      {
        // Thrown without a throws clause, so dsd_hob_error is unchecked and callers need not
        // handle InterruptedException.
        throw new dsd_hob_error( "interrupted", e  );
      }
      finally  // Wird ausgeführt, wenn der Schreibzugriff fortgesetzt wird.
      {
        // Runs on interruption too, so the flag never stays set after the wait ends.
        writerWaiting = false;
      }
    }

    // Wird ausgeführt, wenn das Stopp-Limit für den Lesezugriff
    // erreicht wird.
    //
    @Override
      protected void
        m_on_pull_limit_reached (
        )
    {
      readerWaiting = true;
      try
      {
        // Auf Schreibzugriff warten...
        //
        wait();
      }
      catch( InterruptedException e )
      {
        throw new dsd_hob_error( "interrupted", e  );
      }
      finally  // Wird ausgeführt, wenn der Lesezugriff fortgesetzt wird.
      {
        readerWaiting = false;
      }
    }

    // Wird ausgeführt, wenn der Schreibzugriff fortgesetzt werden kann.
    //
    @Override
      protected void
        m_on_push_continue (
        )
    {
      if( writerWaiting )  // Sicherheitshalber abfragen.
      {
        // Wartenden Schreib-Thread fortsetzen.
        //
        notifyAll();
        // Cleared here as well, so a second continue call does not notify again.
        writerWaiting = false;
      }
    }

    // Wird ausgeführt, wenn der Lesezugriff fortgesetzt werden kann.
    //
    @Override
      protected void
        m_on_pull_continue (
        )
    {
      if( readerWaiting )  // Sicherheitshalber abfragen.
      {
        // Wartenden Lese-Thread fortsetzen.
        //
        notifyAll();
        readerWaiting = false;
      }
    }

  }/*=c_bufferinqueue_blocking*/
