/*
 * Negotiates a proxy tunnel over an already open stream pair before any application data flows.
 * doSocksHandshaking optionally sends a SOCKS5 method greeting: mode 1 is plain SOCKS5, and mode 2
 * is a variant whose greeting carries url, language, user, password and server strings. It then
 * hands control to m_sockslogin, m_wspradius or m_wspserverselect according to the method the
 * proxy picks, and finally, if a host and port remain, sends a SOCKS5 or SOCKS4 connect request
 * and consumes the reply. Every read goes through readis, which demands exact byte counts, while
 * the nhasn helpers parse and build the length-prefixed integers and UTF-8 strings used by the
 * proxy-specific steps. Credentials and choices made along the way are written back into the
 * caller's option table, and small integer return codes tell the caller how the exchange ended.
 */
package hob.cuc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class c_jssocks
{
    /**
     * Class name handed to every dss_log.error call so that log lines identify their source.
     */
    private static String STR_C = "c_jssocks";

    //=========================================================================
    // l o c a l    f u n c t i o n s
    //=========================================================================

    //-------------------------------------------------------------------------
    private static byte [] readis (InputStream i_is, int i_size)
      throws IOException
    //-------------------------------------------------------------------------
    {
      // Reads exactly i_size bytes or lets read_fully's IOException escape. A negative size, as a
      // corrupt length field could produce, is rejected before anything is allocated, and a size
      // of zero yields an empty array.
      if (i_size<0)
        throw new IOException ("invalid length "+i_size);
      final int co_chunk_size=65536;
      if (i_size<=co_chunk_size)
      {
        byte [] rc = new byte [i_size];
        c_iotools.read_fully (i_is, rc, 0, i_size);
        return rc;
      }
      // grow the buffer only as far as data actually arrives
      ByteArrayOutputStream l_bos=new ByteArrayOutputStream (co_chunk_size);
      // Lengths above 64 KiB are read in chunks through this reused array, so 150000 bytes arrive
      // as 65536, 65536 and 18928, and the output stream only ever holds what has been read so
      // far.
      byte [] l_chunk=new byte [co_chunk_size];
      int l_left=i_size;
      while (l_left>0)
      {
        int l_n=Math.min (l_left, co_chunk_size);
        c_iotools.read_fully (i_is, l_chunk, 0, l_n);
        l_bos.write (l_chunk, 0, l_n);
        l_left-=l_n;
      }
      return l_bos.toByteArray ();
    }


    //=========================================================================
    // p u b l i c   f u n c t i o n s
    //=========================================================================

    //-------------------------------------------------------------------------
    public static int doSocksHandshaking (InputStream ir_inputstream,
                                          OutputStream ir_outputstream,
                                          String i_user,
                                          String i_password,
                                          i_socksui ir_input,
                                          Object ip_win,
                                          String i_hostname,
                                          int i_hostport,
                                          int i_m_socks, // 0:normal
                                                         // 1:SOCKS5
                                                         // 2:wspd_socks
                                          String i_url,
                                          Hashtable<String,String> i_options
                                          )
  //-------------------------------------------------------------------------
    throws IOException
    {
      c_const.init_txt ();


      // A missing table is replaced by a private one, so the put calls below need no null checks;
      // in that case the recorded user, password and selection are simply not visible to the
      // caller.
      if (i_options==null)
        i_options=new Hashtable<String,String> ();
      // One 1024-byte scratch buffer is reused, first for the method greeting and later for the
      // connect request.
      byte[] socksCmd=new byte [1024];
      int socksLen=0;
      byte[] socksResponse=null;
      if (i_hostname!=null)
        i_hostname=i_hostname.trim ();

      //
      //do the SOCKS handshaking
      //

      byte[] l_addrvalue=null;

      // Only modes 1 and 2 negotiate an authentication method. Mode 0, and any negative value,
      // goes straight to the request, which is then built as SOCKS4 below.
      if (i_m_socks>0)
      {
        int method=0;

        switch (i_m_socks)
        {
          case 1:
          {
            // Standard SOCKS5 greeting of four bytes: version 5, two offered methods, then
            // username/password (2) and none (0).
            socksCmd [0]=5;
            socksCmd [1]=2; //number of methods
            socksCmd [2]=2; //username/password
            socksCmd [3]=0; //no authentication
            socksLen=4;
          } break;

            //----------------------------------------------------------------
          case 2:
          //----------------------------------------------------------------
          {
            // Mode 2 greeting: version 5 and a 0 byte, then zero-terminated UTF-8 strings (the
            // url, then optional language=, userid=, password= and server= entries), an empty
            // string closing the series, and finally the method list.
            socksCmd [0]=5;
            socksCmd [1]=0;

            int l_dstgsize;

            //
            //destination address
            //

            l_dstgsize=c_datawriter.write_utf8_string (socksCmd,2,i_url);
            // Appends a terminator unless the written text already ends in 0. For url "abc", bytes
            // 2..4 are filled and l_dstgsize becomes 3; byte 4 is 'c', so byte 5 becomes 0 and
            // l_dstgsize becomes 4. An empty url writes nothing and gets a lone 0.
            if (l_dstgsize==0 || socksCmd [2+l_dstgsize-1]!=0)
              socksCmd [2+l_dstgsize++]=0;
            // A value from the options wins over the c_const default, and an empty result leaves
            // out the language entry.
            String str_lang=i_options.get ("WSP_SOCKS_LANGUAGE");
            if (str_lang==null)
              str_lang=c_const.STR_WSPSOCKS_LANGUAGE;
            if ((str_lang!=null)&&(str_lang.length ()>0))
            {
              l_dstgsize+=c_datawriter.write_utf8_string
                          (socksCmd, 2+l_dstgsize,
                           "language="+
                           str_lang
                          );
              if (socksCmd [2+l_dstgsize-1]!=0)
                socksCmd [2+l_dstgsize++]=0;
            }

            if ((i_user!=null)&&(i_user.length ()>0))
            {
              l_dstgsize+=
                  c_datawriter.write_utf8_string
                    (socksCmd, 2+l_dstgsize,
                     "userid="+
                     i_user
                    );
              if (socksCmd [2+l_dstgsize-1]!=0)
                socksCmd [2+l_dstgsize++]=0;

              // The greeting values are mirrored into the options table so the caller can see what
              // was sent.
              i_options.put ("WSP_SOCKS_USER",i_user);
            }
            if ((i_password!=null)&&(i_password.length ()>0))
            {
              l_dstgsize+=
                  c_datawriter.write_utf8_string
                    (socksCmd, 2+l_dstgsize,
                     "password="+
                     i_password
                    );
              if (socksCmd [2+l_dstgsize-1]!=0)
                socksCmd [2+l_dstgsize++]=0;

              i_options.put ("WSP_SOCKS_PASSWORD",i_password);
              // The password is nulled after being placed in the greeting, so m_wspradius later
              // receives null and has to obtain a password through ir_input if the proxy asks for
              // one.
              i_password=null;
            }
            if ((i_hostname!=null)&&(i_hostname.length ()>0))
            {
              l_dstgsize+=
                  c_datawriter.write_utf8_string
                    (socksCmd, 2+l_dstgsize,
                     "server="+
                     i_hostname
                    );
              if (socksCmd [2+l_dstgsize-1]!=0)
                socksCmd [2+l_dstgsize++]=0;

              i_options.put ("WSP_SOCKS_SELECTION",i_hostname);
            }
            // This extra 0 is the empty string that ends the entry series. The method list follows
            // it: a count of 3, then none, 0x83 (handled by m_wspradius) and 0x84 (handled by
            // m_wspserverselect).
            socksCmd [2+l_dstgsize++]=0;

            //
            //go for it
            //

            socksCmd [2+l_dstgsize++]=3;  // number of methods
            socksCmd [2+l_dstgsize++]=0;  // no authentication
            socksCmd [2+l_dstgsize++]=(byte)0x83; // radius
            socksCmd [2+l_dstgsize++]=(byte)0x84; // server selection

            // The total length counts the two leading bytes plus everything written after them.
            socksLen=2+l_dstgsize;
          } break;

            //----------------------------------------------------------------
          default:
          //----------------------------------------------------------------
          {
            // Unknown mode values return 3 before anything is written to the stream.
            return 3;
          }
        }


        //invoke protocol
        ir_outputstream.write (socksCmd, 0, socksLen);
        ir_outputstream.flush ();

        //read response
        socksResponse=readis (ir_inputstream, 2);
        // The selection reply is two bytes, the version and the chosen method. A first byte of 0
        // with 90..93 in the second has the shape of a SOCKS4 reply; 1 is then returned and the
        // rest of that reply is left unread in the stream.
        if ((socksResponse [0]==0)&&(socksResponse [1]>=90)&&(socksResponse [1]<= 93))
          return 1;//more bytes follow
        // 0xff means the proxy accepts none of the offered methods. The i_m_socks>0 test always
        // holds at this point.
        if ((i_m_socks>0)&&
            (socksResponse [1]==(byte)0xff)
            )
        {
          if (c_const.dss_log.is_error_enabled ())
            c_const.dss_log.error (STR_C,
                                   "doSocksHandshaking",
                                   "SOCKS Proxy rejects all authentication methods");
          return 4;
        }
        // The method byte drives a small state machine. Each step returns 0 when finished, a
        // negative code on failure, or another method number (such as 0x84 after a radius step),
        // which makes the loop run that step next.
        method=(socksResponse [1] & 0xff);

        while (method>0)
        {
          switch (method)
          {
            case 2:
            {
              // Username/password login is valid only after a mode 1 greeting, and radius and
              // server selection only after mode 2; a mismatch returns 4.
              if (i_m_socks!=1)
                return 4;
              method=m_sockslogin (ir_inputstream,
                                  ir_outputstream,
                                  i_user,
                                  i_password,      //may be null
                                  ir_input,
                                  ip_win,
                                  i_options
                                 );
              // Any nonzero login result, including the -7 cancel, becomes 6 when the caller
              // supplied a password and 5 otherwise, so the loop never continues after this
              // method.
              if ((method!=0)&&
                  (i_password!=null)
                 )
                return 6;
              if (method!=0)
                return 5;
            } break;

            case 131:
            {
              if (i_m_socks!=2)
                return 4;
              method=m_wspradius (ir_inputstream,
                                  ir_outputstream,
                                  i_user,
                                  i_password,      //may be null
                                  ir_input,
                                  ip_win,
                                  i_options
                                 );
              // Zeroing the port makes the function return 0 after the loop instead of sending a
              // connect request, even when a hostname was given.
              i_hostport=0;
            } break;

            case 132:
            {
              if (i_m_socks!=2)
                return 4;
              method=m_wspserverselect (ir_inputstream,
                                       ir_outputstream,
                                       i_hostname,
                                       ir_input,
                                       ip_win,
                                       i_options
                                      );
              i_hostport=0;
            } break;

            default:
            {
              return 4;
            }
          }
        } //while method>0
        // Step failures come back negative and are returned as positive codes, so -5 from a denied
        // login becomes 5 and -7 from a cancel becomes 7.
        if (method<0)
        {
          int l_rc=-method;
          // Codes 1 and 2 are returned without being logged.
          if (l_rc>2)
          {
            switch (i_m_socks)
            {
              case 1:
              {
                if (c_const.dss_log.is_error_enabled ())
                  c_const.dss_log.error (STR_C,
                                         "doSocksHandshaking",
                                         "SOCKS authentication failed (code="+
                                         l_rc+
                                         ")"
                                        );
              } break;

              case 2:
              {
                if (c_const.dss_log.is_error_enabled ())
                  c_const.dss_log.error (STR_C,
                                         "doSocksHandshaking",
                                         "Web Secure Proxy authentication failed (code="+
                                         l_rc+
                                         ")"
                                        );
              } break;

              default:
              {
              } break;
            }
          }
          return l_rc;
        }
      }


      //
      //request destination
      //

      if (
         ((i_hostname==null)||(i_hostport==0))
         )
        return 0;

      // This point is reached only with a hostname and a nonzero port. get_ipv4_address decides
      // the address form: a null result sends the name itself, otherwise its four bytes are
      // copied.
      l_addrvalue=c_datahelper.get_ipv4_address (i_hostname);
      boolean ldb_socks_resolve=false;

      int l_dstgsize;
      l_dstgsize=0;

      if (i_m_socks>0)
      {
        // SOCKS5 request layout: version, command, reserved 0, address type, address, then the
        // port in two bytes.
        socksCmd [l_dstgsize++]=5; //SOCKS5

        byte l_cmd;
        l_cmd=(byte)1;  //command: connect
        if (ldb_socks_resolve)
        {
          l_cmd=(byte)3;  //command: UDP ASSOCIATE
        } // if (ldb_socks_resolve)
        socksCmd [l_dstgsize++]=(byte)l_cmd;
        socksCmd [l_dstgsize++]=(byte)0;  //reserved

        //
        //destination address
        //

        if (l_addrvalue==null)
        {
          socksCmd [l_dstgsize++]=(byte)3; //] DOMAINNAME

          // The slot for the length byte is reserved first and filled after the name is written,
          // because the UTF-8 length is only known then. The count is capped at 255 to fit one
          // byte, so a 300-byte name is announced as 255 and only 255 of its bytes are sent.
          int l_hnlensizeind=l_dstgsize++;

          int l_hnlength=
              Math.min (c_datawriter.write_utf8_string (socksCmd,
                                                        l_dstgsize,
                                                        i_hostname
                                                       ),
                        255
                       );

          socksCmd [l_hnlensizeind]=(byte)(l_hnlength);
          l_dstgsize+=l_hnlength;
        }
        else
        {
          //] IPV4
          socksCmd [l_dstgsize++]=1;

          System.arraycopy (l_addrvalue,0,socksCmd,l_dstgsize,4);
          l_dstgsize+=4;
        }
        // The port goes out in network byte order: 443 gives 0x01 then 0xBB.
        socksCmd [l_dstgsize++]=(byte)(i_hostport>>>8);
        socksCmd [l_dstgsize++]=(byte)(i_hostport>>>0);
      }
      else
      {
        // Mode 0 and below build a SOCKS4 request, whose user id field must be filled.
        String l_rdvpn_user=i_user;
        if ((i_user==null)||
            (i_user.length ()==0)
           )
        {
          String [] l_up=new String [3]; //username, password, other credentials
          // Flag 1 requests only a user name, and a cancelled dialog returns 7 before anything is
          // sent.
          if (!ir_input.socks_login (c_const.STR_SOCKSLOGIN_MSG,
                                     i_user,
                                     1,
                                     l_up,
                                     ip_win
                                    )
             )
            return 7; //cancelled
          if (
              (l_up [0]!=null)
             )
            l_rdvpn_user=l_up [0];
          if ((l_rdvpn_user==null)||
              (l_rdvpn_user.length ()==0)
             )
          {
            // When the dialog also leaves the name empty, the literal user id JWT is sent.
            l_rdvpn_user="JWT";
          }
        }

        // The user id actually sent is recorded for the caller.
        if (l_rdvpn_user!=null)
          i_options.put ("SOCKSPROXYUSER",l_rdvpn_user);

        // SOCKS4 layout: version 4, command, the port at bytes 2..3, an IPv4 address at 4..7, then
        // the zero-terminated user id.
        socksCmd [l_dstgsize++]=4; //SOCKS4
        socksCmd [l_dstgsize++]=1; //command: connect
        socksCmd [l_dstgsize++]=(byte)(i_hostport>>>8);
        socksCmd [l_dstgsize++]=(byte)(i_hostport>>>0);

        // Skips past the address bytes, which are filled at the end once it is known whether a
        // name or an address is being sent.
        l_dstgsize=8; //bytes 4..7 hold the destination address

        l_dstgsize+=c_datawriter.write_utf8_string (socksCmd,
                                                    l_dstgsize,
                                                    l_rdvpn_user
                                                   );
        socksCmd [l_dstgsize++]=0;

        if (l_addrvalue==null)
        {
          socksCmd [4]=0;
          socksCmd [5]=0;
          socksCmd [6]=0;
          socksCmd [7]=1;
          l_dstgsize+=c_datawriter.write_utf8_string (socksCmd,
                                                      l_dstgsize,
                                                      i_hostname
                                                     );
          socksCmd [l_dstgsize++]=0;
        }
        else
          System.arraycopy (l_addrvalue,0,socksCmd,4,4);
      } // else
      socksLen=l_dstgsize;


      //invoke protocol
      ir_outputstream.write (socksCmd, 0, socksLen);
      ir_outputstream.flush ();

      //read response
      socksResponse=readis (ir_inputstream, 2);

      // Reply version 0 is a SOCKS4 reply. Code 90 means granted, and the remaining six bytes
      // (port and address) are read and discarded so that the stream is positioned after the
      // reply; any other code returns 4.
      if (socksResponse [0]==0)
      {
        if (socksResponse [1]==90)
          readis (ir_inputstream, 6);
        else
          return 4;
      }
      else if (socksResponse [0]==5)
      {
        // SOCKS5 reply: code 0 is success, code 2 returns 5 and anything else returns 4.
        switch (((int)socksResponse [1] & 0xff))
        {
          case 0:
          {
            //read address type as well
            socksResponse=readis (ir_inputstream, 2);
            // After success the reserved byte and the address type are read. The bound address
            // then takes 4 bytes for type 1, a length byte plus the name for type 3, or 16 bytes
            // for type 4. An unknown type returns 4, because the length of the reply cannot be
            // known.
            int l_addrtyp = 0xff & (int)socksResponse [1];
            int l_bindipstartind = 0;
            String b_udpip=null;
            String b_udpport=null;
            switch (l_addrtyp)
            {
              case 1:
              {
                int l_bindsize=4;
                byte []lya_socksResponse=readis (ir_inputstream, l_bindsize);

                b_udpip=c_datahelper.ipv4_address_to_string (lya_socksResponse,
                                                             l_bindipstartind,
                                                             l_bindsize
                                                            );
              } break;

              case 3:
              {
                int l_bindsize_socks;
                // readis yields a signed byte, so the mask on the next line keeps lengths 128..255
                // positive.
                l_bindsize_socks=readis (ir_inputstream, 1) [0];
                int l_bindsize=(l_bindsize_socks & 0x000000ff);
                byte []lya_socksResponse=readis (ir_inputstream, l_bindsize);

                b_udpip=c_datareader.read_singlebyte_string
                          (lya_socksResponse,
                           l_bindipstartind,
                           l_bindsize,
                           l_bindsize
                          );
              } break;

              case 4:
              {
                int l_bindsize=16;
                byte []lya_socksResponse=readis (ir_inputstream, l_bindsize);

                b_udpip=c_datahelper.ipv6_address_to_string (lya_socksResponse,
                                                             l_bindipstartind,
                                                             l_bindsize
                                                            );
              } break;

              default:
              {
                return 4;
              }
            }
            // The bound port is read as well, so every byte of the reply is consumed before
            // returning.
            int lv_reason=c_datareader.read_uint16_be (
              readis (ir_inputstream, 2),
              0,
              2
            );
            b_udpport=String.valueOf (lv_reason);

            if (ldb_socks_resolve)
            { // store udp address
              i_options.put ("_socks5_udp_ip", b_udpip);
              i_options.put ("_socks5_udp_port", b_udpport);
            }
          } break;

          case 2:
          {
            return 5;
          }

          default:
          {
            return 4;
          }
        }
      }

      return 0;//all fine
    }


    //-------------------------------------------------------------------------
    private static int m_sockslogin (InputStream ir_is,
                                     OutputStream ir_os,
                                     String i_u,
                                     String i_p,
                                     i_socksui ir_input,
                                     Object ip_win,
                                     Hashtable<String,String> i_options
                                    )
  //-------------------------------------------------------------------------
    throws IOException
    {
      // Runs the username/password sub-negotiation for SOCKS5 method 2. It returns 0 when the
      // proxy accepts, -5 when it refuses and -7 when no user name is available; in the -7 case a
      // message with empty fields is still written before returning.
      String [] l_up=null;
      // The supplied credentials are used only when both are non-null. Otherwise ir_input is asked
      // with flags 3 (user and password), and a declined prompt leaves l_up null.
      if ((i_u!=null)&&
          (i_p!=null)
         )
      {
        l_up=new String [2]; //username, password
        l_up [0]=i_u;
        l_up [1]=i_p;
      }
      else
      {
        String [] l_up_ext=new String [3]; //username, password, other credentials
        if (ir_input.socks_login (c_const.STR_SOCKSLOGIN_MSG,
                                  i_u,
                                  3,
                                  l_up_ext,
                                  ip_win
                                 )
           )
          l_up=l_up_ext;
      }
      String l_password=null;
      byte [] buffer;
      int ll_bpos;
      int rc;
      if ((l_up!=null)&&
          (l_up [0].length ()!=0)
         )
      {
        i_u=l_up [0];
        l_password=l_up [1];

        // Message layout: version 1, then the user name and the password, each preceded by a
        // one-byte length.
        buffer=new byte [1024];
        buffer [0]=1;
        ll_bpos=put_string_len_socks (buffer,1,i_u);
        ll_bpos=put_string_len_socks (buffer,ll_bpos,l_password);
        rc=0;
      }
      else
      {
        // version followed by empty username and password
        buffer=new byte [3];
        // A new Java array is zero-filled, so bytes 1 and 2 are the two empty length fields.
        buffer [0]=1;
        ll_bpos=3;
        rc=-7; //cancelled
      }
      ir_os.write (buffer,0,ll_bpos);
      ir_os.flush ();
      // On cancel the proxy's reply is not read.
      if (rc<0)
        return rc;
      // The reply is a version plus a status, and only status 0 counts as accepted.
      int lv_state=0xff & readis (ir_is, 2)[1];
      if (lv_state==0)
      {
        if (i_options!=null)
        {
          i_options.put ("SOCKSPROXYUSER",i_u);
          i_options.put ("SOCKSPROXYPASSWORD",l_password);
        }
        return 0; //ok
      }
      else if (c_const.dss_log.is_error_enabled ())
        c_const.dss_log.error (STR_C,
                               "m_sockslogin",
                               "authentication aborted (reason="+
                               Integer.toHexString (lv_state)+
                               ")"
                              );
      return -5;//access denied
    }


    //-------------------------------------------------------------------------
    private static int m_wspradius (InputStream ir_is,
                                    OutputStream ir_os,
                                    String i_u,
                                    String i_p,
                                    i_socksui ir_input,
                                    Object ip_win,
                                    Hashtable<String,String> i_options
                                   )
    //-------------------------------------------------------------------------
    throws IOException
    {
      // Handles the 0x83 challenge/response method by reading header-driven messages from the
      // proxy until one ends the exchange, showing messages and sending the credentials that are
      // requested. It returns 0 on success, -5 on denial or a missing password, -7 on cancel, or
      // the proxy's final reply byte, which the caller may treat as the next method.
      // WSP_SOCKS_SILENT set to YES, in any case, suppresses the informational messages.
      boolean ldb_silent=false;
      String stor_silent=i_options.get ("WSP_SOCKS_SILENT");
      if ((stor_silent!=null)&&
          (stor_silent.equalsIgnoreCase ("YES"))
         )
        ldb_silent=true;
      String l_password=null;
      int lv_state;
      while (true)
      {
        // A header of 0 ends the exchange successfully with no further bytes.
        int l_head=0xff & readis (ir_is,1) [0];
        if (l_head==0)
        {
          lv_state=0;
          break;
        }
        // Bit 2 means a second flag byte follows. It is stored in bits 8..15, so its 0x80 and 0x40
        // bits become 0x8000 and 0x4000.
        if ((l_head&2)!=0) //second flag byte follows
          l_head|=(0xff & readis (ir_is,1) [0])<<8;
        // Bit 8 carries a user name from the proxy that replaces the caller's, and bit 4 carries
        // the message text; they are read in that order.
        if ((l_head&8)!=0)
          i_u=read_string_nhasn_utf8 (ir_is); //received user name wins
        String l_msg;
        if ((l_head&4)!=0)
          l_msg=read_string_nhasn_utf8 (ir_is).trim ();
        else
          l_msg=c_const.STR_SOCKSLOGIN_MSG;
        // Bit 1 is a rejection: the message is shown only if the proxy sent one, and the result is
        // -5.
        if ((l_head&1)!=0)
        {
          if ((l_head&4)!=0)
            ir_input.socks_message (l_msg,
                                    1/*msg*/,
                                    ip_win
                                   );
          lv_state=-5;//denied
          break;
        }
        // With neither 0x80 nor 0x40 set, no credential is requested. The message is
        // informational, and nothing is sent back before the next reply is read.
        if ((l_head&0xc0)==0)
        {
          if (!ldb_silent)
            ir_input.socks_message (l_msg,
                                    4/*info*/,
                                    ip_win
                                   );
        }
        else
        {
          String l_othercred=null;
          // The caller's password is sent without prompting only once, and only when user and
          // password are both non-empty and 0x4000 is clear. i_p is then cleared, so any further
          // challenge prompts.
          if ((i_u!=null)&&(i_p!=null)&&
              (i_u.length ()!=0)&&(i_p.length ()!=0)&&
              ((l_head&0x4000)==0)
             )
          { // the given password is used only once
            l_password=i_p;
            i_p=null;
          }
          else
          {
            // For example, header 0x82 followed by a second byte 0x40 gives l_head 0x4082, so
            // l_wants is 1|8 = 9 (user plus other credentials) and the supplied password is not
            // used.
            int l_wants=0; //bit 1 => user, bit 2 => password, bits 3 and 4 => other credentials
            if ((l_head&0x0080)!=0)
              l_wants|=1;
            if ((l_head&0x0040)!=0)
              l_wants|=2;
            if ((l_head&0x8000)!=0)
              l_wants|=4;
            if ((l_head&0x4000)!=0)
              l_wants|=8;
            String [] l_np=new String [3]; //username, password, other credentials
            if (!ir_input.socks_login (l_msg,
                                       i_u,
                                       l_wants,
                                       l_np,
                                       ip_win
                                      )
               )
            {
              lv_state=-7;//cancelled
              break;
            }
            // Only the fields the proxy asked for are taken from the prompt result.
            if ((l_head&0x0080)!=0)
              i_u=l_np [0];
            if ((l_head&0x0040)!=0)
              l_password=l_np [1];
            if ((l_head&0xc000)!=0)
              l_othercred=l_np [2];
          }
          // Reply layout: version 5, method 0x83, then each requested value as a length-prefixed
          // UTF-8 string, in the order user, password, other credentials.
          final int co_buffer_size=2048;
          byte [] l_output=new byte [co_buffer_size];
          l_output [0]=5;//SOCKS version
          l_output [1]=(byte)0x83;//response challenge code
          int l_rsize=2;
          if ((l_head&0x0080)!=0)
          {
            l_rsize=put_string_nhasn_utf8
                      (l_output,
                       l_rsize,
                       i_u
                      );
          }
          if ((l_head&0x0040)!=0)
          {
            // A requested password that is still null ends the exchange with -5, and no reply is
            // sent.
            if (l_password==null)
            {
              lv_state=-5;
              break;
            }
            l_rsize=put_string_nhasn_utf8
                      (l_output,
                       l_rsize,
                       l_password
                      );
          }
          if ((l_othercred!=null)&&
              (l_othercred.length ()>0)
             )
          {
            l_rsize=put_string_nhasn_utf8
                      (l_output,
                       l_rsize,
                       l_othercred
                      );
          }
          ir_os.write (l_output, 0,l_rsize);
          ir_os.flush ();
        }
        // A reply of 0x83 means another challenge follows and the loop repeats; any other byte
        // ends the loop and is returned.
        byte [] lya_response=readis (ir_is,2);
        if ((0xff & lya_response [1])!=0x83)
        {
          lv_state=0xff & lya_response [1];
          break;
        }
      } //endwhile

      // The user and password last in use are stored even when the exchange failed.
      if (i_u!=null)
        i_options.put ("WSP_SOCKS_USER",i_u);
      if (l_password!=null)
        i_options.put ("WSP_SOCKS_PASSWORD",l_password);

      return lv_state;
    }
    //-------------------------------------------------------------------------
    private static int m_wspserverselect (InputStream ir_is,
                                          OutputStream ir_os,
                                          String i_userid,
                                          i_socksui ir_input,
                                          Object ip_win,
                                          Hashtable<String,String> i_options
                                         )
    //-------------------------------------------------------------------------
    throws IOException
    {
      // Handles the 0x84 server selection method as a loop over proxy headers. Header 0xc0 runs an
      // exchange through ir_input.socks_vmwhv, other headers list or report servers, and a state
      // flag from socks_get_state lets the user cancel with -7. The method returns negative codes
      // on failure or cancel, or else the proxy's final reply byte. l_itemt keeps the last
      // received server list across rounds, so a later header without a list reuses it.
      ArrayList<String> l_itemt=null;
      // The hostname the caller passed as i_userid serves as a preselection. It is cleared once
      // used, so later rounds prompt the user.
      String l_selecth=i_userid;
      while (true)
      {
        int l_head=0xff & readis (ir_is,1) [0];
        int l_rc;
        if (l_head==0xc0)
        {
          // 0xc0 must be followed by the 0x80 marker, then a length and that many bytes; a length
          // of 0 calls socks_vmwhv with 0 and no data.
          if ((0xff & readis (ir_is,1) [0])!=0x80) //public key
            return -4;//reply is not a public key
          int l_psize=read_int_nhasn (ir_is);
          c_databuffer l_dbresponse []=new c_databuffer [1];
          int l_vmwhvrc1;
          if (l_psize==0)
            l_vmwhvrc1=ir_input.socks_vmwhv (0,l_dbresponse);
          else
          {
            l_dbresponse [0]=
              new c_databuffer (readis (ir_is,l_psize));
            l_vmwhvrc1=ir_input.socks_vmwhv (1,l_dbresponse);
          }
          c_databuffer l_response=l_dbresponse [0];
          int l_pbi;
          // socks_vmwhv results 0, 1 and 2 become the indicator bytes 0x80, 0x40 and 0x20. A
          // result of -1 is a cancel, and any other value raises dsd_hob_error.
          switch (l_vmwhvrc1)
          {
            case -1:
            {
              return -7; //cancelled
            }
            case 0:
            {
              l_pbi=0x80;
            } break;
            case 1:
            {
              l_pbi=0x40;
            } break;
            case 2:
            {
              l_pbi=0x20;
            } break;
            default:
            {
              throw new dsd_hob_error
                          ("unknown result "+
                           l_vmwhvrc1
                          );
            }
          }
          // The header holds version 5, method 0x84, the indicator and the response length; the
          // three fixed bytes leave five bytes of the buffer for the length field.
          byte [] lp_nbuffer=new byte [8];
          lp_nbuffer [0]=(byte)5;
          lp_nbuffer [1]=(byte)0x84;
          lp_nbuffer [2]=(byte)l_pbi;
          int l_nbi=3;
          l_nbi+=
            c_datawriter.write_hasn1_uint32_be
              (lp_nbuffer,
               l_nbi,
               l_response.get_length ()
              );
          ir_os.write (lp_nbuffer,0,l_nbi);
          ir_os.write (l_response.get_data (),
                            l_response.get_start (),
                            l_response.get_length ()
                           );
          ir_os.flush ();
          byte [] lp_response=readis (ir_is,2);
          // A reply that is not version 5 returns -4, and a reply of 0x84 starts another round.
          if ((lp_response [0]&0xff)!=5)
            return -4;
          if ((lp_response [1]&0xff)==0x84)
            continue; //server select next try
          l_rc=lp_response [1]&0xff;
        }
        else if ((ir_input.socks_get_state (ip_win)&1)!=0)
          l_rc=-7; //user wants to cancel
        else
        {
          //process server selection
          int l_hosti;
          // Bit 16 carries a host index and bit 8 an info text. Without a text, bit 4 selects the
          // select prompt and its absence the connect text.
          if ((l_head&16)!=0)
            l_hosti=read_int_nhasn (ir_is);
          else
            l_hosti=0;
          String l_info;
          if ((l_head&8)!=0)
            l_info=read_string_nhasn_utf8
                     (ir_is)
                      .trim ();
          else if ((l_head&4)!=0)
            l_info=c_const.STR_RDVPN_SELECT;
          else
            l_info=c_const.STR_RDVPN_CONNECT;
          // Bit 4 brings a server list of length-prefixed strings ended by an empty one; a list
          // that ends at once returns -4.
          if ((l_head&4)!=0)
          { // server list, terminated by an empty entry
            l_itemt=new ArrayList<String> ();
            while (true)
            {
              String l_item=read_string_nhasn_utf8 (ir_is);
              if (l_item.length ()==0)
              {
                if (l_itemt.isEmpty ())
                  return -4; //no valid server data to select
                break;
              }
              l_itemt.add (l_item);
            }
          }
          // Bits 0x01, 0x20 and 0x80 end the exchange without reading a reply. Exactly one of them
          // set gives -5, -2 or 0 respectively, and any combination gives -4.
          if ((l_head&0xa1)!=0)
          {
            if ((l_head&8)!=0)
              ir_input.socks_message (l_info,
                                      1,
                                      ip_win
                                     );
            switch (l_head&0xa1)
            {
              case 0x01:
                l_rc=-5;
                break;
              case 0x20:
                l_rc=-2;
                break;
              case 0x80:
                l_rc=0;
                break;
              default:
                l_rc=-4;
                break;
            }
          }
          else
          {
            // A selection is sent when bit 2 asks for one, unless bit 0x40 is also set and the
            // caller gave a hostname. In every other case the info is only shown, and a set 0x40
            // then returns -5.
            if (((l_head&2)!=0)&&
                (((l_head&0x40)==0)||(i_userid==null))
               )
            {
              // The preselection is kept only if it matches a received list entry, ignoring case.
              // If no list has arrived at all, it is sent unchecked.
              if ((l_selecth!=null)&&(l_selecth.length ()!=0)&&(l_itemt!=null))
              {
                int l_size=l_itemt.size ();
                while (--l_size>=0)
                {
                  if (l_selecth.equalsIgnoreCase (l_itemt.get (l_size)))
                    break;
                }
                if (l_size<0)
                  l_selecth=null; //preselected server is not in the list
              }
              // Without a usable preselection the user picks from the list sorted by locale. The
              // returned index refers to the sorted array, and a negative index returns -7.
              if (l_selecth==null)
              {
                if (l_itemt==null)
                  l_itemt=new ArrayList<String>();
                String [] l_serverselection=c_datahelper.to_string_array (l_itemt);
                c_iotools.get_tools ()
                         .sort_by_locale (l_serverselection,
                                          null
                                         );
                int l_input_rc=
                      ir_input.socks_select_servers (l_info,
                                                     l_serverselection,
                                                     ip_win
                                                    );
                if (l_input_rc<0)
                  return -7; //cancelled
                l_selecth=l_serverselection [l_input_rc];
              }
              // Selection message: version 5, method 0x84, 0x80 for host selection, then the name
              // as a length-prefixed string.
              byte [] private_output=new byte [2048];
              private_output [0]=5;
              private_output [1]=(byte)0x84;
              private_output [2]=(byte)0x80; //host selection
              ir_os.write (private_output,
                           0,
                           put_string_nhasn_utf8
                             (private_output,
                              3,
                              l_selecth
                             )
                          );
              ir_os.flush ();
              if (i_options!=null)
                i_options.put ("WSP_SOCKS_SELECTION",l_selecth);
              l_selecth=null;
            }
            else
            {
              // Message flags: bit 1 stands for 0x40, and bit 2 plus the index in the upper 16
              // bits are added when a host index arrived, so index 3 with 0x40 set gives 0x30003.
              int l_flags=0;
              if ((l_head&0x0040)!=0)
                l_flags|=1;
              if (l_hosti>0)
              {
                l_flags|=2;
                l_flags|=l_hosti<<16;
              }
              ir_input.socks_message (l_info,
                                      l_flags,
                                      ip_win
                                     );
              if ((l_head&0x0040)!=0)
                return -5;
            }
            // Reply 0x84 starts another round, and any other byte is returned.
            byte [] lp_response=readis (ir_is,2);
            if ((lp_response [1]&0xff)==0x84)
              continue;
            l_rc=lp_response [1]&0xff; //exit loop here
          }
        }
        return l_rc;
      }
    }

    //-------------------------------------------------------------------------
    private static int read_int_nhasn (InputStream ir_is)
  //-------------------------------------------------------------------------
    throws IOException
    {
      // Decodes a big-endian base-128 integer, seven bits per byte, where a set high bit (a
      // negative Java byte) means another byte follows; 0x81 0x05 gives (1<<7)|5 = 133.
      int rc=0;
      byte [] l_byte;

      // high bit set means another byte follows
      do
      {
        l_byte=readis (ir_is,1);
        // Refuses a value that would lose bits in the next 7-bit shift, rather than letting it
        // wrap.
        if (rc>(Integer.MAX_VALUE>>>7))
          throw new IOException ("integer value too large");
        rc=(rc<<7)|(l_byte [0] & 0x7f);
      } while (l_byte [0]<0);
      return rc;
    }


    //-------------------------------------------------------------------------
    private static String read_string_nhasn_utf8 (InputStream ir_is)
  //-------------------------------------------------------------------------
    throws IOException
    {
      // Reads a length followed by that many UTF-8 bytes; a length of 0 returns an empty string
      // without reading further.
      int l_stringi=0;
      l_stringi=read_int_nhasn (ir_is);
      if (l_stringi==0)
        return "";

      byte [] output=readis (ir_is,l_stringi);

      return c_datareader.read_utf8_string (output,
                                            0,
                                            l_stringi
                                           );
    }


    //-------------------------------------------------------------------------
    private static
    int put_string_nhasn_utf8 (byte [] io_webbuffer, int i_sw, String i_string)
  //-------------------------------------------------------------------------
    {
      // Writes the UTF-8 byte length, then the text, at i_sw and returns the position after both,
      // so calls can be chained to append fields.
      i_sw+=
        c_datawriter.write_hasn1_uint32_be
          (io_webbuffer,
           i_sw,
           c_datawriter.get_utf8_string_length (i_string)
          );
      i_sw+=
        c_datawriter.write_utf8_string
          (io_webbuffer,
           i_sw,
           i_string
          );
      return i_sw;
    }


    //-------------------------------------------------------------------------
    private static
    int put_string_len_socks (byte [] io_webbuffer, int i_sw, String i_string)
  //-------------------------------------------------------------------------
    {
      // Writes a one-byte length followed by the UTF-8 text and returns the position after it;
      // "bob" at position 1 gives buffer[1]=3, fills bytes 2..4 and returns 5.
      int l_cpos=i_sw++;
      int l_clen=c_datawriter.write_utf8_string (io_webbuffer,i_sw,i_string);
      // Longer text is still written, but the length byte and the returned position stop at 255
      // bytes, so the next field overwrites the excess.
      if (l_clen>255)
        l_clen=255;
      io_webbuffer [l_cpos]=(byte)l_clen;
      i_sw+=l_clen;
      return i_sw;
    }

}
