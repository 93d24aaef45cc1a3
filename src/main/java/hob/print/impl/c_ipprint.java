/*
 * Sends raw print data over a plain TCP socket to a host and port, by default localhost:9000, with
 * no print protocol framing. Open connects with up to ten attempts, write pushes bytes into a
 * buffered socket stream, and close flushes and closes both the stream and the socket. Options can
 * set the remote host and port, a local bind port, or take all of them from a PrnInfo record.
 */
package hob.print.impl;

import hob.print.i_printer_listener;
import hob.tools.PrnInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class c_ipprint extends ca_printer {

    private String strc_lpd_host = "localhost";
    private int imc_lpd_port = 0x2328; // 9000 decimal default

    // local port to bind to (0 = any)
    private int imc_lpr_port = 0;

    // SOCKET CONNECTION - RAW IP
    private Socket dsc_lpr_connection;
    private BufferedOutputStream dsc_lpr_os;

    public c_ipprint(i_printer_listener dsl_listener) {
        super(dsl_listener);
    }

    /**
     * Options 42, 44 and 41 set the host, remote port and local port; option 48 takes host and
     * remote port from a PrnInfo; unknown codes are ignored. Settings take effect at the next
     * open.
     */
    public void m_set_option(int imm_opt, Object dsl_val) {
        switch (imm_opt) {
            case 42:
                strc_lpd_host = (String) dsl_val;
                break;

            case 44:
                imc_lpd_port = (int) dsl_val;
                break;

            case 41:
                imc_lpr_port = (int) dsl_val;
                break;
            case 48:
                PrnInfo prn_info = (PrnInfo) dsl_val;
                strc_lpd_host = new String(prn_info.ipAdr);
                imc_lpd_port = prn_info.ipPort;
                break;
            default:
                break;
        }

    }

    protected void m_async_open(Object umm_userasync) {
        // Both failure codes of m_lpr_connect, -20 and -23, collapse into one listener code.
        if (m_lpr_connect() != 0) {
            m_open_done(-2147467259, umm_userasync);
            return;
        } else {
            m_open_done(0, umm_userasync);
            return;
        }
    }

    protected void m_async_write(byte[] byrl_dat, int imm_datoff, int imm_datlen, Object umm_userasync) {
        if (m_lpr_send_data(byrl_dat, imm_datoff, imm_datlen) != 0) {
            m_write_done(-2147467260, umm_userasync);
            return;
        } else {
            m_write_done(0, umm_userasync);
            return;
        }
    }

    protected void m_async_close(Object umm_userasync) {
        m_lpr_close();
        m_close_done(0, umm_userasync);
    }

    private int m_lpr_connect() {

        dsc_lpr_connection = null;
        // The pre-decrement yields ten attempts, with the counter running from 9 down to 0, and a
        // 30 second sleep after each failure except the last, so an open that fails every time
        // blocks for about 270 seconds.
        int imm_connect_limit = 10;

        // trying to connect up to imm_connect_limit times
        while (--imm_connect_limit >= 0 && dsc_lpr_connection == null) {
            try {
                // With no local port set the system picks one; otherwise the socket binds to the
                // local host address at imc_lpr_port.
                if (imc_lpr_port == 0) {
                    dsc_lpr_connection = new Socket(strc_lpd_host, imc_lpd_port);
                } else {
                    dsc_lpr_connection = new Socket(strc_lpd_host, imc_lpd_port,
                            InetAddress.getLocalHost(), imc_lpr_port);
                }
            } catch (IOException dsl_e) {
                dsc_lpr_connection = null;
                if (imm_connect_limit > 0) {
                    System.out.println("Retrying after 30 seconds");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException dsl_inex) {
                    }
                } else {
                    System.out.println("Max Retries reached, aborted");
                    return -20;
                }
            }
        }

        try {
            // Writes are buffered in memory, so bytes may reach the printer only when the buffer
            // fills or the stream is closed.
            dsc_lpr_os = new BufferedOutputStream(dsc_lpr_connection.getOutputStream());
        } catch (IOException dsl_e) {
            System.err.println("Error while start printing on port " + strc_lpd_host + ":" + imc_lpd_port);
            return -23;
        }
        return 0;
    }

    public int m_lpr_send_data(byte[] byrl_databuffer, int imm_offset, int imm_length) {
        try {
            // There is no flush here; a return of 0 means only that the bytes were accepted by the
            // buffer.
            dsc_lpr_os.write(byrl_databuffer, imm_offset, imm_length);
        } catch (IOException dsl_e) {
            System.err.println("Error while sending data on port " + strc_lpd_host + ":" + imc_lpd_port);
            return -35;
        }
        return 0;
    }

    private int m_lpr_close() {
        try {
            // Closing the buffered stream pushes out any remaining data before the socket is
            // closed.
            // after a failed open there is no stream or connection to close
            if (dsc_lpr_os != null) dsc_lpr_os.close();
            if (dsc_lpr_connection != null) dsc_lpr_connection.close();
        } catch (IOException dsl_e) {
            // Close returns -99 on failure, but m_async_close ignores the result and always
            // reports 0.
            return -99;
        }

        return 0;
    }
}
