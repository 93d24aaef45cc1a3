/*
 * Submits a print job to a line printer daemon over TCP using the LPR/LPD receive-job exchange.
 * Open connects, sends the receive-job command for the queue, then sends a control file naming the
 * user, host and data file, and waits for a zero acknowledgement byte after each step. The data
 * file is sent in one of three modes. Mode 0 caches every write and sends it with its exact total
 * length at close. Modes 1 and 2 send a data-file header at open with a fixed length string,
 * stream each write immediately, and end with a zero byte at close.
 */
package hob.print.impl;

import hob.cuc.c_databuffer;
import hob.cuc.c_iotools;
import hob.print.i_printer_listener;
import hob.tools.PrnInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class c_lpdprint extends ca_printer
{
	
	// CONSTANT VALUES (CODES) AS DEFINED IN LPR/LPD PROTOCOL
	private static final byte		BYC_LPR_SERVICE_PRINT = 2;
	private static final byte		BYC_LPR_SEND_DATA = 3;
		
	/**
	 * Host and user names are fixed strings that appear in the control file and in both file
	 * names.
	 */
	private final String	strc_lpr_host = "HOB-CLIENT";
	private final String strc_lpr_user = "HOB-USER";
	private String	strc_lpd_host = "localhost";
	private String	strc_lpd_queue = "";
	/**
	 * Default remote port for the daemon connection, written in hexadecimal; option 44 or a
	 * PrnInfo replaces it.
	 */
	private int imc_lpd_port = 0x203;
	
	// local port to bind to (0 = any, 721 = first free port of 721..731)
	private int imc_lpr_port = 0;
	/**
	 * Embedded with the host name in both the control file name "cfA..." and the data file name
	 * "dfA...", so the two files of one job share the same suffix.
	 */
	private final String strc_job_number = "001";
	/**
	 * Selects how data is sent: 0 caches until close, 1 and 2 stream; any other value makes open
	 * fail.
	 */
	private int imc_lpr_mode = 0;
	
	// DATABUFFER (FOR LPR MODE 0)
	// contains the complete data until the print job is closed, sending them in non-preemtive mode
	private ArrayList<c_databuffer> dsc_queued_data; 	// contains all data of print job
	/**
	 * Running byte total of the cached buffers, sent as the decimal length in the data-file header
	 * at close.
	 */
	private int imc_print_job_size;						// size of print job
	
	// SOCKET CONNECTION - lpd protocol
	private Socket dsc_lpr_connection;
	private DataInputStream dsc_lpr_is;
	private BufferedOutputStream dsc_lpr_os;
		
	public c_lpdprint (i_printer_listener dsl_listener)
	{
		super (dsl_listener);
	}
	
	public void m_set_option (int imm_opt, Object dsl_val)
	{
		switch (imm_opt)
		{	
			case 42:
				strc_lpd_host = (String)dsl_val;
				break;
			
			case 44:
				imc_lpd_port = (int)dsl_val;
				break;

			case 41:
				imc_lpr_port = (int)dsl_val;
				break;
				
			case 45:
				imc_lpr_mode = (int)dsl_val;
				break;

			case 43:
				strc_lpd_queue = (String)dsl_val;
				break;
			// A PrnInfo sets all five connection fields at once, including the mode.
			case 48:
			    PrnInfo prn_info = (PrnInfo) dsl_val; 
				imc_lpr_port = prn_info.locIPPort;
				strc_lpd_host = new String(prn_info.ipAdr);
				strc_lpd_queue = new String(prn_info.queue);
				imc_lpd_port = prn_info.ipPort;
				imc_lpr_mode = prn_info.mode;
				break;
			default:
				break;
		}
		
	}
	
	protected void m_async_open (Object umm_userasync)
	{
		switch (imc_lpr_mode)
		{
			// opens lpr job; data are collected and sent with their length at close (non-preemtive)
			case 0:
	
				// Each helper returns 0 on success, and the first nonzero result breaks out to the
				// shared cleanup below the switch.
				if (m_lpr_connect() != 0) break;
				if (m_lpr_send_control() != 0) break;
			
				// A fresh cache is created for each job, so data from an earlier job is never
				// resent.
				dsc_queued_data = new ArrayList<c_databuffer>();
				imc_print_job_size = 0;
				
				m_open_done (0, umm_userasync);
				return;
				
			// opens lpr job in preemtive mode and sends data file header with length 0
			case 1:

				if (m_lpr_connect() != 0) break;
				if (m_lpr_send_control() != 0) break;
				if (m_lpr_send_data_header("0")	!= 0) break;
				
				m_open_done (0, umm_userasync);
				return;
			
			// opens lpr job in preemtive mode and sends data file header with a very large length
			case 2:

				if (m_lpr_connect() != 0) break;
				if (m_lpr_send_control() != 0) break;
				// The length string is a fixed large decimal count; the zero byte written at close
				// marks where the data actually ends.
				if (m_lpr_send_data_header("125899906843000") != 0) break;
				
				m_open_done (0, umm_userasync);
				return;
				
			default:
		} // end of switch
		// Reached after any failed step or an unknown mode; closes whatever was opened before
		// reporting the failure.
		m_lpr_close();
		m_open_done (-2147467259, umm_userasync);
	}		
	
	protected void m_async_write (byte[] byrl_dat, int imm_datoff, int imm_datlen, Object umm_userasync)
	{
		// Every mode except 0 takes the default branch, so in modes 1 and 2 writes go straight
		// into the socket buffer.
		switch (imc_lpr_mode)
		{
			// pre emtive: send data file immediately
			default:
				if (m_lpr_send_data (byrl_dat, imm_datoff, imm_datlen)!= 0)
				{	
	    	    	m_write_done (-2147467260, umm_userasync);
					return;
				}
				break;
			// non preemtive: cache data until the job is closed
			case 0:
				// caching of data to data vector list
				dsc_queued_data.add(new c_databuffer(byrl_dat,imm_datoff,imm_datoff+imm_datlen ));
				imc_print_job_size += imm_datlen; 			// add data size
				break;
		}
		
		m_write_done (0, umm_userasync);
	}
	
	protected void m_async_close (Object umm_userasync)
	{
		
		switch (imc_lpr_mode)
		{
			// non preemtive: send all vector
			case 0:
				// An empty mode 0 job sends no data-file header, so the daemon receives only the
				// control file before the connection closes.
				if (imc_print_job_size > 0)
				{
					// For example, writes of 100, 200 and 50 bytes give the header length "350"; a
					// failed send ends the loop, and the end marker is then written.
					if (m_lpr_send_data_header(Integer.toString(imc_print_job_size)) == 0)
					{	
						for (int imm_vec = 0; imm_vec < dsc_queued_data.size(); imm_vec++)
						{
							c_databuffer dsl_data = dsc_queued_data.get(imm_vec);
							if (m_lpr_send_data (dsl_data.get_data(),
													dsl_data.get_start(), 
													dsl_data.get_length()) 
											!= 0) break;
						}
						
						dsc_queued_data = null;
						m_lpr_eof();
					}
				}
				break;
			// preemtive: end stream with EOF marker
			case 2:
			case 1:
				m_lpr_eof();
				break;
		}
		
		// The connection is closed in every mode, and close reports 0 whatever the sends returned.
		m_lpr_close();
		
		m_close_done (0, umm_userasync);
	}
	
	
	private int m_lpr_connect()
	{
		dsc_lpr_connection = null;
		
		int imm_connect_limit = 10;
		
		// trying to connect up to imm_connect_limit times
		while (--imm_connect_limit >= 0 && dsc_lpr_connection == null)
		{
			// With local port 721 requested, one attempt tries each local port from 721 through
			// 731 in turn; failing on all eleven counts as one of the ten attempts.
			if (imc_lpr_port == 0x2D1)
			{
				for (int port721 = 0x2d1; dsc_lpr_connection == null && port721 <= 0x2DB; ++port721)
				{
					try
					{
						dsc_lpr_connection = new Socket (strc_lpd_host, imc_lpd_port,
								InetAddress.getLocalHost(),
								port721);
					}
					catch (IOException dsl_e)
					{
						dsc_lpr_connection = null;
						if (port721 == 0x2DB) System.err.println ("LPR Connect failed. reason:"+dsl_e);
					}
				}
			}
			else if (imc_lpr_port == 0)
			{
				try
				{
					dsc_lpr_connection = new Socket (strc_lpd_host, imc_lpd_port);
				}
				catch (IOException dsl_e)
				{
					dsc_lpr_connection = null;
					System.err.println ("LPR Connect failed. reason:"+dsl_e);
				}
			}
			else
			{
				try
				{
					dsc_lpr_connection = new Socket (strc_lpd_host, imc_lpd_port,
							InetAddress.getLocalHost(),
							imc_lpr_port);
				}
				catch (IOException dsl_e)
				{
					dsc_lpr_connection = null;
					System.err.println ("LPR Connect failed. reason:"+dsl_e);
				}
			}
			
			// There is no sleep after the last attempt, so ten failures block for about 270
			// seconds in total.
			if (dsc_lpr_connection == null && imm_connect_limit > 0)
			{
				System.err.println("Retrying after 30 seconds");
				try
				{
					Thread.sleep(30000);
				}
				catch (InterruptedException dsl_inex) {		}
			}	
		}
		
		if (dsc_lpr_connection == null)
		{
			System.err.println("LPR Connection failed, no or no more Retries.");
			return -20;
		}
		
		
		try
		{
			dsc_lpr_is = new DataInputStream (dsc_lpr_connection.getInputStream());
			dsc_lpr_os = new BufferedOutputStream (dsc_lpr_connection.getOutputStream());
			// Receive-job command: byte 2, the queue name and a newline; the daemon answers with
			// one byte, and anything other than 0 is treated as a refusal.
			String tmp = Character.toString ((char)BYC_LPR_SERVICE_PRINT)+ strc_lpd_queue + "\n";
			dsc_lpr_os.write (tmp.getBytes(), 0, tmp.length());
			dsc_lpr_os.flush();
			if (dsc_lpr_is.readByte() != 0)
			{
				System.err.println("Error while start printing on queue "+ strc_lpd_queue);
				return -22;
			}
		}
		catch (IOException dsl_e)
		{
			System.err.println("Error while start printing on queue "+ strc_lpd_queue);
			return -23;
		}
				
		return 0;
	}

	public int m_lpr_send_data_header(String strp_job_size)
	{
		try
		{
			// Data-file subcommand: byte 3, the length string, a space and the data file name, for
			// example byte 3 followed by "350 dfA001" and the host name.
			String tmp = Character.toString ((char)BYC_LPR_SEND_DATA)+
					strp_job_size +" dfA" + strc_job_number +
					strc_lpr_host + "\n";
			
			dsc_lpr_os.write (tmp.getBytes(), 0, tmp.length());
			dsc_lpr_os.flush();
			if (dsc_lpr_is.readByte() != 0)
			{
				System.err.println("Error while start sending data file");
				return -31;
			}
		}
		catch (IOException dsl_e)
		{
			System.err.println("Error while start sending data file");
			return -32;
		}
				
		return 0;
	}
	
	private int m_lpr_send_data (byte[] byrl_databuffer, int imm_offset, int imm_length)
	{
		try
		{
			dsc_lpr_os.write (byrl_databuffer, imm_offset, imm_length);
		}
		catch (IOException dsl_e)
		{
			System.err.println("Error while sending data on queue "+ strc_lpd_queue);
			return -35;
		}
				
		return 0;
	}
	
	private int m_lpr_eof()
	{
		try
		{
			// A single zero byte ends the data file; only mode 0, whose header carried the exact
			// length, waits for the daemon's acknowledgement.
			byte[] strl_eof = {0};
			dsc_lpr_os.write (strl_eof, 0, strl_eof.length);
			
			dsc_lpr_os.flush();
			if (imc_lpr_mode == 0)
			{
				if (dsc_lpr_is.readByte() != 0)
				{
					System.err.println("Error while sending data file");
					return -36;
				}
			}
		}
		catch (IOException dsl_e)
		{
			System.err.println("Error while sending data file");
			return -37;
		}
				
		return 0;
	}
	

	private int m_lpr_send_control ()
	{
		// Each control line is a letter, a value and a newline; the total length of these lines is
		// what the subcommand header announces.
		StringBuffer dsl_control = new StringBuffer();
		
		m_add_control (dsl_control, 'P', strc_lpr_user);
		m_add_control (dsl_control, 'l', "dfA" + strc_job_number + strc_lpr_host);
		m_add_control (dsl_control, 'U', "dfA" + strc_job_number + strc_lpr_host);
		m_add_control (dsl_control, 'H', strc_lpr_host);
		
		try
		{
			// Control-file subcommand: the same byte value 2, the control text length, " cfA", the
			// job number and the host. For example, a 60 character control text gives byte 2
			// followed by "60 cfA001" and the host name.
			String tmp = Character.toString ((char)BYC_LPR_SERVICE_PRINT) +
					dsl_control.length() + " cfA" + strc_job_number + strc_lpr_host + "\n";
			
			dsc_lpr_os.write (tmp.getBytes(), 0, tmp.length());
			dsc_lpr_os.flush();
			
			if (dsc_lpr_is.readByte() != 0)
			{
				System.err.println("Error while start sending control file");
				return -41;
			}
			
			
			// The control text is followed by one zero byte, and the daemon must acknowledge both
			// the header and this content.
			tmp = dsl_control.toString() + '\0';
			dsc_lpr_os.write (tmp.getBytes(), 0, tmp.length());
			dsc_lpr_os.flush();
			if (dsc_lpr_is.readByte() != 0)
			{
				System.err.println("Error while sending control file");
				return -42;
			}
		}
		catch (IOException dsl_e)
		{
			System.err.println("Error while sending control file");
			return -43;
		}
				
		return 0;
	}
	
	private static void m_add_control (StringBuffer dsl_strb, char chr_op, Object dsl_val)
	{
		dsl_strb.append (chr_op);
		dsl_strb.append (dsl_val);
		dsl_strb.append (( char ) 0x0A);	// '\n'
	}

	private void m_lpr_close ()
	{
		// Each resource is nulled after closing, so a repeated close, or a close after a failed
		// open, skips what is already gone.
		dsc_queued_data = null;
		
		if (dsc_lpr_os != null)
		{
			c_iotools.close (dsc_lpr_os);
			dsc_lpr_os = null;
		}
		
		if (dsc_lpr_is != null)
		{
			c_iotools.close (dsc_lpr_is);
			dsc_lpr_is = null;
		}
		
		if (dsc_lpr_connection != null)
		{
			c_iotools.close (dsc_lpr_connection);
			dsc_lpr_connection = null;
		}
	}
	
}
