/*
 * Reads the file named by the first argument, or pom.xml when there is none, and hashes all of its
 * bytes with c_crypto. It then shows the path and the hex digest in a Swing toolkit message box
 * with OK and Cancel buttons. c_const.init_txt is called before the button labels are read from
 * c_const.
 */
import hob.awt.ca_toolkit;
import hob.awt.i_msgbox;
import hob.awt.tkswing.c_toolkit_swing;
import hob.cuc.c_const;
import hob.cuc.c_datahelper;
import hob.cuc.sec.c_crypto;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Shows a file's SHA-256 in a message box and prints the index of the button that was pressed.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    String str_file = args.length > 0 ? args[0] : "pom.xml";
    byte[] byr_data = Files.readAllBytes(Paths.get(str_file));
    byte[] byr_hash = c_crypto.build_hash(4, byr_data, 0, byr_data.length);

    c_const.init_txt();
    ca_toolkit ds_toolkit = new c_toolkit_swing(new Frame("Example"), null, false);
    i_msgbox ds_box = ds_toolkit.message_box(ds_toolkit.get_root(), 1, "SHA-256",
      str_file + "\n" + c_datahelper.to_hex_string(byr_hash),
      new String[] { c_const.STR_DIALOG_OK, c_const.STR_DIALOG_CANCEL }, 0);
    System.out.println(ds_box.show_modal());
    // Ends the program with status 0 whichever button was pressed.
    System.exit(0);
  }
}
