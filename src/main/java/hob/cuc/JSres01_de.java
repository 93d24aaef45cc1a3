/*
 * Fills the German message table: getContents calls the inherited xput once per entry, pairing a
 * key with a display text or, in one block, an Integer. Each key is a Java Unicode escape and so a
 * one-character string. The de, en, es and fr classes all register the same key set, so a new key
 * needs an entry in all four.
 */
package hob.cuc;

public final class JSres01_de extends ca_resourcebundle {

   protected final void getContents() {

      // file chooser labels
      xput("\u0100", "Pfad:");
      xput("\u0101", "Verzeichnis:");
      xput("\u0102", "Wurzelverzeichnis:");
      xput("\u0103", "Computer");


      // dialog buttons
      xput("\u0104", "OK");
      xput("\u0105", "Abbrechen");
      xput("\u0106", "Hilfe");
      xput("\u0107", "Drucken");

      // SOCKS proxy login
      xput("\u0108", "SOCKS Authentifizierung");
      xput("\u0109", "Geben Sie bitte die Anmeldedaten für den SOCKS Proxy ein");
      // U+0110 follows U+0109 here, yet U+010a to U+010f are used in none of the four classes, so
      // these keys are not adjacent code points.
      xput("\u0110", "Benutzername:");
      xput("\u0111", "Passwort:");

      // login and password change
      xput("\u0112", "Eingabe:");

      xput("\u0113", "Anmeldung");
      xput("\u0114", "Server auswählen");
      // The listing is not sorted by key: U+0118 precedes U+0115, and U+011b precedes U+0119.
      xput("\u0118", "Bitte wählen Sie einen der folgenden Server aus:");
      xput("\u0115", "Passwort ändern");
      xput("\u0116", "Neues Passwort:");
      xput("\u0117", "Passwort bestätigen:");
      xput("\u011b",
           "Die eingegebenen neuen Passwörter sind nicht identisch." +
           " Bitte geben Sie sie nocheinmal ein.");


      xput("\u0119", "Verbinde mit Server. Bitte warten.");
      // The \n escape puts the seconds text on its own line; the %1; token, semicolon included,
      // appears in every locale's text for this key.
      xput("\u011a", "Verbleibende Zeit für den Verbindungsaufbau:\n%1; Sekunden.");

      // printer selection
      xput("\u0120", "Druckerauswahl");
      xput("\u0121", "Drucker:");

      // additional web resources
      xput("\u0200", "Zusätzliche Webressourcen");
      xput("\u0201", "Bibliothek auswählen");
      xput("\u0202", "Bibliothek importieren");
      xput("\u0270", "Ressource importieren");
      xput("\u0271", "Alias anlegen");
      xput("\u0203", "OS");
      xput("\u0204", "Sub OS");
      xput("\u0205", "Arch.");
      xput("\u0206", "Schlüssel");
      xput("\u0210", "Alias");
      xput("\u0207", "JAR-Archiv");
      xput("\u0209", "JNI-Bibliothek");
      xput("\u0208", "Abhängigkeiten");

      // layout values
      xput("\u0220", new Integer(80));
      // This block maps keys to Integer objects rather than text, with figures that vary by
      // locale: U+0223 is 180 here and in en but 80 in es and fr.
      xput("\u0221", new Integer(80));
      xput("\u0222", new Integer(50));
      xput("\u0223", new Integer(180));
      xput("\u0227", new Integer(180));
      xput("\u0224", new Integer(300));
      xput("\u0225", new Integer(200));
      xput("\u0226", new Integer(100));

      // U+0230 and U+0241 share this German word but stay separate keys, since en gives them Add
      // and Create.
      xput("\u0230", "Hinzufügen");
      xput("\u0231", "Aktualisieren");
      xput("\u0232", "Entfernen");

      xput("\u0241", "Hinzufügen");

      xput("\u0233", "JAR-Archiv:");
      xput("\u0240", "JAR-Archiv:");
      xput("\u0239", "JNI-Bibliothek:");
      xput("\u0234", "Betriebssystem:");
      xput("\u0235", "Subbetriebssystem:");
      xput("\u0236", "Prozessorarchitektur:");
      xput("\u0237", "Abhängigkeiten:");
      xput("\u0238", "Schlüsselname:");
      xput("\u0242", "Alias:");

      // error messages
      xput("\u0250", "Fehler: ");
      xput("\u0251", "Die Bibliothek konnte nicht importiert werden.");
      xput("\u0252", "Es exististiert bereits ein solcher Eintrag.");
      xput("\u0253", "Schlüsselnamen, die mit 'hob.' beginnen, sind reserviert.");
      // Java escapes shape the list: \n starts a new line, while \\ and \" each yield a single
      // backslash or double quote.
      xput("\u0254", "Schlüsselnamen dürfen folgende Zeichen nicht enthalten:\n@ _ \\ / : * ? \" < > | -");
      xput("\u0255", "Die Bibliothek muss in einem zip oder jar Archiv gepackt sein.");
      xput("\u0256", "Es existiert bereits ein identischer Schlüssel: %1;");
      xput("\u0257", "Es existiert kein Biliotheks- oder Ressourcenschlüssel,"
           + " der auf diesen Alias passt: %1;");

      // language code
      xput("\u0260", "de");

      // module download status
      xput("\u0280", "Modul %1; wird heruntergeladen");
      xput("\u0281", "Modul %1; bereit");

      // certificate check results
      xput("\u0290", "Das Stammzertifikat ist nicht bekannt!");
      xput("\u0291", "Das Zertifikat des Kommunikationspartners wurde widerrufen!");
      xput("\u0292", "Das Zertifikat des Kommunikationspartners ist abgelaufen oder ungültig!");
      xput("\u0293", "Das Zertifikat des Kommunikationspartners ist noch nicht gültig!");
      xput("\u0294", "Das Stammzertifikat ist abgelaufen oder ungültig!");
      xput("\u0295", "Das Stammzertifikat ist noch nicht gültig!");
      xput("\u0296", "Ein Zwischenzertifikat ist abgelaufen oder ungültig!");
      xput("\u0297", "Ein Zwischenzertifikat ist noch nicht gültig!");
      xput("\u0298", "Unspezifizierte Ursache %1;!");
      // Holds two tokens, %1; and %2;, the second after CN=; the \r escape inserts a carriage
      // return before Zertifikat, as en and fr do.
      xput("\u02a0", "Die Zieladresse (%1;) stimmt nicht mit dem\rZertifikat überein (CN=%2;)!");
      xput("\u02a1", "Die maximale Länge der Zertifikatskette ist überschritten!");
      xput("\u02a2", "Das Zertifikat darf nicht für TLS-Server verwendet werden!");
      xput("\u02a3", "Das Zertifikat darf nicht als CA verwendet werden!");
      xput("\u02a4", "Die Signatur ist nicht gültig!");
      xput("\u02a5", "Ein Zwischenzertifikat wurde widerrufen!");
      xput("\u02a6", "Ein Zertifikat wird aufgrund einer konfigurierten Richtlinie (%1;) abgelehnt.");
      // The quotes around %1; are escaped as \" in the literal; the other three locales use single
      // quotes instead.
      xput("\u02a7", "Die Verbindung zu \"%1;\" ist sicher.");
   }

}
