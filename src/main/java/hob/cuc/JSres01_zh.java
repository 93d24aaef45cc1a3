/*
 * Supplies the Chinese-language texts and a few numbers of the CUC package as a resource bundle:
 * getContents calls xput once per entry, pairing a one-character key with a String or an Integer.
 * Entries are grouped by purpose (dialog labels, library table headings and widths, buttons, field
 * labels, errors, module download, SSL certificate messages) rather than by key order, and some
 * values are English text.
 */
package hob.cuc;

// Ressource-Datei des CUC-Pakets.

  public final class JSres01_zh extends ca_resourcebundle
  {/*=JSres01_zh*/

    // Liefert den Inhalt der Ressource.
    //
    protected final void
      getContents ()
    {
      // A key is matched exactly as written, so changing one of these escapes here separates the
      // entry from every lookup that uses the old escape.
      xput ( "\u0100", "路径:"               );
      xput ( "\u0101", "目录:"               );
      xput ( "\u0102", "根:"                 );
      xput ( "\u0103", "电脑"                );
      xput ( "\u0104", "确定"                );
      xput ( "\u0105", "取消"                );
      xput ( "\u0106", "帮助"                );
      xput ( "\u0107", "打印"                );

      xput ( "\u0108", "SOCKS 认证"          );
      xput ( "\u0109", "输入 SOCKS 代理的登录数据");
      xput ( "\u0110", "用户名:"             );
      xput ( "\u0111", "密码:"               );
      xput ( "\u0112", "输入:"               );
      xput ( "\u0113", "登录"                );

      xput ( "\u0114", "选择服务器"                                     );
      xput ( "\u011b", "两次输入新密码不一致。请重新输入。"             );

      xput ( "\u0115", "更改密码"                                                                        );
      xput ( "\u0116", "新密码:"                                                                         );
      xput ( "\u0117", "重复密码:"                                                                       );

      xput ( "\u0118", "从下列服务器中选择:"                                                             );
      xput ( "\u0119", "正在连接服务器, 请等待..."                                                        );
      // The \n splits this text over two lines, and the %1; marker must stay in the text exactly
      // as written, as in the other entries that carry one.
      xput ( "\u011a", "等待连接的时间:\n%1; 秒。"                                                      );

      xput ( "\u0120", "选择打印机"                                                                      );
      xput ( "\u0121", "打印机:"                                                                         );

      xput ( "\u0200", "附加网络服务器资源文件" );
      xput ( "\u0201", "运行库"             );
      xput ( "\u0202", "加载库"             );
      xput ( "\u0270", "Import resource"  );
      xput ( "\u0271", "Create alias" );


      // Spaltenüberschriften.
      //
      xput ( "\u0203", "操作系统"            );
      xput ( "\u0204", "子操作系统"          );
      xput ( "\u0205", "架构"                );
      xput ( "\u0206", "项名"                );

      xput ( "\u0210", "alias"              );
      xput ( "\u0207", "导入的文件"          );
      xput ( "\u0209", "JNI library"       );
      xput ( "\u0208", "依赖性"              );

      // Spaltenbreiten.
      //
      xput ( "\u0220", new Integer( 80  ) );
      // Unlike the other entries, these values are Integer objects rather than strings, ranging
      // from 50 to 300.
      xput ( "\u0221", new Integer( 80  ) );
      xput ( "\u0222", new Integer( 50  ) );
      xput ( "\u0223", new Integer( 80  ) );
      xput ( "\u0227", new Integer( 80  ) );
      xput ( "\u0224", new Integer( 300 ) );
      xput ( "\u0225", new Integer( 200 ) );
      xput ( "\u0226", new Integer( 100 ) );


      // Beschriftungen von Aktionstasten.
      //
      xput ( "\u0230", "添加" );
      xput ( "\u0231", "更新" );
      xput ( "\u0232", "删除" );
      xput ( "\u0241", "Create"    );


      // Feldbeschriftungen.
      //
      xput ( "\u0233", "文件库:"            );
      xput ( "\u0240", "Resource archive:" );
      xput ( "\u0239", "JNI library:"      );
      xput ( "\u0234", "操作系统:"          );
      xput ( "\u0235", "子操作系统:"        );
      xput ( "\u0236", "处理器架构:"        );
      xput ( "\u0237", "依赖性:"            );
      xput ( "\u0238", "项名:"              );
      xput ( "\u0242", "Alias:"            );


      // Fehlermeldungen
      xput ( "\u0250", "错误: "                                   );
      xput ( "\u0251", "不能加载库。"                            );
      xput ( "\u0252", "相同的项名已存在。"                      );
      xput ( "\u0253", "'hob.'起始的项名已保留。"                 );
      // Each escape here yields one literal backslash or double quote in the displayed list after
      // the line break.
      xput ( "\u0254", "项名不能包含下列字符:\n@ _ \\ / : * ? \" < > | -" );

      xput ( "\u0255", "The library must be packed within a zip or a jar archive." );
      xput ( "\u0256", "An identical key already exists: %1;" );
      xput ( "\u0257", "There is no library or resource key matching this alias: %1;" );

      xput ( "\u0260", "en"  );


      // Modul-Download.
      //
      xput ( "\u0280", "Downloading module %1;" );
      // Each of the two module download texts carries one %1; marker.
      xput ( "\u0281", "Module %1; ready"        );


      // Remote-Fehlermeldungen (SSL).
      //
      xput ( "\u0290", "未知根证书!"               );
      xput ( "\u0291", "Peer 证书被吊销!"            );
      xput ( "\u0292", "Peer 证书已过期或无效!"       );
      xput ( "\u0293", "Peer 证书无效!"              );
      xput ( "\u0294", "根证书已过期或无效!"          );
      xput ( "\u0295", "根证书无效!"                 );
      xput ( "\u0296", "中间级证书已过期或无效!"      );
      xput ( "\u0297", "中间级证书无效!"             );
      xput ( "\u0298", "未知错误 %1;!"             );
      // This text uses two markers, %1; for the target address and %2; for the certificate's CN,
      // and says that the two do not match.
      xput ( "\u02a0", "目标地址(%1;)和证书上的地址(CN=%2;)不匹配!" );
      xput ( "\u02a1", "The certificate chain is longer than permitted by one of the certificate authorities!"  );
      xput ( "\u02a2", "The certificate must not be used as server certificate!" );
      xput ( "\u02a3", "The certificate must not be used as CA certificate!" );
      xput ( "\u02a4", "Signature does not match!" );
      xput ( "\u02a5", "Intermediate certificate is revoked!" );
      xput ( "\u02a6", "Certificate is rejected due to a configured policy (%1;)." );
      xput ( "\u02a7", "The connection to '%1;' is secure." );
    }

  }/*=JSres01_zh*/
