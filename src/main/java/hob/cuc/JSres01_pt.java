/*
 * Supplies the Portuguese texts for dialogs about paths, SOCKS and server login, password change,
 * printer selection, web resource libraries and certificate checks, by handing each value with a
 * one-character key to xput from getContents. Most values are strings, but the keys U+0220 to
 * U+0227 carry Integer values instead. Each key appears once, so the order of the calls does not
 * decide which value a key gets.
 */
package hob.cuc;

public final class JSres01_pt extends ca_resourcebundle {
	/**
	 * Returns nothing; its whole effect is the series of xput calls, each pairing a key from the
	 * U+01xx or U+02xx range with one value.
	 */
	protected final void getContents() {
		xput("\u0100",	"Caminho:");
		xput("\u0101",	"Diretório:");
		xput("\u0102",	"Diretório principal:");
		xput("\u0103",	"Computador");
		xput("\u0104",	"OK");
		xput("\u0105",	"Cancelar");
		xput("\u0106",	"Ajuda");
		xput("\u0107",	"Imprimir");
		xput("\u0108",	"Autenticação SOCKS");
		xput("\u0109",	"Por favor, insira os dados de início de sessão para o SOCKS Proxy");
		xput("\u0110",	"Nome de utilizador:");
		xput("\u0111",	"Palavra-passe:");
		xput("\u0112",	"Entrada:");
		xput("\u0113",	"Início de sessão");
		xput("\u0114",	"Selecionar servidor");
		xput("\u0115",	"Alterar palavra-passe");
		xput("\u0116",	"Nova palavra-passe:");
		xput("\u0117",	"Confirmar palavra-passe:");
		// Key U+011B sits before U+0118 to U+011A, so the keys do not follow numeric order; since
		// no key repeats, moving a call changes no pairing.
		xput("\u011b",	"As novas palavras-passe inseridas não são idênticas. Por favor, insira-as de novo.");
		xput("\u0118",	"Por favor, selecione um dos seguintes servidores:");
		xput("\u0119",	"Ligar ao servidor. Por favor, aguarde.");
		// The \n splits the message over two lines, and the marker %1; stays in the text exactly
		// as written, as it does in the later messages that use it.
		xput("\u011a",	"Tempo restante para estabelecer a ligação:\n%1; segundos.");
		xput("\u0120",	"Seleção da impressora");
		xput("\u0121",	"Impressora:");
		xput("\u0200",	"Recursos web adicionais");
		xput("\u0201",	"Selecionar biblioteca");
		xput("\u0202",	"Importar biblioteca");
		xput("\u0270",	"Importar recursos");
		xput("\u0271",	"Criar pseudónimo");
		xput("\u0203",	"OS");
		xput("\u0204",	"Sub OS");
		xput("\u0205",	"Arquitetura");
		xput("\u0206",	"Chave");
		xput("\u0208",	"Dependências");
		// Unlike every other entry, these eight values are Integer objects, so code reading this
		// bundle must not assume every value is a String.
		xput("\u0220",	new Integer(80));
		xput("\u0221",	new Integer(80));
		xput("\u0222",	new Integer(50));
		xput("\u0223",	new Integer(80));
		xput("\u0227",	new Integer(180));
		xput("\u0224",	new Integer(300));
		xput("\u0225",	new Integer(200));
		xput("\u0226",	new Integer(100));
		xput("\u0230",	"Adicionar");
		xput("\u0231",	"Atualizar");
		xput("\u0232",	"Remover");
		xput("\u0234",	"Sistema operativo:");
		xput("\u0235",	"Sistema operativo secundário:");
		xput("\u0236",	"Arquitetura do processador:");
		xput("\u0237",	"Dependências:");
		xput("\u0238",	"Nome da chave:");
		xput("\u0250",	"Erro: ");
		xput("\u0251",	"Não foi possível importar a biblioteca.");
		xput("\u0252",	"Esta entrada já existe.");
		xput("\u0253",	"Os nomes de chaves começados por 'hob.' estão reservados.");
		// The Java escapes \\ and \" give a single backslash and a plain quote, so the second line
		// shows @ _ \ / : * ? " < > | -.
		xput("\u0254",	"Os nomes de chaves não podem conter os seguintes caracteres:\n@ _ \\ / : * ? \" < > | -");
		xput("\u0260",	"de");
		xput("\u0210", "Pseudónimo");
		xput("\u0207", "Ficheiro JAR");
		xput("\u0209", "Biblioteca JNI");
		// Same text as key U+0230 but stored under its own key, just as U+0233 and U+0240 share
		// one text.
		xput("\u0241", "Adicionar");
		xput("\u0233", "Ficheiro JAR:");
		xput("\u0240", "Ficheiro JAR:");
		xput("\u0239", "Biblioteca JNI:");
		xput("\u0242", "Pseudónimo:");
		xput("\u0255", "A biblioteca tem de ser comprimida num ficheiro zip ou jar.");
		xput("\u0256", "Já existe uma chave idêntica: %1;");
		xput("\u0257", "Não existe nenhuma chave de biblioteca ou de recursos que corresponda a este pseudónimo: %1;");
		xput("\u0280", "Carregando módulo %1;");
		xput("\u0281", "Módulo %1; pronto");
		xput("\u0290", "O certificado principal não é conhecido!");
		xput("\u0291", "O certificado do parceiro de comunicação foi cancelado!");
		xput("\u0292", "O certificado do parceiro de comunicação expirou ou é inválido!");
		xput("\u0293", "O certificado do parceiro de comunicação ainda não é válido!");
		xput("\u0294", "O certificado principal expirou ou é inválido!");
		xput("\u0295", "O certificado principal ainda não é válido!");
		xput("\u0296", "Um certificado intercalar expirou ou é inválido!");
		xput("\u0297", "Um certificado intercalar ainda não é válido!");
		xput("\u0298", "Causa não especificada %1;!");
		// This message breaks its line with \r, not the \n used elsewhere, and carries two
		// markers, %1; and %2;.
		xput("\u02a0", "O endereço de destino (%1;) não coincide com o\rcertificado (CN=%2;)!");
		xput("\u02a1", "A cadeia de certificados é mais longa do que o permitido por uma das autoridades de certificação!");
		xput("\u02a2", "O certificado não deve ser usado como certificado do servidor!");
		xput("\u02a3", "O certificado não deve ser usado como certificado de CA!");
		xput("\u02a4", "Assinatura não corresponde!");
		xput("\u02a5", "Certificado intermediário foi revogado!");
		xput("\u02a6", "O certificado foi rejeitado devido a uma política configurada (%1;).");
		xput("\u02a7", "A ligação a \"%1;\" é segura.");
	}
}
