/*
 * Turns XML bytes into a tree of c_xmlnode_hob through a DOM parser, keeping element names,
 * attributes, child elements and their concatenated text. Comments and other node kinds are
 * dropped. The tree can be edited through its accessors and is written back as UTF-8 by
 * to_byte_array. That output indents each level by one space, and from_element drops the
 * whitespace-only text this produces when the file is read again.
 */
package hob.cuc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An XML element node: name, attributes in their order, child elements and text.
 */
public class c_xmlnode_hob
{
  private String str_name;
  /**
   * A LinkedHashMap, so write emits attributes in the order they were added; setting an existing
   * name again replaces its value and keeps its place.
   */
  private final Map<String,String> ds_attributes = new LinkedHashMap<String,String>();
  private final ArrayList<c_xmlnode_hob> ds_children = new ArrayList<c_xmlnode_hob>();
  /**
   * Never null: set_data turns null into "".
   */
  private String str_data = "";

  public c_xmlnode_hob(String str_name)
  {
    this.str_name = str_name;
  }

  /**
   * Parses the document and returns its element. An empty input gives an empty node without a
   * name.
   */
  public static c_xmlnode_hob parse_xml_file(byte[] byr_xml, boolean bo_unused)
    throws ParseException
  {
    if (byr_xml.length == 0)
      return new c_xmlnode_hob("");
    try
    {
      DocumentBuilderFactory ds_factory = DocumentBuilderFactory.newInstance();
      // Secure processing is enabled, external general and parameter entities and the external DTD
      // are not loaded, and XInclude is off, so only the given bytes are read.
      ds_factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      ds_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      ds_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      ds_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      ds_factory.setXIncludeAware(false);
      Element ds_root = ds_factory.newDocumentBuilder()
        .parse(new ByteArrayInputStream(byr_xml)).getDocumentElement();
      // Only the document element is converted; anything outside it is dropped.
      return from_element(ds_root);
    }
    catch (SAXException | IOException | ParserConfigurationException ds_ex)
    {
      // Every parser failure becomes a ParseException at offset 0.
      throw new ParseException(ds_ex.getMessage(), 0);
    }
  }

  private static c_xmlnode_hob from_element(Element ds_elem)
  {
    c_xmlnode_hob ds_node = new c_xmlnode_hob(ds_elem.getTagName());
    NamedNodeMap ds_attrs = ds_elem.getAttributes();
    for (int im_i = 0; im_i < ds_attrs.getLength(); im_i++)
      ds_node.set_attribute(ds_attrs.item(im_i).getNodeName(), ds_attrs.item(im_i).getNodeValue());
    StringBuilder ds_text = new StringBuilder();
    for (Node ds_child = ds_elem.getFirstChild(); ds_child != null; ds_child = ds_child.getNextSibling())
    {
      if (ds_child.getNodeType() == Node.ELEMENT_NODE)
        ds_node.add_node(from_element((Element) ds_child));
      else if (ds_child.getNodeType() == Node.TEXT_NODE || ds_child.getNodeType() == Node.CDATA_SECTION_NODE)
        ds_text.append(ds_child.getNodeValue());
    }
    // the indentation between child elements is no data
    String str_text = ds_text.toString();
    // "<a> <b/> </a>" keeps no text, while "<a> x </a>" keeps " x " with its spaces. A leaf keeps
    // even whitespace-only text.
    if (ds_node.count_nodes() == 0 || str_text.trim().length() != 0)
      ds_node.str_data = str_text;
    return ds_node;
  }

  public String get_name() { return str_name; }

  public void set_name(String str_name) { this.str_name = str_name; }

  /** The number of child elements. */
  public int count_nodes() { return ds_children.size(); }

  /**
   * An index out of range throws IndexOutOfBoundsException.
   */
  public c_xmlnode_hob get_childnode_at(int im_index) { return ds_children.get(im_index); }

  /** The first child of that name, else null. */
  public c_xmlnode_hob get_childnode(String str_child)
  {
    // A linear search; with duplicate names, only the first child is found.
    for (c_xmlnode_hob ds_child : ds_children)
      if (ds_child.str_name.equals(str_child))
        return ds_child;
    return null;
  }

  public void add_node(c_xmlnode_hob ds_node) { ds_children.add(ds_node); }

  public void delete_node_at(int im_index) { ds_children.remove(im_index); }

  public void delete_all_nodes() { ds_children.clear(); }

  /** The attribute's value, null if absent. */
  public String get_attributes_value(String str_attr) { return ds_attributes.get(str_attr); }

  public String get_attributes_value(String str_attr, String str_default)
  {
    String str_value = ds_attributes.get(str_attr);
    return (str_value == null) ? str_default : str_value;
  }

  public void set_attribute(String str_attr, String str_value) { ds_attributes.put(str_attr, str_value); }

  /** The node's text, "" when it has none. */
  public String get_data() { return str_data; }

  public void set_data(String str_data) { this.str_data = (str_data == null) ? "" : str_data; }

  /** Writes the tree as UTF-8 XML, indented from the given level. */
  public byte[] to_byte_array(int im_level)
  {
    // The declaration is written at every level; im_level only sets the indentation.
    StringBuilder ds_sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    write(ds_sb, im_level);
    return ds_sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  private void write(StringBuilder ds_sb, int im_level)
  {
    // One space per level.
    for (int im_i = 0; im_i < im_level; im_i++)
      ds_sb.append(' ');
    ds_sb.append('<').append(str_name);
    for (Map.Entry<String,String> ds_attr : ds_attributes.entrySet())
      ds_sb.append(' ').append(ds_attr.getKey()).append("=\"").append(escape(ds_attr.getValue(), true)).append('"');
    // A node with no children and no text is self-closing, as in <a x="1"/>.
    if (ds_children.isEmpty() && str_data.length() == 0)
    {
      ds_sb.append("/>\n");
      return;
    }
    // The text goes straight after the start tag. Children follow on new lines at level + 1, and
    // the end tag is indented to match the start tag.
    ds_sb.append('>').append(escape(str_data, false));
    if (!ds_children.isEmpty())
    {
      ds_sb.append('\n');
      for (c_xmlnode_hob ds_child : ds_children)
        ds_child.write(ds_sb, im_level + 1);
      for (int im_i = 0; im_i < im_level; im_i++)
        ds_sb.append(' ');
    }
    ds_sb.append("</").append(str_name).append(">\n");
  }

  private static String escape(String str_text, boolean bo_attribute)
  {
    // &, < and > are always escaped. A quote is escaped only inside attributes. CR always becomes
    // &#13;, which parsers would otherwise turn into LF. In attributes, tab and LF become
    // character references so that attribute value normalisation does not turn them into spaces.
    StringBuilder ds_sb = new StringBuilder(str_text.length());
    for (int im_i = 0; im_i < str_text.length(); im_i++)
    {
      char ch = str_text.charAt(im_i);
      switch (ch)
      {
        case '&': ds_sb.append("&amp;"); break;
        case '<': ds_sb.append("&lt;"); break;
        case '>': ds_sb.append("&gt;"); break;
        case '"': ds_sb.append(bo_attribute ? "&quot;" : "\""); break;
        case '\r': ds_sb.append("&#13;"); break;
        case '\t': case '\n': ds_sb.append(bo_attribute ? "&#" + (int) ch + ";" : String.valueOf(ch)); break;
        default: ds_sb.append(ch);
      }
    }
    return ds_sb.toString();
  }

  /** XML 1.0 NameStartChar. */
  public static boolean is_valid_name_firstchar(char ch, String str_xml_version)
  {
    // A char cannot hold the range from 0x10000 up, so only the BMP ranges of the rule are tested.
    return ch == ':' || (ch >= 'A' && ch <= 'Z') || ch == '_' || (ch >= 'a' && ch <= 'z')
      || (ch >= 0xC0 && ch <= 0xD6) || (ch >= 0xD8 && ch <= 0xF6) || (ch >= 0xF8 && ch <= 0x2FF)
      || (ch >= 0x370 && ch <= 0x37D) || (ch >= 0x37F && ch <= 0x1FFF) || (ch >= 0x200C && ch <= 0x200D)
      || (ch >= 0x2070 && ch <= 0x218F) || (ch >= 0x2C00 && ch <= 0x2FEF) || (ch >= 0x3001 && ch <= 0xD7FF)
      || (ch >= 0xF900 && ch <= 0xFDCF) || (ch >= 0xFDF0 && ch <= 0xFFFD);
  }

  /** XML 1.0 NameChar. */
  public static boolean is_valid_name_char(char ch, String str_xml_version)
  {
    // Adds '-', '.', digits, the middle dot, combining marks and the 0x203F–0x2040 range to the
    // start characters.
    return is_valid_name_firstchar(ch, str_xml_version) || ch == '-' || ch == '.' || (ch >= '0' && ch <= '9')
      || ch == 0xB7 || (ch >= 0x300 && ch <= 0x36F) || (ch >= 0x203F && ch <= 0x2040);
  }
}
