/*
 * Speaks HTTP/1.x to a proxy over streams the caller supplies, handling proxy authentication and
 * reading the response body. The caller sets up the request with the setters and then calls
 * m_connect. Each call writes one request header, parses the reply's status line and headers into
 * a map keyed by lower-cased name, and returns a code: data is ready, credentials are needed for
 * another round, or the connection must be reopened. After a 407 reply the next call resends with
 * a Basic, Digest or NTLM Proxy-Authorization line. m_read_payload then drains the body through a
 * state machine that m_read_header resets.
 */
package hob.cuc.sec;

import hob.cuc.c_databuffer;
import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_datawriter;
import hob.cuc.c_iotools;
import hob.cuc.c_keyvalue_pair;
import hob.tools.HOBException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class dsd_http_client 
{
	/**
	 * Return codes of m_connect. MD_COMPLETE means the connection is to be closed or failed with
	 * an I/O error; the three AUTH codes come from 407 replies.
	 */
	private final static int MD_DATA_OK = 0;
	private final static int MD_AUTH_BASIC_NEEDED = 1;
	private final static int MD_AUTH_NEEDED = 2;
	private final static int MD_COMPLETE = 3;
	private final static int MD_PAGE_NOT_FOUND = 4;
	private final static int MD_AUTH_EXT_NEEDED = 5;

	/**
	 * MC_STATE_NONE sends the plain request; MC_STATE_AUTH adds a Proxy-Authorization line built
	 * from imc_auth_mode and strc_auth_mode_params.
	 */
	private final static int MC_STATE_NONE = 0;
	private final static int MC_STATE_AUTH  = 1;
	
	/**
	 * Scheme picked from the Proxy-Authenticate header; every plain send resets it to
	 * MC_AUTH_NONE, and MC_AUTH_NONE reached in MC_STATE_AUTH makes m_connect throw.
	 */
	private final static int MC_AUTH_NONE = 0;
	private final static int MC_AUTH_BASIC = 1;
	private final static int MC_AUTH_DIGEST = 2;
	private final static int MC_AUTH_NTLM = 3;
	
	/**
	 * Header maps keyed by lower-cased field name; each list keeps the original name and value of
	 * every occurrence in arrival order, so repeated fields survive and are written back one line
	 * each.
	 */
	private final Map<String, List<c_keyvalue_pair<String, String>>> dsc_req_header
															= new TreeMap<String, List<c_keyvalue_pair<String, String>>>();
	private final Map<String, List<c_keyvalue_pair<String, String>>> dsc_resp_header
															= new TreeMap<String, List<c_keyvalue_pair<String, String>>>();
	/**
	 * imc_state persists across m_connect calls. boc_request is true when the next call must send
	 * a request. boc_close_conn, set from the last response, makes the next call return
	 * MD_COMPLETE without sending.
	 */
	private int imc_state;
	private boolean boc_request;
	private boolean boc_close_conn;
	
	// Request Header
	
	private String strc_req_http_method;
	private String strc_req_http_version;
	private String strc_req_uri;
	/**
	 * Request body bytes, read only for Digest qop auth-int, where null hashes as an empty body.
	 */
	private c_databuffer dsc_req_data;
	
	// Response Header
	
	private int imc_status_protocol;
	/**
	 * The code and message are stored only after the whole response header has parsed, so a failed
	 * parse leaves the previous status in place.
	 */
	private int imc_status_code;
	private String strc_status_msg;
	
	// Authentification
	
	private int imc_auth_mode;
	/**
	 * Text after the scheme name in the chosen Proxy-Authenticate value, such as the Digest
	 * parameter list or the NTLM challenge blob.
	 */
	private String strc_auth_mode_params;
	private String strc_auth_user;
	private String strc_auth_password;
	private String strc_auth_domain;
	private String strc_auth_workstation;
	/**
	 * NTLM context kept between authentication rounds so the answer to a challenge comes from the
	 * same context that produced the first message.
	 */
	private c_ntlm dsc_auth_ntlm; 
	
	// Response Data
	
	private final static int MC_RESP_PAYLOAD_NONE = 0;
	/**
	 * Body reader states. NONE picks Content-Length or chunked; CONTENT counts down a fixed
	 * length; CHUNKED_HEADER reads a hex size line; CHUNKED_CONTENT copies a chunk and its closing
	 * line break; EOF follows the zero-size chunk.
	 */
	private final static int MC_RESP_PAYLOAD_CONTENT = 1;
	private final static int MC_RESP_PAYLOAD_CHUNKED_HEADER = 2;
	private final static int MC_RESP_PAYLOAD_CHUNKED_CONTENT = 3;
	private final static int MC_RESP_PAYLOAD_EOF = 4;
	private int imc_resp_payload_state;
	/**
	 * imc_resp_payload_len is the size of the current chunk, used to spot the terminating zero
	 * chunk; imc_resp_payload_rest counts bytes still owed by the body or chunk.
	 */
	private int imc_resp_payload_len;
	private int imc_resp_payload_rest;
	
	public dsd_http_client()
	{
		m_reset();
	}
	
	/**
	 * Restores defaults for a fresh exchange: GET, HTTP/1.1, both header maps emptied and three
	 * default headers added. Credentials, URI, auth mode, close flag and the NTLM context are left
	 * as they were.
	 */
	public void m_reset()
	{
		dsc_req_header.clear();
		dsc_resp_header.clear();
		imc_state = MC_STATE_NONE;
		boc_request = true;
		strc_req_http_method = "GET";
		strc_req_http_version = "HTTP/1.1";
		
		imc_resp_payload_state = MC_RESP_PAYLOAD_NONE;
		
		m_add_request_property("User-agent", "HOB HTTP-Client 1.1");
		m_add_request_property("Connection", "keep-alive");
		m_add_request_property("Proxy-Connection", "keep-alive");
	}
	
	public void m_set_http_method(String p_strHttpMethod)
	{
		strc_req_http_method = p_strHttpMethod;
	}

	public void m_set_uri(String p_strUri)
	{
		strc_req_uri = p_strUri;
	}
	
	/**
	 * Appends rather than replaces, so adding a name already present, including a default from
	 * m_reset, yields two header lines.
	 */
	public void m_add_request_property(String p_strKey, String p_strValue)
	{
		m_add_header(dsc_req_header, p_strKey, p_strValue);
	}
	
	public void m_set_user(String p_strUser)
	{
		strc_auth_user = p_strUser;
	}
	
	public void m_set_password(String p_strPassword)
	{
		strc_auth_password = p_strPassword;
	}
	
	public void m_set_domain(String p_strDomain)
	{
		strc_auth_domain = p_strDomain;
	}
	
	public void m_set_workstation(String p_strWorkstation)
	{
		strc_auth_workstation = p_strWorkstation;
	}

	public int m_get_http_status()
	{
		return imc_status_code;
	}
	
	public String m_get_http_status_message()
	{
		return strc_status_msg;
	}

	/**
	 * Encodes in US-ASCII; String.getBytes replaces characters outside that range with '?', so a
	 * non-ASCII URI or header value is altered rather than rejected.
	 */
	private static byte[] m_header_to_bytes(String p_strHeader) throws HOBException
	{
		try
		{
			byte dsp_bytes[] = p_strHeader.getBytes("US-ASCII");
			
			return dsp_bytes;
		}
		catch (UnsupportedEncodingException p_excException)
		{
			throw new HOBException(4096, "no ascii encoder");
		}
	}

	/**
	 * Parses a decimal integer and is also used for Content-Length; non-numeric input such as
	 * "2OO" becomes HOBException 4097.
	 */
	private static int m_parse_status_code(String p_strStatusCode) throws HOBException
	{
		try
		{
			int imp_status_code = Integer.parseInt(p_strStatusCode);
			
			return imp_status_code; 
		}
		catch (NumberFormatException p_excNumberFormatException)
		{
			throw new HOBException(4097, "bad HTTP status " + p_strStatusCode);
		}
	}

	/**
	 * Reads byte by byte up to and including '\n', mapping each byte to the char of the same
	 * value, then strips either "\r\n" or a lone "\n". A blank line therefore yields an empty
	 * result, and end of stream before a newline throws IOException even midway through a line.
	 */
	private static String m_read_line(InputStream p_dsInputStream) throws IOException
	{
		StringBuffer dsp_line = new StringBuffer();

		for (;;)
		{
			int imp_ch = p_dsInputStream.read();

			if (imp_ch < 0)
			{
				throw new IOException("EOF reached");
			}
			
			dsp_line.append((char) imp_ch);
			
			boolean bop_end = false;
			switch ((char) imp_ch)
			{
			case '\n':
				bop_end = true;
			}
			
			if (bop_end)
			{
				break;
			}
		}

		String strp_line = dsp_line.toString();
		int imp_len = strp_line.length();
		boolean bop_crlf = strp_line.endsWith("\r\n");
		String strp_ret;
		if (bop_crlf)
		{
			strp_ret = strp_line.substring(0, imp_len - 2);
		} else
		{
			strp_ret = strp_line.substring(0, imp_len - 1);
		}
		
		return strp_ret;
	}

	/**
	 * Returns the list for the lower-cased name, creating and storing an empty one on first use;
	 * lookups must therefore use lower-case keys.
	 */
	private static List<c_keyvalue_pair<String, String>> m_create_header(Map<String, List<c_keyvalue_pair<String, String>>> p_dsHeaderMap, String p_strName)
	{
		String strp_name_lower = c_datahelper.to_lower(p_strName);
		List<c_keyvalue_pair<String, String>> dsp_list = p_dsHeaderMap.get(strp_name_lower);
		
		if (dsp_list == null)
		{
			dsp_list = new ArrayList<c_keyvalue_pair<String, String>>();
			p_dsHeaderMap.put(strp_name_lower, dsp_list);
		}
		
		return dsp_list;
	}

	private static List<c_keyvalue_pair<String, String>> m_add_header(Map<String, List<c_keyvalue_pair<String, String>>> p_dsHeaderMap, String p_strName, String p_strValue)
	{
		List<c_keyvalue_pair<String, String>> dsp_list = m_create_header(p_dsHeaderMap, p_strName);
		
		// The pair keeps the caller's spelling of the name, which is what m_create_request_header
		// writes out.
		c_keyvalue_pair<String, String> dsp_pair = new c_keyvalue_pair<String, String>(p_strName, p_strValue);
		
		dsp_list.add(dsp_pair);
		
		return dsp_list;
	}

	/**
	 * Splits the status line at its first two spaces into version, code and message: "HTTP/1.1 407
	 * Proxy Authentication Required" gives protocol 1, code 407 and message "Proxy Authentication
	 * Required". Fewer than two spaces, another version or a non-numeric code throws HOBException
	 * 4097.
	 */
	private int m_read_header(InputStream p_dsInputStream) throws IOException, HOBException
	{
		String strp_line = m_read_line(p_dsInputStream);
		
		int imp_pos = strp_line.indexOf(' ');
		if (imp_pos < 0)
		{
			throw new HOBException(4097, "bad HTTP status " + strp_line);
		}
		
		String strp_protocol_version = strp_line.substring(0, imp_pos);
		if (strp_protocol_version.equals("HTTP/1.0"))
		{
			imc_status_protocol = 0;
		} else if (strp_protocol_version.equals("HTTP/1.1")) 
		{
			imc_status_protocol = 1;
		} else
		{
			throw new HOBException(4097, "unsupported HTTP version " + strp_protocol_version);
		}
		
		int imp_pos_new = strp_line.indexOf(' ', imp_pos + 1);
		if (imp_pos_new < 0)
		{
			throw new HOBException(4097, "bad HTTP status " + strp_line);
		}
		
		int imp_status_code = m_parse_status_code(strp_line.substring(imp_pos + 1, imp_pos_new));
		String strp_status_msg = strp_line.substring(imp_pos_new + 1);
		
		// Headers of the previous response are dropped only once the status line has been
		// accepted.
		dsc_resp_header.clear();
		for (;;) 
		{
			strp_line = m_read_line(p_dsInputStream);
			
			// The blank line ends the header, leaving the stream at the first body byte.
			if (strp_line.length() == 0)
			{
				break;
			}
			
			imp_pos = strp_line.indexOf(':');
			if (imp_pos < 0)
			{
				throw new HOBException(4097, "bad HTTP header " + strp_line);
			}
			
			String strp_name = strp_line.substring(0, imp_pos);
			// The value follows the colon without its leading white space. "Connection: close"
			// and "Connection:close" give "close", "Name:" gives "".
			String strp_value = strp_line.substring(imp_pos + 1).replaceFirst("^[ \t]+", "");
			
			m_add_header(dsc_resp_header, strp_name, strp_value);
		}
		
		imc_status_code = imp_status_code;
		strc_status_msg = strp_status_msg;
		// Resetting the payload state makes the next m_read_payload look at this response's
		// Content-Length and Transfer-Encoding again.
		imc_resp_payload_state = MC_RESP_PAYLOAD_NONE;
		
		return imc_status_code;
	}
	
	/**
	 * Looks up an exact key, so callers pass lower-case names. It returns null when the field is
	 * absent and throws when it occurred more than once; a stored list is never empty because
	 * m_add_header adds right after creating it.
	 */
	private String m_get_unique_field(String p_strName) throws HOBException
	{
		List<c_keyvalue_pair<String, String>> dsp_list = dsc_resp_header.get(p_strName);
		if (dsp_list == null)
		{
			return null;
		}
		
		if (dsp_list.size() > 1)
		{
			throw new HOBException(4097, "duplicate HTTP header field " + p_strName);
		}
		
		String strp_value = dsp_list.get(0).get_value();

		return strp_value;
	}

	/**
	 * Copies min(rest, len) bytes with read_fully and lowers imc_resp_payload_rest. One pass uses
	 * up either the request or the remainder: rest 3000 with len 1024 reads 1024 and leaves 1976.
	 * Returns the count copied, 0 if either was 0.
	 */
	private int m_read_payload2(InputStream p_dsInputStream, byte p_aryBytes[], int p_imIdx, int p_imLen) throws IOException
	{
		int imp_start = p_imIdx;
		int imp_rest = imc_resp_payload_rest;
	
		while (imp_rest > 0 && p_imLen > 0)
		{
			int imp_tosize = imp_rest;
			
			if (imp_tosize > p_imLen)
			{
				imp_tosize = p_imLen;
			}
			
			c_iotools.read_fully(p_dsInputStream, p_aryBytes, p_imIdx,  imp_tosize);
			
			p_imIdx += imp_tosize;
			p_imLen -= imp_tosize;
			imp_rest -= imp_tosize;
		}

		imc_resp_payload_rest = imp_rest;
		
		return p_imIdx - imp_start;
	}
		
	/**
	 * Drains the whole body into the output stream in 1024-byte pieces until m_read_payload
	 * reports -1; it must follow a response header read from the same input stream.
	 */
	public void m_read_payload(InputStream p_dsInputStream, OutputStream p_dsOutputStream) throws IOException, HOBException
	{
		byte dsp_param[] = new byte[1024];
		
		for (;;)
		{
			int imp_len = m_read_payload(p_dsInputStream, dsp_param, 0, dsp_param.length);
			
			if (imp_len < 0)
			{
				break;
			}
			
			p_dsOutputStream.write(dsp_param, 0, imp_len);
		} 
	}
	
	/**
	 * Returns the number of bytes placed at p_imIdx, or -1 at end of body. The loop repeats only
	 * on state changes that read no data, so each call copies from at most one chunk.
	 */
	public int m_read_payload(InputStream p_dsInputStream, byte p_aryBytes[], int p_imIdx, int p_imLen) throws HOBException, IOException
	{
		for (;;)
		{
			switch (imc_resp_payload_state)
			{
			case MC_RESP_PAYLOAD_NONE:
				// Content-Length wins when both fields are present; with neither, end of body is
				// reported at once without reading.
				String strp_length = m_get_unique_field("content-length");
				if (strp_length != null)
				{
					imc_resp_payload_rest = m_parse_status_code(strp_length);
					imc_resp_payload_state = MC_RESP_PAYLOAD_CONTENT;
					continue;
				}
				
				String strp_encoding = m_get_unique_field("transfer-encoding");
				if (strp_encoding == null)
				{
					return -1;
				} else if (strp_encoding.equalsIgnoreCase("chunked"))
				{
					imc_resp_payload_state = MC_RESP_PAYLOAD_CHUNKED_HEADER;
					continue;
				} else
				{
					throw new HOBException(4097, "unsupported transfer-encoding " + strp_encoding);
				}
				
			case MC_RESP_PAYLOAD_CONTENT:
				// A length of 0 ends the body immediately, and once the count reaches 0 later
				// calls keep returning -1.
				if (imc_resp_payload_rest <= 0)
				{
					return -1;
				}
				
				return m_read_payload2(p_dsInputStream, p_aryBytes, p_imIdx, p_imLen);

			case MC_RESP_PAYLOAD_CHUNKED_HEADER:
				String strp_line = m_read_line(p_dsInputStream);
				// The size line is hex, so "1a" gives 26 bytes; a line that is not hex throws
				// NumberFormatException out of this method.
				int imp_len = Integer.parseInt(strp_line, 16);

				imc_resp_payload_len = imp_len;
				imc_resp_payload_rest = imp_len;
				imc_resp_payload_state = MC_RESP_PAYLOAD_CHUNKED_CONTENT;
				
				continue;
				
			case MC_RESP_PAYLOAD_CHUNKED_CONTENT:
				int imp_read = m_read_payload2(p_dsInputStream, p_aryBytes, p_imIdx, p_imLen);
				
				// Partial chunk: return now and continue the same chunk on the next call.
				if (imc_resp_payload_rest > 0)
				{
					return imp_read;
				}
				
				// The line break that closes the chunk data must come next and reads as an empty
				// line.
				strp_line = m_read_line(p_dsInputStream);
				
				if (strp_line.length() != 0)
				{
					throw new HOBException(4097, "bad chunked encoding");
				}
				
				// A non-zero chunk size means another size line follows.
				if (imc_resp_payload_len > 0)
				{
					imc_resp_payload_state = MC_RESP_PAYLOAD_CHUNKED_HEADER;
					return imp_read;
				}
				
				// a zero-length chunk terminates the body
				imc_resp_payload_state = MC_RESP_PAYLOAD_EOF;
				
				if (imp_read > 0)
				{
					return imp_read;
				}
				
				// The zero-size chunk carries no data, so the loop moves on to EOF and reports -1.
				continue;
				
			case MC_RESP_PAYLOAD_EOF:
				return -1;
			}
		}
	}
	
	/**
	 * Writes the request line and every stored header as "Name:value" with no space after the
	 * colon. Headers come out in lower-cased-name order of the TreeMap, not insertion order. The
	 * blank line that ends the header is left to the caller so an authorization line can be added
	 * first.
	 */
	private void m_create_request_header(StringWriter p_dsWriter)
	{
		p_dsWriter.write(strc_req_http_method + " " + strc_req_uri + " " + strc_req_http_version + "\r\n");

		for (List<c_keyvalue_pair<String, String>> dsp_list: dsc_req_header.values())
		{
			for (c_keyvalue_pair<String, String> dsp_map: dsp_list)
			{
				String strp_key = dsp_map.get_key();
				String strp_value = dsp_map.get_value();
				
				p_dsWriter.write(strp_key + ":" + strp_value + "\r\n");
			}
		}
	}
	
	/**
	 * Performs one round of the exchange per call. If the last response asked to close, it returns
	 * MD_COMPLETE without writing. Otherwise it writes the request, reads the response header and
	 * maps the status: 200 gives MD_DATA_OK, 407 prepares authentication for the next call,
	 * anything else gives MD_PAGE_NOT_FOUND. Any body is left on the stream for m_read_payload.
	 */
	public int m_connect(InputStream p_dsInputStream, OutputStream p_dsOutputStream) throws HOBException
	{
		try 
		{
	    	// The loop body runs at most once because boc_request is cleared after the send; it is
	    	// set again after the response so that the next call sends.
	    	while (boc_request)
	    	{
	    		if (boc_close_conn)
	    		{
	    			boc_close_conn = false;
	    			return MD_COMPLETE;
	    		}
	    		
	    		switch (imc_state)
	    		{
	    		case MC_STATE_NONE: 
					imc_auth_mode = MC_AUTH_NONE;
					boc_close_conn = false;
					StringWriter dsp_writer = new StringWriter();
					m_create_request_header(dsp_writer);
					dsp_writer.write("\r\n");
					p_dsOutputStream.write(m_header_to_bytes(dsp_writer.toString()));
					break;
					
	    		case MC_STATE_AUTH:
					dsp_writer = new StringWriter();
					m_create_request_header(dsp_writer);
					String strp_params = strc_auth_mode_params;
					String strp_mode;
					switch (imc_auth_mode)
					{
					case MC_AUTH_BASIC:
						String strp_token = m_auth_basic(strp_params);
						strp_mode = "Basic " + strp_token;
						break;
					case MC_AUTH_DIGEST:
						strp_token = m_auth_digest(strp_params);
						strp_mode = "Digest " + strp_token;
						break;
					case MC_AUTH_NTLM:
						strp_token = m_auth_ntlm(strp_params);
						strp_mode = "NTLM " + strp_token;
						break;
					default:
						throw new HOBException(4096, "bad authentication mode " + imc_auth_mode);
					}
					
					dsp_writer.write("Proxy-Authorization: " + strp_mode + "\r\n");
					dsp_writer.write("\r\n");
					p_dsOutputStream.write(m_header_to_bytes(dsp_writer.toString()));
					break;
					
				default:
					throw new HOBException(4096, "bad state");
	    		}
	    		
	    		boc_request = false;
	    	}

	    	int imp_resp_header = m_read_header(p_dsInputStream);
	    	
			// Proxy-Connection takes precedence over Connection. Only "close", in any case, marks
			// the connection for closing, and a repeated field throws.
			String strp_conn = m_get_unique_field("proxy-connection");
			if (strp_conn == null)
			{
				strp_conn = m_get_unique_field("connection");
			}
			
			if (strp_conn != null)
			{
				if (strp_conn.equalsIgnoreCase("close"))
				{
					boc_close_conn = true;
				}
			} else if (imc_status_protocol == 0)
			{
				// HTTP/1.0 without connection header closes the connection
				boc_close_conn = true;
			}
	    	
			boc_request = true;
			
			switch (imp_resp_header)
			{
			case 200:
				imc_state = MC_STATE_NONE;
				
				return MD_DATA_OK;
				
    		case 407:
    			// Values are tried in order and the first Basic, Digest or NTLM one is used;
    			// others are skipped. "NTLM abc=" splits at the first space into scheme "NTLM" and
    			// parameter "abc=".
    			List<c_keyvalue_pair<String, String>> dsp_list = dsc_resp_header.get("proxy-authenticate");
    			if (dsp_list == null)
    			{
    				throw new HOBException(4098, "no proxy-authenticate tag");
    			}
    			
    			boolean bop_param = false;
    			
    			for (c_keyvalue_pair<String, String> dsp_map: dsp_list)
    			{
    				String strp_authenticate = dsp_map.get_value();
    				String strp_param = "";
    				
    				int imp_pos = strp_authenticate.indexOf(' ');
    				if (imp_pos >= 0)
    				{
    					strp_param = strp_authenticate.substring(imp_pos + 1);
    					strp_authenticate = strp_authenticate.substring(0, imp_pos);
    				}
    				
    				if (strp_authenticate.equalsIgnoreCase("basic"))
    				{
    					imc_auth_mode = MC_AUTH_BASIC;
    					strc_auth_mode_params = strp_param;
    				} else if (strp_authenticate.equalsIgnoreCase("digest"))
    				{
    					imc_auth_mode = MC_AUTH_DIGEST;
    					strc_auth_mode_params = strp_param;
    				} else if (strp_authenticate.equalsIgnoreCase("ntlm"))
    				{
    					imc_auth_mode = MC_AUTH_NTLM;
    					strc_auth_mode_params = strp_param;
    					
        				// Only an NTLM challenge with a blob marks the extended case, so Basic or
        				// Digest on a later round gives MD_AUTH_NEEDED.
        				bop_param = strp_param.length() > 0;
    				} else
    				{
    					continue;
    				}
    				
					// The return code depends on the state before this reply. The first 407 after
					// a plain request always gives MD_AUTH_BASIC_NEEDED, whatever the scheme. A
					// repeated 407 gives MD_AUTH_NEEDED, or MD_AUTH_EXT_NEEDED for an NTLM
					// challenge with a blob.
					int immp_state = imc_state;
					imc_state = MC_STATE_AUTH;
					
					if (immp_state == MC_STATE_NONE)
					{
						return MD_AUTH_BASIC_NEEDED;
					} else if (!bop_param)
					{
						return MD_AUTH_NEEDED;
					} else
					{
						return MD_AUTH_EXT_NEEDED;
					}
    			}
    			
				// Reached when no offered scheme is supported.
				throw new HOBException(4098, "no authenticate method supported");
    			
			default:
				imc_state = MC_STATE_NONE;
    			
    			return MD_PAGE_NOT_FOUND;
			}
	    	
		} catch (HOBException p_excHOBException)
		{
			// boc_request is restored so a retry sends a fresh request.
			boc_request = true;
			throw p_excHOBException;
		} catch (IOException p_excIOException)
		{
			// An I/O failure is reported as MD_COMPLETE with the close flag cleared, so the next
			// call sends at once.
			p_excIOException.printStackTrace();
			boc_request = true;
			boc_close_conn = false;
			return MD_COMPLETE;
		}
	}

	/**
	 * Builds one parameter from the slice between begin and end. Without '=' the untrimmed slice
	 * becomes the key with a null value. Otherwise name and value are trimmed and one quote is
	 * removed from each end of the value, so ` realm="proxy"` gives ("realm", "proxy").
	 */
	private static c_keyvalue_pair<String, String> m_make_pair(String p_strInput, int p_imBegin, int p_imEqual, int p_imEnd)
	{
		if (p_imEqual < 0)
		{
			String strp_value = p_strInput.substring(p_imBegin, p_imEnd);
			
			return new c_keyvalue_pair<String, String>(strp_value, null);
		}

		String strp_name = p_strInput.substring(p_imBegin, p_imEqual).trim();
		String strp_value = p_strInput.substring(p_imEqual + 1, p_imEnd).trim();
		
		if (strp_value.startsWith("\""))
		{
			strp_value = strp_value.substring(1);
		}
		
		if (strp_value.endsWith("\""))
		{
			strp_value = strp_value.substring(0, strp_value.length() - 1);
		}
		
		return new c_keyvalue_pair<String, String>(strp_name, strp_value);
	}
	
	/**
	 * Splits a comma-separated challenge into a map, ignoring commas and '=' inside double quotes
	 * and using the last '=' outside quotes in each item. `realm="a,b", nonce="x"` gives realm to
	 * a,b and nonce to x; a later duplicate key overwrites an earlier one.
	 */
	private static Map<String, String> m_parse_params(String p_strMap)
	{
		Map<String, String> dsp_map = new TreeMap<String, String>();

		final int MC_READ_TEXT = 0;
		final int MC_READ_QUOTE = 1;

		int imp_mode = MC_READ_TEXT;
		int imp_begin = 0;
		int imp_equal = -1;
		int imp_end = p_strMap.length();

		for (int imp_i = 0; imp_i < imp_end; ++imp_i)
		{
			char chp_ch = p_strMap.charAt(imp_i);
			
			switch (imp_mode)
			{
			case MC_READ_TEXT:
				switch (chp_ch)
				{
				case '"':
					imp_mode = MC_READ_QUOTE;
					break;
					
				case ',':
					c_keyvalue_pair<String, String> dsp_pair = m_make_pair(p_strMap, imp_begin, imp_equal, imp_i);
					dsp_map.put(dsp_pair.get_key(), dsp_pair.get_value());
					imp_begin = imp_i + 1;
					imp_equal = -1;
					break;
					
				case '=':
					imp_equal = imp_i;
					break;
				}
				break;
				
			case MC_READ_QUOTE:
				switch (chp_ch)
				{
				case '"':
					imp_mode = MC_READ_TEXT;
					break;
				}
				break;
			}
		}
		
		c_keyvalue_pair<String, String> dsp_pair = m_make_pair(p_strMap, imp_begin, imp_equal, imp_end);
		dsp_map.put(dsp_pair.get_key(), dsp_pair.get_value());		// add last to map
		
		return dsp_map;
	}
	
	/**
	 * Joins items with ", " and no leading separator.
	 */
	private static void m_append_list(StringBuffer p_dsBuffer, String p_strText)
	{
		if (p_dsBuffer.length() > 0)
		{
			p_dsBuffer.append(", ");
		}
		
		p_dsBuffer.append(p_strText);
	}

	/**
	 * Wraps text in double quotes; no escaping is done, so text containing a quote is rejected
	 * with HOBException 4099.
	 */
	private static String m_quote(String p_strText) throws HOBException
	{
		if (p_strText.indexOf('"') >= 0)
		{
			throw new HOBException(4099, "invalid quote input " + p_strText);
		}
		
		return "\"" + p_strText + "\"";
	}

	/**
	 * Returns Base64 of the UTF-8 bytes of "user:password", so user "u" and password "p" give
	 * "dTpw". The challenge parameters are not used.
	 */
	private String m_auth_basic(String p_strParams) throws HOBException 
	{
		if (strc_auth_user == null)
		{
			throw new HOBException(4100, "basic - no user specified");
		}
		
		if (strc_auth_password == null)
		{
			throw new HOBException(4100, "basic - no password specified");
		}

		byte dsp_response[] = c_datahelper.get_bytes_utf8(strc_auth_user + ":" + strc_auth_password);
		String strp_response = c_datahelper.write_base64_string(dsp_response, 0, dsp_response.length);	// BASE64

		return strp_response;
	}
	
	/**
	 * Builds the Digest parameter list. HA1 hashes user, realm and password, re-hashed with nonce
	 * and cnonce for md5-sess. HA2 hashes method and URI, plus the body hash for auth-int. The
	 * response hashes HA1, nonce, the qop fields when a qop was chosen, and HA2, joined with ':',
	 * each hash hex-encoded before reuse. Missing credentials, URI, nonce or realm, or an
	 * unsupported algorithm or qop, throws HOBException 4100.
	 */
	private String m_auth_digest(String p_strParams) throws HOBException 
	{
		Map<String, String> dsp_map = m_parse_params(p_strParams);
		
		if (strc_auth_user == null)
		{
			throw new HOBException(4100, "digest - no user specified");
		}
		
		if (strc_auth_password == null)
		{
			throw new HOBException(4100, "digest - no password specified");
		}
		
		if (strc_req_uri == null)
		{
			throw new HOBException(4100, "digest - no URI specified");
		}
		
		if (strc_req_uri == null)
		{
			throw new HOBException(4100, "digest - no method specified");
		}

		String strp_nonce = dsp_map.get("nonce");
		
		if (strp_nonce == null)
		{
			throw new HOBException(4100, "digest - missing 'nonce' property");
		}
		
		String strp_realm = dsp_map.get("realm");
		
		if (strp_realm == null)
		{
			throw new HOBException(4100, "digest - missing 'realm' property");
		}

		String strp_algorithm = dsp_map.get("algorithm");
		
		if (strp_algorithm != null && !(strp_algorithm.equalsIgnoreCase("md5") || strp_algorithm.equalsIgnoreCase("md5-sess"))) 
		{
			throw new HOBException(4100, "digest - unsupported algorithm '" + strp_algorithm + "'");
		}
		
		String strp_opaque = dsp_map.get("opaque");
		
		String strp_qop_all = dsp_map.get("qop");
		String strp_qop = null;
		String strp_cnonce = null;
		String strp_nc = null;
		
		final String MC_AUTH = "auth";
		final String MC_AUTH_INT = "auth-int";

		// hex hash of the request body for auth-int
		String strp_hex_data = "";
		
		i_hashalgorithm dsp_hash = c_crypto.create_hash_algorithm(1);
		
		// The first listed qop that exactly equals "auth" or "auth-int" is chosen, and only then
		// are a random 64-byte cnonce and the fixed count 00000001 made. Without a qop field, the
		// form without nc and cnonce is used.
		if (strp_qop_all != null)
		{
			String dsp_qop[] = c_datahelper.split_string(strp_qop_all, ',');
			
			for (String dsp_qop_item: dsp_qop)
			{
				if (dsp_qop_item.equals(MC_AUTH))
				{
					strp_qop = MC_AUTH;
				} else if (dsp_qop_item.equals(MC_AUTH_INT))
				{
					dsp_hash.hash_init();
					
					c_databuffer dsp_req_data = dsc_req_data;
					
					if (dsp_req_data != null)
					{
						dsp_hash.hash_update(dsp_req_data.get_data(), dsp_req_data.get_start(), dsp_req_data.get_length());
					}
					
					byte dsp_hash_result[] = dsp_hash.hash_final();
					
					strp_hex_data = c_datahelper.to_hex_string(dsp_hash_result);
						
					strp_qop = MC_AUTH_INT;
				} else
				{
					continue;
				}
				
				byte dsp_cnonce[] = new byte[64];
				c_crypto.get_random_bytes(dsp_cnonce, 0, dsp_cnonce.length);
				
				strp_cnonce = c_datahelper.write_base64_string(dsp_cnonce, 0, dsp_cnonce.length);
				strp_nc = "00000001";
				
				break;
			}
			
			if (strp_qop == null)
			{
				throw new HOBException(4100, "unsupported digest qop '" + strp_qop_all + "'");
			}
		}
		
		dsp_hash.hash_init();
		
		m_hash_string(dsp_hash, strc_auth_user);
		m_hash_string(dsp_hash, ":");
		m_hash_string(dsp_hash, strp_realm);
		m_hash_string(dsp_hash, ":");
		m_hash_string(dsp_hash, strc_auth_password);
		
		byte dsp_hash_ha1[] = dsp_hash.hash_final();
		
		if (strp_algorithm != null && strp_algorithm.equalsIgnoreCase("md5-sess")) 
		{
			dsp_hash.hash_init();
			m_hash_string(dsp_hash, c_datahelper.to_hex_string(dsp_hash_ha1));
			
			m_hash_string(dsp_hash, ":");
			m_hash_string(dsp_hash, strp_nonce);
			m_hash_string(dsp_hash, ":");
			m_hash_string(dsp_hash, strp_cnonce);
			
			// The session HA1 is written over the first HA1 array, which keeps the hash length.
			dsp_hash.hash_final(dsp_hash_ha1, 0);
		}
		
		String strp_ha1 = c_datahelper.to_hex_string(dsp_hash_ha1);
		
		dsp_hash.hash_init();
		
		m_hash_string(dsp_hash, strc_req_http_method);
		m_hash_string(dsp_hash, ":");
		m_hash_string(dsp_hash, strc_req_uri);
		
		if (strp_qop != null && strp_qop.equalsIgnoreCase(MC_AUTH_INT)) 
		{
			m_hash_string(dsp_hash, ":");
			m_hash_string(dsp_hash, strp_hex_data);
		}
		
		byte dsp_hash_ha2[] = dsp_hash.hash_final();
		
		String strp_ha2 = c_datahelper.to_hex_string(dsp_hash_ha2);
		
		dsp_hash.hash_init();
		
		m_hash_string(dsp_hash, strp_ha1);
		m_hash_string(dsp_hash, ":");
		m_hash_string(dsp_hash, strp_nonce);
		m_hash_string(dsp_hash, ":");
		
		if (strp_qop != null && strp_qop.length() != 0) 
		{
			m_hash_string(dsp_hash, strp_nc);
			m_hash_string(dsp_hash, ":");
			m_hash_string(dsp_hash, strp_cnonce);
			m_hash_string(dsp_hash, ":");
			m_hash_string(dsp_hash, strp_qop);
			m_hash_string(dsp_hash, ":");
		}
		
		m_hash_string(dsp_hash, strp_ha2);
		
		byte dsp_hash_response[] = dsp_hash.hash_final();
		
		String strp_response = c_datahelper.to_hex_string(dsp_hash_response);
		
		StringBuffer dsp_params = new StringBuffer();
		
		// Output order is username, realm, nonce and uri, then qop, nc and cnonce when a qop was
		// chosen, then response, then opaque echoed back when the server sent one; every value is
		// quoted.
		m_append_list(dsp_params, "username=" + m_quote(strc_auth_user));
		m_append_list(dsp_params, "realm=" + m_quote(strp_realm));
		m_append_list(dsp_params, "nonce=" + m_quote(strp_nonce));
		m_append_list(dsp_params, "uri=" + m_quote(strc_req_uri));
		
		if (strp_qop != null) 
		{
			m_append_list(dsp_params, "qop=" + m_quote(strp_qop));
			m_append_list(dsp_params, "nc=" + m_quote(strp_nc));
			m_append_list(dsp_params, "cnonce=" + m_quote(strp_cnonce));
		}

		m_append_list(dsp_params, "response=" + m_quote(strp_response));
		
		if (strp_opaque != null) 
		{
			m_append_list(dsp_params, "opaque=" + m_quote(strp_opaque));
		}
		
		String strp_all_params = dsp_params.toString();
		
		return strp_all_params;
	}
	
	/**
	 * Feeds the UTF-8 bytes of the text into the running hash.
	 */
	private static void m_hash_string(i_hashalgorithm p_dsHash, String p_strText)
	{
		byte dsp_bytes[] = c_datahelper.get_bytes_utf8(p_strText);
		
		p_dsHash.hash_update(dsp_bytes, 0, dsp_bytes.length);
	}
	
	/**
	 * Produces one NTLM token per round. Without a challenge blob, a new context is created and
	 * writes the first message. With a blob, the decoded bytes go to the existing context, or to a
	 * new one if none exists, to answer the challenge. The result is Base64 of what the context
	 * wrote, and an IOException becomes HOBException 4100.
	 */
	private String m_auth_ntlm(String p_strParams) throws HOBException 
	{
		c_datareader dsp_reader = null;
		int imp_size = 0;
		if (p_strParams.length() > 0)
		{
			byte dsp_bytes[] = c_datahelper.read_base64_string(p_strParams);
			dsp_reader = new c_datareader(dsp_bytes, 0, dsp_bytes.length);
			imp_size = dsp_bytes.length;
		}
		
		String strp_domain = strc_auth_domain;
		String strp_workstation = strc_auth_workstation;
		
		if (dsc_auth_ntlm == null || dsp_reader == null)
		{
			dsc_auth_ntlm = new c_ntlm(strc_auth_user, strc_auth_password, strp_domain, strp_workstation, -1, null);
		}
		
		c_datawriter dsp_writer = new c_datawriter(0);
		
		try
		{
			dsc_auth_ntlm.gss_init_sec_context(dsp_reader, imp_size, dsp_writer, 0);
		} catch (IOException p_excIOException)
		{
			throw new HOBException(4100, "NTLM failed", p_excIOException);
		}

		String strp_token = c_datahelper.write_base64_string(dsp_writer.get_data(), dsp_writer.get_start(), dsp_writer.get_length());

		return strp_token;
	}
}
