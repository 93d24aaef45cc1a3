/*
 * Drives the dsd_vmwhv broker conversation one step at a time on made-up replies. Each
 * m_handle_vmwhv call works on the shared dsd_vmwhv_data: it reads the last reply placed there and
 * either produces the next XML request (output command 1) or stops with another output code. Other
 * codes ask the caller for input (a domain and credentials, or a desktop choice), report an RDP
 * target, or report a broker error. Between steps the test fills in the fields a caller would set,
 * then checks the requests, XML escaping, parsed values and the paths that repeat a step.
 */
package hob.cuc;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The broker conversation of dsd_vmwhv on made-up broker replies. */
public class dsd_vmwhv_test
{
  /**
   * The reply is put after two filler bytes with offset 2, so the handler must honour
   * inc_input_offset. A null reply leaves the input fields as they were and lets the handler's own
   * state decide the next step. Only output command 1 carries a request; other commands return
   * null.
   */
  private static String m_step(dsd_vmwhv.dsd_vmwhv_data ds_data, String str_reply) throws Exception
  {
    if (str_reply != null)
    {
      byte[] byr = ("xx" + str_reply).getBytes(StandardCharsets.UTF_8);
      ds_data.byrc_input_data = byr;
      ds_data.inc_input_offset = 2;
      ds_data.inc_input_data_length = byr.length;
    }
    dsd_vmwhv.m_handle_vmwhv(ds_data);
    if (ds_data.inc_vmwhv_output_cmd != 1)
      return null;
    return new String(ds_data.byrc_output_data, ds_data.inc_output_offset, ds_data.inc_output_length, StandardCharsets.UTF_8);
  }

  /**
   * The element name tells the handler which request the reply answers.
   */
  private static String m_reply(String str_elem, String str_body)
  {
    return "<?xml version=\"1.0\"?><broker version=\"9.0\"><" + str_elem + ">" + str_body + "</" + str_elem + "></broker>";
  }

  private static final String STR_OK = "<result>ok</result>";

  @Test
  public void m_login_and_desktop_connection() throws Exception
  {
    dsd_vmwhv.dsd_vmwhv_data ds_data = new dsd_vmwhv.dsd_vmwhv_data();
    // The first step needs no reply and opens with set-locale.
    assertTrue(m_step(ds_data, null).contains("<set-locale>"));
    assertTrue(m_step(ds_data, m_reply("set-locale", STR_OK)).contains("<get-configuration/>"));
    // A windows-password screen stops with OUTPUT_DOMAIN and stores the domain value and the error
    // text that is used for repeated logins.
    assertNull(m_step(ds_data, m_reply("configuration", STR_OK
      + "<authentication><screen><name>windows-password</name><params>"
      + "<param><name>domain</name><values><value>DOM</value></values></param>"
      + "<param><name>error</name><values><value>retry</value></values></param>"
      + "</params></screen></authentication>")));
    assertEquals(dsd_vmwhv.OUTPUT_DOMAIN, ds_data.inc_vmwhv_output_cmd);
    assertEquals("DOM", ds_data.strc_vmwhv_domain);
    assertEquals("retry", ds_data.strc_login_repeat_err);
    ds_data.strc_vmwhv_user_name = "u<1>";
    ds_data.strc_vmwhv_passwort = "p&w";
    // The request built from the caller's fields must escape < > & as XML entities.
    String str_req = m_step(ds_data, null);
    assertTrue(str_req, str_req.contains("<value>u&lt;1&gt;</value>"));
    assertTrue(str_req, str_req.contains("<value>p&amp;w</value>"));
    assertTrue(str_req, str_req.contains("<value>DOM</value>"));
    assertTrue(m_step(ds_data, m_reply("submit-authentication", STR_OK)).contains("<get-tunnel-connection/>"));
    assertTrue(m_step(ds_data, m_reply("tunnel-connection", STR_OK)).contains("<get-desktops>"));
    // The desktop list stops with OUTPUT_DESKTOP and keeps the broker's order.
    assertNull(m_step(ds_data, m_reply("desktops", STR_OK
      + "<desktop><id>d1</id><name>Desk One</name></desktop><desktop><id>d2</id><name>Two</name></desktop>")));
    assertEquals(dsd_vmwhv.OUTPUT_DESKTOP, ds_data.inc_vmwhv_output_cmd);
    assertEquals(2, ds_data.dsc_desktops.size());
    assertEquals("d2", ds_data.dsc_desktops.get(1).strc_desktop_id);
    assertEquals("Desk One", ds_data.dsc_desktops.get(0).strc_desktop_name);
    // The caller picks a desktop by setting dsc_desktop_info before the next step.
    ds_data.dsc_desktop_info = ds_data.dsc_desktops.get(1);
    assertTrue(m_step(ds_data, null).contains("<desktop-id>d2</desktop-id>"));
    // a launch error goes back to asking for the connection
    assertNull(m_step(ds_data, m_reply("desktop-connection", "<result>error</result><error-code>DESKTOP_LAUNCH_ERROR</error-code>")));
    assertEquals(dsd_vmwhv.OUTPUT_RDP_DISABLED, ds_data.inc_vmwhv_output_cmd);
    assertTrue(m_step(ds_data, null).contains("<desktop-id>d2</desktop-id>"));
    // A successful desktop connection gives OUTPUT_RDP, with address, port, user, password and
    // domain kept as strings.
    assertNull(m_step(ds_data, m_reply("desktop-connection", STR_OK
      + "<address>10.1.2.3</address><port>3389</port><user-name>ru</user-name><password>rp</password><domain-name>rd</domain-name>")));
    assertEquals(dsd_vmwhv.OUTPUT_RDP, ds_data.inc_vmwhv_output_cmd);
    assertEquals("10.1.2.3", ds_data.strc_rdp_desk_ip);
    assertEquals("3389", ds_data.strc_rdp_desk_port);
    assertEquals("ru", ds_data.strc_rdp_user_name);
    assertEquals("rp", ds_data.strc_rdp_password);
    assertEquals("rd", ds_data.strc_rdp_desk_domain);
  }

  @Test
  public void m_errors_and_password_repeat() throws Exception
  {
    dsd_vmwhv.dsd_vmwhv_data ds_data = new dsd_vmwhv.dsd_vmwhv_data();
    m_step(ds_data, null);
    // An error result stops with output command 8 and stores the error code and message, without
    // moving past set-locale.
    assertNull(m_step(ds_data, m_reply("set-locale", "<result>error</result><error-code>E1</error-code><error-message>bad</error-message>")));
    assertEquals(8, ds_data.inc_vmwhv_output_cmd);
    assertEquals("E1", ds_data.strc_error_code);
    assertEquals("bad", ds_data.strc_error_msg);
    // the state stayed: a good reply goes on
    assertTrue(m_step(ds_data, m_reply("set-locale", STR_OK)).contains("<get-configuration/>"));
    // A partial configuration result does not stop the flow before the credentials step.
    m_step(ds_data, m_reply("configuration", "<result>partial</result>"));
    ds_data.strc_vmwhv_user_name = "u";
    ds_data.strc_vmwhv_passwort = "wrong";
    m_step(ds_data, null);
    // A partial result that asks for windows-password again gives output command 5, and the next
    // step resends do-submit-authentication.
    assertNull(m_step(ds_data, m_reply("submit-authentication",
      "<result>partial</result><authentication><screen><name>windows-password</name></screen></authentication>")));
    assertEquals(5, ds_data.inc_vmwhv_output_cmd);
    assertTrue(m_step(ds_data, null).contains("<do-submit-authentication>"));
    // A result value that is neither ok, partial nor error is expected to throw
    // IllegalStateException.
    try { m_step(ds_data, m_reply("submit-authentication", "<result>maybe</result>")); fail(); }
    catch (IllegalStateException e) { }
  }
}
