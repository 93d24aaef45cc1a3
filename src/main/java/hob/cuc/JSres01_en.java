/*
 * Registers the English texts of the shared message table: getContents calls the inherited xput
 * once per key, using the same one-character Unicode-escape keys as the de, es and fr classes.
 * Most values are Strings, some with %1; or %2; tokens to be kept verbatim; keys U+0220 to U+0227
 * carry Integer objects instead.
 */
package hob.cuc;

public final class JSres01_en extends ca_resourcebundle {

   protected final void getContents() {

      // file chooser labels
      xput("\u0100", "Path:");
      xput("\u0101", "Directories:");
      xput("\u0102", "Root:");
      xput("\u0103", "Computer");

      // dialog buttons
      xput("\u0104", "OK");
      xput("\u0105", "Cancel");
      xput("\u0106", "Help");
      xput("\u0107", "Print");

      // SOCKS proxy login
      xput("\u0108", "SOCKS Authentication");
      xput("\u0109", "Enter login data for SOCKS Proxy");
      // Keys jump from U+0109 to U+0110 because U+010a to U+010f are unused; they read as
      // consecutive but are seven code points apart.
      xput("\u0110", "User:");
      xput("\u0111", "Password:");

      // login and password change
      xput("\u0112", "Input:");
      xput("\u0113", "Sign on");
      xput("\u0114", "Select Server");
      // Registered ahead of U+0115 here, whereas de lists it after U+0117, so the listing is not
      // sorted; the space separating the two sentences sits at the start of the second literal.
      xput("\u011b",
           "The entered passwords are not the same." +
           " Please reenter the passwords.");
      xput("\u0115", "Change Password");
      xput("\u0116", "New Password:");
      xput("\u0117", "Confirm Password:");
      xput("\u0118",
           "Select one of the following servers:");

      xput("\u0119", "Trying to connect to server. Please wait.");
      // The \n line break and the %1; token for the seconds appear in every locale's text for this
      // key.
      xput("\u011a", "Remaining time to wait for connection to the desktop:\n%1; seconds.");

      // printer selection
      xput("\u0120", "Select a printer");
      xput("\u0121", "Printer:");

      // additional web resources
      xput("\u0200", "Additional web resources");
      xput("\u0201", "Choose library");
      xput("\u0202", "Import library");
      xput("\u0270", "Import resource");
      xput("\u0271", "Create alias");
      xput("\u0203", "OS");
      xput("\u0204", "Sub OS");
      xput("\u0205", "arch.");
      xput("\u0206", "key");
      xput("\u0210", "alias");
      xput("\u0207", "imported archive");
      xput("\u0209", "JNI library");
      xput("\u0208", "dependencies");

      // layout values
      xput("\u0220", new Integer(80));
      // Integer values, not text: U+0220 and U+0221 are 80 here but 120 in fr, so each locale sets
      // its own figures.
      xput("\u0221", new Integer(80));
      xput("\u0222", new Integer(50));
      xput("\u0223", new Integer(180));
      xput("\u0227", new Integer(180));
      xput("\u0224", new Integer(300));
      xput("\u0225", new Integer(200));
      xput("\u0226", new Integer(100));

      xput("\u0230", "Add");
      xput("\u0231", "Update");
      xput("\u0232", "Delete");

      // Create, unlike Add under U+0230; German gives both keys the same word, yet they remain
      // separate.
      xput("\u0241", "Create");

      xput("\u0233", "Library archive:");
      xput("\u0240", "Resource archive:");
      xput("\u0239", "JNI library:");
      xput("\u0234", "Operating System:");
      xput("\u0235", "Sub Operating System:");
      xput("\u0236", "Processor architecture:");
      xput("\u0237", "Dependencies:");
      xput("\u0238", "Key name:");
      xput("\u0242", "Alias:");

      // error messages
      xput("\u0250", "Error: ");
      xput("\u0251", "Could not import library.");
      xput("\u0252", "An equal entry already exists.");
      xput("\u0253", "Key names which start with 'hob.' are reserved.");
      // \n breaks the line, and \\ and \" become a single backslash and double quote in the
      // displayed list.
      xput("\u0254", "A key name cannot contain any of the following characters:\n@ _ \\ / : * ? \" < > | -");
      xput("\u0255", "The library must be packed within a zip or a jar archive.");
      xput("\u0256", "An identical key already exists: %1;");
      xput("\u0257", "There is no library or resource key matching this alias: %1;");

      // language code
      xput("\u0260", "en");

      // module download status
      xput("\u0280", "Downloading module %1;");
      // Shares the %1; token with U+0280, so one argument serves both status texts.
      xput("\u0281", "Module %1; ready");

      // certificate check results
      xput("\u0290", "Root certificate is unknown!");
      xput("\u0291", "Peer certificate is revoked!");
      xput("\u0292", "Peer certificate has expired or is invalid!");
      xput("\u0293", "Peer certificate is not yet valid!");
      xput("\u0294", "Root certificate has expired or is invalid!");
      xput("\u0295", "Root certificate is not yet valid!");
      xput("\u0296", "Intermediate chain certificate has expired or is invalid!");
      xput("\u0297", "Intermediate chain certificate is not yet valid!");
      xput("\u0298", "Unspecific error %1;!");
      // \r inserts a carriage return before certificate's; %1; and %2; are distinct tokens, the
      // second following CN=.
      xput("\u02a0", "The target address (%1;) does not match the\rcertificate's common name (CN=%2;)!");
      xput("\u02a1", "The certificate chain is longer than permitted by one of the certificate authorities!");
      xput("\u02a2", "The certificate must not be used as server certificate!");
      xput("\u02a3", "The certificate must not be used as CA certificate!");
      xput("\u02a4", "Signature does not match!");
      xput("\u02a5", "Intermediate certificate is revoked!");
      xput("\u02a6", "Certificate is rejected due to a configured policy (%1;).");
      // Single quotes around %1; need no escaping in a Java literal, whereas de escapes double
      // quotes.
      xput("\u02a7", "The connection to '%1;' is secure.");
   }
}
