/*
 * Provides the Spanish entries of the message table: getContents calls the inherited xput once per
 * key, each key being a one-character string written as a Unicode escape. The key set matches the
 * de, en and fr classes; texts may hold %1; or %2; tokens that must stay intact, and keys U+0220
 * to U+0227 map to Integer objects rather than text.
 */
package hob.cuc;

public final class JSres01_es extends ca_resourcebundle {

   /**
    * No fields are declared; everything this class contributes comes from the xput calls below,
    * each key occurring once.
    */
   protected final void getContents() {

      // file chooser labels
      xput("\u0100", "Ruta:");
      xput("\u0101", "Directorios:");
      xput("\u0102", "Raíz:");
      xput("\u0103", "Computadora");

      // dialog buttons
      xput("\u0104", "Aceptar");
      xput("\u0105", "Cancelar");
      xput("\u0106", "Ayuda");
      xput("\u0107", "Impresora");

      // SOCKS proxy login
      xput("\u0108", "Autenticación SOCKS");
      xput("\u0109", "Inserte los datos de acceso para el Proxy SOCKS");
      // U+0110 comes right after U+0109, since U+010a to U+010f are used by none of the four
      // locale classes.
      xput("\u0110", "Nombre de Usuario:");
      xput("\u0111", "Contraseña:");

      // login and password change
      xput("\u0112", "Entrada:");

      xput("\u0113", "Firmarse");
      xput("\u0114", "Seleccionar Servidor");
      // The keys are not sorted: U+0118 precedes U+0115, and U+011b precedes U+0119.
      xput("\u0118", "Seleccione uno de los siguientes servidores:");
      xput("\u0115", "Cambie la Contraseña");
      xput("\u0116", "Nueva Contraseña:");
      xput("\u0117", "Confirmar contraseña:");
      // No space precedes the +; the leading space of the second literal is what separates the
      // sentences.
      xput("\u011b",
           "Las contraseñas introducidas no son iguales."+
           " Por favor intentela a escribir.");


      xput("\u0119", "Intentando conectarse al servidor. Por favor espere.");
      // \n places the seconds text on a second line; the %1; token must remain as written.
      xput("\u011a", "Tiempo de espera para la conexión:\n%1; segundos.");

      // printer selection
      xput("\u0120", "Seleccionar una impresora");
      xput("\u0121", "Impresora:");

      // additional web resources
      xput("\u0200", "Recursos web adicionales");
      xput("\u0201", "Elija una librería");
      xput("\u0202", "Importar librería");
      xput("\u0270", "Importar recurso");
      xput("\u0271", "Crear alias");
      xput("\u0203", "SO");
      xput("\u0204", "Sub SO");
      xput("\u0205", "arch.");
      xput("\u0206", "llave");
      xput("\u0210", "alias");
      xput("\u0207", "archivo importado");
      xput("\u0209", "librería JNI");
      xput("\u0208", "dependencias");

      // layout values
      xput("\u0220", new Integer(80));
      xput("\u0221", new Integer(80));
      xput("\u0222", new Integer(50));
      // U+0223 and U+0227 are 80 here against 180 in de and en, while U+0220 to U+0222 match the
      // en figures; like the rest of this block they are Integer objects.
      xput("\u0223", new Integer(80));
      xput("\u0227", new Integer(80));
      xput("\u0224", new Integer(300));
      xput("\u0225", new Integer(200));
      xput("\u0226", new Integer(100));

      xput("\u0230", "Agregar");
      xput("\u0231", "Actualizar");
      xput("\u0232", "Eliminar");

      xput("\u0241", "Crear");

      xput("\u0233", "Archivo de librería:");
      xput("\u0240", "Archivo de recursos:");
      xput("\u0239", "Librería JNI:");
      xput("\u0234", "Sistema Operativo:");
      xput("\u0235", "Sub Sistema Operativo:");
      xput("\u0236", "Arquitectura de Procesador:");
      xput("\u0237", "Dependencias:");
      xput("\u0238", "Nombre de llave:");
      xput("\u0242", "Alias:");

      // error messages
      xput("\u0250", "Error: ");
      xput("\u0251", "No se pudo importar la librería.");
      xput("\u0252", "Ya existe actualmente una entrada similar.");
      xput("\u0253", "Los nombres de las llaves que comienzan con 'hob.' están reservados");
      // \n breaks the line, and \\ and \" turn into one backslash and one double quote in the
      // shown list.
      xput("\u0254", "El nombre de una llave no debe contener ninguno de los siguientes caracteres:\n@ _ \\ / : * ? \" < > | -");
      xput("\u0255", "La libreria debe estar empaquetada en un archivo zip o archivo jar.");
      xput("\u0256", "Una llave idéntica ya existe: %1;");
      xput("\u0257", "No hay una llave de libreria o recurso que coincida con este alias: %1;");

      // language code
      xput("\u0260", "es");

      // module download status
      xput("\u0280", "Descargando módulo %1;");
      xput("\u0281", "Módulo %1; listo");
      // certificate check results
      xput("\u0290", "¡Certificado raíz desconocido!");
      xput("\u0291", "¡El certificado ha sido revocado!");
      xput("\u0292", "¡El certificado de entidad final ha expirado o es inválido!");
      xput("\u0293", "¡El certificado de entidad final no es válido todavía!");
      xput("\u0294", "¡El certificado raíz ha expirado o es inválido!");
      xput("\u0295", "¡El certificado raíz no es válido todavía!");
      xput("\u0296", "¡La cadena de certificados intermedios ha expirado o es inválida!");
      xput("\u0297", "¡La cadena de certificados intermedios no es válida todavía!");
      // Within the certificate block only U+0298, U+02a0, U+02a6 and U+02a7 carry tokens; the
      // others are fixed texts.
      xput("\u0298", "¡Error no especificado %1;!");
      // Unlike de, en and fr, this text has no \r, so it stays on one line; both tokens must
      // remain.
      xput("\u02a0", "¡La dirección de Destino (%1;) no coincide con el nombre común del Certificado (CN=%2;)!");
      xput("\u02a1", "¡La cadena de certificados intermedios es más larga que la permitida por una de las autoridades de certificación (CA)!");
      xput("\u02a2", "¡El certificado no puede usarse como certificado de servidor!");
      xput("\u02a3", "¡El certificado no puede usarse como certificado CA!");
      xput("\u02a4", "¡Firma no coincide!");
      xput("\u02a5", "¡Certificado intermedio esta revocado!");
      xput("\u02a6", "Certificado ha sido rechazado debido a la política configurada (%1;).");
      // The token is wrapped in single quotes, as in en and fr, so no escaping is needed.
      xput("\u02a7", "La conexión a '%1;' es segura.");
   }

}
