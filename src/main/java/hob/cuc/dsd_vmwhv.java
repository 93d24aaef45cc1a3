/*
 * Runs a client-side exchange with an XML broker as a state machine: each call to m_handle_vmwhv
 * reads inc_request_state from a shared dsd_vmwhv_data, then either builds the next request into
 * its output buffer or parses the broker's reply from its input buffer. It then advances the state
 * and sets inc_vmwhv_output_cmd to tell the caller what to do next. Replies are parsed into a DOM
 * and walked by m_parse_path against static trees of dsd_path_component, which name the expected
 * element paths and tag elements with action codes. A dsd_path_parser paired with each tree copies
 * tagged elements into fields of the shared data object. The caller alternates between sending the
 * produced bytes, placing the reply in the input buffer and calling again; some states also need
 * fields the caller sets first.
 */
package hob.cuc;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class dsd_vmwhv {
    /**
     * One node of a static tree that describes which element names are expected at each XML level;
     * children hang off dsc_first_child and elements on the same level are chained through
     * dsc_next_sibling, so a level is a singly linked list searched by m_find_path.
     */
    static class dsd_path_component {

        public String strc_name;
        public dsd_path_component dsc_first_child;
        public dsd_path_component dsc_next_sibling;
        /**
         * Action code handed to the paired parser; 0 (DSC_ACTION_NONE) means the element is only
         * descended into and no handler is called. Each parser interprets codes on its own, so the
         * values only need to differ within the one tree that parser is used with.
         */
        public int imc_action;

        /**
         * Leaves imc_action at its default 0, so elements built with this constructor are
         * structural only and never reach a handler.
         */
        dsd_path_component(String strp_name, dsd_path_component dsp_first_child
                , dsd_path_component dsp_next_sibling) {
            strc_name = strp_name;
            dsc_first_child = dsp_first_child;
            dsc_next_sibling = dsp_next_sibling;
        }
        dsd_path_component(String strp_name, dsd_path_component dsp_first_child
                , dsd_path_component dsp_next_sibling,int imp_action) {
            strc_name = strp_name;
            dsc_first_child = dsp_first_child;
            dsc_next_sibling = dsp_next_sibling;
            imc_action = imp_action;
        }
    } //class dsd_path_component

    /**
     * Reads an authentication screen from a configuration or submit-authentication reply: the
     * screen name goes straight into the data object, while each param's name and value are held
     * here until the value element is finished and can be routed by name.
     */
    static class dsd_submit_authentication implements dsd_path_parser {
        private final dsd_vmwhv_data dsc_vmwhv_data;
        /**
         * strc_state holds the text of the current param's name element and strc_value the text of
         * its latest value element; both persist across params until overwritten.
         */
        private String strc_state;
        private String strc_value;

        dsd_submit_authentication(dsd_vmwhv_data dsp_vmwhv_data) {
            dsc_vmwhv_data = dsp_vmwhv_data;
        }

        @Override
        public boolean mc_handle_path_before(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            switch (dsp_path_comp1.imc_action)
            {
                case DSC_ACTION_SUBM_AUTH_NAME:
                    dsc_vmwhv_data.strc_subm_auth_name = p_node.getTextContent();
                    break;
                case DSC_ACTION_VALUE:
                    strc_value = p_node.getTextContent();
                    break;
                case DSC_ACTION_STATE:
                    strc_state = p_node.getTextContent();
                    break;
                default:
            }
            return blc_ret_val;
        }

        @Override
        public boolean mc_handle_path_after(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            // Routing happens after the value element because by then both the param name (read
            // earlier as a sibling) and the value are known. Example:
            // <param><name>domain</name><values><value>D1</value></values></param> sets
            // strc_vmwhv_domain to "D1" and raises imc_domain_count by one; a name other than
            // error, username or domain drops the value.
            switch (dsp_path_comp1.imc_action) {
                case DSC_ACTION_VALUE:
                    if (strc_state != null) {
                        if (strc_state.equals("error")) {
                            dsc_vmwhv_data.strc_login_repeat_err  = strc_value;
                        } else {
                            if (strc_state.equals("username")) {
                                dsc_vmwhv_data.strc_vmwhv_user_name  = strc_value;
                            } else {
                                if (strc_state.equals("domain")) {
                                    dsc_vmwhv_data.strc_vmwhv_domain  = strc_value;
                                    // The count is zeroed only by the dsd_vmwhv_data constructor,
                                    // so it accumulates over every domain value parsed with the
                                    // same data object; m_parse_xml_vmwhv rejects a configuration
                                    // reply once it exceeds 1.
                                    dsc_vmwhv_data.imc_domain_count++;
                                }
                            }
                        }
                    }
                    break;
                default:
            }
            return blc_ret_val;
        }
    }//class  dsd_submit_authentication

    /**
     * Fills the result state, error code, error message and user message from a reply's result
     * section; it has no after work, so its after handler only lets the walk continue.
     */
    static class dsd_error implements dsd_path_parser {
        private final dsd_vmwhv_data dsc_vmwhv_data;

        dsd_error(dsd_vmwhv_data dsp_vmwhv_data) {
            dsc_vmwhv_data = dsp_vmwhv_data;
        }

        @Override
        public boolean mc_handle_path_before(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            switch (dsp_path_comp1.imc_action)
            {
                case DSC_ERROR_XML_BROKER_RESULT_RESULT:
                    // Converts the result text to 0, 1 or 2; any other text throws
                    // IllegalStateException out of the walk and up through m_handle_vmwhv.
                    dsc_vmwhv_data.iml_xml_result = m_parse_error_xml(p_node);
                    break;
                case DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE:
                    dsc_vmwhv_data.strc_error_code = p_node.getTextContent();
                    break;
                case DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE:
                    dsc_vmwhv_data.strc_error_msg = p_node.getTextContent();
                    break;
                case DSC_ERROR_USER_MESSAGE:
                    dsc_vmwhv_data.strc_user_msg = p_node.getTextContent();
                    break;
                default:
            }
            return blc_ret_val;
        }

        @Override
        public boolean mc_handle_path_after(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            return blc_ret_val;
        }
    } //class dsd_error

    /**
     * Copies the desktop connection details (address, port, user name, password, domain) into the
     * rdp fields and echoes each to standard output, printing a placeholder instead of the
     * password.
     */
    static class dsd_desk_conn implements dsd_path_parser {
        private final dsd_vmwhv_data dsc_vmwhv_data;

        dsd_desk_conn(dsd_vmwhv_data dsp_vmwhv_data) {
            dsc_vmwhv_data = dsp_vmwhv_data;
        }

        @Override
        public boolean mc_handle_path_before(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            switch (dsp_path_comp1.imc_action)
            {
                case DSC_CONN_DESK_DESK_IP:
                    dsc_vmwhv_data.strc_rdp_desk_ip = p_node.getTextContent();
                    System.out.println("desktop ip-address: " + dsc_vmwhv_data.strc_rdp_desk_ip);
                    break;
                case DSC_CONN_DESK_DESK_PORT:
                    dsc_vmwhv_data.strc_rdp_desk_port = p_node.getTextContent();
                    System.out.println("desktop port: " + dsc_vmwhv_data.strc_rdp_desk_port);
                    break;
                case DSC_CONN_DESK_USER_NAME:
                    dsc_vmwhv_data.strc_rdp_user_name = p_node.getTextContent();
                    System.out.println("user-name: " + dsc_vmwhv_data.strc_rdp_user_name);
                    break;
                case DSC_CONN_DESK_PASSWORD:
                    dsc_vmwhv_data.strc_rdp_password = p_node.getTextContent();
                    System.out.println("password: <hidden>");
                    break;
                case DSC_CONN_DESK_DOMAIN:
                    dsc_vmwhv_data.strc_rdp_desk_domain = p_node.getTextContent();
                    System.out.println("domain: " + dsc_vmwhv_data.strc_rdp_desk_domain);
                    break;
                default:
            }
            return blc_ret_val;
        }

        @Override
        public boolean mc_handle_path_after(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            return blc_ret_val;
        }
    }//class dsd_desk_conn

    /**
     * Collects the desktop list: id and name are buffered while inside a desktop element and
     * combined into one dsd_desktop_info when that element ends.
     */
    static class dsd_desktops implements dsd_path_parser {
        private final dsd_vmwhv_data dsc_vmwhv_data;
        /**
         * These buffers are not cleared between desktops, so a desktop element lacking an id or
         * name is recorded with the one from the desktop before it.
         */
        String strc_temp_desk_id;
        String strc_temp_desk_name;

        dsd_desktops(dsd_vmwhv_data dsp_vmwhv_data) {
            dsc_vmwhv_data = dsp_vmwhv_data;
        }

        @Override
        public boolean mc_handle_path_before(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            switch (dsp_path_comp1.imc_action) {
                case DSC_DESKTOPS_ID:
                    strc_temp_desk_id = p_node.getTextContent();
                    break;
                case DSC_DESKTOPS_NAME:
                    strc_temp_desk_name = p_node.getTextContent();
                    break;
                default:
            }
            return blc_ret_val;
        }

        @Override
        public boolean mc_handle_path_after(Node p_node, dsd_path_component dsp_path_comp1) {
            boolean blc_ret_val;
            blc_ret_val = true;
            switch (dsp_path_comp1.imc_action)
            {
                // Runs after all children of one desktop element were visited. Example:
                // <desktop><id>7</id><name>A</name></desktop> appends an entry with name "A" and
                // id "7"; a desktop element with no children at all never reaches this handler and
                // adds nothing.
                case DSC_DESKTOPS_DESKTOP:
                    dsd_desktop_info dsl_desk_temp = new dsd_desktop_info(strc_temp_desk_name,strc_temp_desk_id);
                    dsc_vmwhv_data.dsc_desktops.add(dsl_desk_temp);
                    break;
                default:
            }
            return blc_ret_val;
        }
    } //class dsd_desktops

    /**
     * One entry of the desktop list; the caller picks one and stores it in dsc_desktop_info before
     * the connection request is built.
     */
    public static class dsd_desktop_info {

        public String strc_desktop_name;
        public String strc_desktop_id;

        public dsd_desktop_info(String strp_desktop_name,String strp_desktop_id) {
            strc_desktop_name = strp_desktop_name;
            strc_desktop_id = strp_desktop_id;

        }
    } //class dsd_desktop_info


    /**
     * Maps the result text to 1 for "error", 0 for "ok" and 2 for "partial"; the comparison is
     * exact, so text such as " ok" with a space throws IllegalStateException.
     */
    private static int m_parse_error_xml(Node p_node) {

        int iml_ret_result;
        iml_ret_result = 0;
        if(p_node.getTextContent().equals("error")) {
            iml_ret_result = 1;
        }
        else{
            if(p_node.getTextContent().equals("ok")) {
                iml_ret_result = 0;
            }
            else {
                if (p_node.getTextContent().equals("partial")) {
                    iml_ret_result = 2;
                }
                else
                {
                    throw new IllegalStateException("unknown result state");                }
            }
        }
        return iml_ret_result;
    }

    // escapes a value before it is inserted into a request text
    private static String m_xml_escape(String strp_value) {
        // A null result makes the caller's String.replace throw a NullPointerException, so every
        // value put into a request template must be set before its state runs.
        if (strp_value == null) {
            return null;
        }
        // "&" must be replaced first, or the "&" of each entity added afterwards would be escaped
        // again, turning "<" into "&amp;lt;". Example: a<b&c becomes a&lt;b&amp;c.
        return strp_value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Scans one sibling chain from dsp_path_comp1 and returns the first node whose name equals
     * strp_path_name, or null if none does or the chain is empty. Example: on the chain result,
     * desktop, the name "desktop" is found on the second step.
     */
    private static dsd_path_component m_find_path(dsd_path_component dsp_path_comp1, String strp_path_name)
    {
        dsd_path_component dsl_ret;
        dsd_path_component dsl_tmp;
        dsl_ret =null;

        dsl_tmp = dsp_path_comp1;

        while (dsl_tmp != null)
        {
            if(dsl_tmp.strc_name.equals(strp_path_name)) {
                dsl_ret = dsl_tmp;
                break;
            }
            dsl_tmp = dsl_tmp.dsc_next_sibling;
        }
        return dsl_ret;
    }

    /**
     * Walks the DOM siblings starting at nodep_parent in step with the component chain
     * dsp_path_comp1: each matching element gets its before handler, then its children are walked
     * against the component's child chain, then its after handler. Returns false as soon as a
     * handler or a nested walk returns false.
     */
    private static boolean m_parse_path(final Node nodep_parent,
                                       final  dsd_path_component dsp_path_comp1,
                                       final dsd_path_parser dsp_path_parser
    )
    {


        Node                        nodl_child;
        Node                        nodl_tmp;
        boolean                       blc_ret_val;
        dsd_path_component          dsl_path_component;

        blc_ret_val = true;
        nodl_tmp = nodep_parent;

        while(nodl_tmp != null)
        {
            switch(nodl_tmp.getNodeType())
            {
                case Node.ELEMENT_NODE:
                {
                    // An element whose name is not on the current chain is skipped along with its
                    // whole subtree, so unexpected elements in a reply are ignored.
                    dsl_path_component = m_find_path(dsp_path_comp1,nodl_tmp.getNodeName());
                    if(dsl_path_component != null) {

                        // Structural components with action 0 are passed through without calling
                        // either handler.
                        if(dsl_path_component.imc_action != DSC_ACTION_NONE) {
                            if (!dsp_path_parser.mc_handle_path_before(nodl_tmp, dsl_path_component)) {
                                blc_ret_val = false;
                                break;
                            }
                        }

                        // elements without children skip the after handler
                        nodl_child = nodl_tmp.getFirstChild();
                        // Text counts as a child: <value>x</value> has one text child, so it is
                        // walked and gets its after handler, while an empty <value/> gets only the
                        // before handler.
                        if(nodl_child != null) {
                            // For leaf components dsc_first_child is null, so m_find_path matches
                            // nothing below them and only the text nodes reach the default branch.
                            if (!m_parse_path(nodl_child, dsl_path_component.dsc_first_child, dsp_path_parser)) {
                                blc_ret_val = false;
                                break;
                            }

                            if(dsl_path_component.imc_action != DSC_ACTION_NONE) {
                                if (!dsp_path_parser.mc_handle_path_after(nodl_tmp, dsl_path_component)) {
                                    blc_ret_val = false;
                                    break;
                                }
                            }
                        }

                    }
                    break;
                }
                default:
                    // Text nodes, including whitespace between elements, and any other non-element
                    // node land here and are only reported on standard output.
                    System.out.println("m_parse_path(): not catch note type = " + nodl_tmp.getNodeType());
            } //switch(nodl_tmp.getNodeType())
            // The breaks inside the case only leave the switch, so this check is what stops the
            // sibling loop after a failure.
            if(!blc_ret_val)
            {
                break;
            }
            nodl_tmp = nodl_tmp.getNextSibling();
        } //while(nodl_tmp)

        return blc_ret_val;
    } //private static boolean m_parse_path

    /**
     * Parses one reply and runs the walks selected by imp_cmd, storing results in dsp_vmwhv_data.
     * Returns false when the reply's result is "error" for the commands that check it; malformed
     * XML surfaces as SAXException, and a walk that returns false or an unknown command throws
     * IllegalStateException.
     */
    private static boolean m_parse_xml_vmwhv(String strp_xml_vmwhv, dsd_vmwhv_data dsp_vmwhv_data
            ,int imp_cmd)
            throws ParserConfigurationException, SAXException, IOException {

        Document            xmdl_doc;
        Element             elel_root;
        dsd_error           dsl_error;
        dsd_desktops        dsl_desktops;
        dsd_desk_conn       dsl_desk_conn;
        dsd_submit_authentication dsl_submit_authentication;
        DocumentBuilder     xdml_builder;
        boolean             blc_ret_val;

        blc_ret_val = true;

        // A new builder is made for each reply, so no parser state is shared between calls.
        xdml_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // external entities are never loaded
        xdml_builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String strp_public_id, String strp_system_id) {
                return new InputSource(new StringReader(""));
            }
        });
        // The reply text is parsed from a character stream, so its byte encoding was already
        // decided by the caller's String conversion.
        xmdl_doc = xdml_builder.parse(new InputSource(new StringReader(strp_xml_vmwhv)));

        elel_root = xmdl_doc.getDocumentElement();

        switch(imp_cmd)
        {
            case GET_DESKTOPS:
                // The list is replaced before parsing, so desktops from an earlier reply are never
                // mixed into this one.
                dsp_vmwhv_data.dsc_desktops = new ArrayList<dsd_desktop_info>();
                dsl_error = new dsd_error(dsp_vmwhv_data);
                // The error pass runs first so that an error reply stops before any desktop
                // entries are read.
                blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_4,dsl_error);
                if(!blc_ret_val)
                {
                    throw new  IllegalStateException("m_parse_path failed with error");
                }
                // Only result 1 stops here; a "partial" result (2) still goes on to read the
                // desktop list.
                if(dsp_vmwhv_data.iml_xml_result == 1)
                {
                    blc_ret_val = false;
                    break;
                }
                dsl_desktops = new dsd_desktops(dsp_vmwhv_data);
                blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_1,dsl_desktops);
                if(!blc_ret_val)
                {
                    throw new  IllegalStateException("m_parse_path failed with error");
                }
                break;
            case GET_DESK_CONN:
                dsl_error = new dsd_error(dsp_vmwhv_data);
                // Same two-pass order as for desktops: result and error fields are read before any
                // connection details.
                blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_3,dsl_error);
                if(!blc_ret_val)
                {
                    throw new  IllegalStateException("m_parse_path failed with error");
                }
                if(dsp_vmwhv_data.iml_xml_result == 1)
                {
                    blc_ret_val = false;
                    break;
                }
                dsl_desk_conn = new dsd_desk_conn(dsp_vmwhv_data);
                blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_2,dsl_desk_conn);
                if(!blc_ret_val)
                {
                    throw new  IllegalStateException("m_parse_path failed with error");
                }
                break;
            case DO_SUBMIT_AUTHENTICATION_CONFIGURATION:
                dsl_submit_authentication = new dsd_submit_authentication(dsp_vmwhv_data);
                // Reads username and domain values from the configuration reply's authentication
                // screen.
                blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_10,dsl_submit_authentication);
                if(!blc_ret_val)
                {
                    throw new  IllegalStateException("m_parse_path failed with error");
                }
                // Example: a configuration reply with two domain values leaves imc_domain_count at
                // 2 and this throws; with exactly one value it holds that domain.
                if(dsp_vmwhv_data.imc_domain_count > 1)
                {
                    throw new  IllegalStateException("more than one domain entry in <configuration> response");
                }
                break;
            case OUTPUT_REQUEST:
                // imc_parse_error is set by m_handle_vmwhv before each parse and selects which
                // reply element the error fields are read from: 1 set-locale, 2 configuration, 3
                // and 5 submit-authentication, 4 tunnel-connection.
                switch(dsp_vmwhv_data.imc_parse_error )
                {
                    case 1:
                        dsl_error = new dsd_error(dsp_vmwhv_data);
                        blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_5,dsl_error);
                        if(!blc_ret_val)
                        {
                            throw new  IllegalStateException("m_parse_path failed with error");
                        }
                        if(dsp_vmwhv_data.iml_xml_result == 1)
                        {
                            blc_ret_val = false;
                        }
                        break;
                    case 2:
                        dsl_error = new dsd_error(dsp_vmwhv_data);
                        blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_6,dsl_error);
                        if(!blc_ret_val)
                        {
                            throw new  IllegalStateException("m_parse_path failed with error");
                        }
                        if(dsp_vmwhv_data.iml_xml_result == 1)
                        {
                            blc_ret_val = false;
                        }
                        break;
                    case 3:
                        dsl_error = new dsd_error(dsp_vmwhv_data);
                        // This path never returns false even on an error result; the caller
                        // branches on iml_xml_result itself because results 1 and 2 lead to
                        // different steps.
                        blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_7,dsl_error);
                        if(!blc_ret_val)
                        {
                            throw new  IllegalStateException("m_parse_path failed with error");
                        }
                        break;
                    case 4:
                        dsl_error = new dsd_error(dsp_vmwhv_data);
                        blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_8,dsl_error);
                        if(!blc_ret_val)
                        {
                            throw new  IllegalStateException("m_parse_path failed with error");
                        }
                        if(dsp_vmwhv_data.iml_xml_result == 1)
                        {
                            blc_ret_val = false;
                        }
                        break;
                    case 5:
                        dsl_submit_authentication  = new dsd_submit_authentication(dsp_vmwhv_data);
                        // Reads the authentication screen of a submit-authentication reply so the
                        // caller can learn which screen the broker asks for next.
                        blc_ret_val = m_parse_path(elel_root,DSS_PC_BROKER_9,dsl_submit_authentication);
                        if(!blc_ret_val)
                        {
                            throw new  IllegalStateException("m_parse_path failed with error");
                        }
                        break;
                    // Any other selector value returns true without walking the document.
                    default:
                        break;
                } // switch(dsp_vmwhv_data.imc_parse_error)

                break;
            default:
                throw new  IllegalStateException("m_parse_xml_vmwhv failed with error");
        }// switch(imp_cmd)

        return blc_ret_val;

    } //private static boolean m_parse_xml_vmwhv(strp_xml_vmwhv)

    /**
     * Performs one step of the broker exchange for the state in inc_request_state.
     * Request-building states write UTF-8 bytes to byrc_output_data with offset and length;
     * reply-parsing states read byrc_input_data. On a parse failure without an error code the
     * state is left as is and the output command stays OUTPUT_REQUEST_NONE.
     */
    public static void m_handle_vmwhv(dsd_vmwhv_data dsp_vmwhv_data) throws ParserConfigurationException, SAXException, IOException {
        // Holds the same value as OUTPUT_REQUEST_BROKER and marks that a request is ready to be
        // sent.
        final int imc_output_request_broker = 1;

        boolean blc_ret_result;
        // Reset first so that every path that breaks without choosing an output reports
        // OUTPUT_REQUEST_NONE rather than the previous call's command.
        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_NONE;

        switch (dsp_vmwhv_data.inc_request_state)
        {
            case VMWHV_CONEX_WAIT_GREETING:
                dsp_vmwhv_data.byrc_output_data = new byte[4096];

                String strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><set-locale><locale>en-us</locale></set-locale></broker>";

                // The whole encoded request is handed over as one block: offset 0 and length equal
                // to the array length.
                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                // The next call expects the set-locale reply in the input buffer.
                dsp_vmwhv_data.inc_request_state = VMWHV_SET_LOCALE;
                break;
            case VMWHV_SET_LOCALE:
                dsp_vmwhv_data.byrc_output_data = new byte[4096];
                // Selects the set-locale error path in m_parse_xml_vmwhv.
                dsp_vmwhv_data.imc_parse_error = 1;

                // Arrays.copyOfRange takes an exclusive end index, so inc_input_data_length must
                // hold the end position in the buffer, not a count from the offset. Example:
                // offset 4 and value 20 yield bytes 4 to 19.
                byte[] byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);
                blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,OUTPUT_REQUEST);
                if(!blc_ret_result)
                {
                    // OUTPUT_REQUEST_ERROR is reported only when the broker supplied an error
                    // code; otherwise nothing is output and the same state runs again on the next
                    // call.
                    if(dsp_vmwhv_data.strc_error_code != null)
                    {
                        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                    }
                    break;
                }

                strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><get-configuration/></broker>";

                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                // The next call expects the configuration reply.
                dsp_vmwhv_data.inc_request_state = VMWHV_GET_CONFIGURATION;
                break;
            case  VMWHV_GET_CONFIGURATION:
                dsp_vmwhv_data.byrc_output_data = new byte[4096];
                dsp_vmwhv_data.imc_parse_error = 2;

                byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);

                // Decoded once because the same text may be parsed twice in this state.
                String strl_temp = new String(byrl_input_data,"utf-8");

                blc_ret_result = m_parse_xml_vmwhv(strl_temp,dsp_vmwhv_data,OUTPUT_REQUEST);
                if(!blc_ret_result) {
                    if (dsp_vmwhv_data.strc_error_code != null) {
                        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                    }
                    break;
                }
                // Only an "ok" configuration is searched for username and domain; a "partial"
                // result still advances, keeping whatever domain the data object already holds.
                if(dsp_vmwhv_data.iml_xml_result == 0) {
                    // parse domain
                    blc_ret_result = m_parse_xml_vmwhv(strl_temp,dsp_vmwhv_data,DO_SUBMIT_AUTHENTICATION_CONFIGURATION);
                    if(!blc_ret_result) {
                        break;
                    }
                }
                // Control returns to the caller; the next call builds the login request from
                // strc_vmwhv_user_name, strc_vmwhv_passwort and strc_vmwhv_domain, so those must
                // be filled in between.
                dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_DOMAIN;
                dsp_vmwhv_data.inc_request_state = VMWHV_DO_SUBMIT_AUTHENTICATION;
                break;
            case VMWHV_DO_SUBMIT_AUTHENTICATION:

                // The angle-bracket tokens are placeholders replaced below; they are not part of
                // the sent XML.
                strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><do-submit-authentication><screen><name>windows-password</name><params><param><name>username</name><values><value><USER-NAME></value></values></param><param><name>domain</name><values><value><DOMAIN></value></values></param><param><name>password</name><values><value><PASSWORD></value></values></param></params></screen></do-submit-authentication></broker>";

                // Values are escaped before insertion, so a user name containing the text
                // <PASSWORD> becomes &lt;PASSWORD&gt; and cannot be matched by the later password
                // replacement.
                strl_output_msg = strl_output_msg.replace("<USER-NAME>",m_xml_escape(dsp_vmwhv_data.strc_vmwhv_user_name));
                strl_output_msg = strl_output_msg.replace("<PASSWORD>",m_xml_escape(dsp_vmwhv_data.strc_vmwhv_passwort));
                strl_output_msg = strl_output_msg.replace("<DOMAIN>",m_xml_escape(c_datahelper.valid_string(dsp_vmwhv_data.strc_vmwhv_domain)));

                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                // The next call expects the submit-authentication reply; this state is also
                // re-entered after a password repeat.
                dsp_vmwhv_data.inc_request_state = VMWHV_REPEAT_FUNKTION;
                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                break;
            case VMWHV_REPEAT_FUNKTION:
                dsp_vmwhv_data.byrc_output_data = new byte[4096];
                // Selects the submit-authentication error path, which leaves the decision on
                // iml_xml_result to the switch below.
                dsp_vmwhv_data.imc_parse_error = 3;

                byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);

                blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,OUTPUT_REQUEST);
                if(!blc_ret_result) {
                    break;
                }
                switch(dsp_vmwhv_data.iml_xml_result)
                {
                    // Authentication succeeded, so the tunnel connection is requested next.
                    case 0:

                        strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><get-tunnel-connection/></broker>";

                        dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                        dsp_vmwhv_data.inc_output_offset = 0;
                        dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                        dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                        dsp_vmwhv_data.inc_request_state = VMWHV_GET_TUNNEL_CONNECTION;
                        break;
                    case 1:
                        // Result 1 ends this step; the state is kept, so the caller decides how to
                        // continue.
                        if(dsp_vmwhv_data.strc_error_code != null)
                        {
                            dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                        }
                        break;
                    // A partial result means the broker wants another screen; the same reply bytes
                    // are parsed again with selector 5 to read that screen's name and its params.
                    case 2:
                        dsp_vmwhv_data.imc_parse_error = 5;
                        blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,OUTPUT_REQUEST);
                        if(!blc_ret_result) {
                            break;
                        }
                        // Only these two screen names change the state; any other name leaves the
                        // state and an empty output command.
                        if(dsp_vmwhv_data.strc_subm_auth_name.equals("windows-password"))
                        {
                            // Sends the caller back to supply credentials again;
                            // strc_login_repeat_err holds the value of an "error" param if the
                            // screen had one.
                            dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_PASSWORD_REPEAT;
                            dsp_vmwhv_data.inc_request_state = VMWHV_DO_SUBMIT_AUTHENTICATION;
                        }
                        else if(dsp_vmwhv_data.strc_subm_auth_name.equals("windows-password-expired"))
                        {
                            // The next call sends the expired-password screen, so
                            // strc_vmwhv_new_passwort must be set before it.
                            dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_NEW_PASSWORD_FOR_USER;
                            dsp_vmwhv_data.inc_request_state =  VMWHV_NEW_PASSWORD;
                        }
                        break;
                    default:
                        throw new IllegalStateException("m_handle_vmwhv unknown error");
                }
                break;

            case VMWHV_NEW_PASSWORD:

                strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><do-submit-authentication><screen><name>windows-password-expired</name><params><param><name>oldPassword</name><values><value><OLD-PASSWORD></value></values></param><param><name>newPassword1</name><values><value><NEW-PASSWORD1></value></values></param><param><name>newPassword2</name><values><value><NEW-PASSWORD2></value></values></param></params></screen></do-submit-authentication></broker>";

                // The current password fills the old field and the one new password fills both new
                // fields, so the two new-password entries always match.
                strl_output_msg = strl_output_msg.replace("<OLD-PASSWORD>",m_xml_escape(dsp_vmwhv_data.strc_vmwhv_passwort));
                strl_output_msg = strl_output_msg.replace("<NEW-PASSWORD1>",m_xml_escape(dsp_vmwhv_data.strc_vmwhv_new_passwort));
                strl_output_msg = strl_output_msg.replace("<NEW-PASSWORD2>",m_xml_escape(dsp_vmwhv_data.strc_vmwhv_new_passwort));

                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                // The reply to the password change is checked by the same result logic as the
                // first login.
                dsp_vmwhv_data.inc_request_state = VMWHV_REPEAT_FUNKTION;
                break;
            case VMWHV_GET_TUNNEL_CONNECTION:

                dsp_vmwhv_data.byrc_output_data = new byte[4096];
                // Selects the tunnel-connection error path.
                dsp_vmwhv_data.imc_parse_error = 4;

                byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);
                blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,OUTPUT_REQUEST);
                if(!blc_ret_result) {
                    if (dsp_vmwhv_data.strc_error_code != null) {
                        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                    }
                    break;
                }

                // Asks for desktops that support RDP, matching the RDP connection requested later.
                strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><get-desktops><supported-protocols><protocol><name>RDP</name></protocol></supported-protocols></get-desktops></broker>";

                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                dsp_vmwhv_data.inc_request_state = VMWHV_GET_DESKTOPS;
                break;

            case VMWHV_GET_DESKTOPS:

                dsp_vmwhv_data.byrc_output_data = new byte[4096];

                byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);
                // Fills dsc_desktops from the reply; a "partial" result is accepted here.
                blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,GET_DESKTOPS);
                if(!blc_ret_result){
                    if (dsp_vmwhv_data.strc_error_code != null) {
                        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                    }
                    break;
                }
                // The caller shows or chooses from dsc_desktops and must set dsc_desktop_info
                // before the next call, which dereferences it.
                dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_DESKTOP;
                dsp_vmwhv_data.inc_request_state = VMWHV_GET_DESK_CONN;
                break;

            case VMWHV_GET_DESK_CONN:
                strl_output_msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><broker version=\"9.0\"><get-desktop-connection><desktop-id><DESKTOP-ID></desktop-id><protocol><name>RDP</name></protocol></get-desktop-connection></broker>";
                // Only the chosen desktop's id is inserted, escaped like every other template
                // value.
                strl_output_msg = strl_output_msg.replace("<DESKTOP-ID>",m_xml_escape(dsp_vmwhv_data.dsc_desktop_info.strc_desktop_id));

                dsp_vmwhv_data.byrc_output_data= strl_output_msg.getBytes("utf-8");
                dsp_vmwhv_data.inc_output_offset = 0;
                dsp_vmwhv_data.inc_output_length = dsp_vmwhv_data.byrc_output_data.length;

                dsp_vmwhv_data.inc_vmwhv_output_cmd = imc_output_request_broker;
                // The next call expects the desktop-connection reply.
                dsp_vmwhv_data.inc_request_state = VMWHV_DESK_CONN_INIT;
                break;
            case VMWHV_DESK_CONN_INIT:

                dsp_vmwhv_data.byrc_output_data = new byte[4096];

                 byrl_input_data = Arrays.copyOfRange(dsp_vmwhv_data.byrc_input_data,dsp_vmwhv_data.inc_input_offset,dsp_vmwhv_data.inc_input_data_length);
                blc_ret_result = m_parse_xml_vmwhv(new String(byrl_input_data,"utf-8"),dsp_vmwhv_data,GET_DESK_CONN);
                if(!blc_ret_result){
                    if (dsp_vmwhv_data.strc_error_code != null) {
                        // A launch error sends the state back to the connection request so another
                        // desktop can be picked; the early return has the same effect as break
                        // since nothing follows the switch.
                        if(dsp_vmwhv_data.strc_error_code.equals("DESKTOP_LAUNCH_ERROR"))
                        {
                            dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_RDP_DISABLED;
                            dsp_vmwhv_data.inc_request_state = VMWHV_GET_DESK_CONN;
                            return;
                        }
                        dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_REQUEST_ERROR;
                    }
                    break;
                }


                // The rdp fields now hold the connection details; the state stays here, so another
                // call parses the input buffer again.
                dsp_vmwhv_data.inc_vmwhv_output_cmd = OUTPUT_RDP;
                break;

            default:
                // Any state value outside the ten defined ones ends the exchange with an
                // exception.
                throw new IllegalStateException("m_handle_vmwhv unknown error");

        }
    } //public static void m_handle_vmwhv

    // request text
    final static int OUTPUT_REQUEST_NONE = 0;
    final static int OUTPUT_REQUEST_BROKER = 1;
    /**
     * Set only when a failed reply carried an error code; strc_error_code, strc_error_msg and
     * strc_user_msg then describe it.
     */
    final static int OUTPUT_REQUEST_ERROR = 8;
    // response to caf
    final static int OUTPUT_PASSWORD_REPEAT = 5;
    final static int OUTPUT_NEW_PASSWORD_FOR_USER = 6;
    /**
     * Outputs that hand control back to the caller between broker requests.
     */
    public final static int OUTPUT_DESKTOP = 2;
    public final static int OUTPUT_DOMAIN = 4;
    public final static int OUTPUT_RDP_DISABLED = 3;
    public final static int OUTPUT_RDP = 7;

    /**
     * Shared state for the whole exchange: caller-supplied input bytes and credentials, produced
     * request bytes, the current state and output command, and every value parsed from replies.
     * The same object must be passed to every call.
     */
    public static class dsd_vmwhv_data  {
        /**
         * The reply to parse lies in byrc_input_data from inc_input_offset up to, but not
         * including, inc_input_data_length.
         */
        public byte[] byrc_input_data;
        public int inc_input_offset;
        public int inc_input_data_length;
        public String strc_vmwhv_user_name;
        public String strc_vmwhv_passwort;
        public String strc_vmwhv_new_passwort;
        public String strc_vmwhv_domain;
        /**
         * The request to send lies in byrc_output_data from inc_output_offset for
         * inc_output_length bytes.
         */
        public byte[] byrc_output_data;
        public int inc_output_offset;
        public int inc_output_length;
        /**
         * Starts at 0, which is VMWHV_CONEX_WAIT_GREETING, so a new object begins with the
         * set-locale request.
         */
        public int inc_request_state;
        public int inc_vmwhv_output_cmd;
        /**
         * Filled from the desktop-connection reply once the state machine reaches OUTPUT_RDP.
         */
        public String strc_rdp_user_name;
        public String strc_rdp_password;
        public String strc_rdp_desk_port;
        public String strc_rdp_desk_ip;
        public String strc_rdp_desk_domain;

        /**
         * Chosen by the caller from dsc_desktops; must be non-null when the connection request is
         * built.
         */
        public dsd_desktop_info dsc_desktop_info;

        public ArrayList<dsd_desktop_info> dsc_desktops;

        public String strc_error_code;
        public String strc_error_msg;
        public String strc_user_msg;
        public String strc_login_repeat_err;
        /**
         * Private to this nested class but still reachable from the enclosing class, which is the
         * only code that writes them.
         */
        private String strc_subm_auth_name;
        private int imc_domain_count;
        /**
         * Selector for m_parse_xml_vmwhv, values 1 to 5, chosen per state; not an error flag.
         */
        private int imc_parse_error;
        /**
         * Last parsed result: 0 ok, 1 error, 2 partial. It keeps its old value when a reply has no
         * result element.
         */
        private int iml_xml_result;
        public dsd_vmwhv_data()
        {
            inc_request_state = 0;
            imc_domain_count = 0;
        }
    } // class dsd_vmwhv_data

    /**
     * Callback pair used by m_parse_path; returning false from either method ends the walk and
     * makes it return false.
     */
    interface dsd_path_parser {
       boolean mc_handle_path_before(Node p_node, dsd_path_component dsp_path_comp1);
       boolean mc_handle_path_after(Node p_node, dsd_path_component dsp_path_comp1);
    } // interface dsd_path_parser


    /**
     * Action 0 marks structural path nodes; the other codes are meaningful only to the parser
     * paired with the tree that uses them.
     */
    final static int DSC_ACTION_NONE = 0;
    final static int DSC_ACTION_AUF = 1;

    /**
     * Codes read by dsd_desktops.
     */
    final static int DSC_DESKTOPS_DESKTOP = 1;
    final static int DSC_DESKTOPS_ID = 2;
    final static int DSC_DESKTOPS_NAME = 3;

    /**
     * Codes read by dsd_desk_conn.
     */
    final static int DSC_CONN_DESK_DESK_IP = 2;
    final static int DSC_CONN_DESK_DESK_PORT = 3;
    final static int DSC_CONN_DESK_USER_NAME  = 8;
    final static int DSC_CONN_DESK_PASSWORD  = 9;
    final static int DSC_CONN_DESK_DOMAIN  = 13;
    /**
     * Codes read by dsd_error; the result code also appears in trees paired with other parsers,
     * which simply ignore it.
     */
    final static int DSC_ERROR_XML_BROKER_RESULT_RESULT = 4;
    final static int DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE = 5;
    final static int DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE = 6;
    final static int DSC_ERROR_USER_MESSAGE = 7;
    /**
     * Codes for the authentication screen trees; only the name, state and value codes have handler
     * cases, the others only make their elements non-structural.
     */
    final static int DSC_ACTION_AUTHENTICATION = 10;
    final static int DSC_ACTION_SCREEN = 11;
    final static int DSC_ACTION_SUBM_AUTH_NAME = 12;
    final static int DSC_ACTION_PARAMS = 14;
    final static int DSC_ACTION_PARAM = 15;
    final static int DSC_ACTION_VALUES = 16;
    final static int DSC_ACTION_VALUE = 17;
    final static int DSC_ACTION_STATE = 18;

    // all xml paths of the broker responses; elements on one level are chained as siblings

    private final static dsd_path_component                DSS_PC_BROKER_1 =   new dsd_path_component("broker"
            ,new dsd_path_component("desktops"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("desktop"
            ,new dsd_path_component("id",null
            ,new dsd_path_component("name",null,null,DSC_DESKTOPS_NAME)
            ,DSC_DESKTOPS_ID)
            ,null,DSC_DESKTOPS_DESKTOP)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );

    /**
     * Path broker/desktop-connection with result, address, port, user-name, password and
     * domain-name beneath it; dsd_desk_conn has no case for the result code, so the result is read
     * only in the earlier pass with DSS_PC_BROKER_3.
     */
    private final static dsd_path_component                DSS_PC_BROKER_2 =   new dsd_path_component("broker"
            ,new dsd_path_component("desktop-connection"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("address",null
            ,new dsd_path_component("port",null
            ,new dsd_path_component("user-name",null
            ,new dsd_path_component("password",null
            ,new dsd_path_component("domain-name",null,null,DSC_CONN_DESK_DOMAIN)
            ,DSC_CONN_DESK_PASSWORD)
            ,DSC_CONN_DESK_USER_NAME)
            ,DSC_CONN_DESK_DESK_PORT)
            ,DSC_CONN_DESK_DESK_IP)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null,DSC_ACTION_AUF)
            ,null
    );

    /**
     * Error-section path for the desktop-connection reply: result, error-code, error-message and
     * user-message under broker/desktop-connection. Trees 4 to 8 repeat this shape under other
     * reply elements.
     */
    private final static dsd_path_component DSS_PC_BROKER_3 =  new dsd_path_component("broker"
            ,new dsd_path_component("desktop-connection"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );

    /**
     * Error-section path for the desktops reply, used before the desktop list is read.
     */
    private final static dsd_path_component DSS_PC_BROKER_4 =  new dsd_path_component("broker"
            ,new dsd_path_component("desktops"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    /**
     * Error-section path for the set-locale reply, parse selector 1.
     */
    private final static dsd_path_component DSS_PC_BROKER_5 =  new dsd_path_component("broker"
            ,new dsd_path_component("set-locale"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    /**
     * Error-section path for the configuration reply, parse selector 2.
     */
    private final static dsd_path_component DSS_PC_BROKER_6 =  new dsd_path_component("broker"
            ,new dsd_path_component("configuration"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    /**
     * Error-section path for the submit-authentication reply, parse selector 3.
     */
    private final static dsd_path_component DSS_PC_BROKER_7 =  new dsd_path_component("broker"
            ,new dsd_path_component("submit-authentication"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    /**
     * Error-section path for the tunnel-connection reply, parse selector 4.
     */
    private final static dsd_path_component DSS_PC_BROKER_8 =  new dsd_path_component("broker"
            ,new dsd_path_component("tunnel-connection"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("error-code",null
            ,new dsd_path_component("error-message",null
            ,new dsd_path_component("user-message",null,null,DSC_ERROR_USER_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_MESSAGE)
            ,DSC_ERROR_XML_BROKER_RESULT_ERROR_CODE)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    /**
     * Screen path under submit-authentication for parse selector 5: authentication, screen, then
     * the screen's name and params, each param holding a name and a values list. Example: a screen
     * named windows-password with a param "error" stores that param's value in
     * strc_login_repeat_err.
     */
    private final static dsd_path_component DSS_PC_BROKER_9 =  new dsd_path_component("broker"
            ,new dsd_path_component("submit-authentication"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("authentication"
            ,new dsd_path_component("screen"
            ,new dsd_path_component("name",null
            ,new dsd_path_component("params"
            ,new dsd_path_component("param"
            ,new dsd_path_component("name",null
            ,new dsd_path_component("values"
            ,new dsd_path_component("value",null,null,DSC_ACTION_VALUE)
            ,null,DSC_ACTION_VALUES)
            ,DSC_ACTION_STATE)
            ,null,DSC_ACTION_PARAM)
            ,null,DSC_ACTION_PARAMS)
            ,DSC_ACTION_SUBM_AUTH_NAME)
            ,null,DSC_ACTION_SCREEN)
            ,null,DSC_ACTION_AUTHENTICATION)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );
    // GET_CONFIGURATION
    private final static dsd_path_component DSS_PC_BROKER_10 =  new dsd_path_component("broker"
            ,new dsd_path_component("configuration"
            ,new dsd_path_component("result",null
            ,new dsd_path_component("authentication"
            ,new dsd_path_component("screen"
            ,new dsd_path_component("name",null
            ,new dsd_path_component("params"
            ,new dsd_path_component("param"
            ,new dsd_path_component("name",null
            ,new dsd_path_component("values"
            ,new dsd_path_component("value",null,null,DSC_ACTION_VALUE)
            ,null,DSC_ACTION_VALUES)
            ,DSC_ACTION_STATE)
            ,null,DSC_ACTION_PARAM)
            ,null,DSC_ACTION_PARAMS)
            ,DSC_ACTION_SUBM_AUTH_NAME)
            ,null,DSC_ACTION_SCREEN)
            ,null,DSC_ACTION_AUTHENTICATION)
            ,DSC_ERROR_XML_BROKER_RESULT_RESULT)
            ,null)
            ,null
    );

    /**
     * States of m_handle_vmwhv in the order a successful exchange passes through them;
     * NEW_PASSWORD and the repeat loops step back to earlier states.
     */
    final static int VMWHV_CONEX_WAIT_GREETING = 0;
    final static int VMWHV_SET_LOCALE = 1;
    final static int VMWHV_GET_CONFIGURATION = 2;
    final static int VMWHV_DO_SUBMIT_AUTHENTICATION = 3;
    final static int VMWHV_REPEAT_FUNKTION = 4;
    final static int VMWHV_NEW_PASSWORD = 5;
    final static int VMWHV_GET_TUNNEL_CONNECTION = 6;
    final static int VMWHV_GET_DESKTOPS = 7;
    final static int VMWHV_GET_DESK_CONN =8 ;
    final static int VMWHV_DESK_CONN_INIT = 9;

    /**
     * Commands for m_parse_xml_vmwhv; OUTPUT_REQUEST defers the choice of path to imc_parse_error.
     */
    final static int OUTPUT_REQUEST = 0;
    final static int GET_DESKTOPS = 1;
    final static int GET_DESK_CONN = 2;
    final static int DO_SUBMIT_AUTHENTICATION_CONFIGURATION = 3;
}
