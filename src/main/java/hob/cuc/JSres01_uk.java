/*
 * Builds the entries of a mostly Ukrainian text set. getContents passes key/value pairs to the
 * inherited xput, one call per entry. Each key is a one-character string whose code point lies
 * between U+0100 and U+02A7, built from one shared char array. Most values are message strings and
 * a few are Integer objects. The class holds no state of its own, so no entry reaches xput until
 * getContents runs.
 */
package hob.cuc;

/**
 * Final, so the entry set cannot be changed by subclassing; the class adds only the getContents
 * override.
 */
public final class JSres01_uk extends ca_resourcebundle {

  /**
   * Protected and final, so subclasses cannot replace it. Each call repeats every xput call with
   * the same keys and values.
   */
  protected final void getContents () {


    // new String(char[]) copies the array, so overwriting temp[0] for the next entry leaves
    // earlier keys unchanged; for example, after temp[0] is set to U+0100 the key is the
    // one-character string U+0100.
    final char [] temp=new char[1]; // Local. This is what we use as a helper array of chars.

    // The 0x01xx keys hold SOCKS login, password, server choice and printer dialog texts.
    temp[0]='\u0100'; xput(new String(temp),"Шлях:");
   
    temp[0]='\u0101'; xput(new String(temp),"Каталог:");
   
    temp[0]='\u0102'; xput(new String(temp),"Кореневий каталог:");
   
    temp[0]='\u0103'; xput(new String(temp),"Комп'ютер");
   
    temp[0]='\u0104'; xput(new String(temp),"OK");
   
    temp[0]='\u0105'; xput(new String(temp),"Відміна");
   
    temp[0]='\u0106'; xput(new String(temp),"Підказка");
   
    temp[0]='\u0107'; xput(new String(temp),"Друк");
   
    temp[0]='\u0108'; xput(new String(temp),"Аутентифікація SOCKS");
   
    temp[0]='\u0109'; xput(new String(temp),"Будь ласка, введіть реєстраційні дані для проксі SOCKS");
   
    // Keys jump from 0x0109 to 0x0110, so 0x010A through 0x010F get no entry here.
    temp[0]='\u0110'; xput(new String(temp),"Ім'я користувача:");
   
    temp[0]='\u0111'; xput(new String(temp),"Пароль:");
   
    temp[0]='\u0112'; xput(new String(temp),"Введення:");
   
    temp[0]='\u0113'; xput(new String(temp),"Реєстрація");
   
    temp[0]='\u0114'; xput(new String(temp),"Обрати сервер");
   
    temp[0]='\u0115'; xput(new String(temp),"Змінити пароль");
   
    temp[0]='\u0116'; xput(new String(temp),"Новий пароль:");
   
    temp[0]='\u0117'; xput(new String(temp),"Підтвердить пароль:");
   
    // 0x011B is registered before 0x0118 to 0x011A, so the calls are not in numeric key order;
    // find an entry by its code, not its position.
    temp[0]='\u011B'; xput(new String(temp),"Нові паролі не збігаються. Будь ласка, введіть їх знову.");
   
    temp[0]='\u0118'; xput(new String(temp),"Будь ласка, виберіть один з наступних серверів:");
   
    temp[0]='\u0119'; xput(new String(temp),"Підключення до серверу. Будь ласка, зачекайте.");
   
    // The value embeds a newline and the marker %1;, both stored literally; this method does no
    // substitution.
    temp[0]='\u011A'; xput(new String(temp),"Залишок часу для установки з'єднання: \n%1; секунд.");
   
    temp[0]='\u0120'; xput(new String(temp),"Вибір принтера");
   
    temp[0]='\u0121'; xput(new String(temp),"Принтер:");
   
    // The 0x02xx keys cover library import, key names and dependencies, followed by certificate
    // messages from 0x0290.
    temp[0]='\u0200'; xput(new String(temp),"Додаткові інтернет-ресурси");
   
    temp[0]='\u0201'; xput(new String(temp),"Виберіть Бібліотека");
   
    temp[0]='\u0202'; xput(new String(temp),"Імпорт Бібліотека");
   
    temp[0]='\u0270'; xput(new String(temp),"Імпортувати ресурс");
   
    temp[0]='\u0271'; xput(new String(temp),"Створити псевдонім");
   
    temp[0]='\u0203'; xput(new String(temp),"OS");
   
    temp[0]='\u0204'; xput(new String(temp),"Sub OS");
   
    temp[0]='\u0205'; xput(new String(temp),"Архітектура");
   
    temp[0]='\u0206'; xput(new String(temp),"Ключ");
   
    temp[0]='\u0208'; xput(new String(temp),"Залежності");
   
    // These values are Integer objects, not strings, so xput accepts both kinds; keys 0x0220 to
    // 0x0227 yield numbers rather than text.
    temp[0]='\u0220'; xput(new String(temp),new Integer(80));
   
    temp[0]='\u0221'; xput(new String(temp),new Integer(80));
   
    temp[0]='\u0222'; xput(new String(temp),new Integer(50));
   
    temp[0]='\u0227'; xput(new String(temp),new Integer(180));
   
    temp[0]='\u0223'; xput(new String(temp),new Integer(80));
   
    temp[0]='\u0224'; xput(new String(temp),new Integer(300));
   
    temp[0]='\u0225'; xput(new String(temp),new Integer(200));
   
    temp[0]='\u0226'; xput(new String(temp),new Integer(100));
   
    temp[0]='\u0230'; xput(new String(temp),"Додати");
   
    temp[0]='\u0231'; xput(new String(temp),"Актуалізувати");
   
    temp[0]='\u0232'; xput(new String(temp),"Видалити");
   
    temp[0]='\u0234'; xput(new String(temp),"Операційна система:");
   
    temp[0]='\u0235'; xput(new String(temp),"Операційна підсистема:");
   
    temp[0]='\u0236'; xput(new String(temp),"Архітектура процесора:");
   
    temp[0]='\u0237'; xput(new String(temp),"Залежності:");
   
    temp[0]='\u0238'; xput(new String(temp),"Ім'я ключа:");
   
    temp[0]='\u0250'; xput(new String(temp),"Помилка: ");
   
    temp[0]='\u0251'; xput(new String(temp),"Бібліотека не може бути імпортована.");
   
    temp[0]='\u0252'; xput(new String(temp),"Такий запис вже існує.");
   
    temp[0]='\u0253'; xput(new String(temp),"Імена ключів, які починаються з 'hob.', зарезервовані.");
   
    // The Java escapes \\ and \" put a single backslash and a double quote into the listed
    // characters, and \n splits the message over two lines.
    temp[0]='\u0254'; xput(new String(temp),"Імена ключів не можуть містити такі символи:\n@ _ \\ / : * ? \" < > | -");
   
    temp[0]='\u0260'; xput(new String(temp),"de");
   
    temp[0]='\u0210'; xput(new String(temp),"Псевдонім");
   
    temp[0]='\u0207'; xput(new String(temp),"Архів JAR");
   
    temp[0]='\u0209'; xput(new String(temp),"Бібліотека JNI");
   
    // This has the same text as 0x0230, and 0x0233 and 0x0240 also share a value; values repeat
    // under different keys, but no key is passed twice in this method.
    temp[0]='\u0241'; xput(new String(temp),"Додати");
   
    temp[0]='\u0233'; xput(new String(temp),"Архів JAR:");
   
    temp[0]='\u0240'; xput(new String(temp),"Архів JAR:");
   
    temp[0]='\u0239'; xput(new String(temp),"Бібліотека JNI:");
   
    temp[0]='\u0242'; xput(new String(temp),"Псевдонім:");
   
    temp[0]='\u0255'; xput(new String(temp),"Бібліотека повинна бути заархівована в zip або jar.");
   
    // %1; is kept as literal text, like every marker in these values.
    temp[0]='\u0256'; xput(new String(temp),"Ідентичний ключ вже існує: %1;");
   
    temp[0]='\u0257'; xput(new String(temp),"Ключ бібліотек або ресурсів, який відповідає цьому псевдоніму, не існує: %1;");
   
    temp[0]='\u0280'; xput(new String(temp),"завантаження %1;");
   
    temp[0]='\u0281'; xput(new String(temp),"%1; готовність");
   
    temp[0]='\u0290'; xput(new String(temp),"Кореневий сертифікат невідомий!");
   
    temp[0]='\u0291'; xput(new String(temp),"Сертифікат партнера по зв'язку був відкликаний!");
   
    temp[0]='\u0292'; xput(new String(temp),"Сертифікат партнера по зв'язку закінчився або недійсний!");
   
    temp[0]='\u0293'; xput(new String(temp),"Сертифікат партнера по зв'язку ще не діє!");
   
    temp[0]='\u0294'; xput(new String(temp),"Кореневий сертифікат закінчився або недійсний!");
   
    temp[0]='\u0295'; xput(new String(temp),"Кореневий сертифікат ще не діє!");
   
    temp[0]='\u0296'; xput(new String(temp),"Проміжний сертифікат закінчився або недійсний!");
   
    temp[0]='\u0297'; xput(new String(temp),"Проміжний сертифікат ще не діє!");
   
    temp[0]='\u0298'; xput(new String(temp),"Невизначена причина %1;!");
   
    // The break here is \r rather than \n, and the text carries two markers, %1; and %2;.
    temp[0]='\u02A0'; xput(new String(temp),"Цільова адреса (%1;) не збігається з\r сертифікатом (CN=%2;)!");
   
    temp[0]='\u02A1'; xput(new String(temp),"Ланцюжок сертифікатів довший, ніж дозволено одним з органів сертифікації!");
   
    temp[0]='\u02A2'; xput(new String(temp),"Сертифікат не повинен використовуватись як сертифікат сервера!");
   
    temp[0]='\u02A3'; xput(new String(temp),"Сертифікат не може бути використаний як CA сертифікат!");
   
    temp[0]='\u02A4'; xput(new String(temp),"Підпис не збігається!");
   
    temp[0]='\u02A5'; xput(new String(temp),"Проміжний сертифікат скасовано!");
   
    temp[0]='\u02A6'; xput(new String(temp),"Сертифікат відхилено через налаштовану політику (%1;).");
   
    // Escaped double quotes put literal quote marks around the %1; marker.
    temp[0]='\u02A7'; xput(new String(temp),"З'єднання з \"%1;\" є безпечним.");

  }

}
