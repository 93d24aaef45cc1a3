/*
 * Holds the French entries of the message table: getContents calls the inherited xput once per
 * key, each key being a one-character string given as a Unicode escape and shared with the de, en
 * and es classes. Texts may carry %1; or %2; tokens that must be kept verbatim, and keys U+0220 to
 * U+0227 take Integer objects instead of text.
 */
package hob.cuc;

public final class JSres01_fr extends ca_resourcebundle {

   /**
    * Declares no fields; its entries are exactly the xput calls below, with every key occurring
    * once.
    */
   protected final void getContents() {

      // file chooser labels
      xput("\u0100", "Chemin:");
      xput("\u0101", "Répertoire:");
      xput("\u0102", "Répertoire de base:");
      xput("\u0103", "Ordinateur");


      // dialog buttons
      xput("\u0104", "OK");
      xput("\u0105", "Annuler");
      xput("\u0106", "Aide");
      xput("\u0107", "Imprimer");


      // SOCKS proxy login
      xput("\u0108", "Authentification SOCKS");
      xput("\u0109", "Entrez données pour login au SOCKS proxy");
      // U+0110 follows U+0109 directly; U+010a to U+010f are assigned in none of the four classes.
      xput("\u0110", "Nom d'utilisateur:");
      xput("\u0111", "Mot de passe:");


      // login and password change
      xput("\u0112", "Données:");

      xput("\u0113", "Login");
      xput("\u0114", "Choisissez serveur");
      // Listed before U+0115, unlike de; the call breaks after the key, but the message is one
      // single literal on the next line.
      xput("\u011b",
        "Les nouveaux mots de passe entrés ne sont pas identiques. S'il vous plaît saisissez à nouveau.");
      xput("\u0115", "Changer de mot de passe");
      xput("\u0116", "Nouveau mot de passe:");
      xput("\u0117", "Confirmer le mot de passe:");
      xput("\u0118", "Choisissez un des serveurs suivants:");

      xput("\u0119", "Essai d'établir une connexion. Veuillez patienter.");
      // \n moves the seconds text to its own line; keep the %1; token unchanged.
      xput("\u011a", "Période d'attente pour connexion:\n%1; secondes.");


      // printer selection
      xput("\u0120", "Choix de l'imprimante");
      xput("\u0121", "Imprimante:");

      // additional web resources
      xput("\u0200", "Ressources web supplémentaires");
      xput("\u0201", "Choisir librairie");
      xput("\u0202", "Importer librairie");
      xput("\u0270", "Importer ressource");
      xput("\u0271", "Créer alias");
      xput("\u0203", "Famille Syst.dExpl.");
      xput("\u0204", "Nom Syst.dExpl.");
      xput("\u0205", "architecture");
      xput("\u0206", "Nom de clé");
      xput("\u0210", "alias");
      xput("\u0207", "fichier importé");
      xput("\u0209", "Librairie JNI");
      xput("\u0208", "dépendences");

      // layout values
      xput("\u0220", new Integer(120));
      // fr uses larger figures for U+0220 to U+0222, 120, 120 and 80 against 80, 80 and 50 in en,
      // and 80 for U+0223 and U+0227 as es does; all are Integer objects.
      xput("\u0221", new Integer(120));
      xput("\u0222", new Integer(80));
      xput("\u0223", new Integer(80));
      xput("\u0227", new Integer(80));
      xput("\u0224", new Integer(300));
      xput("\u0225", new Integer(200));
      xput("\u0226", new Integer(100));

      xput("\u0230", "Ajouter");
      xput("\u0231", "Mettre à jour");
      xput("\u0232", "Supprimer");

      // Créer differs from Ajouter under U+0230, so the two keys carry separate texts.
      xput("\u0241", "Créer");

      xput("\u0233", "Fichier librairie:");
      xput("\u0240", "Resource archive:");
      xput("\u0239", "Librairie JNI:");
      xput("\u0234", "Famille de système d'exploitation:");
      xput("\u0235", "Nom de système d'exploitation:");
      xput("\u0236", "Architecture de processeur:");
      xput("\u0237", "Dépendences:");
      xput("\u0238", "Nom de clé:");
      xput("\u0242", "Alias:");

      // error messages
      xput("\u0250", "Erreur: ");
      xput("\u0251", "Impossible d'importer librairie.");
      xput("\u0252", "Une entrée identique existe déjà.");
      xput("\u0253", "Tout nom de clé commençant par 'hob.' est réservé.");
      // In the next literal, \n breaks the line, and \\ and \" yield one backslash and one double
      // quote.
      xput("\u0254",
        "Un nom de clé ne peut pas contenir un de ces caractères:\n@ _ \\ / : * ? \" < > | -");
      xput("\u0255", "La librairie doit être archivée en fichier .zip ou .jar");
      xput("\u0256", "Cette clé existe déjà: %1;");
      xput("\u0257",
        "Il n'y a pas de librairie ou clé de ressource qui correspond à cet alias: %1;");

      // language code
      xput("\u0260", "fr");

      // module download status
      xput("\u0280", "Téléchargement de module %1;");
      // Same %1; token as U+0280, so one argument fits both status texts.
      xput("\u0281", "Module %1; prêt");


      // certificate check results
      xput("\u0290", "Le certificat racine est inconnu!");
      xput("\u0291", "Le certificat peer est revoqué!");
      xput("\u0292", "Le certificat peer a expiré ou est invalide!");
      xput("\u0293", "Le certificat peer n'est pas encore valide!");
      xput("\u0294", "Le certificat root a expiré ou est invalide!");
      xput("\u0295", "Le certificat racine n'est pas encore valide!");
      xput("\u0296", "La chaîne intermédiaire de certificats a expirée ou est invalide!");
      xput("\u0297", "La chaîne intermédiaire de certificats n'est pas encore valide!");
      xput("\u0298", "Erreur non spécifiée %1;!");
      // \r inserts a carriage return before du certificat; %1; and %2; are separate tokens, the
      // second after CN=.
      xput("\u02a0", "L'adresse choisie (%1;) ne correspond pas au nom commun \rdu certificat (CN=%2;)!");
      xput("\u02a1", "La chaine de certificats est plus longue qu'une des autorités de certification involvées permet!");
      xput("\u02a2", "Ce certificat ne doit pas être utilisé pour un serveur!");
      xput("\u02a3", "Ce certificat ne doit pas être utilisé en tant que racine!");
      xput("\u02a4", "Signature invalide!");
      xput("\u02a5", "Certificat intermédiaire est revoqué!");
      xput("\u02a6", "Certificat est refusé a cause d'une directive (%1;).");
      // Single quotes around %1; need no escaping inside the Java literal.
      xput("\u02a7", "La connexion '%1;' est sécurisée.");
   }

}
